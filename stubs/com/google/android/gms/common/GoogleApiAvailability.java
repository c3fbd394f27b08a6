// Stand-in for Google Play services (its AARs bind to the Play services app, which these machines
// lack): asks the device's PackageManager whether the Play services package is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {

    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * This stub only checks that the package is installed, so it gives SUCCESS or SERVICE_MISSING.
     * Play services also checks version and enabled state and can return other codes.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public String getErrorString(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SUCCESS:
                return "SUCCESS";
            case ConnectionResult.SERVICE_MISSING:
                return "SERVICE_MISSING";
            default:
                return "UNKNOWN_ERROR_CODE(" + errorCode + ")";
        }
    }

    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(getErrorString(errorCode))
                .setPositiveButton("Install", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE));
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .create();
    }
}
