package com.evrarex.st;

final class Audio590395$18
	implements Runnable
{

	final Audio590395 owner;
	final AudioItem item;

	Audio590395$18(Audio590395 audio590395, AudioItem audioitem)
	{
		owner = audio590395;
		item = audioitem;
	}

	/**
	 * Shows the info dialog with only the item's title and description; artist, album, year and
	 * shoutcast are blanked.
	 */
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
