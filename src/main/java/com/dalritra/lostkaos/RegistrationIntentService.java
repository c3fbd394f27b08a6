/*
 * Runs on the IntentService worker thread, which keeps the blocking token request off the main
 * thread. The token is only logged. The SENT_TOKEN_TO_SERVER flag records no more than whether
 * getToken returned without an IOException. MainActivity starts this service at launch, and the
 * token-refresh listener starts it again.
 */
package com.dalritra.lostkaos;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Fetches the GCM token, records in the default preferences whether it came, and broadcasts
 * REGISTRATION_COMPLETE either way.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            Log.i(TAG, "GCM Registration Token: " + token);

            // apply() writes to disk later but sets the in-memory value at once, so a receiver of
            // the broadcast below already reads the new flag.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
        } catch (IOException e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }

        sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
