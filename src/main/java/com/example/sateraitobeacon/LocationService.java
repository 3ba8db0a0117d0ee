/*
 * Sends the device's GPS fixes to the active tenant's locationhistory API while
 * AccountStatus.isRetrieveHistory is set. onStartCommand registers one GPS listener on the first
 * start when fine location is granted. Each fix checks the flag again: once it is cleared the
 * service stops, and otherwise the fix's latitude, longitude and a UTC timestamp are posted on a
 * new thread. onDestroy unregisters the listener, so stopping the service ends the updates; tenant
 * and user id come from the static AccountDetails.
 */
package com.example.sateraitobeacon;

import PriraVio.BeaconExtInfo;
import PriraVio.BeaconUserApiResponse;
import PriraVio.BeaconUtils;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Records the GPS history of the active account: started by MainActivity when the tenant's beacon
 * list asks for it, it posts every GPS fix to the tenant's locationhistory API while
 * AccountStatus.isRetrieveHistory holds, and stops itself once it no longer does.
 */
public class LocationService extends Service {
    private static final String TAG = "LocationService";
    /**
     * Passed to requestLocationUpdates as the minimum time between updates in milliseconds;
     * LOCATION_DISTANCE is the minimum distance in metres.
     */
    private static final int LOCATION_INTERVAL = 1000;
    private static final float LOCATION_DISTANCE = 10f;

    /**
     * Null until updates are registered; it marks the registration for onStartCommand and tells
     * onDestroy whether there is a listener to remove.
     */
    private LocationManager locationManager;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The flag can be cleared after the service has started, so it is checked on each fix
            // and not only at start.
            if (!AccountStatus.isRetrieveHistory) {
                stopSelf();
                return;
            }
            callLocationHistoryApi(location.getLatitude(), location.getLongitude());
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!AccountStatus.isRetrieveHistory) {
            stopSelf();
        } else if (locationManager == null && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are requested once; a repeated start request from MainActivity changes nothing.
            locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE, locationListener);
        }
        // START_STICKY asks the system to recreate the service after killing it; the intent is
        // never read, so a restart with a null intent takes the same path.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    private void callLocationHistoryApi(final double latitude, final double longitude) {
        // The tenant is lower-cased here, so "Sateraito" posts to /sateraito/api/locationhistory.
        final String url = BeaconExtInfo.BASE_SERVER_URL + "/" + AccountDetails.tenant.toLowerCase() + "/api/locationhistory";
        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(BeaconUtils.TIMESTAMP_FORMAT);
        // A fix at 18:30 on a device in UTC+9 is stamped 09:30.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatted when the fix arrives, so a late start of the request thread does not shift the
        // time; each call makes its own SimpleDateFormat, which no other thread touches.
        final String timeStamp = simpleDateFormat.format(new Date());

        // Network I/O is not allowed on the main thread, where location updates arrive.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The device id fills two argument positions; userId is read when the thread
                    // runs, while the tenant was read when url was built.
                    BeaconUserApiResponse.callLocationHistoryApi(url, deviceId, AccountDetails.userId, deviceId, BeaconExtInfo.OS_TYPE, timeStamp, latitude, longitude);
                } catch (IOException e) {
                    // A failed post is only logged, and that fix is not sent again.
                    Log.e(TAG, "callLocationHistoryApi: " + e);
                }
            }
        }).start();
    }
}
