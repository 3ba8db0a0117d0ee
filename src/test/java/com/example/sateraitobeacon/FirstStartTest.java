package com.example.sateraitobeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    private SplashActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void firstStartAsksForConsentOnceThenGoesStraightToTheMainScreen() throws Exception {
        AppHost.start().stop();
        PrivacyPolicyActivity privacyPolicy = AppHost.follow(launch(), PrivacyPolicyActivity.class);
        privacyPolicy.findViewById(R.id.privacy_policy_agree_button).performClick();
        assertTrue(privacyPolicy.isFinishing());
        ProminentDisclosureActivity disclosure = AppHost.follow(privacyPolicy, ProminentDisclosureActivity.class);
        disclosure.findViewById(R.id.prominent_discloure_btn).performClick();
        assertTrue(disclosure.isFinishing());
        MainActivity main = AppHost.follow(disclosure, MainActivity.class);
        assertEquals(main.getString(R.string.lbl_account_beacon), ((android.widget.TextView) main.findViewById(R.id.tv_account_show)).getText().toString());

        AppHost.follow(launch(), MainActivity.class);
    }
}
