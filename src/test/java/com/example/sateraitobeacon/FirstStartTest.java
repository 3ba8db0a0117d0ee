/*
 * Walks the launcher start of the app from the splash screen through the privacy policy and
 * disclosure screens to the main screen, then checks that a second launch goes straight to the
 * main screen. launch builds SplashActivity from the package's launcher intent and idles the main
 * looper so the splash can hand over and finish. AppHost.follow then picks up the activity each
 * screen started next. A second test taps the policy text at real coordinates to see that only the
 * link opens a custom tab.
 */
package com.example.sateraitobeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import PriraVio.BeaconExtInfo;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** Jobs 1 and 2: the first start through consent to the main screen, and the privacy policy link. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {
    @Rule
    public final AppHost.Server host = new AppHost.Server();

    private SplashActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // One second of main looper time lets the splash move on, which the isFinishing check
        // confirms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void firstStartAsksForConsentOnceThenGoesStraightToTheMainScreen() throws Exception {
        PrivacyPolicyActivity privacyPolicy = AppHost.follow(launch(), PrivacyPolicyActivity.class);
        privacyPolicy.findViewById(R.id.privacy_policy_agree_button).performClick();
        assertTrue(privacyPolicy.isFinishing());
        ProminentDisclosureActivity disclosure = AppHost.follow(privacyPolicy, ProminentDisclosureActivity.class);
        disclosure.findViewById(R.id.prominent_discloure_btn).performClick();
        assertTrue(disclosure.isFinishing());
        MainActivity main = AppHost.follow(disclosure, MainActivity.class);
        assertEquals(main.getString(R.string.lbl_account_beacon), ((TextView) main.findViewById(R.id.tv_account_show)).getText().toString());

        // This launch comes after consent was given, so the splash is expected to start
        // MainActivity directly.
        AppHost.follow(launch(), MainActivity.class);
    }

    /**
     * Taps the text at a character offset: x is that character's left edge plus the left padding
     * plus one pixel, y is the middle of its line plus the top padding, and DOWN then UP make one
     * full tap.
     */
    private static void touch(TextView text, int offset) {
        Layout layout = text.getLayout();
        int line = layout.getLineForOffset(offset);
        float x = layout.getPrimaryHorizontal(offset) + text.getTotalPaddingLeft() + 1;
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + text.getPaddingTop();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            text.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void privacyPolicyLinkOpensThePolicyInACustomTabAndPlainTextDoesNot() {
        PrivacyPolicyActivity privacyPolicy = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = privacyPolicy.findViewById(R.id.text_view_privacy_policy);
        Spannable spannable = (Spannable) text.getText();
        // The first clickable span of the policy text is the link under test.
        ClickableSpan link = spannable.getSpans(0, spannable.length(), ClickableSpan.class)[0];

        // Offset 1 lies in plain text outside the link, so no activity may start.
        touch(text, 1);
        assertNull(shadowOf(privacyPolicy).getNextStartedActivity());
        // The span's middle offset, for example 20 for a span from 10 to 30, lands well inside the
        // link.
        touch(text, (spannable.getSpanStart(link) + spannable.getSpanEnd(link)) / 2);
        Intent customTab = shadowOf(privacyPolicy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, customTab.getAction());
        assertEquals(BeaconExtInfo.PRIVACY_POLICY_URL, customTab.getDataString());
        // EXTRA_SESSION is put by CustomTabsIntent, which sets this intent apart from a plain VIEW
        // intent.
        assertTrue(customTab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }
}
