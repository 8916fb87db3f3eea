package com.gartatix.luisfonsi;

/** 
 * Part of track loading operation.
 */
final class Audioplayer_1596127355_c757deda7e$18 implements Runnable
{
	final Audioplayer_1596127355_c757deda7e outer;
	final AudioItem item;

	Audioplayer_1596127355_c757deda7e$18(Audioplayer_1596127355_c757deda7e outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1596127355_c757deda7e.access$5300(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackNotes = "";
		outer.trackUrl = item.url;
		Audioplayer_1596127355_c757deda7e.access$5100(outer);
		outer.trackInfoReady = true;
		Audioplayer_1596127355_c757deda7e.access$5500(outer);
		outer.showDialog(2);
	}
}
