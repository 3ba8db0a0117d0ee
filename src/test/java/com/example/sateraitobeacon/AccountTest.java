/*
 * Robolectric tests of the account screens against the HTTPS test server that the AppHost.Server
 * rule starts fresh for each test. The helpers type a mail address and tenant into AddAccount and
 * press the confirm-code button, read back the id array and per-account JSON files the app writes,
 * and poll with AppHost.waitFor, which idles the main looper until the app's background requests
 * have landed. Server-side state is checked through host.server.records, and steps only an
 * administrator takes are sent with AppHost.post.
 */
package com.example.sateraitobeacon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PriraVio.BeaconUtils;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs 5 to 8: the account manager, requesting a confirm code, registering, and deleting an account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The app's own Application, so its files directory is the one the screens write to and the
     * helpers below read.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * host.server gives access to the requests the app sent, through records, and to the server's
     * address for AppHost.post.
     */
    @Rule
    public final AppHost.Server host = new AppHost.Server();

    /**
     * Returns the same screen so calls can be nested, sending a second request from one screen as
     * the last step of the issue test does.
     */
    private static AddAccount requestCode(AddAccount screen, String mailAddress, String tenant) {
        ((EditText) screen.findViewById(R.id.add_account_mail_address_ac)).setText(mailAddress);
        ((EditText) screen.findViewById(R.id.add_account_tenant_ac)).setText(tenant);
        screen.findViewById(R.id.btnAddAccountConfirmCode).performClick();
        return screen;
    }

    private static AddAccount newAccountScreen() {
        // setup() takes the activity through create, start and resume; there are no intent extras,
        // the same as when the Add button starts it.
        return Robolectric.buildActivity(AddAccount.class).setup().get();
    }

    private static String latestDialogMessage() {
        // Fails with a NullPointerException if no dialog has been shown yet.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void waitForText(AddAccount screen, int stringId) throws InterruptedException {
        // Searches the whole decor view, so a Snackbar's text counts as well as the screen's own
        // views.
        AppHost.waitFor(() -> AppHost.shows(screen.getWindow().getDecorView(), screen.getString(stringId)));
    }

    /**
     * Reads the id array the same way AccountManager does; no file yet counts as no accounts.
     */
    private String[] storedIds() throws Exception {
        File idList = app.getFileStreamPath(BeaconUtils.SAVE_UNIQUE_ID_KEY);
        if (!idList.exists()) {
            return new String[0];
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(idList))) {
            return (String[]) in.readObject();
        }
    }

    private JSONObject storedAccount(String uniqueId) throws Exception {
        // The per-account file is named by the unique id itself.
        return new JSONObject(new String(Files.readAllBytes(app.getFileStreamPath(uniqueId).toPath())));
    }

    /** Requests a code for a new account and waits until its files are written. */
    private JSONObject requestNewCode(String mailAddress) throws Exception {
        AddAccount screen = requestCode(newAccountScreen(), mailAddress, "sateraito");
        AppHost.waitFor(() -> {
            try {
                // Status 1 is what the file holds after a code is issued and before the admin
                // confirms it; the confirmed account later reads 0. Any exception, such as a file
                // not yet written, just means keep waiting.
                return storedIds().length == 1 && storedAccount(storedIds()[0]).getInt("beacon_status") == 1;
            } catch (Exception e) {
                return false;
            }
        });
        return storedAccount(storedIds()[0]);
    }

    @Test
    public void requestCodeAlertsWithoutNetworkMailOrTenantAndAsksNothing() {
        AddAccount screen = requestCode(newAccountScreen(), "", "sateraito");
        // An empty mail address is rejected with a dialog before anything is sent.
        assertEquals(screen.getString(R.string.ERR_MAIL_ADDRESS_CHECK), latestDialogMessage());
        // A tenant of only spaces counts as missing.
        requestCode(screen, "taro@example.com", "  ");
        assertEquals(screen.getString(R.string.ERR_TENANT_CHECK), latestDialogMessage());

        // Only Wi-Fi and cellular count as a network.
        ConnectivityManager connectivityManager = app.getSystemService(ConnectivityManager.class);
        // Replaces the Wi-Fi capabilities AppHost.host set, leaving an active network with
        // Ethernet only.
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), ethernet);
        requestCode(screen, "taro@example.com", "sateraito");
        assertEquals(screen.getString(R.string.MSG_NETWORK_CONNECTIVITY), latestDialogMessage());
        // None of the rejected requests wrote the id list.
        assertFalse(app.getFileStreamPath(BeaconUtils.SAVE_UNIQUE_ID_KEY).exists());
    }

    @Test
    public void requestCodeShowsUnknownMailAddressAndUnknownTenant() throws Exception {
        AddAccount screen = requestCode(newAccountScreen(), "nobody@example.com", "sateraito");
        // Both answers come from the server on a background request, hence the waits; neither
        // stores an account.
        waitForText(screen, R.string.MSG_USER_ID_NOT_FOUND);
        requestCode(screen, "taro@example.com", "nosuchtenant");
        waitForText(screen, R.string.MSG_TENANT_NOT_FOUND);
        assertFalse(app.getFileStreamPath(BeaconUtils.SAVE_UNIQUE_ID_KEY).exists());
    }

    @Test
    public void requestCodeIssuesRepeatsThenConfirmsTheCodeAndRegisterOpensTheMainScreen() throws Exception {
        JSONObject issued = requestNewCode("Taro@Example.com ");
        String uniqueId = issued.getString("unique_id");
        AddAccount screen = newAccountScreen();
        EditText confirmCode = screen.findViewById(R.id.EditText_confirm_code_ac);
        assertEquals("taro@example.com", issued.getString("mail_address"));
        assertTrue(issued.getBoolean("switch_state"));
        assertTrue(issued.getString("beacon_confirm_code").matches("\\d{6}"));

        // A second request for the still unconfirmed address gets the same code back into the
        // field, keeps a single stored id, and leaves Register disabled.
        requestCode(screen, "taro@example.com", "sateraito");
        waitForText(screen, R.string.CONFIRM_CODE_UN_REGISTER);
        assertEquals(issued.getString("beacon_confirm_code"), confirmCode.getText().toString());
        assertArrayEquals(new String[] {issued.getString("unique_id")}, storedIds());
        assertFalse(screen.findViewById(R.id.btnRegisterAccount).isEnabled());

        // The administrator's confirmation; the next request then answers status 0, enabling
        // Register and disabling the code button.
        AppHost.post(host.server, "/sateraito/admin/confirm", "{\"beacon_confirm_code\":\"" + issued.getString("beacon_confirm_code") + "\"}");
        requestCode(screen, "taro@example.com", "sateraito");
        AppHost.waitFor(() -> screen.findViewById(R.id.btnRegisterAccount).isEnabled());
        assertFalse(screen.findViewById(R.id.btnAddAccountConfirmCode).isEnabled());
        AppHost.waitFor(() -> {
            try {
                return storedAccount(issued.getString("unique_id")).getInt("beacon_status") == 0;
            } catch (Exception e) {
                return false;
            }
        });

        // Register: the main screen loads the account, monitors the tenant's beacons and reports the start.
        screen.findViewById(R.id.btnRegisterAccount).performClick();
        // Register must have started MainActivity; follow starts it with that intent.
        MainActivity main = AppHost.follow(screen, MainActivity.class);
        assertEquals("taro@example.com", ((TextView) main.findViewById(R.id.tv_account_show)).getText().toString());
        assertTrue(main.findViewById(R.id.btnAddOn).isEnabled());
        AppHost.waitFor(() -> AppHost.shows(main.findViewById(R.id.tv_touch_beacon_msg), main.getString(R.string.MSG_BEACON_DETECTING)));
        // Each fetch of the list stops and starts monitoring its regions again.
        AppHost.waitFor(() -> {
            Set<String> monitored = new HashSet<>();
            for (Region region : BeaconManager.getInstanceForApplication(app).getMonitoredRegions()) {
                monitored.add(region.getUniqueId());
            }
            // Both region ids must be monitored at once; one alone does not end the wait.
            return monitored.contains("2f234454-cf6d-4a0f-adf2-f4911ba9ffa61100")
                    && monitored.contains("edd1ebeac04e5defa0170123456789abedd1ebeac04e5defa017");
        });
        AppHost.waitFor(() -> !host.server.records("sateraito", "beaconappstatus").isEmpty());
        // The first beaconappstatus record is the start report.
        Map<String, String> start = host.server.records("sateraito", "beaconappstatus").get(0);
        assertEquals("START_APP", start.get("beacon_app_status"));
        assertEquals("taro@example.com", start.get("app_user_id"));
        assertEquals("ANDROID", start.get("beacon_os_type"));

        // App data cleared on a device the admin already confirmed: the first answer is status 0,
        // and the account is listed again.
        for (File file : app.getFilesDir().listFiles()) {
            file.delete();
        }
        // With no files left the screen has no stored account for this address, yet the server
        // answers with the same unique id, so the file comes back under its old name.
        requestCode(newAccountScreen(), "taro@example.com", "sateraito");
        AppHost.waitFor(() -> app.getFileStreamPath(uniqueId).exists());
        assertArrayEquals(new String[] {uniqueId}, storedIds());

        // A second request on one screen, after a wrong address, goes out under the typed
        // address's own id, not under the first listed account's.
        AppHost.storeAccounts(AppHost.account("hanako@example.com", "sateraito", 2), storedAccount(uniqueId));
        // hanako is stored first and taro second; the inner call asks for an unknown address, and
        // the outer one asks for taro on that same screen.
        requestCode(requestCode(newAccountScreen(), "nobody@example.com", "sateraito"), "taro@example.com", "sateraito");
        List<Map<String, String>> requests = host.server.records("sateraito", "beaconuser");
        // Six beaconuser requests in this test: the first issue, the repeat, the one after
        // confirming, the one after clearing files, and the two on the last screen.
        AppHost.waitFor(() -> requests.size() == 6);
        assertEquals(uniqueId, requests.stream().filter(request -> request.get("user_id").equals("taro@example.com"))
                .reduce((earlier, later) -> later).get().get("unique_id"));
    }

    @Test
    public void accountManagerListsTheAccountsAndOpensThem() throws Exception {
        // Stored in this order, so taro comes first in the id list.
        AppHost.storeAccounts(AppHost.account("taro@example.com", "sateraito", 0), AppHost.account("hanako@example.com", "sateraito", 2));
        AccountManager accountManager = Robolectric.buildActivity(AccountManager.class).setup().get();
        ListView accounts = accountManager.findViewById(R.id.account_list);
        assertEquals(2, accounts.getAdapter().getCount());
        // Row 1 is hanako because rows follow the id array's order.
        assertEquals("hanako@example.com", accounts.getAdapter().getItem(1));

        accountManager.findViewById(R.id.btnAddAccount).performClick();
        // The Add button starts AddAccount with no extras at all.
        assertNull(AppHost.follow(accountManager, AddAccount.class).getIntent().getExtras());

        shadowOf(accounts).performItemClick(1);
        Bundle extras = AppHost.follow(accountManager, AddAccount.class).getIntent().getExtras();
        assertEquals("hanako@example.com", extras.getString("mail_address"));
        assertEquals("sateraito", extras.getString("tenant"));
        assertEquals("123456", extras.getString("beacon_confirm_code"));
        assertEquals(2, extras.getInt("beacon_status"));
        assertTrue(extras.getBoolean("switch_state"));
        assertEquals("id-hanako@example.com", extras.getString("unique_id"));
        assertEquals("1", extras.getString("position"));
    }

    @Test
    public void openedAccountIsReadOnlyAndDeleteRemovesItOnTheServerAndInFiles() throws Exception {
        // A code issued through the server, so the delete below has a registration on the server
        // to remove.
        JSONObject issued = requestNewCode("hanako@example.com");
        AccountManager accountManager = Robolectric.buildActivity(AccountManager.class).setup().get();
        shadowOf((ListView) accountManager.findViewById(R.id.account_list)).performItemClick(0);
        AddAccount screen = AppHost.follow(accountManager, AddAccount.class);
        EditText mailAddress = screen.findViewById(R.id.add_account_mail_address_ac);
        assertEquals("hanako@example.com", mailAddress.getText().toString());
        // An opened account's mail address and tenant cannot be edited, while Delete is enabled.
        assertFalse(mailAddress.isFocusable());
        assertFalse(screen.findViewById(R.id.add_account_tenant_ac).isFocusable());
        assertTrue(screen.findViewById(R.id.btnDeleteAccount_ac).isEnabled());

        screen.findViewById(R.id.btnDeleteAccount_ac).performClick();
        Dialog question = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.MSG_DELETE_BEACON_ACCOUNT), latestDialogMessage());
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirmation posted to the main looper before the started activity and the
        // toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals(AccountManager.class.getName(), back.getComponent().getClassName());
        // The deleted row's position comes back to AccountManager as the String "0".
        assertEquals("0", back.getStringExtra("position"));
        assertEquals(screen.getString(R.string.MSG_BEACON_ACCOUNT_DELETE_SUCCESS), ShadowToast.getTextOfLatestToast());
        assertTrue(AccountStatus.isAccountDeleted);
        // Both the account's JSON file and its id in the list are gone.
        assertFalse(app.getFileStreamPath(issued.getString("unique_id")).exists());
        assertEquals(0, storedIds().length);

        // Once the server has removed the registration, the same user and device get a new code.
        String again = "{\"user_id\":\"hanako@example.com\",\"beacon_device_id\":\"" + AppHost.DEVICE_ID + "\"}";
        // Sent again until the server's removal has taken effect; then the same user and device id
        // get status 1, a newly issued code.
        AppHost.waitFor(() -> {
            try {
                return AppHost.post(host.server, "/sateraito/api/beaconuser", again).contains("\"beacon_status\":1");
            } catch (Exception e) {
                return false;
            }
        });

        // Another account's main screen still detects beacons after the delete.
        AppHost.mainScreen("taro@example.com", "sateraito");
        // mainScreen stores taro as an active account and waits for its beacon list; one ranging
        // pass seeing the ENTRANCE_UUID beacon with major 1, minor 100 and RSSI -50 must then lead
        // to a detectbeaconhistory record on the server.
        AppHost.range(AppHost.iBeacon(AppHost.ENTRANCE_UUID, "1", "100", -50));
        AppHost.waitFor(() -> !host.server.records("sateraito", "detectbeaconhistory").isEmpty());
    }
}
