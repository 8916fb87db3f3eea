package com.gartatix.luisfonsi;

/**
 * Told of a track's info, or of null when its file has none.
 */
interface TrackInfoListener
{
	/**
	 * trackInfo may be null when the file has no info, so implementations must check for it.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
