/*
 * Handles the app's task being swiped away from recents. It posts a notification that reopens the
 * app at the splash screen, optionally reports an end-of-app status to the server, and stops
 * itself three seconds later. onStartCommand must run before onTaskRemoved, because it creates the
 * Handler that schedules the stop. The report is sent only when AccountStatus.isRetrieveHistory is
 * set and a tenant is known. It carries the user id, the device's ANDROID_ID, a UTC timestamp, the
 * END_APP status and the OS type, and is posted from a background thread.
 */
package com.example.sateraitobeacon;

import PriraVio.BeaconExtInfo;
import PriraVio.BeaconUserApiResponse;
import PriraVio.BeaconUtils;
import PriraVio.ParameterConstants;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONObject;

public class OnDestroyAppService extends Service {
    private static final String TAG = "OnDestroyAppService";

    private LocationManager mLocationManager = null;
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;
    private LocationListener locationListener;
    private Handler handler;

    ParameterConstants parameterConstants = new ParameterConstants();

    /**
     * Notification ID
     */
    public static int id;

    /**
     * Field initializers run during construction, so this holds the Service itself; it is used
     * later to reach the content resolver for the device id.
     */
    Context context = this;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service works only as a started service.
        return null;
    }

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    ScheduledFuture beeperHandler;

    private Location location;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.e(TAG, "onTaskRemoved: ");
        super.onTaskRemoved(rootIntent);
                    // The notification is posted before any network work, so it appears whether or
                    // not the status report is sent or succeeds.
                    loadNotification();
            if(AccountStatus.isRetrieveHistory){
                callEndAppApi();
            }

                    // The request runs on its own thread and is not joined; stopSelf comes 3 s
                    // later, posted so the main thread is not held, and a slower request may still
                    // be in flight when the service stops.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, 3000);

    }


    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate" );
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }


    private void loadNotification() {

        String notificationTitle= getString(R.string.TITLE_NOTIFICATION);
        String notificationContent = getString(R.string.MSG_CONTENT_END_APP_NOTIFICATION);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "my_channel_id_01";
        // Notification channels exist only from API 26; on older versions the channel id given to
        // the builder is ignored. Creating a channel with an id that already exists does not add a
        // second one, so repeating this on each removal is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "App stopped notification", importance);
            // Configure the notification channel.
            notificationChannel.setDescription("App Stopped");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            // Pattern values are milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
            notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);
        }


        /*
         * Creates an explicit intent for an activity in your app
         * */
        Intent resultIntent = new Intent(this, SplashActivity.class);
        // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK
        // discards any existing task, so the splash screen starts fresh.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose contents are updated in place.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0 /*Request code*/, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId);
        // setOngoing(true) keeps the notification from being swiped away, so it leaves only
        // through a tap, which auto-cancel removes; setPriority takes effect only before API 26,
        // where channels do not exist.
        mBuilder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.sateraito_ico)
                .setTicker(notificationContent)
                .setContentTitle(notificationTitle)
                .setContentText(notificationContent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(notificationContent))
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentInfo("Info");


        notificationManager.notify(++id, mBuilder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "onStartCommand: " );
        // A no-argument Handler binds to the calling thread's Looper, the main thread here, so the
        // delayed stopSelf runs there; each start command replaces the earlier Handler.
        handler = new Handler();

        Runnable task_location = new Runnable() {

            @Override
            public void run() {
            }
        };

        handler.post(task_location);

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // again with a null intent, which is fine because the intent is not read.
        return START_STICKY;
    }


    private void callEndAppApi() {

        String tenant = AccountDetails.tenant;

        // An empty tenant means no account details are available, so no request is made.
        if(tenant.equals("")){
            return;
        }

        try {
            // For example, tenant "ABC" produces BASE_SERVER_URL + "/abc/api/beaconappstatus".
            String url = BeaconExtInfo.BASE_SERVER_URL + "/" + tenant.toLowerCase() + "/api/beaconappstatus";
            String strUserId =  AccountDetails.userId;
            String strDeviceId =  Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String strOsType = BeaconExtInfo.OS_TYPE;

            System.out.println(strUserId);
            System.out.println(strDeviceId);

            // Formatted in UTC whatever the device's zone, and captured now at removal time rather
            // than when the background thread runs.
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat(BeaconUtils.TIMESTAMP_FORMAT);
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            String timestamp = dateFormatGmt.format(new Date());
            Log.e(TAG, "UTC-Timestamp: "+timestamp);

            String strBeaconAppStatus = parameterConstants.END_APP;

            // Network calls are not allowed on the main thread on Android, so the request runs
            // here; it reads only the locals captured above.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String response = null;
                    try {
                        response = BeaconUserApiResponse.callBeaconAppStatusApi(url, strUserId, timestamp, strBeaconAppStatus, strDeviceId, strOsType);

                        Log.e("API RESPONSE", response);

                        // Only a non-empty body is parsed, and only a "code" of "0" leads on to
                        // reading "data".
                        if (!response.isEmpty()) {
                            JSONObject jsonObject = new JSONObject(response);
                            Log.e("API RESPONSE", jsonObject.toString());
                            String code = jsonObject.getString("code");
                            Log.e("code", code);

                            if (code.equals("0")) {
                                String data = jsonObject.getString("data");
                                Log.e("data", "data " + data);

                                JSONObject obj = new JSONObject(data);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onDestroy: "+e );
        }
    }



    ///////////////////////////////////////////////////////////////////////////////////////////
    //  LOCATION MANAGER
    ///////////////////////////////////////////////////////////////////////////////////////////
    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager - LOCATION_INTERVAL: " + LOCATION_INTERVAL
                + " LOCATION_DISTANCE: " + LOCATION_DISTANCE);
        // The manager is fetched once and reused on later calls.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    private String getTimestamp() {
        SimpleDateFormat dateFormatGmt = new SimpleDateFormat(BeaconUtils.TIMESTAMP_FORMAT);
        dateFormatGmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Same UTC format and steps as the inline timestamp in callEndAppApi.
        String timestamp = dateFormatGmt.format(new Date());
        Log.e(TAG, "UTC-Timestamp: "+timestamp);
        return timestamp;
    }

    private String getThisDeviceId() {
        // ANDROID_ID is a 64-bit hex string that stays the same for this device until a factory
        // reset; from API 26 it is also scoped per app signing key and user.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return deviceId;
    }


}
