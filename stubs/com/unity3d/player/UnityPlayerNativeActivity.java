// Stand-in for the Unity engine's host activity (a host program, not rebuilt here): a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
