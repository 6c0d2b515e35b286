/*
 * Passes a lookup's LoadResult, together with the item it was made for, to
 * Audio590395.showTrackInfo, and keeps the failing URI's message from status changes.
 */
package com.evrarex.st;

final class TrackInfoResultCallback implements ResultListener.Callback
{

	@Override
	public final void onResult(LoadResult result)
	{
		// The item is fixed at construction, so the result is shown for the track the lookup began
		// with, even if another track is current by then.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onStatusChanged(String message, int code)
	{
		// Only status codes -3 and -1 keep the message, in owner.lastBadHtml; every other code is
		// ignored.
		switch (code)
		{
		default:
			return;

		case -3: 
		case -1: 
			owner.lastBadHtml = message;
			return;
		}
	}

	TrackInfoResultCallback(Audio590395 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	final Audio590395 owner;
	final AudioItem item;
}
