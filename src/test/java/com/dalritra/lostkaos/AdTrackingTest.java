/*
 * Robolectric tests for install attribution and ad reporting. An INSTALL_REFERRER broadcast must
 * be stored decoded and handed on still encoded to each tracker receiver, whose log lines are read
 * back through MainActivityTest.logged. AdWords calls must reach the reporters, and the
 * advertising id must be readable off the main thread.
 */
package com.dalritra.lostkaos;

import static com.dalritra.lostkaos.MainActivityTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdTrackingTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installReferrerIsStoredDecodedAndHandedToEveryTracker() {
        // %3D and %26 decode to = and &, giving the stored utm_source=news&utm_medium=mail, while
        // each tracker logs the extra still encoded.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source%3Dnews%26utm_medium%3Dmail"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("utm_source=news&utm_medium=mail", app.getSharedPreferences("referrer", 0).getString("raw_referrer", null));
        for (String tracker : new String[] {"Tracker", "InstallReceiver", "CampaignTrackingReceiver"}) {
            assertEquals(List.of("referrer=utm_source%3Dnews%26utm_medium%3Dmail"), logged(tracker));
        }
    }

    @Test
    public void otherBroadcastStoresNoReferrer() {
        // Calling onReceive directly skips intent filtering, so only the receiver's own action
        // check can keep this referrer out.
        new ManyInstallTrackersReceiver().onReceive(app, new Intent("other").putExtra("referrer", "utm_source%3Dnews"));
        assertFalse(app.getSharedPreferences("referrer", 0).contains("raw_referrer"));
    }

    @Test
    public void adWordsCallsReachTheReporters() {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LKGoogleAdWords.SendAdWordsEvent(activity, "123", "purchase", "1.99", true);
        LKGoogleAdWords.SetEnableAutoReporting(activity, "123");

        assertEquals(List.of("conversionId=123 label=purchase value=1.99 repeatable=true"), logged("AdWordsConversionReporter"));
        assertEquals(List.of("enabled for conversionId=123"), logged("AdWordsAutomatedUsageReporter"));
    }

    @Test
    public void advertisingIdIsStableOffTheMainThreadAndEmptyOnIt() throws Exception {
        final Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final String[] ids = new String[2];
        // A worker thread is needed because AdvertisingIdClient throws on the main looper; the
        // second call must find the id the first one stored.
        Thread lookup = new Thread(() -> {
            ids[0] = LKGoogleAdWords.GetGoogleAdId(activity);
            ids[1] = LKGoogleAdWords.GetGoogleAdId(activity);
        });
        lookup.start();
        lookup.join();

        assertFalse(ids[0].isEmpty());
        assertEquals(ids[0], ids[1]);
        // On the main thread AdvertisingIdClient throws, and GetGoogleAdId must turn that into an
        // empty string.
        assertEquals("", LKGoogleAdWords.GetGoogleAdId(activity));
    }
}
