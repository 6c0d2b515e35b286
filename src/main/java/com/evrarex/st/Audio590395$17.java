package com.evrarex.st;

final class Audio590395$17 implements TrackInfoListener
{

	/**
	 * Dialog 3 is removed before the fields are reset and dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving the previous values.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are updated and showingTrackInfo set before showDialog, so the dialog opens with
		// these values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	Audio590395$17(Audio590395 audio590395, AudioItem audioitem)
	{
		owner = audio590395;
		item = audioitem;
	}

	final Audio590395 owner;
	final AudioItem item;
}
