package com.gartatix.luisfonsi;

/** 
 * Part of track loading operation.
 */
final class Audioplayer_1596127355_c757deda7e$17 implements TrackInfoListener
{
	final Audioplayer_1596127355_c757deda7e outer;
	final AudioItem item;

	Audioplayer_1596127355_c757deda7e$17(Audioplayer_1596127355_c757deda7e outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1596127355_c757deda7e.access$5300(outer);
		outer.trackTitle = item.title;
		// Without track info, the artist, album and genre fields are blanked so values from the
		// previous track do not show.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackGenre = trackInfo.genre;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackNotes = "";
		outer.trackUrl = item.url;
		Audioplayer_1596127355_c757deda7e.access$5100(outer);
		// The ready flag is set only after every field has been filled in.
		outer.trackInfoReady = true;
		Audioplayer_1596127355_c757deda7e.access$5500(outer);
		outer.showDialog(2);
	}
}
