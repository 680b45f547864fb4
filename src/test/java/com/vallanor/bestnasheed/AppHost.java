/*
 * A test helper that plays the device's part under Robolectric. Its constructor clears static
 * state left by earlier tests, gives every MediaPlayer data source a fixed-length track, and
 * registers AudioService and AudioCacheService as bind targets, so the app's bindService calls
 * reach those instances. settle idles the main looper and runs each started service: a plain
 * service is created once and reused, while an IntentService is built fresh and run to completion
 * on its own worker looper. settleUntil repeats this while background threads finish. A loopback
 * web server and a local-broadcast collector support the network and broadcast checks.
 */
package com.vallanor.bestnasheed;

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
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Does the device's part for the app under Robolectric: runs each service the app starts or
 * binds, gives MediaPlayer media info for any data source, and lets the main looper idle.
 */
final class AppHost {

    /**
     * 180,000 ms, the three-minute duration every MediaPlayer reports.
     */
    static final int TRACK_MS = 180000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated starts reach the same instance, as they would
     * on a device.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    /** The actions of the intents run, in order. */
    final List<String> startedActions = new ArrayList<>();
    /**
     * Rises across runs, so each onStartCommand gets a distinct start id.
     */
    private int startId;

    AppHost() {
        // The app's and the support library's statics outlive a test: each test starts afresh.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        Audio593398_PlaylistManager.setPlaylist(null);
        // Every data source reports TRACK_MS as its duration, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        // Each service is created here and its binder handed back for intents with this action and
        // class.
        bind(AudioService.class, "com.vallanor.bestnasheed.audio.action.START");
        bind(AudioCacheService.class, "com.vallanor.bestnasheed.AudioCache.action.START");
    }

    /** The one running instance of a plain service. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = running.get(type);
        if (controller == null) {
            // create() runs onCreate once; later calls return this same instance for the life of
            // the host.
            controller = Robolectric.buildService(type).create();
            running.put(type, controller);
        }
        return (T) controller.get();
    }

    private void bind(Class<? extends Service> type, String action) {
        // The app's bind intent must match this one in action and component for Robolectric to
        // return this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, type),
                new ComponentName(app, type), service(type).onBind(new Intent()));
    }

    /** Runs started services and idles the main looper until neither has work left. */
    void settle() {
        // The cap of 500 rounds stops services that keep starting each other from looping forever;
        // reaching it simply returns.
        for (int round = 0; round < 500; round++) {
            // Idling first delivers posted work, which may start further services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
    }

    /** The row of the screen's track list at position, with the list laid out on a phone screen. */
    static View row(Audio593398 screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out at 1080x1920 makes the list create holders for its visible
        // rows; a position outside that area gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder != null ? holder.itemView : null;
    }

    /** Settles until the condition holds, while tasks off the main thread finish. */
    void settleUntil(Callable<Boolean> condition) throws Exception {
        // Sleeps 10 ms between rounds and fails with an AssertionError after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            settle();
            if (condition.call()) {
                return;
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** Collects the local broadcasts with these actions. */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The app's broadcasts carry CATEGORY_DEFAULT, so the filter must list it to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The list fills as broadcasts are delivered, which happens while the main looper is
        // idled.
        return received;
    }

    /**
     * Starts a loopback web server that answers each path of the routes (path, content type,
     * body) and 404 otherwise.
     */
    static HttpServer serve(final String... routes) throws IOException {
        // Port 0 lets the system pick a free port; address reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Routes are read in threes: path, content type, body. Their count must be a multiple
            // of three.
            for (int i = 0; i < routes.length; i += 3) {
                if (routes[i].equals(exchange.getRequestURI().getPath())) {
                    byte[] body = routes[i + 2].getBytes(StandardCharsets.UTF_8);
                    exchange.getResponseHeaders().set("Content-Type", routes[i + 1]);
                    // The byte length is sent, not the string length, so bodies with multi-byte
                    // UTF-8 characters arrive whole.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                    return;
                }
            }
            // A length of -1 sends no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String address(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @SuppressWarnings("unchecked")
    void run(Intent intent) {
        startedActions.add(intent.getAction());
        Class<? extends Service> type;
        try {
            // The class named by the intent's component decides how the intent is run.
            type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            // The intent goes straight to onStartCommand, and idling the worker looper makes
            // onHandleIntent finish on this thread before the service is destroyed.
            controller.get().onStartCommand(intent, 0, ++startId);
            // mServiceLooper is the private worker looper of IntentService.
            Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
            shadowOf(worker).idle();
            controller.destroy();
        } else {
            // Plain services share the instance from service, so their state carries over between
            // starts.
            service(type).onStartCommand(intent, 0, ++startId);
        }
    }
}
