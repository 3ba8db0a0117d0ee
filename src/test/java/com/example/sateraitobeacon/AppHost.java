package com.example.sateraitobeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PriraVio.BeaconExtInfo;
import PriraVio.BeaconUtils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import stubs.BeaconServer;

/**
 * Test helper doing the host's part for the app: a fresh stand-in beacon server, the permissions a
 * user grants, Wi-Fi and Bluetooth LE present, and the app's static state as on a fresh start.
 */
final class AppHost {
    static final String DEVICE_ID = "5ea7e4a170be2c01";
    static final String ENTRANCE_UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";

    private AppHost() {
    }

    /** Before each test a fresh stand-in server and the host's part; after it, the server stops. */
    static final class Server extends ExternalResource {
        BeaconServer server;

        @Override
        protected void before() throws Exception {
            server = new BeaconServer(Path.of("stubs", "tenants.txt"));
            server.start(0, Path.of("stubs", "localhost.p12"));
            host(server.baseUrl());
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** The host's part for a run against the beacon server at this address. */
    static void host(String serverUrl) {
        Application app = RuntimeEnvironment.getApplication();
        BeaconExtInfo.BASE_SERVER_URL = serverUrl;
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), wifi);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
        AccountStatus.isAccountDeleted = false;
        AccountStatus.isRetrieveHistory = false;
        AccountDetails.tenant = "";
        AccountDetails.userId = "";
        // The library's BeaconManager outlives a test: drop the notifiers of earlier tests' screens.
        BeaconManager beaconManager = BeaconManager.getInstanceForApplication(app);
        beaconManager.removeAllRangeNotifiers();
        beaconManager.removeAllMonitorNotifiers();
    }

    /** Asserts that the screen started the given activity, and starts it as the host would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from.getClass().getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** One account as AddAccount stores it, with its switch on. */
    static JSONObject account(String mailAddress, String tenant, int status) throws JSONException {
        return new JSONObject().put("mail_address", mailAddress).put("tenant", tenant).put("beacon_confirm_code", "123456")
                .put("beacon_status", status).put("unique_id", "id-" + mailAddress).put("switch_state", true);
    }

    /** Writes the accounts into the app's files as AddAccount does: one JSON file per id, and the id list. */
    static void storeAccounts(JSONObject... accounts) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[] uniqueIds = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            uniqueIds[i] = accounts[i].getString("unique_id");
            try (FileOutputStream out = app.openFileOutput(uniqueIds[i], 0)) {
                out.write(accounts[i].toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(BeaconUtils.SAVE_UNIQUE_ID_KEY, 0))) {
            out.writeObject(uniqueIds);
        }
    }

    /** The main screen of an active account, once it has the tenant's beacon list. */
    static MainActivity mainScreen(String mailAddress, String tenant) throws Exception {
        storeAccounts(account(mailAddress, tenant, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both fetches, onCreate's and onResume's, have gone through the two beacons of the list.
        waitFor(() -> main.lstBeaconId.size() == 4
                && shows(main.findViewById(R.id.tv_touch_beacon_msg), main.getString(R.string.MSG_BEACON_DETECTING)));
        return main;
    }

    static Beacon iBeacon(String uuid, String major, String minor, int rssi) {
        return new Beacon.Builder().setId1(uuid).setId2(major).setId3(minor).setRssi(rssi).setTxPower(-57).build();
    }

    /** What the Bluetooth radio hands the app: one ranging pass that saw these beacons. */
    static void range(Beacon... beacons) {
        for (RangeNotifier notifier : BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication()).getRangingNotifiers()) {
            notifier.didRangeBeaconsInRegion(Arrays.asList(beacons), new Region("ranged", null, null, null));
        }
    }

    /** A request the app never sends, such as the tenant admin's confirmation. */
    static String post(BeaconServer server, String path, String body) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(server.baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The next service the app started of the given class, passing over the others. */
    static Intent startedService(Class<?> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                return intent;
            }
        }
        throw new AssertionError(serviceClass.getSimpleName() + " was not started");
    }

    /** Whether a view under the root shows exactly this text (a Snackbar's, say). */
    static boolean shows(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
