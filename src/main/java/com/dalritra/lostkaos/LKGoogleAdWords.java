/*
 * Static helpers that take an Activity and pass its application context to the AdWords conversion
 * library or to the advertising-id client. They report a conversion, turn on automated usage
 * reporting, or read the advertising id.
 */
package com.dalritra.lostkaos;

import android.app.Activity;
import android.util.Log;

import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

public class LKGoogleAdWords {

    public static void SendAdWordsEvent(final Activity act, final String conversion_id, final String label, final String value, final boolean bool) {
        AdWordsConversionReporter.reportWithConversionId(act.getApplicationContext(), conversion_id, label, value, bool);
    }

    public static void SetEnableAutoReporting(final Activity act, final String myAccountConversionId) {
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(act.getApplicationContext(), myAccountConversionId);
    }

    public static String GetGoogleAdId(final Activity act) {
        Log.d("Unity", "== InitGoogleAdId ==");
        String res = "";
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Any failure here is logged and leaves adInfo null, so the method returns an empty
            // string rather than null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(act.getApplicationContext());
        } catch (Exception e1) {
            Log.d("Unity", "GetGoogleAdId Exception : " + e1.toString());
        }
        if (adInfo != null) {
            res = adInfo.getId();
        }
        return res;
    }
}
