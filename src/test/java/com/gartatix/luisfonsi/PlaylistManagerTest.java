/*
 * Runs the same playlist-manager cases against both manager classes named in managers(), reaching
 * every static member by reflection so neither class is referenced directly. Each case builds
 * service intents, either from the manager's createLoadIntent or by hand with actions and extras,
 * starts them on the host application and lets the host run. The broadcasts heard are turned into
 * "NAME STATUS" strings and compared with the expected order. The current playlist is static state
 * set between steps, so the order of calls inside a test matters.
 */
package com.gartatix.luisfonsi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/** Both playlist managers, through their intents and broadcasts */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra keys use this fixed prefix for both managers, while action and broadcast names use the
     * per-class prefix from getActionPrefix.
     */
    private static final String EXTRA = "com.gartatix.luisfonsi.PlaylistManager.extra.";

    /**
     * Each row supplies the constructor's two arguments, and {0} labels each run with the class
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return asList(new Object[] {"Audioplayer_1596004910_131e338711_PlaylistManager", "isLoading"},
                new Object[] {"Audioplayer_1596127355_c757deda7e_PlaylistManager", "isLoadingOrExpanding"});
    }

    private final String managerName;
    /**
     * Name of the static query that reports true for LOADING or EXPANDING, since the two managers
     * name it differently.
     */
    private final String loadingQuery;
    private Class<?> manager;
    private String prefix;
    private Host host;

    public PlaylistManagerTest(String managerName, String loadingQuery) {
        this.managerName = managerName;
        this.loadingQuery = loadingQuery;
    }

    @Before
    public void setUp() throws Exception {
        manager = Class.forName("com.gartatix.luisfonsi." + managerName);
        // The prefix must end in a separator character, because statusQueriesReadTheStoredStatus
        // drops its last character to form the preferences name.
        prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private <T> T call(String method, Class<?> type, Object argument) {
        // The declared parameter type must match exactly, which is why status() passes
        // ContextWrapper.class rather than Context.class.
        return ReflectionHelpers.callStaticMethod(manager, method, ClassParameter.from(type, argument));
    }

    private Intent action(String name, String filename) {
        // Explicit intent aimed at the manager class, and it carries FILENAME even when the name
        // is null, as CANCEL does.
        return new Intent(prefix + "action." + name, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent load(String filename) {
        return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ClassParameter.from(Context.class, host.app), ClassParameter.from(String.class, filename));
    }

    private Intent expand(String filename) {
        // SAVE_AFTER_EXPANDING is why a PLAYLIST_SAVED broadcast follows PLAYLIST_EXPANDED in
        // expandsSavesAndLoads.
        return action("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intents and gives each broadcast as its name and status */
    private List<String> run(Intent... intents) throws Exception {
        String broadcast = prefix + "broadcast.";
        // Listening starts before any intent is started, and received is read only after host.run
        // returns.
        List<Intent> received = host.listen(broadcast + "PLAYLIST_LOADED", broadcast + "PLAYLIST_EXPANDED",
                broadcast + "PLAYLIST_NOT_LOADED", broadcast + "PLAYLIST_SAVED", broadcast + "ERROR");
        for (Intent intent : intents) {
            host.app.startService(intent);
        }
        host.run();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // For example, PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes "PLAYLIST_NOT_LOADED
            // NOT_FOUND", and a broadcast without a status keeps only its name.
            names.add(intent.getAction().substring(broadcast.length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private void setCurrent(Playlist playlist) {
        call("setCurrentPlaylist", Playlist.class, playlist);
    }

    private LoadStatus status() {
        return call("readStatus", ContextWrapper.class, host.app);
    }

    @Test
    public void expandsSavesAndLoads() throws Exception {
        Playlist playlist = new Playlist();
        playlist.id = "list";
        // The expansion needs a current playlist, and its id must survive the save and the later
        // load.
        setCurrent(playlist);
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand("saved")));
        assertEquals(3, ReflectionHelpers.<Playlist>getStaticField(AudioService.class, "playlist").tracks.size());
        // Clearing the current playlist shows that the loaded id and tracks come from the file
        // "saved".
        setCurrent(null);
        assertEquals(asList("PLAYLIST_LOADED"), run(load("saved")));
        assertEquals(LoadStatus.FRESH, status());
        Playlist loaded = ReflectionHelpers.callStaticMethod(manager, "getCurrentPlaylist");
        assertEquals("list", loaded.id);
        assertEquals(3, loaded.tracks.size());
        AudioItem last = loaded.tracks.get(2);
        assertEquals(asList("http://localhost:8080/track3.mp3", "Track 3", "The third track", "audio/mpeg"),
                asList(last.url, last.title, last.description, last.type));
    }

    @Test
    public void missingAndStaleFilesAreNotLoaded() throws Exception {
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(load("missing")));
        new Playlist.PlaylistStore(new Playlist()).save(host.app, "old");
        // 2 × 86400000 ms dates the file two days back, which exceeds both the one-day default and
        // the 1000 ms limit below.
        host.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        // Without a max age a day is the limit; createLoadIntent turns it off.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(action("LOAD", "old")));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(action("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)));
        assertEquals(asList("PLAYLIST_LOADED"), run(load("old")));
    }

    @Test
    public void failuresAreBroadcastAsErrors() throws Exception {
        // An empty filename gives ERROR_LOADING rather than NOT_FOUND.
        assertEquals(asList("ERROR ERROR_LOADING"), run(load("")));
        setCurrent(null);
        // With no current playlist, both expanding and saving fail. Saving then fails again with
        // an empty filename and succeeds with "x", and that file can be opened afterwards.
        assertEquals(asList("ERROR ERROR_EXPANDING"), run(expand("x")));
        assertEquals(asList("ERROR ERROR_SAVING"), run(action("SAVE", "x")));
        setCurrent(new Playlist());
        assertEquals(asList("ERROR ERROR_SAVING"), run(action("SAVE", "")));
        assertEquals(asList("PLAYLIST_SAVED"), run(action("SAVE", "x")));
        assertNotNull(host.app.openFileInput("x"));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        setCurrent(new Playlist());
        // CANCEL is started first, so the later load and expand each report being cancelled, and
        // the stored status is left as the last one written.
        assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"),
                run(action("CANCEL", null), load("x"), expand("x")));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(LoadStatus.UNKNOWN, status());
        for (LoadStatus status : LoadStatus.values()) {
            // commit writes synchronously, so the following status() read sees the value just
            // stored.
            host.app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit()
                    .putString("STATUS", status.name()).commit();
            assertEquals(status, status());
            // Only EXPANDING counts as expanding, but it also counts as loading and as saving in
            // the two queries below.
            assertEquals(status == LoadStatus.EXPANDING, call("isExpanding", ContextWrapper.class, host.app));
            assertEquals(status == LoadStatus.EXPANDING || status == LoadStatus.LOADING,
                    call(loadingQuery, ContextWrapper.class, host.app));
            assertEquals(status == LoadStatus.EXPANDING || status == LoadStatus.SAVING,
                    call("isSavingOrExpanding", ContextWrapper.class, host.app));
        }
    }
}
