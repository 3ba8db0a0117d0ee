/*
 * Shows the prominent disclosure screen. Tapping its button records acceptance as true under the
 * BeaconUtils key in the private "ProminentDisclosurePreferences" file, then opens MainActivity
 * and finishes this screen.
 */
package com.example.sateraitobeacon;

import PriraVio.BeaconUtils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class ProminentDisclosureActivity extends AppCompatActivity {

    public static final String TAG = "BEACON ANDROID";

    private WebView webView;
    private Boolean isSaveProminentDisclosure = false;

    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.prominent_disclosure_layout);

        Button btnPromdiscBtn = findViewById(R.id.prominent_discloure_btn);
        btnPromdiscBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set to true before saving; no path here saves false.
                isSaveProminentDisclosure = true;
                saveProminentDisclosureCheck(isSaveProminentDisclosure, BeaconUtils.SAVE_KEY_PROMINENT_DISCLOSURE);
                Intent iMain = new Intent(ProminentDisclosureActivity.this, MainActivity.class);
                startActivity(iMain);
                finish();

            }
        });
    }

    private void saveProminentDisclosureCheck(Boolean isChecked, String KEY) {
        SharedPreferences.Editor sharedPreferences = context.getSharedPreferences("ProminentDisclosurePreferences", MODE_PRIVATE).edit();
        sharedPreferences.putBoolean(KEY, isChecked);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so MainActivity sees the new value as soon as it reads it.
        sharedPreferences.apply();
    }
}
