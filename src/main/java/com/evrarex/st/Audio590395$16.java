package com.evrarex.st;

final class Audio590395$16 implements ResultListener.Callback
{

	@Override
	public final void onResult(LoadResult loadresult)
	{
		owner.showTrackInfo(item, loadresult);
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

	Audio590395$16(Audio590395 audio590395, AudioItem audioitem)
	{
		owner = audio590395;
		item = audioitem;
	}

	final Audio590395 owner;
	final AudioItem item;
}
