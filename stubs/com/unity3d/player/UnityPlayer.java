// Stand-in for the Unity engine's player (a host program, not rebuilt here): messages to the game's
// scripts are logged with tag "Unity" instead of being delivered.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
