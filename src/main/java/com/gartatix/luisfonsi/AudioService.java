package com.gartatix.luisfonsi;

/**
 * The app's audio service, as far as the playlist managers call it: it keeps the playlist that
 * they last loaded or expanded.
 */
final class AudioService {

    /**
     * Volatile, so a playlist set on a worker thread is seen by other threads.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
