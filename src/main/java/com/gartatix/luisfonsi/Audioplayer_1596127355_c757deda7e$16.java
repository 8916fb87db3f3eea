package com.gartatix.luisfonsi;

/** 
 * Part of track loading operation.
 */
final class Audioplayer_1596127355_c757deda7e$16 implements TrackLoader.LoadListener
{
	final Audioplayer_1596127355_c757deda7e outer;
	final AudioItem item;

	Audioplayer_1596127355_c757deda7e$16(Audioplayer_1596127355_c757deda7e outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult result)
	{
		Audioplayer_1596127355_c757deda7e.access$3300(this.outer, this.item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 keep the message for the outer activity. Other codes are dropped
		// without a trace.
		switch (code)
		{
		case -3:
		case -1:
			outer.loadErrorMessage = message;
			break;
		default:
			break;
		}
	}
}
