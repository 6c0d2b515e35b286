/*
 * Keeps the activity so that the failure report for a track-info lookup can be posted and run
 * later.
 */
package com.evrarex.st;

import android.widget.Toast;

final class TrackInfoErrorRunnable
	implements Runnable
{

	final Audio590395 owner;

	TrackInfoErrorRunnable(Audio590395 activity)
	{
		owner = activity;
	}

	/**
	 * Dismisses dialog 3 and shows a long toast.
	 */
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
