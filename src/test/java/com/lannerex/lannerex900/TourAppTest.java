package com.lannerex.lannerex900;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** What the tests share: the launcher's start, Cordova's bridge as the web half uses it, and waiting. */
public abstract class TourAppTest {

    @Before
    public void forgetRecordLocations() throws Exception {
        // The singleton outlives a test's application and activity.
        Field instance = RecordLocations.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** MainActivity as the launcher starts it. */
    protected static ActivityController<MainActivity> startMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.lannerex.lannerex900");
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    protected static CordovaWebView cordovaWebView(Activity activity) {
        return find(activity.getWindow().getDecorView()).getCordovaWebView();
    }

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
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        CordovaBridge bridge = (CordovaBridge) field.get(webView.getEngine());
        int secret = Integer.parseInt(bridge.promptOnJsPrompt("https://localhost/", "", "gap_init:0"));
        webView.getPluginManager().exec(service, action, service + "1", args);
        return bridge.jsRetrieveJsMessages(secret, false);
    }

    /** Runs the main looper until the condition holds, for at most the given time. */
    protected static void await(long millis, Callable<Boolean> condition) throws Exception {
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
