/*
 * Drives the main screen under Robolectric through beacon ranging, the time card button and GPS
 * fixes, then checks the screen, notifications and what the server recorded. Each test opens a
 * main screen for a registered account with AppHost.mainScreen, and most feed beacons in through
 * AppHost.range. Posted records land in the list from host.server.records after the triggering
 * call returns, so checks on it first wait on its size through AppHost.waitFor. The order of range
 * calls matters, because the app carries which beacon it is inside, and its timer count, from one
 * pass to the next.
 */
package com.example.sateraitobeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.example.sateraitobeacon.AppHost.ENTRANCE_UUID;
import static com.example.sateraitobeacon.AppHost.iBeacon;
import static com.example.sateraitobeacon.AppHost.mainScreen;
import static com.example.sateraitobeacon.AppHost.range;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Jobs 9, 10 and 12: beacon detection, the time card and GPS history, with the radio's part played by the test. */
@RunWith(RobolectricTestRunner.class)
public class BeaconTest {
    /**
     * Eddystone namespace of the second listed beacon, 10 bytes as hex; the app reports it under
     * beacon_uuid, as the later records show.
     */
    private static final String MEETING_ROOM_NAMESPACE = "0xedd1ebeac04e5defa017";
    /**
     * Robolectric's application, used to reach the shadowed NotificationManager and
     * LocationManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost.Server host = new AppHost.Server();

    /**
     * Reads the status line of the touch-beacon area; callers compare it with string resources
     * rather than literal text.
     */
    private static String message(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_touch_beacon_msg)).getText().toString();
    }

    @Test
    public void listedBeaconsAreReportedOnEnteringChangingAndLeaving() throws Exception {
        MainActivity main = mainScreen("taro@example.com", "sateraito");
        // Fetched before any ranging, so this same list receives every record the app posts
        // afterwards.
        List<Map<String, String>> history = host.server.records("sateraito", "detectbeaconhistory");
        // An unlisted beacon, and a listed one farther than its configured IMMEDIATE, are not reported.
        range(iBeacon("11111111-2222-3333-4444-555555555555", "1", "100", -50));
        range(iBeacon(ENTRANCE_UUID, "1", "100", -70));
        // Neither pass above changed the status, so it still reads as detecting.
        assertEquals(main.getString(R.string.MSG_BEACON_DETECTING), message(main));

        // The same beacon at -50 dBm counts as IMMEDIATE, so this pass enters its region, enables
        // the time card button and raises a notification.
        range(iBeacon(ENTRANCE_UUID, "1", "100", -50));
        assertEquals(main.getString(R.string.MSG_ENTERED_BEACON_REGION), message(main));
        assertTrue(main.findViewById(R.id.btnTimeCard).isEnabled());
        // get(0) is safe because this is the first notification raised in the test.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.MSG_CONTENT_NOTIFICATION), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The record arrives after range returns, so the test polls until exactly one is there
        // before reading it.
        AppHost.waitFor(() -> history.size() == 1);
        Map<String, String> inside = history.get(0);
        assertEquals("INSIDE_REGION", inside.get("beacon_user_status"));
        assertEquals(ENTRANCE_UUID, inside.get("beacon_uuid"));
        assertEquals("1", inside.get("beacon_major"));
        assertEquals("100", inside.get("beacon_minor"));
        assertEquals("IMMEDIATE", inside.get("beacon_proximity"));
        assertEquals("iBeacon", inside.get("beacon_type"));
        assertEquals("taro@example.com", inside.get("beacon_user_id"));
        assertEquals(AppHost.DEVICE_ID, inside.get("beacon_device_id"));

        // Another listed beacon: the first one is left, then the new one entered.
        range(new Beacon.Builder().setId1(MEETING_ROOM_NAMESPACE).setId2("0x0123456789ab").setRssi(-65).setTxPower(-57).build());
        // The size goes from 1 to 3 because switching beacons posts two records; both are awaited
        // before their order is checked.
        AppHost.waitFor(() -> history.size() == 3);
        assertEquals("OUTSIDE_REGION", history.get(1).get("beacon_user_status"));
        assertEquals(ENTRANCE_UUID, history.get(1).get("beacon_uuid"));
        assertEquals("INSIDE_REGION", history.get(2).get("beacon_user_status"));
        assertEquals(MEETING_ROOM_NAMESPACE, history.get(2).get("beacon_uuid"));
        assertEquals("Eddystone", history.get(2).get("beacon_type"));
        // Inside the Eddystone beacon the time card button is disabled again, unlike inside the
        // entrance beacon.
        assertFalse(main.findViewById(R.id.btnTimeCard).isEnabled());

        // Empty passes count only after four timer ticks; by the sixth the beacon is left.
        main.timerCount = 3;
        // With the count at 3 an empty pass is not yet treated as leaving, so the entered message
        // stays.
        range();
        assertEquals(main.getString(R.string.MSG_ENTERED_BEACON_REGION), message(main));
        // Writing timerCount directly moves the count on without waiting for the real timer.
        main.timerCount = 6;
        range();
        // Two empty passes are ranged at count 6 before the exit record is awaited.
        range();
        AppHost.waitFor(() -> history.size() == 4);
        assertEquals("OUTSIDE_REGION", history.get(3).get("beacon_user_status"));
        assertEquals(MEETING_ROOM_NAMESPACE, history.get(3).get("beacon_uuid"));
        // An Eddystone beacon has no minor, and its exit record carries the key with an empty
        // string rather than leaving it out.
        assertEquals("", history.get(3).get("beacon_minor"));
        assertEquals(main.getString(R.string.MSG_BEACON_DETECTING), message(main));
    }

    @Test
    public void timeCardButtonOpensTheTimeCardPageWithATimestamp() throws Exception {
        MainActivity main = mainScreen("taro@example.com", "sateraito");
        // The entrance beacon at -50 enables the button; the click is expected to start
        // TimecardWebview.
        range(iBeacon(ENTRANCE_UUID, "1", "100", -50));
        main.findViewById(R.id.btnTimeCard).performClick();
        TimecardWebview page = AppHost.follow(main, TimecardWebview.class);
        String url = shadowOf((WebView) page.findViewById(R.id.timecard_webview)).getLastLoadedUrl();
        // Pattern.quote keeps the dots and ? of the base URL literal, so only the 14-digit
        // timestamp may vary.
        assertTrue(url, url.matches(Pattern.quote(host.server.baseUrl() + "/sateraito/timecard?tenant=sateraito") + "&timestamp=\\d{14}"));
        // Opened with extras that hold no page, the screen stays blank.
        page = Robolectric.buildActivity(TimecardWebview.class, new Intent(app, TimecardWebview.class).putExtra("tenant", "sateraito")).setup().get();
        // A null last URL means the WebView was never asked to load anything.
        assertNull(shadowOf((WebView) page.findViewById(R.id.timecard_webview)).getLastLoadedUrl());
    }

    @Test
    public void timeCardWithoutAPageShowsAnAlert() throws Exception {
        MainActivity main = mainScreen("jiro@example.com", "another");
        // A beacon of the second tenant enables the button, but with no time card page the click
        // shows an alert and starts no activity.
        range(iBeacon("b9407f30-f5f8-466e-aff9-25556b57fe6d", "7", "8", -75));
        assertTrue(main.findViewById(R.id.btnTimeCard).isEnabled());
        main.findViewById(R.id.btnTimeCard).performClick();
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.MSG_KINTAI_TIME_BEACON_PHONE_URL_NOT_FOUND), alert.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Builds a GPS fix at a wall-clock time; elapsed realtime is filled from the same milliseconds
     * times 1,000,000, so the fix 60000 ms later is also 60,000,000,000 ns later.
     */
    private static Location fix(double latitude, double longitude, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        return location;
    }

    @Test
    public void gpsFixesArePostedWhileTheTenantAsksForThem() throws Exception {
        mainScreen("taro@example.com", "sateraito");
        // The service gets one start command (flags 0, start id 1) with the intent
        // AppHost.startedService builds.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
                AppHost.startedService(LocationService.class)).create().startCommand(0, 1);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        long now = System.currentTimeMillis();
        shadowOf(locationManager).simulateLocation(fix(35.681, 139.767, now));
        List<Map<String, String>> history = host.server.records("sateraito", "locationhistory");
        AppHost.waitFor(() -> history.size() == 1);
        // Coordinates come back as the same decimal strings the fix held.
        assertEquals("35.681", history.get(0).get("latitude"));
        assertEquals("139.767", history.get(0).get("longitude"));
        assertEquals("taro@example.com", history.get(0).get("user_id"));
        assertEquals(AppHost.DEVICE_ID, history.get(0).get("device_id"));
        assertTrue(history.get(0).get("timestamp").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // Once history is no longer wanted (the account was deleted), the next fix stops the service.
        AccountStatus.isRetrieveHistory = false;
        shadowOf(locationManager).simulateLocation(fix(35.690, 139.700, now + 60000));
        // Idling the main looper lets the service handle the second fix before the stop is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The pause gives any late post time to reach the server, so a count still at 1 shows the
        // second fix was not posted.
        Thread.sleep(500);
        assertEquals(1, history.size());
    }
}
