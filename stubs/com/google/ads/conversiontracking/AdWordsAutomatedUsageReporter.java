// Stand-in for AdWords conversion tracking (an ad service): logs the usage reporting it would enable.
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public class AdWordsAutomatedUsageReporter {

    public static void enableAutomatedUsageReporting(Context context, String conversionId) {
        Log.i("AdWordsAutomatedUsageReporter", "enabled for conversionId=" + conversionId);
    }
}
