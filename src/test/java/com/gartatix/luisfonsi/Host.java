// A stand-in for the Android host, on the test side: it runs the services that the app starts.
package com.gartatix.luisfonsi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The host's part, which Android plays on a device: one instance of each service the app starts
 * gets its intents and its worker is waited for, bindService connects to AudioCacheService, and
 * local broadcasts are delivered. It also serves audio from 127.0.0.1.
 */
final class Host {

    /**
     * Must be longer than 8 bytes: the server sends the first 8, then the rest.
     */
    static final byte[] AUDIO = "ID3 not really audio, but bytes to cache".getBytes();
    final Application app = RuntimeEnvironment.getApplication();
    /** Holds the second half of /slow responses until it counts down */
    final CountDownLatch slow = new CountDownLatch(1);
    /**
     * One instance per class name, created on first use and reused afterwards.
     */
    private final Map<String, Service> services = new HashMap<>();
    private HttpServer server;
    /**
     * Goes up with each delivered intent across all services, starting at 1.
     */
    private int startId;

    Host() {
        // Local broadcasts are a process-wide singleton: drop the receivers of earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The bind returns the same instance that receives started intents, so bound calls and
        // started intents share its state.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type.getName());
        if (service == null) {
            // create() runs onCreate, which for an IntentService starts its worker looper.
            service = Robolectric.buildService(type).create().get();
            services.put(type.getName(), service);
        }
        return (T) service;
    }

    /** Hands each started intent to its service's onStartCommand. */
    @SuppressWarnings("unchecked")
    void deliver() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Robolectric lists bindService's intent too; binding doesn't start the service.
            if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
                continue;
            }
            // Every started intent must name its component class explicitly.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            service((Class<Service>) type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs what was started and posted, waiting for the services' workers, until nothing is left. */
    void run() throws ClassNotFoundException {
        // Repeats because each pass may post or start more work. It stops only when the main
        // looper is idle and nothing is left to start.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // Idling the worker's looper waits for the intents queued on it to be handled.
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                }
            }
        } while (!shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null);
    }

    /** Delivers what was started and posted until the condition holds, for ten seconds at most. */
    void await(BooleanSupplier condition) throws Exception {
        // 500 tries with 20 ms sleeps gives the ten seconds. Service workers are not idled here,
        // so work blocked in /slow does not stall the loop. The condition is checked once more
        // after the loop.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The local broadcasts of the given actions, as they arrive */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Lets broadcasts that carry the DEFAULT category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Called on the main thread during delivery; tests read the list after idling.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** The URL of a path on the local server: *.html is a page, /missing* not found, else audio. */
    String url(String path) throws IOException {
        if (server == null) {
            // Port 0 picks a free port. The server starts on first use and is shared by later
            // calls.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String requested = exchange.getRequestURI().getPath();
                exchange.getResponseHeaders().set("Content-Type", requested.endsWith(".html") ? "text/html" : "audio/mpeg");
                // The Content-Length is always AUDIO.length, even for pages and 404 responses.
                exchange.sendResponseHeaders(requested.startsWith("/missing") ? 404 : 200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    // The first 8 bytes are flushed at once, so a client sees progress before any
                    // pause.
                    out.write(AUDIO, 0, 8);
                    out.flush();
                    if (requested.startsWith("/slow")) {
                        // A /slow request blocks here until the latch counts down.
                        slow.await();
                    }
                    out.write(AUDIO, 8, AUDIO.length - 8);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void close() {
        // Releases any /slow handler before the server stops, so no handler is left waiting.
        slow.countDown();
        if (server != null) {
            server.stop(0);
        }
    }
}
