/*
 * Unity player activity that also drives GCM registration, the Xigncode client lifecycle, Play
 * services checks and runtime permission requests. onCreate starts RegistrationIntentService when
 * Play services are available and then initialises Xigncode. Pause, resume and destroy are passed
 * on to the Xigncode client. Xigncode detections go to alertAndFinish, which shows a dialog that
 * cannot be cancelled and finishes the activity on OK. getPermission reports its outcome as "true"
 * or "false" to the BootingScript object through UnitySendMessage.
 */
package com.dalritra.lostkaos;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import java.io.IOException;

public class MainActivity extends UnityPlayerNativeActivity implements XigncodeClientSystem.Callback {

	private static final String TAG = "MainActivity";

	//GCM
	private static final int RC_PLAY_SERVICES_RESOLUTION = 9000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//GCM
		if ( GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable( this ) == ConnectionResult.SUCCESS ) {
			// Registration starts only when Play services are available. Otherwise the
			// checkPlayServices call in onResume, which follows, shows a dialog or closes the activity.
			Intent intent = new Intent( this, RegistrationIntentService.class );
			startService( intent );
		}

		//Xigncode

		String magicCode = "XIGNCODE_MAGIC_CODE";  // 매직코드 입력
                
		// A nonzero result means initialisation failed. It is handled like a detection, so the
		// game closes through the same dialog.
		int result = XigncodeClient.getInstance().initialize( this, magicCode, "", this ); 

		if ( result != 0 ) {
			OnHackDetected( result, "InitFail" );        
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		XigncodeClient.getInstance().cleanup();
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		XigncodeClient.getInstance().onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		XigncodeClient.getInstance().onResume();
		
		// Runs on every resume, launch included, so the Play services dialog reappears until the
		// problem is resolved. GCM registration is not restarted here.
		checkPlayServices();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}

	@Override
	public void OnHackDetected( int dwError, String message ) {
		// %08X pads to eight uppercase hex digits. For example, dwError 26 logs
		// "OnHackDetected(0000001A, InitFail)".
		String msg  = String.format( "OnHackDetected(%08X, %s)", dwError, message );
		
		Log.e( "LostKingdom", msg );
		
		// Dialogs must be shown on the UI thread. runOnUiThread runs the Runnable at once when
		// already on it and posts it otherwise, so this works from either thread.
		runOnUiThread( new Runnable() {
            @Override
            public void run()
            {
                alertAndFinish( "비정상 접속이 탐지되어 게임을 종료합니다." );
            }
        }); 
	}
	
	@Override
	public void OnLog( String log )
	{
	}
	
	@Override
	public int SendPacket( byte[] packet )
	{
		return 0;
	}

	final void alertAndFinish( String msg )
	{
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder( this );
        dlgAlert.setMessage( msg );
        dlgAlert.setTitle( "로스트킹덤" );
        // Because the dialog cannot be cancelled, back and outside taps do not dismiss it. OK is
        // the only way out, and it finishes the activity.
        dlgAlert.setCancelable( false );
        
        dlgAlert.setPositiveButton( "OK",
            new DialogInterface.OnClickListener() {
                public void onClick( DialogInterface dialog, int which )
                {
                	finish();
                }
        } );

        AlertDialog alert = dlgAlert.create();
        
        alert.show();
	}
	
	public String GetPhoneNumber()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// getLine1Number needs READ_PHONE_STATE, which is in Permission.PERMISSIONS. It may return
		// null or an empty string.
		return tm.getLine1Number();
		
	}

    /**
     * getToken can perform network I/O and blocks until it completes. An IOException is logged and
     * makes the method return null.
     */
    public String getGCMToken() {
	    InstanceID instanceID = InstanceID.getInstance( this );

        String token = null;

        try {
            String senderID = getString( R.string.gcm_defaultSenderId );

            token = instanceID.getToken( senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null );

        } catch ( IOException e ) {
            Log.e( TAG, e.toString() );
        }

	    return token;
    }

	/**
	 * Returns true when Play services are available. A user-resolvable problem shows the Play
	 * services dialog. Any other problem shows its error string and finishes the activity.
	 */
	private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, RC_PLAY_SERVICES_RESOLUTION)
                        .show();
            } else {
                Log.e( TAG, "This device is not supported." );

                String errMessage = apiAvailability.getErrorString(resultCode);
                alertAndFinish( errMessage );
            }

            return false;
        }

        return true;
    }

	public void getPermission()
	{
        // Below API 23, permissions are granted at install time, so "true" is reported without
        // asking.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
        {
            if ( Permission.hasGranted(this) )
            {
                UnityPlayer.UnitySendMessage("BootingScript", "OnResponsePermission", "true");
            }
            else
            {
                // The answer comes back in onRequestPermissionsResult.
                Permission.getPermission(this);
            }
        }
        else
        {
            UnityPlayer.UnitySendMessage("BootingScript", "OnResponsePermission", "true");
        }
	}

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        switch ( requestCode )
        {
            case Permission.PERMISSIONS_REQUEST:
            {
                // All permissions are re-checked instead of reading grantResults, so "true" is
                // sent only when every one in the list is granted. Other request codes are
                // ignored.
                UnityPlayer.UnitySendMessage( "BootingScript", "OnResponsePermission", Permission.hasGranted( this ) ? "true":"false" );
            }
            break;
        }
    }
}
