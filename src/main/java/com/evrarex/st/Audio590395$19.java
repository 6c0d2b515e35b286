package com.evrarex.st;

import android.widget.Toast;

final class Audio590395$19
	implements Runnable
{

	final Audio590395 owner;

	Audio590395$19(Audio590395 audio590395)
	{
		owner = audio590395;
	}

	/**
	 * Dismisses dialog 3 and shows a long toast; 1 is Toast.LENGTH_LONG.
	 */
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
