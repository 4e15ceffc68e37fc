/*
 * Base class of the Robolectric tests. Before each test it clears RecordLocations' static
 * instance, grants fine location and starts a TourServer loaded from stubs/tourserver/tour.json;
 * after each test it stops that server. Helpers read the app's preferences, feed GPS fixes through
 * the shadow LocationManager, start MainActivity from its launch intent, call plugin actions
 * through the bridge cordova.js uses, and wait on conditions. Work moves between Robolectric's
 * paused main looper and real worker threads, so await runs the looper while it polls and busy
 * tells when those threads are done.
 */
package com.lannerex.lannerex900;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tourserver.TourServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the tests share: the tour server stand-in, the location permission, the launcher's start,
 * Cordova's bridge as the web half uses it, fed fixes and waiting.
 */
public abstract class TourAppTest {
    protected TourServer server;

    @Before
    public void startServer() throws Exception {
        // The singleton outlives a test's application and activity.
        Field instance = RecordLocations.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Granted before any activity starts: without it LocationClient.start swallows the
        // SecurityException and no fix ever arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The path is relative to the working directory the tests run in.
        server = new TourServer(Paths.get("stubs/tourserver/tour.json"));
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences preferences() {
        // The file the plugin's login writes, as RecordLocationsTest reads it back; any other name
        // would show none of the app's data.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
    }

    /** A GPS fix, as the device would report it one scan span (5 s) after the last. */
    protected static void feed(double latitude, double longitude) {
        // Moving the clock 5 s first runs the main thread's delayed work and spaces fixes one scan
        // span apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Becomes the radius of the BDLocation that LocationClient hands to its listeners.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(fix);
        // LocationClient delivers fixes on the main looper, so listeners run only when it idles
        // here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The latitude of the user's latest position at the server, or null. */
    @SuppressWarnings("unchecked")
    protected String latitudeAtServer(String uuid) {
        Map<String, Object> pos = (Map<String, Object>) server.position(uuid);
        // Null when the server holds no position for the uuid. The latitude comes back as the
        // string that was posted, e.g. "39.9", so callers compare it with equals on a string.
        return pos == null ? null : (String) ((Map<String, Object>) pos.get("coords")).get("latitude");
    }

    /** MainActivity as the launcher starts it. */
    protected static ActivityController<MainActivity> startMain() {
        // The package's launch intent, so the activity gets the same MAIN/LAUNCHER intent a home
        // screen would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lannerex.lannerex900");
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    protected static CordovaWebView cordovaWebView(Activity activity) {
        return find(activity.getWindow().getDecorView()).getCordovaWebView();
    }

    /**
     * Depth-first search; the first engine view found wins, and null means none, so cordovaWebView
     * would then throw a NullPointerException.
     */
    private static CordovaWebViewEngine.EngineView find(View view) {
        if (view instanceof CordovaWebViewEngine.EngineView) {
            return (CordovaWebViewEngine.EngineView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CordovaWebViewEngine.EngineView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Calls a plugin action as cordova.js does and returns what Cordova queues for the web half
     * in answer.
     */
    protected static String exec(Activity activity, String service, String action, String args) throws Exception {
        CordovaWebView webView = cordovaWebView(activity);
        // A private field of SystemWebViewEngine, so this works only with the system web view
        // engine.
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        CordovaBridge bridge = (CordovaBridge) field.get(webView.getEngine());
        // Same handshake as cordova.js: a "gap_init:" prompt sets bridge mode 0 and returns a new
        // secret, which the retrieve below must present.
        int secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
        // The callback id only needs to be some string; service+"1" gives e.g.
        // "DataObjectPlugin1".
        webView.getPluginManager().exec(service, action, service + "1", args);
        // Reads only messages queued by the time exec returns; a plugin that answers later, or not
        // at all, gives null, as MapViewActivityTest allows.
        return bridge.jsRetrieveJsMessages(secret, false);
    }

    /** Whether a thread still runs code of the class's inner classes, as its workers and listeners do. */
    protected static boolean busy(Class<?> owner) {
        // A snapshot of every live thread: a frame of RecordLocations$1 counts, while one of
        // RecordLocations itself does not. A thread that has not started yet is not seen.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(owner.getName() + "$")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    protected static void await(long millis, Callable<Boolean> condition) throws Exception {
        // The condition is checked before the deadline, so one that already holds returns at once.
        // Each round idles the main looper and then sleeps 20 ms so worker threads can run; past
        // the deadline an AssertionError ends the test.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached in " + millis + " ms");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
