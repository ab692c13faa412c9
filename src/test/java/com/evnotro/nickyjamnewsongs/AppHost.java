package com.evnotro.nickyjamnewsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.evnotro.nickyjamnewsongs.stubs.MediaServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the Android host's part under Robolectric for the tests and the start example: it binds
 * the app's bound services, delivers the intents the app starts services with, gives
 * Robolectric's MediaPlayer a duration for every data source, and runs the stub media server.
 */
final class AppHost {
    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private MediaServer server;

    AppHost() {
        // Receivers of earlier tests' activities must not hear this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bind(AudioService.class, "com.evnotro.nickyjamnewsongs.audio.action.START",
                "com.evnotro.nickyjamnewsongs.audio.action.PLAY");
        bind(AudioCacheService.class, "com.evnotro.nickyjamnewsongs.AudioCache.action.START");
    }

    /** Starts the stub server on the port the playlist arrays name. */
    AppHost withServer() throws Exception {
        server = new MediaServer(Integer.getInteger("media.server.port", 8089),
                new File(System.getProperty("media.server.root", "stubs/media")));
        server.start();
        return this;
    }

    void close() {
        if (server != null) {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    private void bind(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** Delivers the started-service intents and runs the main looper until nothing is left. */
    void run() {
        int startId = 1;
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class);
                Service service = service(cls);
                service.onStartCommand(intent, 0, startId++);
                if (service instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                    shadowOf(worker).idle();
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the host until the condition holds, for work that other threads finish. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }
}
