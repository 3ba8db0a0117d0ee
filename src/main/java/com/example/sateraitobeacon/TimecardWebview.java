/*
 * Shows a full-screen WebView that loads the timecard URL passed in the intent extras, with a
 * timestamp from SateraitoBeaconManager added as a query parameter. JavaScript is enabled, file
 * access and the app cache are off, and the user agent is changed so it no longer carries the
 * WebView marker.
 */
package com.example.sateraitobeacon;

import PriraVio.ParameterConstants;
import PriraVio.SateraitoBeaconManager;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class TimecardWebview extends AppCompatActivity {

    public static final String TAG = "BEACON ANDROID";

    private WebView timecardWebview;
    private SateraitoBeaconManager sateraitoBeaconManager = new SateraitoBeaconManager();
    private ParameterConstants parameterConstants = new ParameterConstants();

    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timecard_webview);

        timecardWebview = findViewById(R.id.timecard_webview);

        timecardWebview.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        timecardWebview.setWebViewClient(new WebViewClient());
        timecardWebview.getSettings().setAllowFileAccess(false);
        timecardWebview.getSettings().setAppCacheEnabled(false);
        timecardWebview.getSettings().setJavaScriptEnabled(true);
        String userAgent = timecardWebview.getSettings().getUserAgentString();
        // Removes the "; wv" token that marks WebView user agents, so pages see an ordinary mobile
        // browser agent.
        userAgent = userAgent.replace("; wv", "");
        Log.e(TAG, "Get UserAgent: "+userAgent);

        timecardWebview.getSettings().setUserAgentString(userAgent);

        Bundle extras = getIntent().getExtras();

        // Without extras, or without a URL in them, nothing is loaded and the WebView stays blank.
        if(extras != null){
            String timestamp = sateraitoBeaconManager.getTimestamp();
            Log.e(TAG, "timestamp: "+timestamp);
            String timecardUrl = extras.getString(parameterConstants.kintai_timecard_beacon_phone_url, "");
            Log.e(TAG, "Timecard url:"+timecardUrl);
            if(!timecardUrl.isEmpty()){
                // The timestamp is appended with "&", adding it as a further query parameter to
                // the URL returned by getUrl.
                String url = sateraitoBeaconManager.getUrl(timecardUrl)+"&timestamp="+timestamp;
                Log.e(TAG, "Timecard url with timestamp:"+url);
                timecardWebview.loadUrl(url);
            }
        }
    }



}
