/*
 * Holds a playlist's details and tracks as one Serializable object, plus two operations on it that
 * share a cancellable state. PlaylistStore reads a Playlist from a private app file, or writes one
 * to it, with Java serialization, and records the file's last-modified time on load.
 * PlaylistExpander copies its own details and any preset tracks into a new Playlist, then appends
 * one AudioItem for each index of four parallel arrays, so expand must be called before build.
 * Both operations set RUNNING first and DONE or FAILED last, and setState keeps a cancel it sees,
 * so later state changes do not undo it.
 */
package com.gartatix.luisfonsi;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: what describes it and its tracks.
 */
public class Playlist implements Serializable {

    String id;
    String title;
    String description;
    String author;
    String imageUrl;
    String copyright;
    String folder;
    String type;
    /**
     * Starts as an empty list, so build's addAll and callers that add tracks need no null check.
     */
    List<AudioItem> tracks = new ArrayList<>();

    /** The state of a playlist operation, which another thread may cancel. */
    static class Operation {

        enum OperationState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written by another thread is seen by the worker's loop in
         * build.
         */
        volatile OperationState operationState = OperationState.PENDING;

        boolean isPending() {
            return operationState == OperationState.PENDING;
        }

        boolean isRunning() {
            return operationState == OperationState.RUNNING;
        }

        boolean isCancelled() {
            return operationState == OperationState.CANCELLED;
        }

        boolean hasFailed() {
            return operationState == OperationState.FAILED;
        }

        void cancel() {
            operationState = OperationState.CANCELLED;
        }

        /** Moves on to the given state, unless the operation has been cancelled meanwhile. */
        void setState(OperationState state) {
            // Once CANCELLED, any later RUNNING, DONE or FAILED is ignored, so isCancelled stays
            // true after the worker has finished.
            if (!isCancelled()) {
                operationState = state;
            }
        }
    }

    /** Loads a playlist from a file of the app, or saves one to it. */
    static class PlaylistStore extends Operation {

        /** The last-modified time of the file that was loaded */
        long timestamp;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the playlist; a missing file throws FileNotFoundException. */
        void load(Context context, String filename) throws IOException {
            setState(OperationState.RUNNING);
            // Starts as FAILED so that any exception leaving the try ends in FAILED through
            // finally. This includes FileNotFoundException from openFileInput and the wrapped
            // class errors.
            OperationState result = OperationState.FAILED;
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
                playlist = (Playlist) in.readObject();
                // Read only after a successful read; getFileStreamPath names the same file in the
                // app's files directory that openFileInput opened.
                timestamp = context.getFileStreamPath(filename).lastModified();
                result = OperationState.DONE;
            } catch (ClassNotFoundException | ClassCastException e) {
                // Callers handle one exception type, and a file holding some other class counts as
                // unreadable.
                throw new IOException(e);
            } finally {
                setState(result);
            }
        }

        /** The playlist that was read */
        Playlist createPlaylist(Context context) {
            // Returns the playlist given to the constructor or read by load; for a store built
            // empty whose load failed, it is null.
            return playlist;
        }

        void save(Context context, String filename) throws IOException {
            setState(OperationState.RUNNING);
            OperationState result = OperationState.FAILED;
            // MODE_PRIVATE replaces any earlier contents of the file.
            try (ObjectOutputStream out = new ObjectOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))) {
                out.writeObject(playlist);
                result = OperationState.DONE;
            } finally {
                setState(result);
            }
        }
    }

    /** Builds a playlist from its details and the arrays of its tracks' fields. */
    static class PlaylistExpander extends Operation {

        String description;
        String author;
        String imageUrl;
        String copyright;
        String folder;
        String type;
        /**
         * Tracks put here come before those made from the arrays.
         */
        List<AudioItem> tracks = new ArrayList<>();
        private final String id;
        private final String title;
        private String[] urls;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** Takes one track for each index of the arrays. */
        PlaylistExpander expand(String[] urls, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays are kept as given and read only by build, so changes made to them in
            // between show up in the playlist.
            this.urls = urls;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        Playlist build() {
            setState(OperationState.RUNNING);
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            playlist.folder = folder;
            playlist.type = type;
            playlist.tracks.addAll(tracks);
            // Bounded by urls.length alone, so the other three arrays must be at least as long:
            // with three urls and two titles, i = 2 throws ArrayIndexOutOfBoundsException. A
            // cancel stops the loop early and leaves only the tracks added so far.
            for (int i = 0; i < urls.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(urls[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // After a cancel the state stays CANCELLED, and the partial playlist is still
            // returned.
            setState(OperationState.DONE);
            return playlist;
        }
    }
}
