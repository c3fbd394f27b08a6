/*
 * Holds the fixed list of four permissions the game requests together. The helpers test whether
 * all of them are granted, test whether none would show a rationale, and request all of them under
 * request code 1.
 */
package com.dalritra.lostkaos;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Permission
{
    public static final String[] PERMISSIONS =
    {
        "android.permission.READ_PHONE_STATE",
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.GET_ACCOUNTS"
    };

    public static final int PERMISSIONS_REQUEST = 1;

    public static boolean hasGranted( Activity activity )
    {
        for ( String p:PERMISSIONS )
        {
            int permissionCheck = ContextCompat.checkSelfPermission( activity, p );
            // A single denied permission makes the whole check false.
            if ( permissionCheck == PackageManager.PERMISSION_DENIED )
            {
                return false;
            }
        }

        return true;
    }

    public static boolean isDonAskAgain( Activity activity )
    {
        boolean dontAskAgain = true;

        for ( String p:PERMISSIONS )
        {
            // The &= keeps the result true only while no permission calls for a rationale. One
            // permission returning true makes the result false.
            dontAskAgain &= !ActivityCompat.shouldShowRequestPermissionRationale( activity, p );
        }

        return dontAskAgain;
    }

    public static void getPermission( Activity activity )
    {
        ActivityCompat.requestPermissions( activity, PERMISSIONS, PERMISSIONS_REQUEST );
    }
}
