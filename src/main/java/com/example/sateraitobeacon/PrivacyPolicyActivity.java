/*
 * Shows the privacy policy screen. Agreeing opens ProminentDisclosureActivity and finishes this
 * one, so Back does not return here. A custom MovementMethod on the policy text view handles
 * touches itself: it finds the ClickableSpan under the finger, highlights it on press and opens
 * the fixed policy URL in a Custom Tab. Every link therefore leads to that one URL, whatever the
 * span itself points at.
 */
package com.example.sateraitobeacon;

import PriraVio.BeaconExtInfo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;

public class PrivacyPolicyActivity extends AppCompatActivity {

    public static final String TAG = "BEACON ANDROID";

    private WebView mWebView;
    private TextView text_view_privacy_policy;
    private Button btnPcAgree;

    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_layout);

        mWebView = findViewById(R.id.pc_webview);
        text_view_privacy_policy = findViewById(R.id.text_view_privacy_policy);

        // This loads nothing into the WebView. It wires the text view so that tapping a link opens
        // the policy URL in a Custom Tab.
        openLinksInCustomTab(BeaconExtInfo.PRIVACY_POLICY_URL);

        btnPcAgree = findViewById(R.id.privacy_policy_agree_button);
        btnPcAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // finish() removes this screen from the back stack once the user has agreed.
                Intent intent = new Intent(PrivacyPolicyActivity.this, ProminentDisclosureActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }

    private void openLinksInCustomTab(final String url) {
        // Setting this movement method replaces link handling on the text view: spans' own onClick
        // is not called here, and the touch handler below decides what a tap does.
        text_view_privacy_policy.setMovementMethod(new MovementMethod() {
            @Override
            public void initialize(TextView textView, Spannable spannable) {
                Log.e(TAG, "initialize: ");
            }

            @Override
            public boolean onKeyDown(TextView textView, Spannable spannable, int i, KeyEvent keyEvent) {
                Log.e(TAG, "onKeyDown: ");
                return false;
            }

            @Override
            public boolean onKeyUp(TextView textView, Spannable spannable, int i, KeyEvent keyEvent) {
                Log.e(TAG, "onKeyUp: ");
                return false;
            }

            @Override
            public boolean onKeyOther(TextView textView, Spannable spannable, KeyEvent keyEvent) {
                Log.e(TAG, "onKeyOther: ");
                return false;
            }

            @Override
            public void onTakeFocus(TextView textView, Spannable spannable, int i) {
                Log.e(TAG, "onTakeFocus: ");
            }

            @Override
            public boolean onTrackballEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
                Log.e(TAG, "onTrackballEvent: ");
                return false;
            }

            @Override
            public boolean onTouchEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
                Log.e(TAG, "onTouchEvent: ");

                int action = motionEvent.getAction();
                // Only press and release are examined; any other action, such as move or cancel,
                // clears the highlight and returns false.
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                    int x = (int) motionEvent.getX();
                    int y = (int) motionEvent.getY();

                    // Converts view coordinates to layout coordinates: for example, a tap at x=120
                    // with 20 px left padding and scrollX 0 becomes layout x=100.
                    x -= textView.getTotalPaddingLeft();
                    y -= textView.getTotalPaddingTop();

                    x += textView.getScrollX();
                    y += textView.getScrollY();

                    Layout layout = textView.getLayout();
                    int line = layout.getLineForVertical(y);
                    // getOffsetForHorizontal returns the nearest character offset, so a tap past
                    // the end of a line maps to that line's last position.
                    int off = layout.getOffsetForHorizontal(line, x);

                    // A zero-length range returns spans that cover the offset, including spans
                    // that start or end at it; only the first one found is used.
                    ClickableSpan[] link = spannable.getSpans(off, off, ClickableSpan.class);
                    if (link.length != 0) {
                        // The URL opens on press rather than on release; release only clears the
                        // highlight.
                        if (action == MotionEvent.ACTION_UP) {
                            Selection.removeSelection(spannable);
                        } else if (action == MotionEvent.ACTION_DOWN) {
                            Selection.setSelection(spannable,
                                    spannable.getSpanStart(link[0]),
                                    spannable.getSpanEnd(link[0]));

                            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
                            customTabsIntent.launchUrl(context, Uri.parse(url));
                        }

                        // Returning true on both press and release over a link consumes the
                        // gesture, so the text view does nothing further with it.
                        return true;
                    }
                } else {
                    Selection.removeSelection(spannable);
                }
                return false;
            }

            @Override
            public boolean onGenericMotionEvent(TextView textView, Spannable spannable, MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean canSelectArbitrarily() {
                return false;
            }
        });
    }
}
