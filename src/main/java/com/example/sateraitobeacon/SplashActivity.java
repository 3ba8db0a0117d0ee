package com.example.sateraitobeacon;

import PriraVio.BeaconUtils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The start screen: shows the app name, then opens MainActivity once the prominent disclosure has
 * been accepted, and the privacy policy before that. It finishes so that Back does not return here.
 */
public class SplashActivity extends AppCompatActivity {

    private static final long SPLASH_DELAY_MILLIS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read from the same preferences file and key that ProminentDisclosureActivity writes.
                SharedPreferences preferences = getSharedPreferences("ProminentDisclosurePreferences", MODE_PRIVATE);
                boolean isAccepted = preferences.getBoolean(BeaconUtils.SAVE_KEY_PROMINENT_DISCLOSURE, false);
                Class<?> next = isAccepted ? MainActivity.class : PrivacyPolicyActivity.class;
                startActivity(new Intent(SplashActivity.this, next));
                finish();
            }
        }, SPLASH_DELAY_MILLIS);
    }
}
