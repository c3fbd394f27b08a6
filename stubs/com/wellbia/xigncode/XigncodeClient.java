// Stand-in for the anti-cheat SDK (no package served): one client that logs each call with tag
// "Xigncode"; initialize always succeeds (0) and no hack is ever detected.
package com.wellbia.xigncode;

import android.app.Activity;
import android.util.Log;

public class XigncodeClient {

    private static final String TAG = "Xigncode";
    private static final XigncodeClient INSTANCE = new XigncodeClient();

    public static XigncodeClient getInstance() {
        return INSTANCE;
    }

    public int initialize(Activity activity, String magicCode, String userInfo, XigncodeClientSystem.Callback callback) {
        Log.i(TAG, "initialize");
        return 0;
    }

    public void onPause() {
        Log.i(TAG, "onPause");
    }

    public void onResume() {
        Log.i(TAG, "onResume");
    }

    public void cleanup() {
        Log.i(TAG, "cleanup");
    }
}
