package com.example.sateraitobeacon;

import PriraVio.BeaconExtInfo;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * WebView showing the active account's GPS location history page on the tenant's server.
 */
public class LocationWebview extends AppCompatActivity {

    public static final String TAG = "BEACON ANDROID";

    private WebView locationWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.location_webview);

        locationWebview = findViewById(R.id.location_webview);
        // Page navigation stays inside this WebView, as on the time card screen.
        locationWebview.setWebViewClient(new WebViewClient());
        locationWebview.getSettings().setAllowFileAccess(false);
        locationWebview.getSettings().setJavaScriptEnabled(true);

        String url = BeaconExtInfo.BASE_SERVER_URL + "/" + AccountDetails.tenant + "/locationhistory";
        Log.e(TAG, "Location history url:" + url);
        locationWebview.loadUrl(url);
    }
}
