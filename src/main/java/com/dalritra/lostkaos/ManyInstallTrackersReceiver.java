/*
 * Passes a single install broadcast in turn to several tracking receivers: the MobileAppTracking
 * Tracker, a local referrer store, the AdWords InstallReceiver and the Analytics
 * CampaignTrackingReceiver. Each step has its own try block, so an exception in one is logged and
 * the later steps still run.
 */
package com.dalritra.lostkaos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.ads.conversiontracking.InstallReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mobileapptracker.Tracker;

import java.net.URLDecoder;

public class ManyInstallTrackersReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive( Context context, Intent intent )
    {
        Log.d("Unity", "onReceive - start");
        // MobileAppTracking Trackers Install
        try {
            Tracker mat = new Tracker();
            mat.onReceive(context, intent);
        } catch (Exception e) {
            Log.e("MAT", "error=" + e.getMessage());
        }

        // Referrer Install
        try {
            // A null action throws here and is caught below, which skips only this step.
            if (intent != null && intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
                String rawReferrer = intent.getStringExtra("referrer");
                if (rawReferrer != null) {
                    // The referrer is URL-decoded as UTF-8, so "utm_source%3Dgoogle" becomes
                    // "utm_source=google".
                    String referrer = URLDecoder.decode(rawReferrer, "UTF-8");

                    // Stored in the private preferences file "referrer" under the key
                    // raw_referrer. Despite the key name, the decoded value is what is saved, and
                    // each new broadcast overwrites the previous value.
                    SharedPreferences pref = context.getSharedPreferences("referrer", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("raw_referrer", referrer);
                    editor.commit();

                    Log.i("CashslideSDK", String.format("ReferrerReceiver: raw referrer=%s, referrer=%s", rawReferrer, referrer));
                }
            }
        } catch (Exception e) {
            Log.e("CashslideSDK", "error=" + e.getMessage());
        }

        // Google AdWords
        try {
            InstallReceiver googleAdwordsInstallReceiver = new InstallReceiver();
            googleAdwordsInstallReceiver.onReceive(context, intent);
        } catch (Exception e) {
            Log.e("Google Adword", "error=" + e.getMessage());
        }

        // Google Analytics
        try {
            CampaignTrackingReceiver googleAnalyticsReceiver = new CampaignTrackingReceiver();
            googleAnalyticsReceiver.onReceive(context, intent);
        } catch (Exception e) {
            Log.e("Google Analytics", "error=" + e.getMessage());
        }

        Log.d("Unity", "onReceive - end");
    }
}
