/*
 * Drives RecordLocations through DataObjectPlugin actions, simulated GPS fixes and the local
 * TourServer. Login stores the user's fields in SharedPreferences, and recording runs only while a
 * group of that member runs; getCurrentGroup checks again and logout stops it. A fix whose upload
 * is refused or fails is appended to locations.txt as a JSON array, and at start the saved fixes
 * are sent and the file is rewritten as "[]". Because uploads run on worker threads, each test
 * waits with await and busy rather than asserting at once.
 */
package com.lannerex.lannerex900;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RecordLocationsTest extends TourAppTest {

    private static String login(Activity activity, String uid, String uuid) throws Exception {
        return exec(activity, "DataObjectPlugin", "loginInSuccess",
                "[[{\"uid\":\"" + uid + "\",\"uuid\":\"" + uuid + "\",\"realName\":\"张三\",\"imToken\":\"tk\"},1]]");
    }

    private static File savedLocations() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "locations.txt");
    }

    /** What locations.txt holds, or "" while there is none. */
    private static String savedText() throws Exception {
        // "" (not "[]") while the file is missing, so contains() checks are false until the first
        // save.
        return savedLocations().exists() ? new String(Files.readAllBytes(savedLocations().toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void loginRecordsOnlyWhileAGroupOfTheMemberRuns() throws Exception {
        Activity activity = startMain().get();
        RecordLocations recorder = RecordLocations.getInstance(activity);

        login(activity, "203", "tourist-3");
        SharedPreferences preferences = preferences();
        assertEquals("203", preferences.getString("uid", null));
        assertEquals("tourist-3", preferences.getString("uuid", null));
        assertEquals("张三", preferences.getString("realName", null));
        assertEquals("tk", preferences.getString("imToken", null));
        assertEquals(1, preferences.getInt("type", -1));
        // What shows that tourist-3 records nothing is the fix fed next, which has still not
        // reached the server 500 ms later.
        await(5000, () -> !recorder.isLocation);
        // feed moves the main looper 5 s ahead before the fix, so it arrives one scan span after
        // any earlier fix.
        feed(30.1, 120.1);
        Thread.sleep(500);
        assertNull(latitudeAtServer("tourist-3"));

        login(activity, "201", "tourist-1");
        await(5000, () -> recorder.isLocation);
        feed(39.9, 116.4);
        await(5000, () -> "39.9".equals(latitudeAtServer("tourist-1")));
        // Lets RecordLocations' worker threads finish, so none is still uploading when @After
        // stops the server.
        await(5000, () -> !busy(RecordLocations.class));
    }

    @Test
    public void loginWithoutUuidStoresNothing() throws Exception {
        Activity activity = startMain().get();
        String answer = exec(activity, "DataObjectPlugin", "loginInSuccess",
                "[[{\"uid\":\"201\",\"realName\":\"张三\",\"imToken\":\"tk\"},1]]");
        // A JSONException inside the plugin reaches the web half as Cordova's "JSON error", and
        // the empty preferences show that no key was written before the missing uuid was read.
        assertTrue(answer, answer.contains("JSON error"));
        assertTrue(preferences().getAll().isEmpty());
    }

    @Test
    public void currentGroupChecksAgainAndLogoutStopsRecording() throws Exception {
        Activity activity = startMain().get();
        RecordLocations recorder = RecordLocations.getInstance(activity);
        login(activity, "203", "tourist-3");
        await(5000, () -> !recorder.isLocation);

        // Writing the uuid directly, with no login, makes getCurrentGroup's new check depend on
        // what it rereads from preferences.
        preferences().edit().putString("uuid", "tourist-1").commit();
        exec(activity, "DataObjectPlugin", "getCurrentGroup", "[]");
        await(5000, () -> recorder.isLocation);

        exec(activity, "DataObjectPlugin", "loginOutSuccess", "[]");
        assertTrue(preferences().getAll().isEmpty());
        await(5000, () -> !recorder.isLocation);
    }

    @Test
    public void refusedOrFailedUploadSavesTheFix() throws Exception {
        Activity activity = startMain().get();
        RecordLocations recorder = RecordLocations.getInstance(activity);
        // No login here: recording was already started by MainActivity.onCreate, and the test
        // expects the server to refuse uploads for "nobody".
        preferences().edit().putString("uuid", "nobody").commit();
        feed(31.2, 121.5);
        await(5000, () -> savedText().contains("31.2"));
        // Exactly one entry: the refused fix is saved once.
        assertEquals(1, new JSONArray(savedText()).length());

        // Recording that starts again keeps what is saved.
        exec(activity, "DataObjectPlugin", "loginOutSuccess", "[]");
        await(5000, () -> !recorder.isLocation);
        login(activity, "201", "tourist-1");
        // Waiting until no worker is busy lets any send that the new login set off finish before
        // the server goes away.
        await(5000, () -> recorder.isLocation && !busy(RecordLocations.class));
        // With the server stopped the next upload fails, and that fix is appended: 1 saved + 1 new
        // = 2 entries.
        server.stop();
        feed(32.5, 122.5);
        await(5000, () -> savedText().contains("32.5"));
        assertEquals(2, new JSONArray(savedText()).length());
    }

    @Test
    public void savedFixesAreSentAtStartAndTheFileEmptied() throws Exception {
        preferences().edit().putString("uuid", "nobody").commit();
        // One saved fix in the upload format, with the latitude as a string filled in by format.
        String fix = "{\"pos\":[{\"coords\":{\"latitude\":\"%s\",\"longitude\":\"116.4\"},\"geofencesAlert\":\"true\",\"timestamp\":1}]}";
        String saved = "[" + String.format(fix, "10.5") + ", " + String.format(fix, "11.5") + "]";
        Files.write(savedLocations().toPath(), saved.getBytes(StandardCharsets.UTF_8));

        // Refused fixes stay for the next start.
        startMain();
        // busy() is false before the start's worker thread has begun, so the pause comes first;
        // only then does waiting for !busy mean the send is over.
        Thread.sleep(500);
        await(5000, () -> !busy(RecordLocations.class));
        // Unchanged byte for byte: refused fixes are neither dropped nor rewritten.
        assertEquals(saved, savedText());

        preferences().edit().putString("uuid", "tourist-2").commit();
        startMain();
        // 11.5, the second entry, is the latest position at the server, and the file is rewritten
        // as "[]" rather than deleted (savedText would give "" for a deleted file).
        await(5000, () -> "11.5".equals(latitudeAtServer("tourist-2"))
                && savedText().equals("[]"));
    }
}
