/*
 * Drives the main screen: onCreate and onResume call runMainProcess, which binds the AltBeacon
 * manager, reads the saved account files to set the tenant and the buttons, and starts
 * callBeaconUserTypeApi to fetch the tenant's beacon list and monitor one region per beacon. Once
 * the beacon service connects, entering a region starts ranging, and each ranging result is
 * matched against the fetched ids and their configured proximity labels. A beacon that newly
 * qualifies is reported INSIDE_REGION through sendBeaconInfo, after the previously reported one is
 * sent as OUTSIDE_REGION. A ten-second timer counts quiet periods, so that a run of empty results
 * ends in an OUTSIDE_REGION report and cleared state. Hashtables and a synchronized list hold
 * per-beacon state written by the API thread and read in the range callbacks, and registeredTenant
 * must be non-empty for any report to be sent.
 */
package com.example.sateraitobeacon;

import PriraVio.BeaconExtInfo;
import PriraVio.BeaconUserApiResponse;
import PriraVio.BeaconUtils;
import PriraVio.ParameterConstants;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements BeaconConsumer, so beaconManager.bind(this) in runMainProcess leads to
 * onBeaconServiceConnect, where the monitor and range notifiers are registered. Every beacon
 * callback reads and writes the fields below, so they carry the detection state between callbacks.
 */
