/*
 * Sets up the Android side around the app for the cache tests. The constructor resets the app and
 * support-library statics, clears the current playlist of three playlist managers, and registers
 * the binders of AudioService and AudioCacheService for the actions the screens bind with.
 * Services are created lazily and kept in a per-Host map, so every lookup of a class in one Host
 * returns the same instance. settle alternates idling the main looper with running one queued
 * service intent. waitFor polls a condition for results that background threads post.
 */
package com.mivorio.dev841869.app994360;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.StubServer;

/**
 * Test support: plays the part of the Android host for the app. It runs the stand-in server on
 * port 8089 (where the track arrays point), creates the app's services once per test, binds the
 * screens to them, and runs the services that the app starts, on the test thread: an
 * IntentService's intent goes to its onHandleIntent, as its worker thread would; any other
 * service gets onStartCommand. MediaPlayer is Robolectric's: every data source prepares at once
 * and lasts DURATION ms.
 */
final class Host {
    static final int DURATION = 5000;
    /**
     * Static, so a server started by one Host serves every later Host in the same class loader.
     */
    private static StubServer server;

    /**
     * Holds one service per class for this Host; service, run, audio and cache all go through this
     * map.
     */
    final Map<Class<?>, Service> services = new HashMap<>();
    final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    Host() {
        startServer();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // The statics of the app and the support library outlive a test in Robolectric's class
        // loader: a new process starts without them.
        try {
            // With cacheMaps nulled, the cache service reloads from its files. With mInstance
            // nulled, getInstance builds a new LocalBroadcastManager, which drops receivers that
            // earlier tests registered.
            for (Field f : new Field[] {AudioCacheService.class.getDeclaredField("cacheMaps"),
                    LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Audio551939_PlaylistManager.setCurrentPlaylist(null);
        Audio551942_PlaylistManager.setCurrentPlaylist(null);
        Audio551944_PlaylistManager.setCurrentPlaylist(null);
        // audio() and cache() create the services here, so both exist before any screen binds.
        bind("com.mivorio.dev841869.app994360.audio.action.START", audio());
        bind("com.mivorio.dev841869.app994360.audio.action.PLAY", audio());
        bind("com.mivorio.dev841869.app994360.AudioCache.action.START", cache());
    }

    /**
     * Synchronized so that only one server is started even when called from several threads. After
     * a BindException, server stays null, so each later Host tries again and gets the same
     * exception.
     */
    static synchronized void startServer() {
        if (server != null)
            return;
        try {
            server = new StubServer(8089);
            server.start();
        } catch (java.net.BindException e) {
            // Already served by the copy that another Robolectric class loader started.
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    AudioService audio() {
        return service(AudioService.class);
    }

    AudioCacheService cache() {
        return service(AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service s = services.get(cls);
        if (s == null) {
            // create() runs onCreate once; the service is then reused for the rest of this Host.
            s = Robolectric.buildService(cls).create().get();
            services.put(cls, s);
        }
        return (T) s;
    }

    private void bind(String action, Service service) {
        // Pairs this action and service class with the binder from the service's own onBind, for
        // the app's bindService calls to receive.
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        app.setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(RuntimeEnvironment.getApplication(), service.getClass()), service.onBind(intent));
    }

    /** Starts a screen as the launcher does and lets the services it starts run. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        // setup() takes the screen through create, start and resume before the started services
        // run.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        settle();
        return controller;
    }

    /** Runs started services and the main looper until nothing is left to do. */
    void settle() {
        // Capped at 50 rounds so that services that keep starting others cannot loop forever; at
        // the cap it returns quietly and may leave work queued.
        for (int round = 0; round < 50; round++) {
            idle();
            Intent intent = app.getNextStartedService();
            if (intent == null)
                return;
            run(intent);
        }
    }

    void run(Intent intent) {
        try {
            // The intent must name its component; an implicit intent fails here with a
            // NullPointerException.
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Service service = service((Class<? extends Service>) cls);
            if (service instanceof IntentService) {
                // getDeclaredMethod only finds a method the service class itself declares, and
                // setAccessible is needed because onHandleIntent is protected.
                Method handle = cls.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // The start id is always 1.
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Lets anything the service posted to the main thread run before returning.
        idle();
    }

    /** Drops the services started so far without running them. */
    void dropStarted() {
        // Each call removes one queued intent, and the empty loop repeats until none are left.
        while (app.getNextStartedService() != null) {
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background tasks post their results). */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds. Each pass idles the looper and sleeps 10 ms so that
        // background threads can make progress, and a final idle runs whatever the last result
        // posted.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }
}
