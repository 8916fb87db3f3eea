package com.gartatix.luisfonsi;

/**
 * A track that TrackLoader has loaded: the path of its file in the audio cache.
 */
final class LoadResult
{
	/**
	 * Filled by TrackLoader from the cache broadcast's TO_PATH extra.
	 */
	final String path;

	LoadResult(String path)
	{
		this.path = path;
	}
}
