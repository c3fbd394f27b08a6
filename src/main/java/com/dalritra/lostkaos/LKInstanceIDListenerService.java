package com.dalritra.lostkaos;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class LKInstanceIDListenerService extends InstanceIDListenerService {

    private static final String TAG = "LKInstanceIDLS";

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {
        // Fetch updated IID token.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        // Uses the same registration service MainActivity starts at launch, so a refreshed token
        // follows the same path as the first one.
        startService(intent);
    }
}
