/*
 * Takes the artist, album and year read for an item and writes them into Audio590395's track-info
 * fields, together with the item's own title and description, then shows dialog 2. The owner and
 * the item are fixed at construction.
 */
package com.evrarex.st;

final class TrackInfoDialogListener implements TrackInfoListener
{

	/**
	 * Dialog 3 is removed before the fields are reset and dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year instead of leaving the previous values.
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// A file's metadata carries no server status, so the SHOUTcast line is always blank here.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views are updated and showingTrackInfo set before showDialog, so the dialog opens with
		// these values.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	TrackInfoDialogListener(Audio590395 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	final Audio590395 owner;
	final AudioItem item;
}
