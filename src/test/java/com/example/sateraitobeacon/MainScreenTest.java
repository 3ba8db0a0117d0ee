/*
 * Opens MainActivity under Robolectric in several account states and checks what it shows, what
 * the settings sheet starts, the GPS history page and what happens when the app's task is removed.
 * Accounts are stored through AppHost.storeAccounts before a screen is built, because the screen
 * reads them during setup. Each settings entry is reached through a freshly opened sheet. Records
 * posted to the server rule are polled with AppHost.waitFor, and removeTask runs
 * OnDestroyAppService's task-removal path, then advances the main looper past its delayed stop.
 */
package com.example.sateraitobeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Jobs 3, 4, 11 and 13: the main screen's account state, its settings sheet, the GPS history page and the app's end. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    @Rule
    public final AppHost.Server host = new AppHost.Server();

    /**
     * Builds and sets up a new main screen on each call, so it picks up whatever accounts were
     * stored just before.
     */
    private static MainActivity mainScreen() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String shownAccount(MainActivity main) {
        return ((TextView) main.findViewById(R.id.tv_account_show)).getText().toString();
    }

    /**
     * Taps the settings button and returns the newest dialog, which is the sheet it opened.
     */
    private static Dialog openSettings(MainActivity main) {
        main.findViewById(R.id.btnSetting).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainScreenShowsNoAccountUntilOneIsConfirmedAndSwitchedOn() throws Exception {
        // Kept as a controller so this screen can be destroyed further down.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity none = screen.get();
        // With no stored account the label resource stands where an address would be, and both
        // buttons are disabled.
        assertEquals(none.getString(R.string.lbl_account_beacon), shownAccount(none));
        assertFalse(none.findViewById(R.id.btnTimeCard).isEnabled());
        assertFalse(none.findViewById(R.id.btnAddOn).isEnabled());
        // Closing the screen releases the beacon service and the GPS updates.
        screen.destroy();
        // After destroy, isBound false shows the beacon consumer was released, and the empty
        // listener list shows location updates were removed.
        assertFalse(BeaconManager.getInstanceForApplication(app).isBound(none));
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdateListeners().isEmpty());

        // An account stored with 1 as the third argument shows as not confirmed: no address and
        // GPS history disabled; 0 below gives an active one.
        AppHost.storeAccounts(AppHost.account("taro@example.com", "sateraito", 1));
        MainActivity unconfirmed = mainScreen();
        assertEquals(unconfirmed.getString(R.string.lbl_account_beacon), shownAccount(unconfirmed));
        assertFalse(unconfirmed.findViewById(R.id.btnAddOn).isEnabled());

        AppHost.storeAccounts(AppHost.account("taro@example.com", "sateraito", 0));
        MainActivity active = mainScreen();
        assertEquals("taro@example.com", shownAccount(active));
        assertTrue(active.findViewById(R.id.btnAddOn).isEnabled());
        assertFalse(active.findViewById(R.id.btnTimeCard).isEnabled());
        // The active screen also copies tenant and user into the static AccountDetails fields.
        assertEquals("sateraito", AccountDetails.tenant);
        assertEquals("taro@example.com", AccountDetails.userId);
    }

    @Test
    public void settingsSheetOpensEachSettingAndShowsTheDeviceId() {
        MainActivity main = mainScreen();
        Dialog sheet = openSettings(main);
        View list = sheet.findViewById(R.id.setting_list_layout);
        // In the default light mode the list background is a ColorDrawable of the LightMode color.
        assertEquals(main.getColor(R.color.LightMode), ((ColorDrawable) list.getBackground()).getColor());
        // Tapping the device id entry closes the sheet and opens a second dialog that shows
        // AppHost.DEVICE_ID.
        sheet.findViewById(R.id.device_id_layout).performClick();
        assertFalse(sheet.isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(AppHost.DEVICE_ID, ((TextView) popup.findViewById(R.id.display_device_id)).getText().toString());
        popup.findViewById(R.id.onclick_ok_on_deviceid).performClick();
        assertFalse(popup.isShowing());

        // Each entry is tapped on a newly opened sheet; the account entry is expected to start
        // AccountManager.
        openSettings(main).findViewById(R.id.account_manager_layout).performClick();
        AppHost.follow(main, AccountManager.class);
        openSettings(main).findViewById(R.id.application_setting_layout).performClick();
        Intent appSettings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        // The data is package: plus the application id, the form the application details screen
        // takes.
        assertEquals("package:com.example.sateraitobeacon", appSettings.getDataString());
        openSettings(main).findViewById(R.id.bluetooth_setting_layout).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        sheet = openSettings(main);
        sheet.findViewById(R.id.cancel).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    @Config(qualifiers = "night")
    public void settingsSheetIsDarkInDarkMode() {
        MainActivity main = mainScreen();
        Dialog sheet = openSettings(main);
        assertEquals(main.getColor(R.color.DarkMode), ((ColorDrawable) sheet.findViewById(R.id.setting_list_layout).getBackground()).getColor());
        // The entry background is a GradientDrawable whose color list has the dark button color as
        // its default.
        GradientDrawable entry = (GradientDrawable) sheet.findViewById(R.id.cancel_tv).getBackground();
        assertEquals(main.getColor(R.color.setting_button_dark), entry.getColor().getDefaultColor());
        // Light text on the dark entry.
        assertEquals(0xFFE8EAED, ((TextView) sheet.findViewById(R.id.cancel_tv)).getCurrentTextColor());
    }

    @Test
    public void gpsHistoryButtonOpensTheTenantsLocationHistoryPage() throws Exception {
        AppHost.storeAccounts(AppHost.account("taro@example.com", "sateraito", 0));
        MainActivity main = mainScreen();
        // For the active account btnAddOn is enabled, and tapping it opens LocationWebview on the
        // tenant's location history page.
        main.findViewById(R.id.btnAddOn).performClick();
        LocationWebview page = AppHost.follow(main, LocationWebview.class);
        WebView webView = page.findViewById(R.id.location_webview);
        assertEquals(host.server.baseUrl() + "/sateraito/locationhistory", shadowOf(webView).getLastLoadedUrl());
    }

    private OnDestroyAppService removeTask() {
        // Creates the service and sends one start command before the task removal, as a running
        // service would have had.
        ServiceController<OnDestroyAppService> service = Robolectric.buildService(OnDestroyAppService.class,
                AppHost.startedService(OnDestroyAppService.class)).create().startCommand(0, 1);
        service.get().onTaskRemoved(new Intent());
        // The service stops itself 3 s later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return service.get();
    }

    /**
     * The shadow lists notifications in order, so the last one is the newest.
     */
    private String lastNotificationText() {
        List<Notification> notifications = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        return notifications.get(notifications.size() - 1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void removingTheTaskNotifiesAndReportsTheEndOnlyForAnActiveAccount() throws Exception {
        // With no stored account the end notification still appears and the service stops, but
        // nothing is posted to beaconappstatus.
        mainScreen();
        OnDestroyAppService withoutAccount = removeTask();
        assertEquals(app.getString(R.string.MSG_CONTENT_END_APP_NOTIFICATION), lastNotificationText());
        assertTrue(shadowOf(withoutAccount).isStoppedBySelf());
        assertTrue(host.server.records("sateraito", "beaconappstatus").isEmpty());

        AppHost.storeAccounts(AppHost.account("taro@example.com", "sateraito", 0));
        // The clock starts before the screen is built, so the bound below covers the whole setup.
        long start = System.nanoTime();
        mainScreen();
        // The start report waits on its own thread, not on the screen's.
        assertTrue(System.nanoTime() - start < 3_000_000_000L);
        List<Map<String, String>> appStatus = host.server.records("sateraito", "beaconappstatus");
        // The first record is the start report; the END_APP record from removeTask is the second,
        // hence the wait for size 2.
        AppHost.waitFor(() -> appStatus.size() == 1);
        removeTask();
        AppHost.waitFor(() -> appStatus.size() == 2);
        assertEquals("END_APP", appStatus.get(1).get("beacon_app_status"));
        assertEquals("taro@example.com", appStatus.get(1).get("app_user_id"));
        assertEquals(AppHost.DEVICE_ID, appStatus.get(1).get("beacon_device_id"));
    }
}
