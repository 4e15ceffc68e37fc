/*
 * Starts MainActivity as the launcher does and checks Cordova's start: the page the web view
 * loaded, and that DataObjectPlugin and UITransferPlugin are both registered. Cordova answers
 * "Invalid action" only when it found the service and its execute returned false, so an unknown
 * action proves each plugin exists. It also checks that a receiver for the "dynamic" action exists
 * while the activity lives and is gone once it is destroyed.
 */
package com.lannerex.lannerex900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends TourAppTest {

    @Test
    public void launcherStartsCordovaWithBothPluginsAndRecording() throws Exception {
        ActivityController<MainActivity> main = startMain();
        MainActivity activity = main.get();
        WebView webView = (WebView) cordovaWebView(activity).getView();
        assertEquals("https://localhost/index.html", shadowOf(webView).getLastLoadedUrl());

        assertTrue(exec(activity, "DataObjectPlugin", "noSuchAction", "[]").contains("Invalid action"));
        assertTrue(exec(activity, "UITransferPlugin", "noSuchAction", "[]").contains("Invalid action"));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // main.destroy() runs MainActivity.onDestroy, whose destoryReceiver call must remove this
        // receiver.
        assertTrue(app.hasReceiverForIntent(new Intent("dynamic")));
        main.destroy();
        assertFalse(app.hasReceiverForIntent(new Intent("dynamic")));
    }
}
