/*
 * Robolectric tests for remote and local push notifications through LKPushHelper. A local HTTP
 * server serves the app's push icon so that image styles have something to download. Shadows of
 * AlarmManager, NotificationManager and ActivityManager take the place of the system services.
 * Local pushes are saved in the local_push preferences and scheduled as alarms. When they fire
 * they are posted only while the process looks backgrounded, which putAppInBackground sets up.
 */
package com.dalritra.lostkaos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.dalritra.lostkaos.LKPushHelper.LocalPushType;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LKPushHelper pushHelper = new LKPushHelper();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    /**
     * 3600 × 1000 = 3,600,000 ms, one hour past the wall clock when the test instance is made, so
     * alarms set with it lie in the future.
     */
    private final long inOneHour = System.currentTimeMillis() + 3600 * 1000;
    private HttpServer imageServer;
    private String imageUrl;

    @Before
    public void serveImage() throws Exception {
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/push_icon.png"));
        // Port 0 lets the system pick a free port, which is read back into imageUrl once the
        // server has started.
        imageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        imageServer.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        imageServer.start();
        imageUrl = "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/image.png";
    }

    @After
    public void stopImageServer() {
        imageServer.stop(0);
    }

    private void putAppInBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // IMPORTANCE_CACHED is a background importance, which the push code must read as the app
        // not being in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * Delivers the extras as a GCM RECEIVE intent through LKGcmListenerService and returns the
     * notification posted under id 0, or null when none was posted.
     */
    private Notification receiveRemotePush(Bundle extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras);
        Robolectric.buildService(LKGcmListenerService.class, intent).create().startCommand(0, 1);
        return notifications.getNotification(0);
    }

    private static String template(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void remotePushPostsPlainBigTextOrBigPicture() {
        Bundle extras = new Bundle();
        extras.putString("alert", "50% off");
        // With only alert set nothing is posted; adding fttbar is what makes the plain
        // notification appear.
        assertNull(receiveRemotePush(extras));

        extras.putString("fttbar", "Sale");
        Notification plain = receiveRemotePush(extras);
        assertEquals("Sale", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("50% off", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // No style was applied, so there is no EXTRA_TEMPLATE.
        assertNull(template(plain));

        extras.putString("fttbig", "Long text");
        Notification bigText = receiveRemotePush(extras);
        assertEquals(Notification.BigTextStyle.class.getName(), template(bigText));
        assertEquals("Long text", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        extras.putString("fttimagesrc", imageUrl);
        assertEquals(Notification.BigPictureStyle.class.getName(), template(receiveRemotePush(extras)));
        // Every remote push here posts under id 0 and replaces the previous one, so three posts
        // leave one notification.
        assertEquals(1, notifications.size());
    }

    @Test
    public void scheduledLocalPushFiresInBackgroundOnly() throws Exception {
        pushHelper.addLocalPush(app, LocalPushType.StageTicket, inOneHour, "Tickets", "Full");

        // addLocalPush schedules one RTC_WAKEUP alarm at the given time. It saves the time, title
        // and message under keys built from the type name.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(inOneHour, alarm.getTriggerAtMs());
        SharedPreferences saved = app.getSharedPreferences("local_push", 0);
        assertEquals(inOneHour, saved.getLong("StageTicket", 0));
        assertEquals("Tickets", saved.getString("StageTicket_title", ""));
        assertEquals("Full", saved.getString("StageTicket_msg", ""));

        // In the foreground a typed push is dropped, while a push of type None is still shown.
        alarm.operation.send();
        app.sendBroadcast(new Intent(app, LKLocalPushReceiver.class).putExtra("fttbar", "Notice").putExtra("alert", "Hi"));
        // Each send only queues a broadcast; idling runs both receivers before the count is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, notifications.size());
        assertEquals("Notice", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        putAppInBackground();
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Typed local pushes post under the type's value, here 2, so they don't replace the
        // notification at id 0.
        Notification fired = notifications.getNotification(LocalPushType.StageTicket.getValue());
        assertEquals(2, LocalPushType.StageTicket.getValue());
        assertEquals("Tickets", fired.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The message lands in EXTRA_BIG_TEXT, so fired local pushes use the big-text style.
        assertEquals("Full", fired.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void customStyleUsesCustomLayout() {
        Bundle msg = new Bundle();
        msg.putString("fttstyle", "custom");
        msg.putString("fttimagesrc", imageUrl);
        msg.putString("fttbar", "Event");
        msg.putString("alert", "Starts now");
        pushHelper.sendNotification(app, msg);

        // The custom fttstyle must set bigContentView from the custom_notification layout.
        assertEquals(R.layout.custom_notification, notifications.getNotification(0).bigContentView.getLayoutId());
    }

    @Test
    public void cancelRemovesAlarmAndZeroesRecord() {
        pushHelper.addLocalPush(app, LocalPushType.StageTicket, inOneHour, "Tickets", "Full");
        pushHelper.cancelLocalPush(app, LocalPushType.StageTicket);

        // The record is overwritten with 0 and empty strings rather than removed; if the keys were
        // gone, the defaults -1 and null would show through.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        SharedPreferences saved = app.getSharedPreferences("local_push", 0);
        assertEquals(0, saved.getLong("StageTicket", -1));
        assertEquals("", saved.getString("StageTicket_title", null));
        assertEquals("", saved.getString("StageTicket_msg", null));
    }

    @Test
    public void bootRestoresSavedAlarms() {
        pushHelper.addLocalPush(app, LocalPushType.StageTicket, inOneHour, "Tickets", "Full");
        pushHelper.addLocalPush(app, LocalPushType.TreasureBox01, inOneHour + 1000, "Box", "Open");
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels the alarms by hand, as a reboot would, while the saved records stay in place.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // BOOT_COMPLETED must reschedule both saved pushes, and the earlier trigger, inOneHour,
        // comes first.
        assertEquals(2, alarms.getScheduledAlarms().size());
        assertEquals(inOneHour, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void clearRemovesEveryPostedNotification() {
        putAppInBackground();
        for (LocalPushType type : new LocalPushType[] {LocalPushType.None, LocalPushType.RestExp, LocalPushType.TreasureBox03}) {
            Bundle msg = new Bundle();
            // Three notifications remain, so these three types post under different ids; the
            // background state keeps the typed ones from being dropped.
            msg.putInt("ftttype", type.getValue());
            msg.putString("fttbar", "Title");
            msg.putString("alert", "Text");
            pushHelper.sendNotification(app, msg);
        }
        assertEquals(3, notifications.size());

        pushHelper.clearPushNotification(app);
        // clearPushNotification removes every posted notification, whatever its id.
        assertEquals(0, notifications.size());
    }
}
