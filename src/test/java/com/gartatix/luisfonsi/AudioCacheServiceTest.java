/*
 * Tests AudioCacheService against a local HTTP server through Host, which delivers started
 * intents, runs the services' workers and passes on local broadcasts. setUp takes Host's single
 * AudioCacheService and listens for seven cache broadcast actions. broadcasts() turns what arrived
 * into short strings and clears it, so each assertion sees only what came since the previous call.
 * The cases cover a download with progress, a new download over a cached file, refused types and
 * HTTP errors, cancel, delete, saving and loading named cache sessions, a download that finishes
 * after the session changed, and least-recently-used eviction in AudioCacheMap.
 */
package com.gartatix.luisfonsi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** AudioCacheService with the services it starts, run by the host */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String AUDIO_CACHE = "com.gartatix.luisfonsi.AudioCache.";
    private static final String EXTRA = "com.gartatix.luisfonsi.extra.";

    private Host host;
    private AudioCacheService cache;
    private List<Intent> received;

    @Before
    public void setUp() {
        host = new Host();
        cache = host.service(AudioCacheService.class);
        List<String> actions = new ArrayList<>();
        for (String name : asList("STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED")) {
            actions.add(AUDIO_CACHE + "broadcast." + name);
        }
        // Filled on the main looper as Host delivers broadcasts; tests read it directly or through
        // broadcasts().
        received = host.listen(actions.toArray(new String[0]));
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The broadcasts since the last call, each as its name and status */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // Adding 10 to AUDIO_CACHE's length skips "broadcast.". A STATUS_CHANGE with STATUS
            // QUEUED becomes "STATUS_CHANGE QUEUED", and a DOWNLOADED broadcast becomes
            // "DOWNLOADED".
            names.add(intent.getAction().substring(AUDIO_CACHE.length() + 10) + (status != null ? " " + status : ""));
        }
        // Clearing makes the next call report only the broadcasts that arrived later.
        received.clear();
        return names;
    }

    private void start(String action, String extra, String value) throws Exception {
        host.app.startService(new Intent(AUDIO_CACHE + "action." + action, null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + extra, value));
        // run returns only once the main looper and the workers are idle and no started intent is
        // left, so the action has finished.
        host.run();
    }

    private Notification notification() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        String url = host.url("/slow.mp3");
        // Started without run, so the download keeps going while the test polls the notification.
        host.app.startService(new Intent(AUDIO_CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        // The first bytes are in while the rest is held.
        host.await(() -> notification() != null && notification().extras.getInt(Notification.EXTRA_PROGRESS) == 8);
        // Host declares AUDIO.length as the response length, and the notification's maximum
        // matches it.
        assertEquals(Host.AUDIO.length, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // Releasing the latch lets the server write the bytes after the first 8.
        host.slow.countDown();
        host.run();
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"),
                broadcasts());
        File file = new File(cache.getFilePath(url));
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A second request for a URL that is already cached downloads nothing: it gives READY and
        // ALREADY_IN_CACHE.
        start("DOWNLOAD", "FROM_URI", url);
        assertEquals(asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), broadcasts());
        assertTrue(shadowOf(cache).isForegroundStopped());

        // The cached file is overwritten with one byte; download with true as its second argument
        // then fetches again and restores the served bytes.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        cache.download(url, true, false, null);
        host.run();
        assertArrayEquals(Host.AUDIO, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedTypesAndHttpErrorsFail() throws Exception {
        for (String path : asList("/page.html", "/missing.mp3")) {
            String url = host.url(path);
            start("DOWNLOAD", "FROM_URI", url);
            // The last broadcast is the error, and it names the URL under FILE, not FROM_URI.
            Intent error = received.get(received.size() - 1);
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            // The .html path is refused by its text/html type, and /missing fails with a 404
            // status.
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(path.endsWith("html") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
            assertFalse(new File(cache.getFilePath(url)).exists());
            assertTrue(shadowOf(cache).isForegroundStopped());
        }
        assertFalse(cache.download("", false, false, null));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        final String url = host.url("/slow.mp3");
        // A direct call rather than an intent; await polls until the worker reports DOWNLOADING
        // while /slow holds back the rest.
        cache.download(url, false, false, null);
        host.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.cancelDownload(url);
        // deliver hands over the intents that cancelDownload started, without waiting on the
        // worker whose download /slow is still holding.
        host.deliver();
        host.slow.countDown();
        host.run();
        assertEquals(CacheItem.Status.CANCELLED, cache.getItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(cache.getFilePath(url) + ".part").exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = host.url("/track.mp3");
        start("DOWNLOAD", "FROM_URI", url);
        broadcasts();
        start("DELETE", "FROM_URI", url);
        host.await(() -> !received.isEmpty());
        assertEquals(asList("STATUS_CHANGE READY", "DELETED"), broadcasts());
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());

        // The session changes while the file is deleted: the delete still belongs to its own.
        cache.setCurrentCache("e");
        start("DOWNLOAD", "FROM_URI", url);
        cache.deleteCachedFile(url);
        cache.setCurrentCache("f");
        // Polls until DELETED arrives. The delete then shows in session e, where it was issued,
        // even though f became current in between.
        host.await(() -> received.stream().anyMatch(intent -> intent.getAction().endsWith("DELETED")));
        assertFalse(AudioCacheService.getCache("e").isCached(url));
        assertFalse(cache.hasItem(url));
    }

    @Test
    public void sessionsAreSavedLoadedAndMerged() throws Exception {
        String url = host.url("/track.mp3");
        cache.setCurrentCache("a");
        start("DOWNLOAD", "FROM_URI", url);
        // Even with a null FILENAME, SAVE_CACHE gives a SAVED broadcast.
        start("SAVE_CACHE", "FILENAME", null);
        assertTrue(broadcasts().contains("SAVED"));
        cache.setCurrentCache("b");
        // Lets the switch to session b finish before the check.
        host.run();
        assertFalse(cache.isCached(url));
        // As after a restart: session a is only in its file
        AudioCacheService.putCache("a", null);
        // LOAD_CACHE rebuilds session a from its file.
        start("LOAD_CACHE", "FILENAME", "a");
        assertTrue(AudioCacheService.getCache("a").isCached(url));
        cache.setCurrentCache("a");
        assertTrue(cache.isCached(url));

        cache.setCurrentCache("b");
        host.run();
        assertFalse(cache.isCached(url));
        // Loading session a while b is current makes the URL cached in b. The file of session a is
        // removed later, so the test polls for that.
        cache.loadCache("a");
        host.run();
        assertTrue(cache.isCached(url));
        host.await(() -> !host.app.getFileStreamPath("a").exists());
    }

    @Test
    public void aDownloadOfAnotherSessionUpdatesThatSession() throws Exception {
        final String url = host.url("/slow.mp3");
        cache.setCurrentCache("c");
        cache.download(url, false, false, null);
        // The switch to d happens mid-download, and the download is then let finish.
        host.await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        cache.setCurrentCache("d");
        host.slow.countDown();
        host.run();
        assertTrue(broadcasts().contains("DOWNLOADED"));
        assertFalse(cache.isCached(url));
        // The finished download went to session c and was saved to c's file, which
        // AudioCacheMap.load reads back.
        assertTrue(AudioCacheMap.load(host.app, "c").isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void theLeastRecentlyUsedItemIsDroppedPastCapacity() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // Capacity 2; the listener records each eviction as its uri and the success flag.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, success) -> deleted.add(uri + " " + success));
        for (String uri : asList("u1", "u2")) {
            // Real files, so the test can see that eviction deletes the file.
            assertTrue(new File(map.getFilePath(uri)).createNewFile());
            map.setFlag(uri, true);
        }
        // Reading u1 makes it the most recent, so adding u3 evicts u2 rather than u1, which gives
        // ["u2 true"].
        map.getItem("u1");
        map.setStatus("u3", CacheItem.Status.QUEUED);
        assertEquals(asList("u2 true"), deleted);
        assertFalse(new File(map.getFilePath("u2")).exists());
        assertFalse(map.hasItem("u2"));
        assertTrue(map.hasItem("u1"));
        // Removes the file that u1 leaves on disk.
        new File(map.getFilePath("u1")).delete();
    }
}
