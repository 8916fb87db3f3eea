package com.gartatix.luisfonsi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Loads a track through the audio cache: asks AudioCacheService for it and waits for the cache's
 * broadcast for its URL. load blocks, so it is called on a worker thread, and tells its listener
 * on that thread.
 */
final class TrackLoader
{
	interface LoadListener
	{
		void onLoaded(LoadResult result);

		/**
		 * code -1: the download failed, -2: it was cancelled, -3: it could not be started.
		 */
		void onError(String message, int code);
	}

	private static final String BROADCAST_PREFIX = "com.gartatix.luisfonsi.AudioCache.broadcast.";

	private final Context context;
	private final AudioCacheService audioCache;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	TrackLoader(Context context, AudioCacheService audioCache)
	{
		this.context = context;
		this.audioCache = audioCache;
	}

	void load(final AudioItem item, LoadListener listener)
	{
		final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
		// Hands the first matching broadcast from the main thread to this worker thread.
		final LinkedBlockingQueue<Intent> results = new LinkedBlockingQueue<>();
		final BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// STATUS_CHANGE and ERROR name the URI in FILE, the others in FROM_URI.
				String uri = intent.hasExtra("com.gartatix.luisfonsi.extra.FROM_URI")
						? intent.getStringExtra("com.gartatix.luisfonsi.extra.FROM_URI")
						: intent.getStringExtra("com.gartatix.luisfonsi.extra.FILE");
				// Only broadcasts for this item's URL count. Among status changes only CANCELLED
				// ends the wait; QUEUED, DOWNLOADING and the rest are ignored.
				if (item.url.equals(uri) && (!intent.getAction().endsWith("STATUS_CHANGE")
						|| CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra("com.gartatix.luisfonsi.extra.STATUS"))))
				{
					results.add(intent);
				}
			}
		};
		final IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST_PREFIX + "DOWNLOADED");
		filter.addAction(BROADCAST_PREFIX + "ERROR");
		filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering and starting the download both run on the main thread, registering first, so
		// no broadcast for the URL is missed.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				broadcasts.registerReceiver(receiver, filter);
				if (!audioCache.download(item.url, false, false, null)) {
					// Refused: an intent with no action stands for it
					results.add(new Intent());
				}
			}
		});
		try {
			// Blocks until a result arrives. Broadcasts are delivered on the main thread, so load
			// must never run there or this waits forever.
			Intent result = results.take();
			String action = result.getAction();
			if (action == null) {
				listener.onError(context.getString(R.string.download_refused), -3);
			} else if (action.endsWith("ERROR")) {
				listener.onError(result.getStringExtra("com.gartatix.luisfonsi.extra.ERROR_MESSAGE"), -1);
			} else if (action.endsWith("STATUS_CHANGE")) {
				listener.onError(null, -2);
			} else {
				listener.onLoaded(new LoadResult(result.getStringExtra("com.gartatix.luisfonsi.extra.TO_PATH")));
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag; in this case the listener is never called.
			Thread.currentThread().interrupt();
		} finally {
			// Runs on every path, including an interrupt.
			broadcasts.unregisterReceiver(receiver);
		}
	}
}
