/*
 * Tests the group map screen, opened either through UITransferPlugin's shareLocation or directly
 * for group g1, with preferences set for a guide (type 0) or a tourist (type 1). Positions are put
 * on TourServer with NetUtils.post and the screen polls for them, so the tests run the looper and
 * wait with await and busy until markers, position views and the bottom sheet show them. They
 * cover the bar's colour and title for each role, centring and zoom, the upload of the user's own
 * fix, the member sheet with its locate and call buttons, a tapped marker's InfoWindow, and that a
 * destroyed map stops polling.
 */
package com.lannerex.lannerex900.mapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.lannerex.lannerex900.MainActivity;
import com.lannerex.lannerex900.R;
import com.lannerex.lannerex900.TourAppTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MapViewActivityTest extends TourAppTest {

    private static ActivityController<MapViewActivity> openMap(String uuid, String uid, int type) {
        // commit() writes synchronously, so the values are in place before the activity is built
        // below.
        preferences().edit().putString("uuid", uuid).putString("uid", uid).putInt("type", type).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class).putExtra("groupId", "g1");
        return Robolectric.buildActivity(MapViewActivity.class, intent).setup();
    }

    private static void postPosition(String uuid, double latitude, double longitude) {
        // Sent to the screen's own USER_API_URL with the coordinates as strings, so
        // postPosition("tourist-1", 39.91, 116.41) stores latitude "39.91", which the screen reads
        // back.
        NetUtils.post(MapViewActivity.USER_API_URL + "/v1/position/" + uuid, "{\"pos\":[{\"coords\":{\"latitude\":\""
                + latitude + "\",\"longitude\":\"" + longitude + "\"},\"geofencesAlert\":\"true\",\"timestamp\":1}]}");
    }

    private static BaiduMap map(Activity activity) {
        return ((MapView) activity.findViewById(R.id.bmapView)).getMap();
    }

    private static void assertCentredOn(Activity activity, double latitude, double longitude) {
        MapStatus status = map(activity).getMapStatus();
        // A tolerance of 1e-9 only absorbs double rounding; the target must be the exact fed
        // point.
        assertEquals(latitude, status.target.latitude, 1e-9);
        assertEquals(longitude, status.target.longitude, 1e-9);
    }

    private static void lookElsewhere(Activity activity) {
        // Moves the target to 0,0, so a later assertCentredOn proves that a button recentred the
        // map, not that it stayed where it was.
        map(activity).animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(0, 0)).build()));
    }

    private static long markers(Activity activity) {
        // Counts Marker overlays only, so other overlays never change the count.
        return map(activity).getOverlays().stream().filter(overlay -> overlay instanceof Marker).count();
    }

    @Test
    public void shareLocationOpensTheGroupsMap() throws Exception {
        MainActivity main = startMain().get();
        String answer = exec(main, "UITransferPlugin", "shareLocation", "[\"g1\"]");
        // A null answer passes too; it only must not be Cordova's unknown-action error.
        assertTrue(answer == null || !answer.contains("Invalid action"));
        // Runs the main looper so an activity start that was posted to it also happens.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MapViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("g1", started.getStringExtra("groupId"));
    }

    @Test
    public void ownFixCentresShowsAddressAndUploads() throws Exception {
        ActivityController<MapViewActivity> controller = openMap("guide-1", "101", 0);
        MapViewActivity activity = controller.get();
        NavigationView navigation = activity.findViewById(R.id.nav_main);
        assertEquals(0xff79a1f3, ((ColorDrawable) navigation.getBackground()).getColor());
        // Child 1 is the title, because NavigationView adds the back button, title and right
        // button in that order.
        assertEquals("位置共享", ((TextView) ((ViewGroup) navigation).getChildAt(1)).getText().toString());

        feed(39.9, 116.4);
        assertCentredOn(activity, 39.9, 116.4);
        // The delta of 0 requires exactly zoom 18 after a fix.
        assertEquals(18.0f, map(activity).getMapStatus().zoom, 0);
        positionView mine = activity.findViewById(R.id.position_view);
        assertEquals(39.9, mine.result.getLocation().latitude, 1e-9);
        assertEquals(mine.result.getAddress(), ((TextView) mine.findViewById(R.id.title_tv)).getText().toString());
        // Double 39.9 prints as "39.9", the string latitudeAtServer returns once the upload lands.
        await(5000, () -> "39.9".equals(latitudeAtServer("guide-1")) && !busy(MapViewActivity.class));

        lookElsewhere(activity);
        mine.locationBtn.performClick();
        assertCentredOn(activity, 39.9, 116.4);

        ((ViewGroup) navigation).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());

        // A closed map polls no more.
        controller.destroy();
        // No member had posted before, so any marker seen after the 11 s real-time sleep could
        // only come from a poll after destroy.
        postPosition("tourist-1", 39.91, 116.41);
        Thread.sleep(11000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, markers(activity));
    }

    @Test
    public void guideSeesMembersOnMapAndInTheSheet() throws Exception {
        postPosition("tourist-1", 39.91, 116.41);
        MapViewActivity activity = openMap("guide-1", "101", 0).get();
        View bottomButton = activity.findViewById(R.id.function_topBtn);
        bottomButton.performClick();
        // Before any member's position arrives, the button opens no sheet.
        assertNull(ShadowDialog.getLatestDialog());

        // 15 s leaves room for at least one poll of the server.
        await(15000, () -> markers(activity) == 1);
        // The guide's own fix leaves the members' addresses alone.
        feed(39.9, 116.4);
        bottomButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ListView shown = ShadowDialog.getLatestDialog().findViewById(R.id.list_View);
        String title = ((TextView) shown.getAdapter().getView(0, null, shown).findViewById(R.id.itemTitle)).getText().toString();
        // The row title is the member's name, a colon, then text holding the posted latitude
        // 39.91.
        assertTrue(title, title.startsWith("张三:") && title.contains("39.91"));

        // The open sheet still lays out when the next poll brings another member.
        postPosition("tourist-2", 39.92, 116.42);
        await(15000, () -> markers(activity) == 2 && !busy(MapViewActivity.class));
        // Forces the sheet that is still open to lay out again after the poll that brought a
        // second member, which must not fail.
        shown.requestLayout();
        shown.layout(0, 0, 1080, 800);
        bottomButton.performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_View);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);

        lookElsewhere(activity);
        // Row 0 is tourist-1, so the map must centre on its posted 39.91, 116.41.
        row.findViewById(R.id.locationBtn).performClick();
        assertCentredOn(activity, 39.91, 116.41);

        row.findViewById(R.id.callBtn).performClick();
        // Without CALL_PHONE the call button starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row.findViewById(R.id.callBtn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // ACTION_CALL with the member's phone number from the server data.
        assertEquals("tel:13900000001", call.getDataString());
    }

    @Test
    public void touristSeesBothGuidersAndATappedMarkerShowsItsAddress() throws Exception {
        postPosition("guide-1", 39.93, 116.43);
        postPosition("guide-2", 39.94, 116.44);
        MapViewActivity activity = openMap("tourist-1", "201", 1).get();
        assertEquals(0xff88c74f, ((ColorDrawable) activity.findViewById(R.id.nav_main).getBackground()).getColor());

        positionView guider = activity.findViewById(R.id.guider_view);
        positionView localGuider = activity.findViewById(R.id.localGuider_view);
        // The local guider fills in last, so once its result is set both views have theirs:
        // guide-1 at 39.93 and guide-2 at 39.94.
        await(15000, () -> localGuider.result != null);
        assertEquals(View.VISIBLE, guider.getVisibility());
        assertEquals(39.93, guider.result.getLocation().latitude, 1e-9);
        assertEquals(39.94, localGuider.result.getLocation().latitude, 1e-9);
        assertEquals(2, markers(activity));

        lookElsewhere(activity);
        localGuider.locationBtn.performClick();
        assertCentredOn(activity, 39.94, 116.44);

        MapView mapView = activity.findViewById(R.id.bmapView);
        // The marker's screen point comes from the map's own projection, so the down and up pair
        // below hits that marker.
        Point at = map(activity).getProjection().toScreenLocation(new LatLng(39.94, 116.44));
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at.x, at.y, 0));
        assertEquals(localGuider.result.getAddress(), ((TextView) map(activity).getInfoWindow().getView()).getText().toString());
        // Different addresses, so the InfoWindow proves it shows the tapped marker's address and
        // not the other guider's.
        assertFalse(localGuider.result.getAddress().equals(guider.result.getAddress()));
    }
}