public class MainActivity extends AppCompatActivity implements BeaconConsumer {
    public static final String TAG = "MAIN ACTIVITY";
    private BluetoothAdapter bluetoothAdapter;
    private BeaconManager beaconManager;
    private static final int TAG_CODE_PERMISSION_LOCATION = 1;
    private Button btnTimeCard;
    private Button btnAddOns;
    private TextView tv_account_show;
    private TextView tv_touch_beacon_msg;
    /**
     * Shared holder for the current latitude and longitude, tenant, user id and time-card phone
     * URL. The location listener, loadingMainLayout and callBeaconUserTypeApi write it, and the
     * button handlers read it.
     */
    private final ParameterConstants parameterConstants = new ParameterConstants();
    /**
     * Beacon key to whether the latest ranging of that beacon met its configured proximity. A key
     * that is absent counts as false in the transition test, and the whole table is cleared after
     * a long enough run of empty ranging results.
     */
    Hashtable<String, Boolean> storeBeaconIdAndStatus = new Hashtable<>();
    /**
     * Keys that have already been reported INSIDE_REGION since the last clear. A key here is never
     * reported again until the empty-result branch clears this list.
     */
    final List<String> storeInsideRegionBeaconId = new ArrayList<>();
    Context context = this;
    /**
     * Tenant of the active saved account. It is empty when no account qualifies and while the
     * activity is paused, and sendBeaconInfo sends nothing while it is empty.
     */
    private String registeredTenant = "";
    /**
     * UTC timestamp of the most recent sendBeaconInfo call. The time-card button opens the web
     * view only once this is non-empty.
     */
    private String timeCardTimestamp = "";
    /**
     * Key of the beacon last reported INSIDE_REGION. The empty string means none, and the One,
     * Two, Three and Type fields beside it hold that beacon's parts for its later OUTSIDE_REGION
     * report.
     */
    private String lastDetectedBeaconId = "";
    private String lastDetectedBeaconIdOne = "";
    private String lastDetectedBeaconIdTwo = "";
    private String lastDetectedBeaconIdThree = "";
    /**
     * Holds the configured proximity label taken from beaconProximityDic, not the label measured
     * at detection time.
     */
    private String lastDetectedBeaconProximity = "";
    private String lastDetectedBeaconType = "";
    private Location location;
    private LocationManager locationManager;
    private LocationListener locationListener;
    private WeakReference<Activity> mActivity;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    /**
     * Set after the first app-status call so that a later pass through onCreate on the same
     * instance does not send START_APP again.
     */
    boolean isAppStart = false;
    /**
     * Guards startBeaconTimer so detectionTimer is scheduled once. Scheduling a second task on the
     * same Timer would add a second increment every period.
     */
    boolean isBeaconTimerStart = false;
    /**
     * Number of timer ticks since the last target beacon was ranged. The range callback resets it
     * to 0 on each target hit, and the empty-result branch compares it against 4 and 6.
     */
    int timerCount = 0;
    /**
     * Beacon key to the proximity label the server configured for it ("IMMEDIATE", "NEAR" or "FAR"
     * are the labels compared later). Lookups use the same lowercase key format as lstBeaconId.
     */
    Hashtable<String, String> beaconProximityDic = new Hashtable<>();
    /**
     * Beacon key to the server's is_kintai_timecard_beacon flag. A true value enables the
     * time-card button while that beacon is the last detected one.
     */
    Hashtable<String, Boolean> storeBeaconIdAndBeaconUseType = new Hashtable<>();
    /**
     * Target beacon keys, synchronized because callBeaconUserTypeApi appends from its own thread
     * while the range callback calls contains. Repeated refreshes append the same key again, which
     * leaves contains unchanged.
     */
    final List<String> lstBeaconId = Collections.synchronizedList(new ArrayList<>());
    /**
     * Records the night-mode state read in onCreate; onClickSettingButton reads it back through
     * the static getter to pick the bottom sheet colours.
     */
    CurrentUIMode currentUIMode = new CurrentUIMode();
    /**
     * Drives timerCount through startBeaconTimer. Once cancelled in onDestroy or onResume it
     * cannot accept new tasks.
     */
    final Timer detectionTimer = new Timer();
    final Timer gpsHistoryTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);



        //when app open, we will check which mode is current mode
        // if light mode then current UI Mode is false and vice versa
        final int nightModeFlags = getApplicationContext()
                .getResources()
                .getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;

        //now we will set the current mode dark mode or not

        currentUIMode.setIsCurrentUiModeDark(nightModeFlags == Configuration.UI_MODE_NIGHT_YES);

        //this will check about Bluetooth is enable or not current mobile
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null on a device without Bluetooth, so the enable prompt is
        // shown only when an adapter exists and is switched off.
        if (bluetoothAdapter != null) {

            if (!bluetoothAdapter.isEnabled()) {
                System.out.println("disabled.");
                Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Started without waiting for a result, so the user's answer is not seen here;
                // onResume shows the prompt again while the adapter stays off.
                startActivity(enableBT);
            }
        }

        //runMainProcess is the function name where a lot feature happen here
        runMainProcess();
        // Must run before setGpsCoordinates, because it creates locationManager and
        // locationListener, which setGpsCoordinates and sendBeaconInfo both use.
        checkLocationAccess();

        // Registers the shared listener for GPS updates and seeds parameterConstants from the last
        // network fix when one exists.
        setGpsCoordinates();


        // registeredTenant was filled by loadingMainLayout during runMainProcess above. An empty
        // tenant means no active account was found, so no app-status call is made.
        if (registeredTenant.equals("")){

        }else {
            if (!isAppStart) {
                // The request's own thread waits 3 s before sending, so the UI is not held.
                callAppStatusApi(parameterConstants.START_APP);
            }
            isAppStart = true;
        }

    }

    /**
     * Reports an app status string such as START_APP to the tenant's beaconappstatus endpoint. The
     * URL, user id, device id and UTC timestamp are gathered on the calling thread, and the
     * network call runs on a new thread.
     */
    private void callAppStatusApi(String strBeaconAppStatus) {

        //create app status api url
        String create_url = BeaconExtInfo.BASE_SERVER_URL + "/" + registeredTenant.toLowerCase() + "/api/beaconappstatus";

        //get user account from textview
        String strUserId = tv_account_show.getText().toString().toLowerCase().trim();

        //get device id
        String strDeviceId = getDeviceID();

        //get current os type
        final String strOsType = BeaconExtInfo.OS_TYPE;

        System.out.println(strUserId);
        System.out.println(strDeviceId);


        //convert current date function (created in BeaconUtils)
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(BeaconUtils.TIMESTAMP_FORMAT);
        // The timestamp is fixed at call time in UTC, so it records the moment of the call rather
        // than the moment of sending, 3 s later.
        TimeZone tz = TimeZone.getTimeZone("UTC");
        simpleDateFormat.setTimeZone(tz);
        final String timeStamp = simpleDateFormat.format(new Date());

        //call api in background
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    // Blocks this worker thread until the server answers. A "code" of "0" in the
                    // JSON reply is treated as success.
                    String response = BeaconUserApiResponse.callBeaconAppStatusApi(create_url,strUserId,timeStamp,strBeaconAppStatus,strDeviceId,strOsType);

                    // An empty reply is ignored without retrying.
                    if (!response.isEmpty()) {
                        JSONObject jsonObject = new JSONObject(response);
                        String status = jsonObject.getString("code");
                        if (status.equals("0")) {
                            String strData = jsonObject.getString("data");
                            JSONObject AppStartObject = new JSONObject(strData);

                        }
                    }

                } catch (Exception exception) {
                    // Any failure, including a sleep interruption, a network error or a malformed
                    // JSON reply, is only printed and is not reported to the user.
                    exception.printStackTrace();
                }
            }
        }).start();

    }

    //this function created for timer
    private void startBeaconTimer() {
        // First tick after 1 s, then every 10 s at a fixed rate. Each tick is posted to the UI
        // thread, so timerCount is incremented on the main thread.
        detectionTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Once the account is marked deleted, ticks stop counting and only clear
                        // the history flag.
                        if (AccountStatus.isAccountDeleted) {
                            AccountStatus.isRetrieveHistory = false;
                        } else {

                            Log.e(TAG, "running timer...");
                            timerCount++;

                        }

                    }
                });
            }
        }, 1000, 10000);


    }

    //for destroy /close application when quit the app, many case
    private void callAppDestroyService() {
        // Runs on every onResume. startService on a service that is already running delivers
        // another start command instead of creating a second instance.
        startService(new Intent(MainActivity.this, OnDestroyAppService.class));
    }

    private boolean isLocationServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.e(TAG, "Running: ");
                return true;
            }
        }
        Log.e(TAG, "Not running: ");
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what onCreate and onResume started: the beacon service binding, the GPS
        // updates and the timer threads.
        beaconManager.unbind(this);
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        // Timer.cancel discards any scheduled ticks and ends the timer thread; neither timer can
        // be reused after this.
        detectionTimer.cancel();
        gpsHistoryTimer.cancel();
    }

    @Override
    protected void onPause() {
        super.onPause();

        //if the background beacon active, set background mode for this application program
        if (beaconManager.isBound(this)) {
            // Background mode is only set when the service binding is in place, since it applies
            // to the bound manager.
            beaconManager.setBackgroundMode(true);
        }

        System.out.println("onPause");
        // Clearing the tenant makes sendBeaconInfo return before reporting while the screen is
        // paused; onResume reloads it through runMainProcess and loadingMainLayout.
        registeredTenant = "";



    }

    @Override
    protected void onResume() {
        super.onResume();

        //will cancel the background mode for this application program
        if (beaconManager.isBound(this)) {
            // Restores foreground scanning; the check mirrors onPause so an unbound manager is
            // left alone.
            beaconManager.setBackgroundMode(false);
        }


        // The null check skips devices without Bluetooth; otherwise the enable prompt is shown on
        // each resume while the adapter is off.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            System.out.println("disabled.");
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBT);
        }

        // Re-reads the saved accounts and refreshes the beacon list each time the screen returns,
        // which also restores registeredTenant after onPause cleared it.
        runMainProcess();

        // Re-creates the location manager in case permission was granted while the screen was
        // away.
        checkLocationAccess();

        // After an account deletion that left no active account, unbinding ends beacon callbacks.
        // The cancelled timer cannot be scheduled again.
        if (AccountStatus.isAccountDeleted) {
            AccountStatus.isRetrieveHistory = false;
            tv_touch_beacon_msg.setText(getString(R.string.lbl_detect_beacon));
            beaconManager.unbind(this);
            detectionTimer.cancel();

        }

        //this will start again when the app is active
        callAppDestroyService();

    }

 
    /**
     * Posts a single notification that opens SplashActivity when tapped. On Android O and later,
     * the channel is built and registered before posting, because a notification on an
     * unregistered channel is not shown there.
     */
    private void loadNotification(String contentTitle, String contentText) {

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A fixed id means each new notification replaces the previous one instead of stacking.
        int notificationId = 1;
        String channelId = "my_channel_id_01";
        // Notification channels exist only from API 26, so older versions skip this block and use
        // the builder settings alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(
                    channelId, "My Notifications", NotificationManager.IMPORTANCE_DEFAULT);

            // Configure the notification channel.
            mChannel.setDescription("Channel description");

            mChannel.enableLights(true);
            // Sets the notification light color for notifications posted to this
            // channel, if the device supports this feature.
            mChannel.setLightColor(Color.RED);

            mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});

            mChannel.enableVibration(true);

            notificationManager.createNotificationChannel(mChannel);
        }

        // NEW_TASK with CLEAR_TASK makes the tap start SplashActivity in a fresh task, removing
        // this activity's stack.
        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(MainActivity.this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        // Ongoing keeps the notification from being swiped away, while auto-cancel removes it when
        // it is tapped.
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.sateraito_ico)
                .setTicker("Hearty365")
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setTicker(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentInfo("Info");

        // The builder's content intent is the PendingIntent built above, so tapping follows the
        // SplashActivity intent.
        notificationManager.notify(notificationId, mBuilder.build());

    }



    /**
     * Sets up locationManager and the shared locationListener once at least one location
     * permission is held. With neither permission held, it returns without touching either field.
     */
    private void checkLocationAccess() {
        // Enters the setup branch when either permission is granted; only the case where both are
        // denied returns early.
        if (
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            System.out.println("not granted!");
            return;
        } else {

            // Reached with at least one permission granted. For example, with coarse granted and
            // fine denied, both permissions are requested again.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, TAG_CODE_PERMISSION_LOCATION);
            }

            // Fetched on every call; later calls replace the manager but keep the same listener
            // instance.
            locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // The listener only copies each new fix into parameterConstants. It is made once, so
            // every request registers the same listener and onDestroy can remove it.
            if (locationListener == null) locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {

                    double latitude = location.getLatitude();
                    parameterConstants.setLatitude(latitude);

                    double longitude = location.getLongitude();
                    parameterConstants.setLongitude(longitude);

                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    Log.e(TAG, "onStatusChanged: ");
                }


                @Override
                public void onProviderEnabled(String provider) {
                    Log.e(TAG, "onProviderEnabled: ");

                }

                @Override
                public void onProviderDisabled(String provider) {
                    Log.e(TAG, "onProviderDisabled: ");
                }
            };


        }
    }

    /**
     * Starts GPS updates into the shared listener and copies the last network fix, if any, into
     * parameterConstants. It relies on checkLocationAccess having set locationManager and
     * locationListener.
     */
    private void setGpsCoordinates() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            // Minimum time and distance of 0 ask for every GPS fix. Registering the same listener
            // again replaces its earlier request rather than adding another one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            // Reads the last network fix, not a GPS one, so the first coordinates can come from a
            // different provider than the updates requested above.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                //Getting longitude and latitude
                double latitude = location.getLatitude();
                parameterConstants.setLatitude(latitude);
                System.out.println("Gps_latitude:" + latitude);
                double longitude = location.getLongitude();
                parameterConstants.setLongitude(longitude);
                System.out.println("Gps_longitude:" + longitude);
            }
        }

    }


    /**
     * Runs on every onCreate and onResume. It warns when offline, asks for coarse location on
     * Marshmallow and later, binds the beacon manager with iBeacon and Eddystone-UID parsers, then
     * loads the account state and wires the buttons.
     */
    private void runMainProcess(){
        // The warning does not stop the rest of the setup; the later API call checks connectivity
        // again.
        if (!isNetworkConnect()){
            displayAlertMessage(getString(R.string.MSG_NETWORK_CONNECTIVITY),getString(R.string.TITLE_NETWORK_CONNECTIVITY));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permission checks only exist from API 23; older versions hold install-time
            // permissions.
            if (this.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
                Log.e(TAG, "Checked");
            }
        }


        // getInstanceForApplication returns one shared manager per application, so the parsers are
        // added to the same list on every call.
        beaconManager = BeaconManager.getInstanceForApplication(this);
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconUtils.IBEACON_FORMAT));
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout(BeaconParser.EDDYSTONE_UID_LAYOUT));
        // Binding leads to onBeaconServiceConnect once the scanning service connects, which is
        // where the notifiers are attached.
        beaconManager.bind(this);



        //loading main layout
        loadingMainLayout();

        //onClickSettingButton means, some other function here
        onClickSettingButton();

        onClickOrganizationAddress();

        // onClickTimeCardBeacon declares RemoteException; it is only printed here.
        try {
            onClickTimeCardBeacon();
        } catch (RemoteException e) {
            e.printStackTrace();
        }


    }

    /**
     * Finds the views, then walks the saved account files to pick the first active account. That
     * account sets the tenant, user id and buttons, and starts callBeaconUserTypeApi. When no
     * account qualifies, both buttons are left disabled and the placeholder account label is
     * shown.
     */
    private void loadingMainLayout(){

        tv_account_show = findViewById(R.id.tv_account_show);
        tv_touch_beacon_msg = findViewById(R.id.tv_touch_beacon_msg);
        btnTimeCard = findViewById(R.id.btnTimeCard);
        btnAddOns = findViewById(R.id.btnAddOn);

            // The index file holds a serialized String[] of account file names; without it no
            // account is loaded.
            if (isFileExistsInInternalStorage(BeaconUtils.SAVE_UNIQUE_ID_KEY)) {
                try {
                    FileInputStream myFileInputStream = openFileInput(BeaconUtils.SAVE_UNIQUE_ID_KEY);
                    ObjectInputStream myObjectInputStream = new ObjectInputStream(myFileInputStream);
                    // The cast fails if the stored object is not a String[]; the outer catch then
                    // leaves the views as they were.
                    String[] savedFileNames = (String[]) myObjectInputStream.readObject();
                    myObjectInputStream.close();

                    // Files are read in index order, and the first active account returns from the
                    // method, so later accounts are not read.
                    for (String savedFileName : savedFileNames) {

                        String fileData = readFileFromInternalStorage(savedFileName);

                        // An empty string comes back for a missing or unreadable file, and that
                        // entry disables the buttons like an inactive account does.
                        if (!fileData.equals("")) {
                            try {
                                JSONObject jsonObject = new JSONObject(fileData);

                                String strFileAccount = jsonObject.getString(parameterConstants.mailAddressQuery);
                                int account_status = jsonObject.getInt(parameterConstants.statusQuery);
                                boolean currentSwitchState = jsonObject.getBoolean(parameterConstants.currentSwitchState);
                                String strTenant = jsonObject.getString(parameterConstants.tenantQuery);


                                // An account counts as inactive when its status equals either
                                // status code or its switch is off. A later active account in the
                                // loop can still override this disabled state.
                                if (account_status == parameterConstants.STATUS_CODE_ONE || account_status == parameterConstants.STATUS_CODE_TWO || !currentSwitchState) {
                                    btnTimeCard.setEnabled(false);
                                    btnTimeCard.getBackground().setAlpha(100);

                                    btnAddOns.setEnabled(false);
                                    btnAddOns.getBackground().setAlpha(100);

                                    tv_account_show.setText(getString(R.string.lbl_account_beacon));

                                } else {
                                    tv_account_show.setText(strFileAccount);

                                    //***Enable gps location history button
                                    btnAddOns.setEnabled(true);
                                    btnAddOns.getBackground().setAlpha(255);
                                    //set tenant
                                    registeredTenant = strTenant;
                                    parameterConstants.setTenant(strTenant);

                                    // No beacon has been reported since the last clear, so the
                                    // time-card button stays disabled until one is.
                                    if (lastDetectedBeaconId.isEmpty()){
                                        btnTimeCard.setEnabled(false);
                                        btnTimeCard.getBackground().setAlpha(100);

                                    }else{
                                        // The button state only changes when the last beacon's use
                                        // type is already known; otherwise it keeps its current
                                        // state.
                                        if (storeBeaconIdAndBeaconUseType.size()>0){
                                            if (storeBeaconIdAndBeaconUseType.containsKey(lastDetectedBeaconId)){
                                                if (storeBeaconIdAndBeaconUseType.get(lastDetectedBeaconId)){
                                                    btnTimeCard.setEnabled(true);
                                                    btnTimeCard.getBackground().setAlpha(255);
                                                }else{
                                                    btnTimeCard.setEnabled(false);
                                                    btnTimeCard.getBackground().setAlpha(100);
                                                }
                                            }
                                        }


                                        tv_touch_beacon_msg.setText(getString(R.string.MSG_ENTERED_BEACON_REGION));
                                    }


                                    AccountDetails accountDetails = new AccountDetails();
                                    accountDetails.setTenant(strTenant);
                                    accountDetails.setUserId(strFileAccount);

                                    // The user id is stored lowercased; the reports instead read
                                    // the account text from tv_account_show and lowercase it
                                    // themselves.
                                    parameterConstants.setUserId(strFileAccount.toLowerCase());
                                    // and get timecard beacon details and start timer for gps retrieve.

                                    AccountStatus.isRetrieveHistory = true;
                                    // Clearing the deleted flag lets the timer ticks and range
                                    // callbacks resume counting and reporting for this account.
                                    AccountStatus.isAccountDeleted = false;

                                    // Always true here, since registeredTenant was just set,
                                    // unless the saved tenant string is empty.
                                    if (!registeredTenant.equals("")){
                                        callBeaconUserTypeApi(registeredTenant);
                                    }

                                    // Stops the loop at the first active account.
                                    return;
                                }

                            } catch (JSONException e) {
                                // A malformed or incomplete JSON entry is skipped and the loop
                                // moves to the next file.
                                e.printStackTrace();
                            }

                        } else {
                            // An empty account file disables both buttons and shows the
                            // placeholder label.
                            btnTimeCard.setEnabled(false);
                            btnTimeCard.getBackground().setAlpha(100);

                            btnAddOns.setEnabled(false);
                            btnAddOns.getBackground().setAlpha(100);

                            tv_account_show.setText(getString(R.string.lbl_account_beacon));

                        }
                    }

                } catch (Exception e) {
                    // Any other failure, such as reading or deserializing the index, abandons the
                    // remaining files.
                    e.printStackTrace();
                }

            } else {
                // No index file means no saved accounts, so the screen shows the no-account state.
                btnTimeCard.setEnabled(false);
                btnTimeCard.getBackground().setAlpha(100);

                btnAddOns.setEnabled(false);
                btnAddOns.getBackground().setAlpha(100);

                tv_account_show.setText(getString(R.string.lbl_account_beacon));

            }

    }

    /**
     * Fetches the tenant's beacon list on a new thread and, for each entry, records its key,
     * configured proximity and use type, then restarts monitoring of a region built from its
     * identifiers. The button and message are refreshed on the UI thread afterwards. Returns at
     * once with an alert when offline.
     */
    private void callBeaconUserTypeApi(String registered_tenant) {
        if (!isNetworkConnect()) {
            displayAlertMessage(getString(R.string.MSG_NETWORK_CONNECTIVITY),getString(R.string.TITLE_NETWORK_CONNECTIVITY));
            return;
        }

        // The tenant is used as given here, unlike callAppStatusApi and sendBeaconInfo, which
        // lowercase it.
        String create_url = BeaconExtInfo.BASE_SERVER_URL + "/" + registered_tenant + "/api/beacontype";


        // Network I/O runs off the main thread; views are only touched later inside runOnUiThread.
        new Thread(new Runnable() {
            public void run() {
                try {

                    // Blocks this worker thread until the server answers; an empty string is
                    // handled as a failed call below.
                    final String response = BeaconUserApiResponse.getKintaiBeaconTypeResponse(create_url, true);

                    if (!response.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("code");
                            // Only a "code" of "0" is processed; any other code leaves all beacon
                            // tables unchanged.
                            if (status.equals("0")) {
                                String strData = jsonObject.getString("data");
                                JSONObject dataObject = new JSONObject(strData);
                                JSONArray beaconInfoArray = dataObject.getJSONArray(parameterConstants.beacon_info);

                                Log.e(TAG, "beacon info:" + strData);
                                // An exception on any entry, such as a missing key, jumps to the
                                // outer catch and skips both the remaining entries and the UI
                                // refresh.
                                for (int i = 0; i < beaconInfoArray.length(); i++) {
                                    JSONObject timeCardBeaconObject = beaconInfoArray.getJSONObject(i);
                                    String kintai_phone_url = timeCardBeaconObject.getString(parameterConstants.kintai_timecard_beacon_phone_url);
                                    // Overwritten for each entry, so the URL of the last entry in
                                    // the array is the one kept.
                                    parameterConstants.setKintai_timecard_beacon_phone_url(kintai_phone_url);




                                    boolean isRetrieveHistory = timeCardBeaconObject.getBoolean(parameterConstants.is_retrieve_gps_history);
                                    // Each entry with the history flag starts LocationService
                                    // again; a service already running only receives another start
                                    // command.
                                    if (isRetrieveHistory) {

                                        Intent intent = new Intent(MainActivity.this, LocationService.class);
                                        startService(intent);

                                    }

                                    // Default region id. When the type is neither Eddystone nor
                                    // iBeacon, all three identifiers stay null and this id is
                                    // used.
                                    String regionId = "sateraito_beacon_unique_id";
                                    String strProximity = timeCardBeaconObject.getString(parameterConstants.beacon_proximity);
                                    String strBeaconType = timeCardBeaconObject.getString(parameterConstants.beacon_type).trim();
                                    Boolean isKintaiTimecardBeacon = timeCardBeaconObject.getBoolean(parameterConstants.is_kintai_timecard_beacon);
                                    // thirdId stays null for Eddystone, whose region uses only
                                    // namespace and instance.
                                    Identifier firstId = null;
                                    Identifier secondId = null;
                                    Identifier thirdId = null;


                                    // For Eddystone, the lookup key is only the lowercase "0x"
                                    // plus namespace, which matches the id1 text the range
                                    // callback lowercases. Two beacons sharing a namespace
                                    // therefore share one key.
                                    if (strBeaconType.equals(parameterConstants.EDDYSTONE_BEACON)) {
                                        String namespace_id = timeCardBeaconObject.getString(parameterConstants.eddystone_namespace).trim();
                                        String instance_id = timeCardBeaconObject.getString(parameterConstants.eddystone_instance_id).trim();
                                        // Example: namespace "ABCD" gives key "0xabcd" in
                                        // lstBeaconId, beaconProximityDic and
                                        // storeBeaconIdAndBeaconUseType.
                                        String firstBeaconId = "0x" + namespace_id.toLowerCase();
                                        lstBeaconId.add(firstBeaconId);
                                        beaconProximityDic.put(firstBeaconId, strProximity);
                                        storeBeaconIdAndBeaconUseType.put(firstBeaconId, isKintaiTimecardBeacon);

                                        firstId = Identifier.parse("0x" + namespace_id);
                                        secondId = Identifier.parse("0x" + instance_id);
                                        // The region id is namespace, instance and namespace
                                        // joined, so each namespace and instance pair gets its own
                                        // region.
                                        regionId = namespace_id + instance_id + namespace_id;


                                    } else if (strBeaconType.equals(parameterConstants.iBEACON)) {
                                        String uuid = timeCardBeaconObject.getString(parameterConstants.beaconUuidQuery).trim();

                                        // A 32-character UUID without dashes is turned into the
                                        // 8-4-4-4-12 form that Identifier.parse accepts. A UUID
                                        // shorter than 23 characters makes insert throw, and the
                                        // outer catch then ends the loop.
                                        if (!uuid.contains("-")) {

                                            StringBuilder guidBuilder = new StringBuilder(uuid);
                                            // Each offset counts the dashes already inserted.
                                            // Example: "0123456789abcdef0123456789abcdef" becomes
                                            // "01234567-89ab-cdef-0123-456789abcdef".
                                            guidBuilder.insert(8,'-');
                                            guidBuilder.insert(13,'-');
                                            guidBuilder.insert(18,'-');
                                            guidBuilder.insert(23,'-');

                                            uuid = guidBuilder.toString();

                                        }

                                        String major_id = timeCardBeaconObject.getString(parameterConstants.beaconMajorQuery).trim();
                                        String minor_id = timeCardBeaconObject.getString(parameterConstants.beaconMinorQuery).trim();

                                        // The key is uuid, major and minor concatenated. Example:
                                        // "01234567-89ab-cdef-0123-456789abcdef", "1" and "2" give
                                        // "01234567-89ab-cdef-0123-456789abcdef12", which the
                                        // range callback rebuilds from the detected ids.
                                        regionId = uuid + major_id + minor_id;

                                        // Stored lowercased so it matches the range callback,
                                        // which lowercases the detected UUID, major and minor
                                        // before joining them.
                                        lstBeaconId.add(regionId.toLowerCase());
                                        beaconProximityDic.put(regionId.toLowerCase(), strProximity);


                                        firstId = Identifier.parse(uuid);
                                        secondId = Identifier.parse(major_id);
                                        thirdId = Identifier.parse(minor_id);
                                        storeBeaconIdAndBeaconUseType.put(regionId.toLowerCase(), isKintaiTimecardBeacon);
                                    }

                                    try {

                                        // Stopping both monitoring and ranging before starting
                                        // again resets the region on each refresh; ranging itself
                                        // restarts only from didEnterRegion.
                                        beaconManager.stopMonitoringBeaconsInRegion(new Region(regionId, firstId, secondId, thirdId));
                                        beaconManager.stopRangingBeaconsInRegion(new Region(regionId, firstId, secondId, thirdId));
                                        // A RemoteException here affects only this region; the
                                        // loop goes on to the next entry.
                                        beaconManager.startMonitoringBeaconsInRegion(new Region(regionId, firstId, secondId, thirdId));

                                        Log.e(TAG, "start ranging.." + firstId + secondId + thirdId);

                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        System.out.println("err:" + e);
                                    }
                                }


                                Log.e(TAG, "beaconProximityDic" + beaconProximityDic);

                                // Views may only be changed on the main thread, so the button and
                                // message refresh is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // While a beacon is reported, the button follows its use
                                        // type; otherwise the screen shows the detecting message
                                        // and the button is disabled.
                                        if (!lastDetectedBeaconId.equals("")) {
                                            if (storeBeaconIdAndBeaconUseType.size()>0){
                                                if (storeBeaconIdAndBeaconUseType.containsKey(lastDetectedBeaconId)){
                                                    if (storeBeaconIdAndBeaconUseType.get(lastDetectedBeaconId)){
                                                        btnTimeCard.setEnabled(true);
                                                        btnTimeCard.getBackground().setAlpha(255);
                                                    }else{
                                                        btnTimeCard.setEnabled(false);
                                                        btnTimeCard.getBackground().setAlpha(100);
                                                    }
                                                }
                                            }
                                            tv_touch_beacon_msg.setText(getString(R.string.MSG_ENTERED_BEACON_REGION));
                                        } else {
                                            tv_touch_beacon_msg.setText(getString(R.string.MSG_BEACON_DETECTING));
                                            btnTimeCard.setEnabled(false);
                                            btnTimeCard.getBackground().setAlpha(100);
                                        }

                                    }
                                });

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // An empty reply leaves every beacon table unchanged, so no region is
                        // monitored for this refresh.
                        System.out.println("Delete Failed!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Returns the screen to the searching state and forgets the last reported beacon, so the next
     * qualifying beacon does not trigger an OUTSIDE_REGION report first.
     */
    private void displayBeaconDetectingMsg(){
        tv_touch_beacon_msg.setText(getString(R.string.MSG_BEACON_DETECTING));
        btnTimeCard.setEnabled(false);
        btnTimeCard.getBackground().setAlpha(100);
        // Only the key is cleared; the One, Two, Three, Proximity and Type fields keep their old
        // values until the next INSIDE_REGION report overwrites them.
        lastDetectedBeaconId = "";
    }

    /**
     * Called by the library once bind has connected. Registers one monitor notifier, which starts
     * ranging when a region is entered, and one range notifier, which turns ranging results into
     * INSIDE_REGION and OUTSIDE_REGION reports.
     */
    @Override
    public void onBeaconServiceConnect() {
        Log.e(TAG, "onBeaconServiceConnect: ");

        // Looked up again here because this callback can run before loadingMainLayout has assigned
        // the field.
        tv_touch_beacon_msg = findViewById(R.id.tv_touch_beacon_msg);

            beaconManager.addMonitorNotifier(new MonitorNotifier() {
                @Override
                public void didEnterRegion(Region region) {
                    Log.e(TAG, "didEnterRegion: ");

                    try {
                        // Ranging is started only on entry, so range callbacks arrive only for
                        // regions that monitoring has seen.
                        beaconManager.startRangingBeaconsInRegion(region);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        Log.e(TAG, "err012:",e );
                    }
                }

                @Override
                public void didExitRegion(Region region) {
                    // Ranging is not stopped on exit; leaving is detected instead by the
                    // empty-result branch of the range notifier.
                    Log.e(TAG, "didExitRegion: ");

                    String beaconId = region.getId1().toString().toLowerCase();



                }

                @Override
                public void didDetermineStateForRegion(int state, Region region) {
                    Log.e(TAG,"didDetermineStateForRegion");
                    Log.d(TAG, "Current region state is: " + (state == MonitorNotifier.INSIDE ? "INSIDE" : "OUTSIDE (" + state + ")"));
                }
            });

            // Each call handles at most one beacon. A target hit refreshes state and resets
            // timerCount, while a run of empty results, counted by the timer, ends in an
            // OUTSIDE_REGION report and a full reset.
            beaconManager.addRangeNotifier(new RangeNotifier() {
                @SuppressLint("HardwareIds")
                @Override
                public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                    Log.e(TAG, "didRangeBeaconsInRegion: ");

                    // Once the account is deleted, callbacks do nothing but keep the history flag
                    // off.
                    if (AccountStatus.isAccountDeleted) {
                        AccountStatus.isRetrieveHistory = false;
                    } else {
                        // Only an empty result reaches the quiet-period branch; a result holding
                        // only non-target beacons returns below instead.
                        if (beacons.size() > 0) {
                            Log.e(TAG, "beacon found:" + beacons.size());

                            // Only the first beacon in the collection is examined; any others in
                            // the same callback are ignored.
                            Beacon detectedBeacon = beacons.iterator().next();
                            String firstId = detectedBeacon.getId1().toString().toLowerCase();

                            Log.e(TAG, "detected beacon id first : " + "");

                            String strBeaconId = "";

                            String secondId = "";
                            String thirdId = "";
                            String strBeaconType = "";

                            // Eddystone namespace ids print with a "0x" prefix while iBeacon UUIDs
                            // do not, which is how the two types are told apart here.
                            if (firstId.substring(0, 2).equals("0x")) {
                                strBeaconType = parameterConstants.EDDYSTONE_BEACON;
                                strBeaconId = firstId;

                                secondId = detectedBeacon.getId2().toString();

                            } else {
                                strBeaconType = parameterConstants.iBEACON;
                                secondId = detectedBeacon.getId2().toString().toLowerCase();
                                thirdId = detectedBeacon.getId3().toString().toLowerCase();
                                // Rebuilds the lowercase uuid, major and minor key used by
                                // callBeaconUserTypeApi, so lstBeaconId.contains can match it.
                                strBeaconId = firstId + secondId + thirdId;

                            }

                            // Returning here also skips the empty-result branch, and timerCount is
                            // not reset.
                            if (!lstBeaconId.contains(strBeaconId)) {
                                Log.e(TAG, "*** is NOT Target Beacon ***");
                                return;
                            } else {
                                Log.e(TAG, "*** is Target Beacon ***");

                                final double rssi = detectedBeacon.getRssi();
                                int txPower = detectedBeacon.getTxPower();

                                // A reported txPower of -98 is replaced by -57 before the distance
                                // estimate.
                                if (txPower == -98) {
                                    txPower = -57;
                                }
                                // Example: txPower -57 with rssi -60 gives about 1.45, which
                                // getProximity maps to "NEAR".
                                double accuracy = calculateAccuracy(txPower, rssi);

                                // At rssi -80 or weaker, the library's own distance estimate
                                // replaces the one from calculateAccuracy.
                                if (rssi <= -80) {
                                    accuracy = detectedBeacon.getDistance();
                                }

                                Log.e(TAG, "get Distance: " + detectedBeacon.getDistance());
                                Log.e(TAG, "txPower: " + txPower + "rssi: " + rssi + "accuracy: " + accuracy);

                                String strProximity = getProximity(accuracy);
                                Log.e(TAG, "Detected proximity: " + strProximity);

                                //get current stored proximity from database
                                String storedProximity = beaconProximityDic.get(strBeaconId);
                                Log.e(TAG, "Proximity from DB: " + storedProximity);


                                // calculateAccuracy returns -1 when rssi is 0, and that maps to
                                // "UNKNOWN". Such a result changes no state and does not reset
                                // timerCount.
                                if (strProximity.equals("UNKNOWN")) {
                                    Log.e(TAG, "*** UNKNOWN proximity ***");
                                    return;
                                }

                                // Check if InsideRegion and Add to storeInsideRegionBeaconId if it is NewInsideRegion.
                                boolean isNewTargetBeacon = false;

                                // Compare current proximity and stored proximity. If they are the same, update flags as Inside Region.
                                if (strProximity.equals(storedProximity) || (Objects.equals(storedProximity, "NEAR") || Objects.equals(storedProximity, "FAR"))) {
                                    // Qualifies when the measured label equals the configured one,
                                    // or whenever the configured label is NEAR or FAR. For
                                    // example, configured "IMMEDIATE" with measured "NEAR" does
                                    // not qualify, while configured "NEAR" with measured "FAR"
                                    // does.
                                    isNewTargetBeacon = true;
                                }


                                // If target beacon has changed(outside->inside), send Outside Region Info in LastDetectedBeaconId.
                                if (isNewTargetBeacon != (storeBeaconIdAndStatus.size() > 0 && storeBeaconIdAndStatus.containsKey(strBeaconId) ? storeBeaconIdAndStatus.get(strBeaconId) : false)) {

                                    Log.e(TAG, "isNewTargetBeacon: " + isNewTargetBeacon);

                                    // A true-to-false change also reaches here, but that beacon is
                                    // already in the list, so nothing is sent. In practice, only a
                                    // false-to-true change for a beacon not yet reported produces
                                    // reports.
                                    if (!storeInsideRegionBeaconId.contains(strBeaconId)) {

                                        // The previous beacon is reported as OUTSIDE_REGION and
                                        // marked false before the new one is reported inside.
                                        if (!lastDetectedBeaconId.equals("")) {
                                            sendBeaconInfo(lastDetectedBeaconProximity, lastDetectedBeaconId, lastDetectedBeaconIdOne, lastDetectedBeaconIdTwo, lastDetectedBeaconIdThree, "OUTSIDE_REGION", lastDetectedBeaconType);


                                            // update flag here for InsideRegionStyle Beacon[lastDetectedBeaconId] = false
                                            storeBeaconIdAndStatus.put(lastDetectedBeaconId, false);

                                            try {
                                                // Pauses the callback's thread for 3 s between the
                                                // OUTSIDE_REGION and INSIDE_REGION reports for the
                                                // two beacons.
                                                Thread.sleep(3000);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        //send Inside Region Info in strBeaconId
                                        sendBeaconInfo(storedProximity, strBeaconId, firstId, secondId, thirdId, "INSIDE_REGION", strBeaconType);

                                        // Adding the key blocks a second INSIDE_REGION report for
                                        // this beacon until the empty-result branch clears the
                                        // list.
                                        storeInsideRegionBeaconId.add(strBeaconId);

                                        //set saved Id
                                        if (strBeaconType.equals(parameterConstants.iBEACON)) {
                                            //iBeaconType
                                            Log.e(TAG, "check check: ");
                                        }
                                        // Only iBeacon has a third id; it is "" for an Eddystone.
                                        lastDetectedBeaconIdThree = thirdId;
                                        // From here on, this beacon is the one whose
                                        // OUTSIDE_REGION report is sent when another beacon
                                        // qualifies or when beacons stop being found.
                                        lastDetectedBeaconId = strBeaconId;
                                        lastDetectedBeaconIdOne = firstId;
                                        lastDetectedBeaconIdTwo = secondId;
                                        // The configured label is saved so the later
                                        // OUTSIDE_REGION report carries the same label as the
                                        // INSIDE_REGION one.
                                        lastDetectedBeaconProximity = storedProximity;
                                        lastDetectedBeaconType = strBeaconType;


                                    }
                                }

                                // Written on every target hit, so the next callback compares
                                // against this result.
                                storeBeaconIdAndStatus.put(strBeaconId, isNewTargetBeacon);
                                // Any target hit that is not UNKNOWN restarts the quiet count,
                                // qualifying or not.
                                timerCount = 0;

                            }

                        } else {

                            Log.e(TAG, "beacon not found: " + beacons.size());
                            Log.e(TAG, "Beacon Id and current state:" + storeBeaconIdAndStatus);

                            Log.e(TAG, "Timer count:" + timerCount);
                            boolean beaconNotFound = false;

                            // Runs only after at least 4 ticks without a target hit, which takes
                            // 30 to 40 s since ticks come every 10 s.
                            if (timerCount >= 4 && storeBeaconIdAndStatus.size() > 0) {

                                Enumeration<String> beaconIds = storeBeaconIdAndStatus.keys();

                                while (beaconIds.hasMoreElements()) {

                                    // beaconNotFound is overwritten for each key, so it ends up
                                    // reflecting only the last non-empty key the enumeration
                                    // returns.
                                    String selectedKey = beaconIds.nextElement();
                                    if (!selectedKey.isEmpty()) {

                                        // A beacon still marked true keeps the reset from firing
                                        // on this pass. At 6 ticks or more it is flipped to false,
                                        // so a later empty result can fire it.
                                        if (storeBeaconIdAndStatus.get(selectedKey)) {

                                            // Example: beacon A true, timerCount 6. This pass sets
                                            // A to false with beaconNotFound false; the next empty
                                            // result finds A false, sets beaconNotFound, and
                                            // triggers the OUTSIDE_REGION report and reset.
                                            if (timerCount >= 6) {
                                                storeBeaconIdAndStatus.put(selectedKey, false);
                                            }
                                            beaconNotFound = false;

                                        } else {
                                            // A key already false means that beacon no longer
                                            // qualifies.
                                            beaconNotFound = true;
                                        }
                                    }
                                }

                            }

                            //If no beacon is detected, send outside region info
                            if (beaconNotFound) {

                                // The report is skipped when nothing was reported inside, but the
                                // reset below still runs.
                                if (!lastDetectedBeaconId.equals("")) {
                                    sendBeaconInfo(lastDetectedBeaconProximity, lastDetectedBeaconId, lastDetectedBeaconIdOne, lastDetectedBeaconIdTwo, lastDetectedBeaconIdThree, "OUTSIDE_REGION", lastDetectedBeaconType);
                                }
                                // Clearing both tables lets every beacon, including the last one,
                                // produce a fresh INSIDE_REGION report later.
                                storeBeaconIdAndStatus.clear();
                                storeInsideRegionBeaconId.clear();

                                // Also clears lastDetectedBeaconId, so the next qualifying beacon
                                // is not preceded by another OUTSIDE_REGION report.
                                displayBeaconDetectingMsg();

                                timerCount = 0;
                            }

                        }
                    }

                }
            });

    }


    /**
     * Shows the in-region message and sets the time-card button from the beacon's use type. When
     * the type is unknown the button keeps its current state.
     */
    private void displayBeaconDetectedMsg(String beaconId){
        tv_touch_beacon_msg.setText(getString(R.string.MSG_ENTERED_BEACON_REGION));

        if (storeBeaconIdAndBeaconUseType.size()>0){
            if (storeBeaconIdAndBeaconUseType.containsKey(beaconId)){
                if (storeBeaconIdAndBeaconUseType.get(beaconId)){
                    btnTimeCard.setEnabled(true);
                    btnTimeCard.getBackground().setAlpha(255);
                }else{
                    btnTimeCard.setEnabled(false);
                    btnTimeCard.getBackground().setAlpha(100);
                }
            }
        }

    }

    /**
     * Reports one region transition to the detect-history API. proximity carries the configured
     * proximity label, not a distance.
     */
    private void sendBeaconInfo(final String proximity, String strBeaconId, final String firstBeaconId, final String secondBeaconId, final String thirdBeaconId, final String strRegionStatus, final String strBeaconType) {



        //convert current date function (created in BeaconUtils)
        // The timestamp is in UTC. A formatter is built per call because SimpleDateFormat is not
        // thread-safe.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(BeaconUtils.TIMESTAMP_FORMAT);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        simpleDateFormat.setTimeZone(tz);
        final String timeStamp = simpleDateFormat.format(new Date());

        // Set before any early return below, so even an unsent report lets the time-card button
        // open the web view.
        timeCardTimestamp = timeStamp;



        // These zeros are sent as the coordinates when no last network fix exists.
        double latitude = 0.0;
        double longitude = 0.0;

        // With neither location permission held, nothing is sent at all, not even the region
        // status.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        } else {
            // Re-registers the shared listener on every report; the coordinates sent still come
            // from the last network fix read below.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            // Can be null, for example before the network provider has produced any fix.
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                //Getting longitude and latitude
                latitude = location.getLatitude();
                parameterConstants.setLatitude(latitude);
                longitude = location.getLongitude();
                parameterConstants.setLongitude(longitude);
            }
        }


        // registeredTenant is empty while paused or with no active account, so the report is
        // dropped after the location work.
        if (registeredTenant.equals("")){
            return;
        }

        //create beacon history api url
        String create_url = BeaconExtInfo.BASE_SERVER_URL + "/" + registeredTenant.toLowerCase() + "/api/detectbeaconhistory";

        // Only INSIDE_REGION reports update the screen and post the notification; OUTSIDE_REGION
        // reports are sent silently.
        if (strRegionStatus.equals("INSIDE_REGION")){
            displayBeaconDetectedMsg(strBeaconId);
            loadNotification(getString(R.string.TITLE_NOTIFICATION), getString(R.string.MSG_CONTENT_NOTIFICATION));
        }

        // The quiet-period timer starts with the first report that passes the tenant check, and
        // timerCount stays 0 before that.
        if (!isBeaconTimerStart) {
            startBeaconTimer();
            Log.e(TAG, "*** START BEACON TIMER ***");
            isBeaconTimerStart = true;
        }

        // Copied into final locals so the background runnable can capture them.
        final double finalLatitude = latitude;
        final double finalLongitude = longitude;

        //call api in background
        final Runnable backgroundRunnable = new Runnable() {
            @Override
            public void run() {
                try {


                    //create app status api url
                    final String strBeaconAppStatus = parameterConstants.UNKNOWN_STATUS;

                    //get user account from textview
                    String strUserId = tv_account_show.getText().toString().toLowerCase().trim();

                    //get device id
                    String strDeviceId = getDeviceID();

                    //get current os type
                    final String strOsType = BeaconExtInfo.OS_TYPE;

                    System.out.println(strUserId);
                    System.out.println(strDeviceId);


                    // Sends the beacon identifiers, configured proximity, UTC timestamp,
                    // coordinates, user id, device id, OS type, beacon type, region status and the
                    // UNKNOWN app status in one call, blocking this worker thread.
                    String response = BeaconUserApiResponse.callBeaconHistoryApi(create_url, firstBeaconId, secondBeaconId, thirdBeaconId, proximity, timeStamp, finalLatitude,finalLongitude, strUserId,strDeviceId, strOsType, strBeaconType, strRegionStatus, strBeaconAppStatus);

                    if (!response.isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String status = jsonObject.getString("code");
                            // A "code" of "0" is treated as success; the reply's data is parsed
                            // but changes no state.
                            if (status.equals("0")) {
                                String strData = jsonObject.getString("data");
                                JSONObject dataObject = new JSONObject(strData);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        System.out.println("Delete Failed!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // The network call runs on a new thread per report, so reports made close together may
        // reach the server in either order.
        new Thread(backgroundRunnable).start();

    }

    /**
     * Estimates distance from the ratio of rssi to txPower. Both are normally negative, so the
     * ratio is positive, and a ratio below 1 means a signal stronger than txPower.
     */
    private double calculateAccuracy(int txPower, double rssi) {
        // An rssi of 0 is returned as -1, which getProximity turns into "UNKNOWN".
        if (rssi == 0) {
            return -1.0;
        }

        // Example: rssi -50 and txPower -57 give a ratio of about 0.877.
        double ratio = rssi / txPower;
        if (ratio < 1.0) {
            // Example: 0.877 to the tenth power is about 0.27, which maps to "IMMEDIATE".
            return Math.pow(ratio, 10);
        } else {
            double coefficient = 0.89976;
            double factor = 7.7095;
            // Example: rssi -70 and txPower -57 give a ratio of about 1.228, so 0.89976 ×
            // 1.228^7.7095 + 0.111 is about 4.50, which maps to "FAR".
            return coefficient * Math.pow(ratio, factor) + 0.111;
        }
    }


    /**
     * Wires the time-card button. A click reloads the account state, then opens TimecardWebview
     * with the stored phone URL once at least one report timestamp exists, and afterwards sets the
     * button and message from the last detected beacon.
     */
    private void onClickTimeCardBeacon() throws RemoteException {
        btnTimeCard = findViewById(R.id.btnTimeCard);
        btnTimeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Offline clicks stop here with an alert, so neither the reload nor the web view
                // happens.
                if (!isNetworkConnect()) {
                    displayAlertMessage(getString(R.string.MSG_NETWORK_CONNECTIVITY), getString(R.string.TITLE_NETWORK_CONNECTIVITY));
                    return;
                }

              //refresh data
                loadingMainLayout();


                // loadingMainLayout just above starts callBeaconUserTypeApi on a new thread, so
                // this check sees the URL stored by an earlier reply rather than by that refresh.
                if (parameterConstants.getKintai_timecard_beacon_phone_url().isEmpty()) {

                    displayAlertMessage(getString(R.string.MSG_KINTAI_TIME_BEACON_PHONE_URL_NOT_FOUND),getString(R.string.TITLE_BEACON_USE));

                    tv_touch_beacon_msg.setText(getString(R.string.MSG_TOUCH_BEACON));


                    //clear animation from time card button
                    tv_touch_beacon_msg.clearAnimation();
                } else {

                    // The web view opens only after sendBeaconInfo has run at least once since the
                    // activity was created; before that, the click does nothing visible.
                    if (!timeCardTimestamp.equals("")){

                        String strBeaconPhoneUrl = parameterConstants.getKintai_timecard_beacon_phone_url();
                        Intent intent = new Intent(MainActivity.this, TimecardWebview.class);
                        intent.putExtra(parameterConstants.kintai_timecard_beacon_phone_url, strBeaconPhoneUrl);
                        // The URL is passed under the same key name that callBeaconUserTypeApi
                        // read it from.
                        startActivity(intent);

                        // After the web view is launched, the button and message are set from the
                        // last detected beacon, matching the other refresh paths.
                        if (lastDetectedBeaconId.isEmpty()){

                            tv_touch_beacon_msg.setText(getString(R.string.MSG_TOUCH_BEACON));
                            //clear animation from time card button
                            tv_touch_beacon_msg.clearAnimation();

                            btnTimeCard.setEnabled(false);
                            btnTimeCard.getBackground().setAlpha(100);

                        }else{

                            if (storeBeaconIdAndBeaconUseType.size()>0){
                                if (storeBeaconIdAndBeaconUseType.containsKey(lastDetectedBeaconId)){
                                    if (storeBeaconIdAndBeaconUseType.get(lastDetectedBeaconId)){
                                        btnTimeCard.setEnabled(true);
                                        btnTimeCard.getBackground().setAlpha(255);
                                    }else{
                                        btnTimeCard.setEnabled(false);
                                        btnTimeCard.getBackground().setAlpha(100);
                                    }
                                }
                            }


                            tv_touch_beacon_msg.setText(getString(R.string.MSG_ENTERED_BEACON_REGION));
                        }

                    }


                }

            }
        });


    }

    /**
     * Returns Settings.Secure.ANDROID_ID, which stays the same for this app on this device and
     * user; it is also sent with every report.
     */
    private String getDeviceID() {
        @SuppressLint("HardwareIds") String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceID;
    }

    /**
     * Reads an app-private file into a String, returning "" when the file is absent. An
     * IOException while reading keeps whatever was read before it.
     */
    private String readFileFromInternalStorage(String fileName) {
        String file_content_string = "";
        if (isFileExistsInInternalStorage(fileName)) {
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            FileInputStream fis = null;
            StringBuffer strContent = new StringBuffer("");
            try {
                fis = cw.openFileInput(fileName);
                int ch;
                try {
                    // Reads one byte at a time and turns each byte into one char.
                    while ((ch = fis.read()) != -1) {
                        strContent.append((char) ch);
                    }
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            // Built outside the inner try, so a read failure still returns the partial content
            // instead of failing the call.
            file_content_string = new String(strContent);
        }
        return file_content_string;
    }

    /**
     * Resolves the name inside the app's private files directory, the same place openFileInput
     * reads from.
     */
    private boolean isFileExistsInInternalStorage(String fileName) {
        File file = getBaseContext().getFileStreamPath(fileName);
        return file.exists();
    }



    /**
     * Shows a modal alert with one button; the parameter order is message first, then title.
     */
    private void displayAlertMessage(String message, String title) {

        // create an alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // Not cancelable, so back presses and outside taps do not close it; only the button does.
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.MSG_YES), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        // create and show the alert dialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }



    /**
     * Reports a connection only over Wi-Fi or cellular; other transports such as Ethernet count as
     * offline here.
     */
    private boolean isNetworkConnect() {
        boolean connected = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // From API 23 the active network's capabilities are checked; a null manager or missing
            // capabilities count as offline.
            if (connectivityManager == null) {
                return false;
            }

            Network nw = connectivityManager.getActiveNetwork();

            NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);

            if (actNw != null) {
                // Example: a device on Wi-Fi yields true, while airplane mode with no active
                // network yields no capabilities and stays false.
                connected = actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                        actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            }

        } else {
            // if sdk version is lower than 23

            NetworkInfo nwInfo= connectivityManager.getActiveNetworkInfo();
            if (nwInfo == null) {
                return false;
            }

            // Before API 23, the older NetworkInfo type is used, with the same Wi-Fi or mobile
            // rule.
            connected = nwInfo.getType() == ConnectivityManager.TYPE_WIFI || nwInfo.getType() == ConnectivityManager.TYPE_MOBILE;

        }

        return connected;
    }
    
    
    /**
     * Wires the add-on button to open LocationWebview; offline clicks only show the network alert.
     */
    private void onClickOrganizationAddress() {
        btnAddOns = findViewById(R.id.btnAddOn);
        btnAddOns.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!isNetworkConnect()){
                    displayAlertMessage(getString(R.string.MSG_NETWORK_CONNECTIVITY),getString(R.string.TITLE_NETWORK_CONNECTIVITY));
                    return;
                }

                Intent intent = new Intent(MainActivity.this, LocationWebview.class);
                startActivity(intent);





            }
        });
    }


    /**
     * Wires the settings button to build a new bottom sheet on each click. The sheet is coloured
     * from the night-mode state captured in onCreate, and each row either opens a screen or closes
     * the sheet.
     */
    private void onClickSettingButton() {
        Button button = findViewById(R.id.btnSetting);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinearLayout linearLayout = findViewById(R.id.setting_list_layout);
                // A fresh dialog per click means each one is dismissed on its own by its row
                // handlers.
                final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(
                        MainActivity.this, R.style.BottomSheet
                );

                View bottomSheetView = LayoutInflater.from(getApplicationContext())
                        .inflate(
                                R.layout.setting_layout, linearLayout
                        );

                // Uses the mode read in onCreate, so a theme change while this activity instance
                // lives is not picked up here.
                if (CurrentUIMode.getIsCurrentUiModeDark()) {
                    bottomSheetView.setBackgroundColor(getColor(R.color.DarkMode));

                    bottomSheetView.findViewById(R.id.account_manager_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background_darkmode));

                    bottomSheetView.findViewById(R.id.device_id_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background_darkmode));

                    bottomSheetView.findViewById(R.id.application_setting_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background_darkmode));

                    bottomSheetView.findViewById(R.id.bluetooth_setting_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background_darkmode));

                    bottomSheetView.findViewById(R.id.cancel_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background_darkmode));

                } else {
                    bottomSheetView.setBackgroundColor(getColor(R.color.LightMode));
                    //set other setting background
                    bottomSheetView.findViewById(R.id.account_manager_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background));

                    bottomSheetView.findViewById(R.id.device_id_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background));

                    bottomSheetView.findViewById(R.id.application_setting_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background));

                    bottomSheetView.findViewById(R.id.bluetooth_setting_layout_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background));

                    bottomSheetView.findViewById(R.id.cancel_tv).setBackground
                            (ContextCompat.getDrawable(context, R.drawable.setting_button_background));
                }




                // Opens the account screen. Returning from it goes through onResume, which reloads
                // the saved accounts.
                bottomSheetView.findViewById(R.id.account_manager_layout).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {


                                Intent intent = new Intent(MainActivity.this, AccountManager.class);
                                startActivity(intent);


                                bottomSheetDialog.dismiss();
                            }
                        }
                );



                // Shows the same ANDROID_ID that the reports send, in its own popup with an OK
                // button.
                bottomSheetView.findViewById(R.id.device_id_layout).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bottomSheetDialog.dismiss();

                                String deviceId = getDeviceID();

                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                LayoutInflater inflater = getLayoutInflater();
                                // Inflated with no parent, since the dialog supplies its own
                                // container through setView.
                                View popup = inflater.inflate(R.layout.display_device_id_popup, null);
                                builder.setView(popup);
                                final AlertDialog deviceIdDialog = builder.create();
                                deviceIdDialog.show();

                                TextView displayDeviceId = popup.findViewById(R.id.display_device_id);
                                displayDeviceId.setText(deviceId);

                                popup.findViewById(R.id.onclick_ok_on_deviceid).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        deviceIdDialog.dismiss();
                                    }
                                });
                            }
                        }
                );

                // Opens this app's system details page, where permissions can be granted after a
                // denial.
                bottomSheetView.findViewById(R.id.application_setting_layout).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bottomSheetDialog.dismiss();

                                String packageName = context.getPackageName();
                                Intent myAppSettings = new Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.fromParts("package", packageName, null));
                                myAppSettings.addCategory(Intent.CATEGORY_DEFAULT);
                                // NEW_TASK is set because the start goes through the context field
                                // rather than directly through the activity.
                                myAppSettings.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(myAppSettings);
                            }
                        }
                );

                // Opens the system Bluetooth settings so scanning can be enabled.
                bottomSheetView.findViewById(R.id.bluetooth_setting_layout).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bottomSheetDialog.dismiss();
                                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                                startActivity(intent);
                            }
                        }
                );
                bottomSheetView.findViewById(R.id.cancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                bottomSheetDialog.dismiss();
                            }
                        }
                );

                bottomSheetDialog.setContentView(bottomSheetView);
                bottomSheetDialog.show();
                // Sets the fullscreen flag on this activity's window each time the sheet is shown.
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        });
    }


    /**
     * Maps an estimated distance to a proximity label.
     *
     * @param accuracy estimated distance to the beacon
     *
     * @return "UNKNOWN", "IMMEDIATE", "NEAR" or "FAR"
     */

    private String getProximity(double accuracy) {

        // Boundaries are inclusive on the upper side. For example, 1.0 gives "IMMEDIATE", 3.0
        // gives "NEAR", 3.01 gives "FAR", and the -1 for an rssi of 0 gives "UNKNOWN".
        if (accuracy < 0.0) {
            return "UNKNOWN";
        } else if (accuracy <= 1.0) {
            return "IMMEDIATE";
        } else if (accuracy <= 3.0) {
            return "NEAR";
        } else {
            return "FAR";
        }
    }
}
