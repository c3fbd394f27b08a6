/*
 * Robolectric tests for MainActivity and the services around it. Most tests start through
 * launch(), which first registers the Play services package so GoogleApiAvailability reports
 * SUCCESS. Calls made to the anti-cheat client and to UnityPlayer land in ShadowLog and are read
 * back with logged(). End-of-game dialogs are checked by confirmEndDialog. InstanceID keeps tokens
 * in shared preferences, so a registration and a later launch see the same token.
 */
package com.dalritra.lostkaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * GoogleApiAvailability here only asks the PackageManager for this package name, so an empty
     * PackageInfo carrying that name is enough.
     */
    private void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
    }

    private MainActivity launch() {
        installPlayServices();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Returns the messages ShadowLog kept for one tag, in the order they were logged;
     * AdTrackingTest reuses it.
     */
    static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Shows that the latest dialog has the message and can't be cancelled, and presses OK. */
    private static void confirmEndDialog(MainActivity activity, String message) {
        // Idles before looking for the dialog so that queued work has shown it, and again after OK
        // so that work queued by the click has run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchStartsRegistrationAndForwardsLifecycleToAntiCheat() {
        installPlayServices();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertNull(ShadowDialog.getLatestDialog());

        controller.pause().resume().pause().stop().destroy();
        // setup yields initialize and onResume. Then pause, resume and pause give onPause,
        // onResume and onPause. stop logs nothing, and destroy gives cleanup.
        assertEquals(List.of("initialize", "onResume", "onPause", "onResume", "onPause", "cleanup"), logged("Xigncode"));
    }

    @Test
    public void launchWithoutPlayServicesShowsErrorDialogAndDoesNotRegister() {
        // Without installPlayServices the availability check returns SERVICE_MISSING. Its error
        // string becomes the dialog message, and registration is never started.
        Robolectric.buildActivity(MainActivity.class).setup();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("SERVICE_MISSING", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void registrationStoresTokenAndBroadcastsCompletion() throws Exception {
        // Runs onHandleIntent directly on the test thread. InstanceID stores the token under
        // sender and scope, so the getToken call below gets the same value.
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
        assertEquals(QuickstartPreferences.REGISTRATION_COMPLETE, shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The game's scripts get the same token the registration fetched.
        String token = InstanceID.getInstance(app).getToken(app.getString(R.string.gcm_defaultSenderId),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        assertEquals(token, launch().getGCMToken());
    }

    @Test
    public void tokenRefreshStartsRegistration() {
        // The InstanceID action makes the service call onTokenRefresh, which must start
        // RegistrationIntentService.
        Robolectric.buildService(LKInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID"))
                .create().startCommand(0, 1);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void permissionsAreAnsweredToTheScript() {
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(Permission.PERMISSIONS);
        activity.getPermission();
        // With every permission granted, the answer goes straight to the script through
        // UnityPlayer, and no request is made.
        assertEquals(List.of("BootingScript.OnResponsePermission(true)"), logged("Unity"));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(app).denyPermissions(Permission.PERMISSIONS[3]);
        activity.getPermission();
        // Denying only PERMISSIONS[3] is enough for getPermission to request the whole array under
        // PERMISSIONS_REQUEST.
        assertEquals(Permission.PERMISSIONS_REQUEST, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(List.of(Permission.PERMISSIONS), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        // A partial grant answers "false"; once all four are granted, "true".
        activity.onRequestPermissionsResult(Permission.PERMISSIONS_REQUEST, Permission.PERMISSIONS, new int[4]);
        shadowOf(app).grantPermissions(Permission.PERMISSIONS[3]);
        activity.onRequestPermissionsResult(Permission.PERMISSIONS_REQUEST, Permission.PERMISSIONS, new int[4]);
        // new int[4] reports all four results as 0, which is PERMISSION_GRANTED. Yet the first
        // call answers false while PERMISSIONS[3] is still denied, so the answer follows the
        // actual grants rather than grantResults.
        assertEquals(List.of("BootingScript.OnResponsePermission(true)", "BootingScript.OnResponsePermission(false)",
                "BootingScript.OnResponsePermission(true)"), logged("Unity"));

        // With no rationale flagged for any permission, isDonAskAgain is true; flagging one for
        // PERMISSIONS[1] makes it false.
        assertTrue(Permission.isDonAskAgain(activity));
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Permission.PERMISSIONS[1], true);
        assertFalse(Permission.isDonAskAgain(activity));
    }

    @Test
    public void deniedPermissionEndsTheGame() {
        MainActivity activity = launch();
        activity.runOnUiThread(new PermissionDeniedRunnable(activity));
        // PermissionDeniedRunnable must show this fixed message in a dialog that can't be
        // cancelled, and finish the activity on OK.
        confirmEndDialog(activity, "권한 허가가 되지 않으면 정상적으로 게임을 진행할 수 없습니다.");
    }

    @Test
    public void hackDetectedEndsTheGame() {
        MainActivity activity = launch();
        activity.OnHackDetected(1, "test");
        // The code is logged zero-padded to eight digits, so 1 becomes 00000001.
        assertEquals(List.of("OnHackDetected(00000001, test)"), logged("LostKingdom"));
        confirmEndDialog(activity, "비정상 접속이 탐지되어 게임을 종료합니다.");
    }

    @Test
    public void phoneNumberIsLineOne() {
        MainActivity activity = launch();
        shadowOf(app).grantPermissions(Permission.PERMISSIONS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+821012345678");
        // GetPhoneNumber must return the line-1 number set on the shadow TelephonyManager
        // unchanged; the permissions are granted first.
        assertEquals("+821012345678", activity.GetPhoneNumber());
    }
}
