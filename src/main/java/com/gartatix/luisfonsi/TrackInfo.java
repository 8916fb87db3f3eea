package com.gartatix.luisfonsi;

/**
 * What a track's file tells of it.
 */
final class TrackInfo
{
	/**
	 * The fields are final, so a built instance can be handed across threads.
	 */
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
