/*
 * Shows the info dialog for an item without reading any file metadata: it removes dialog 3, resets
 * the activity's track-info fields, fills them from the AudioItem alone and opens dialog 2.
 */
package com.evrarex.st;

final class ShowItemInfoRunnable
	implements Runnable
{

	final Audio590395 owner;
	final AudioItem item;

	ShowItemInfoRunnable(Audio590395 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	/**
	 * Shows the info dialog with only the item's title and description; artist, album, year and
	 * shoutcast are blanked.
	 */
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are set, whereas
		// TrackInfoDialogListener calls it after updating the views.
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
