package com.gartatix.luisfonsi;

import android.widget.Toast;

/** 
 * Part of track loading operation.
 */
final class Audioplayer_1596127355_c757deda7e$19 implements Runnable
{
	final Audioplayer_1596127355_c757deda7e outer;

	Audioplayer_1596127355_c757deda7e$19(Audioplayer_1596127355_c757deda7e outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
