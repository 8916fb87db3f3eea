/*
 * Tests the player screen with Robolectric, while Host runs its services and serves audio over
 * local HTTP. start builds the activity through its lifecycle and polls until the track list shows
 * the given number of rows. startWith first saves a playlist of served tracks under the player's
 * playlist filename and registers artist, album and genre metadata for each track's cache file
 * path. The tests check the shown titles and grid columns, the info dialog and now-playing text,
 * toasts for a failed download and unreadable info, and the blank fallback when reading info
 * outlasts the timeout.
 */
package com.gartatix.luisfonsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The player screen, started as Android starts it, with its services run by the host */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {

    private Host host;
    private Audioplayer_1596127355_c757deda7e activity;
    private RecyclerView trackList;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the player and waits for its tracks to show. */
    private void start(int tracks) throws Exception {
        // setup() drives the activity through create, start and resume, as Android would.
        activity = Robolectric.buildActivity(Audioplayer_1596127355_c757deda7e.class).setup().get();
        trackList = activity.findViewById(R.id.track_list);
        // The rows appear after the playlist loads, so this polls, for ten seconds at most.
        host.await(() -> trackList.getChildCount() == tracks);
    }

    /** Starts the player on a saved playlist of tracks at these paths of the local server. */
    private void startWith(String... paths) throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "served";
        for (String path : paths) {
            playlist.tracks.add(new AudioItem(host.url(path), "Song", "", "audio/mpeg"));
            // Used only for the file path that a URL gets in the cache, since the fake metadata is
            // keyed by that path.
            String file = new AudioCacheMap(0, null).getFilePath(host.url(path));
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
            ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Pop");
        }
        // Saved before the activity starts, so that the player finds this playlist in its file.
        new Playlist.PlaylistStore(playlist).save(host.app, Audioplayer_1596127355_c757deda7e.PLAYLIST_FILENAME);
        start(paths.length);
    }

    /** What the screen shows, a line for each text */
    private static String screen(View view) {
        // A TextView gives its text and a newline, a ViewGroup joins its children's text in order,
        // and any other view gives "". Three rows of one TextView each give "Track 1\nTrack
        // 2\nTrack 3\n".
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screen(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /**
     * Only the latest dialog is checked; an earlier one that is still showing is not.
     */
    private static boolean showing(Class<? extends Dialog> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return type.isInstance(dialog) && dialog.isShowing();
    }

    private String trackInfo() {
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void startShowsThePlaylist() throws Exception {
        // Registered before start so that no broadcast is missed.
        List<Intent> loaded = host.listen(Audioplayer_1596127355_c757deda7e_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        start(3);
        // Prints the whole screen for inspection; nothing is asserted on it.
        System.out.print(screen(activity.getWindow().getDecorView()));
        assertEquals("Track 1\nTrack 2\nTrack 3\n", screen(trackList));
        // Two columns on the default screen.
        assertEquals(2, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());
        // Polls until the playlist file is written. The first start sends no PLAYLIST_LOADED; the
        // second, with the file now saved, sends one.
        host.await(() -> host.app.getFileStreamPath(Audioplayer_1596127355_c757deda7e.PLAYLIST_FILENAME).exists());
        assertTrue(loaded.isEmpty());
        start(3);
        assertEquals(1, loaded.size());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-xlarge-land")
    public void aLargeScreenHasMoreColumns() throws Exception {
        start(3);
        // Three columns on an xlarge landscape screen.
        assertEquals(3, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());
        // Attached again, the count is worked out from the same base.
        ViewGroup parent = (ViewGroup) trackList.getParent();
        // Detaching and attaching the list again, then idling the main looper, runs its layout
        // again; the count must stay 3.
        parent.removeView(trackList);
        parent.addView(trackList);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, ((GridLayoutManager) trackList.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATrackShowsItsInfo() throws Exception {
        startWith("/track.mp3");
        // The info button stays disabled until a track has been tapped.
        assertFalse(activity.findViewById(R.id.track_info).isEnabled());
        trackList.getChildAt(0).performClick();
        host.await(() -> showing(AlertDialog.class));
        assertTrue(trackInfo().startsWith("Title: Song\nArtist: Singer\nAlbum: Hits\nGenre: Pop\n"));
        assertTrue(activity.findViewById(R.id.track_info).isEnabled());
        assertEquals("Song – Singer", ((TextView) activity.findViewById(R.id.now_playing)).getText().toString());
    }

    @Test
    public void failuresAreToasted() throws Exception {
        startWith("/missing.mp3", "/broken.mp3");
        // Reading the metadata of broken.mp3's cache path throws, while missing.mp3 already fails
        // at download with a 404.
        ShadowMediaMetadataRetriever.addException(
                org.robolectric.shadows.util.DataSource.toDataSource(new AudioCacheMap(0, null).getFilePath(host.url("/broken.mp3"))),
                new IllegalArgumentException());
        trackList.getChildAt(0).performClick();
        host.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
        trackList.getChildAt(1).performClick();
        // Polls until the latest toast is exactly the unable-to-get-track-info string.
        host.await(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A decoder that takes its time */
    @Implements(MediaMetadataRetriever.class)
    public static class SlowDecoder extends ShadowMediaMetadataRetriever {
        /**
         * Static so the test can release a decoder instance it never sees; until then,
         * setDataSource blocks the thread that reads track info.
         */
        static final CountDownLatch DECODED = new CountDownLatch(1);

        @Implementation
        @Override
        protected void setDataSource(String path) {
            try {
                DECODED.await();
            } catch (InterruptedException ex) {
                // setDataSource cannot throw a checked exception here, so the interrupt is
                // rethrown unchecked.
                throw new IllegalStateException(ex);
            }
            super.setDataSource(path);
        }
    }

    @Test
    @Config(shadows = SlowDecoder.class)
    public void aSlowTrackInfoFallsBackToBlanks() throws Exception {
        startWith("/track.mp3");
        trackList.getChildAt(0).performClick();
        // The progress dialog shows while the decoder is blocked.
        host.await(() -> showing(ProgressDialog.class));
        // Advances the main looper's clock by the timeout, so the player's timeout runs while the
        // decoder is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audioplayer_1596127355_c757deda7e.TRACK_INFO_TIMEOUT_MILLIS));
        // Releases the decoder afterwards, so the blocked reader thread can end.
        SlowDecoder.DECODED.countDown();
        assertTrue(showing(AlertDialog.class));
        // The title comes from the playlist, while artist, album and genre are left blank.
        assertTrue(trackInfo().startsWith("Title: Song\nArtist: \nAlbum: \nGenre: \n"));
        assertTrue(activity.findViewById(R.id.track_info).isEnabled());
    }
}
