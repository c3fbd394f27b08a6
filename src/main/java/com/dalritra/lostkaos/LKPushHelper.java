/*
 * Schedules local push alarms with AlarmManager and later turns them, or any bundle with the same
 * keys, into notifications. Each push type's bit value is both the PendingIntent request code and
 * the notification id, so every type has one alarm slot and one notification slot. Scheduled
 * pushes are also written to the "local_push" SharedPreferences, keyed by the enum name, so
 * rebootLocalPush can rebuild them and cancelLocalPush can rebuild the matching PendingIntent.
 * When an alarm fires, LKLocalPushReceiver calls sendNotification, which picks a custom,
 * big-picture, big-text or plain layout from the bundle, downloading any images on the calling
 * thread.
 */
package com.dalritra.lostkaos;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class LKPushHelper
{
  /**
   * Taken from the first context passed to sendNotification; only the custom layout uses it, to
   * decode the icon.
   */
  private Resources mResources = null;

  /**
   * Each non-None value is a distinct single bit, and None is 0, which is also the id used for
   * untyped pushes.
   */
  public enum LocalPushType
  {
    None(0),
    RestExp(1),
    StageTicket(1 << 1),
    CoopTicket(1 << 2),
    PvPLeagueTicket(1 << 3),
    FreeForAllTicket(1 << 4),
    DefenceTicket(1 << 5),
    GuildBattleTicket(1 << 6),
    TreasureBox01(1 << 7),
    TreasureBox02(1 << 8),
    TreasureBox03(1 << 9);

    private int value;

    /**
     * Linear search over the constants; any unmatched int, including a combination of flags such
     * as 3, yields None.
     */
    public static LocalPushType valueFromInt(int i)
    {
      LocalPushType result = None;
      for (LocalPushType e : LocalPushType.values())
      {
        if (e.getValue() == i)
        {
          result = e;
          break;
        }
      }

      return result;
    }

    LocalPushType(int value)
    {
      this.value = value;
    }

    public int getValue()
    {
      return value;
    }
  }

  public static final String STR_LOCAL_PUSH_PREF = "local_push";

  /**
   * Bundle keys read by sendNotification; GetPendingIntent fills only the type, bar, alert and big
   * keys, and any others must come from whoever builds the bundle.
   */
  public static final String STR_COLLAPSE_KEY = "collapse_key";
  public static final String STR_ALERT = "alert";
  public static final String STR_BADGE = "badge";
  public static final String STR_SOUND = "sound";
  public static final String STR_FTT_BAR = "fttbar";
  public static final String STR_FTT_BIG = "fttbig";
  public static final String STR_FTT_BIG_TITLE = "fttbigtitle";
  public static final String STR_FTT_BIG_ICON_SRC = "fttbigiconsrc";
  public static final String STR_FTT_IMAGE_SRC = "fttimagesrc";
  public static final String STR_FTT_STYLE = "fttstyle";
  public static final String STR_FTT_SUMMARY = "fttsummary";
  public static final String STR_FTT_TYPE = "ftttype";

  /**
   * msg must be non-null. A typed push is dropped while the app is in the foreground, but a None
   * push is always processed. Several branches return without posting when required text is
   * missing.
   */
  public void sendNotification(Context context, Bundle msg)
  {
    if (mResources == null)
    {
      mResources = context.getResources();
    }

    // A missing type key defaults to 0, so the push is treated as None and skips the foreground
    // check.
    LocalPushType localPushType = LocalPushType.valueFromInt(msg.getInt(STR_FTT_TYPE, LocalPushType.None.getValue()));
    if (isAppForeground(context) == false || localPushType == LocalPushType.None)
    {
      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      String imagesrc = msg.getString(STR_FTT_IMAGE_SRC);
      String style = msg.getString(STR_FTT_STYLE);
      String bigIconSrc = msg.getString(STR_FTT_BIG_ICON_SRC);

      // Kept as a raw string; only the custom branch parses it as HTML, while the style branches
      // pass it on as plain text.
      String summary = msg.getString(STR_FTT_SUMMARY);
      // The "" defaults leave these as empty Spanned values instead of null when a key is absent,
      // which lets the plain branch call length() on title and alert.
      Spanned alert = Html.fromHtml(msg.getString(STR_ALERT, ""));
      Spanned title = Html.fromHtml(msg.getString(STR_FTT_BAR, ""));
      Spanned bigTitle = Html.fromHtml(msg.getString(STR_FTT_BIG_TITLE, ""));
      Spanned big = Html.fromHtml(msg.getString(STR_FTT_BIG, ""));

      Bitmap bitmap_big_image = null;
      Bitmap bitmap_big_icon = null;

      Intent appintent = new Intent(context, MainActivity.class);
      // If MainActivity is already in the task, the activities above it are closed rather than a
      // new copy being stacked.
      appintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      // The request code is the type value, so taps on different push types get separate
      // PendingIntents.
      PendingIntent contentIntent = PendingIntent.getActivity(context, localPushType.getValue(), appintent,
          PendingIntent.FLAG_ONE_SHOT);

      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      // Every variant shares this base: app icon, default notification sound, dismissal on tap,
      // and opening MainActivity.
      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
          .setSmallIcon(R.mipmap.push_icon)
              .setAutoCancel(true)
          .setSound(soundUri).setContentIntent(contentIntent);

      // Title and text are set only when non-empty, so empty HTML does not produce blank lines.
      if (title != null && title.length() > 0)
      {
        mBuilder.setContentTitle(title);
      }

      if (alert != null && alert.length() > 0)
      {
        mBuilder.setContentText(alert);
      }

      // Downloads block the current thread; a failed download leaves the bitmap null, and the code
      // then takes the text-only branch below.
      if (imagesrc != null && imagesrc.length() > 0)
        bitmap_big_image = getImageFromURL(imagesrc);

      if (bigIconSrc != null && bigIconSrc.length() > 0)
        bitmap_big_icon = getImageFromURL(bigIconSrc);

      // Update Custom Style by Bitmap
      if (bitmap_big_image != null)
      {
        // Require a message text (summary or alert) and a title (big title or title)
        if (summary != null || alert != null)
        {
          // Chooses between the hand-built layout and the library's BigPictureStyle.
          if (bigTitle != null || title != null)
          {
            // The custom layout requires style "custom" and API 16 or later, because the expanded
            // view is assigned through bigContentView below.
            if (style != null && style.equals("custom") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            {
              Spanned custom_big_title;
              Spanned custom_big;

              // The big title falls back to the bar title.
              if (bigTitle != null && bigTitle.length() > 0)
              {
                custom_big_title = bigTitle;
              }
              else
              {
                custom_big_title = title;
              }

              // The body is taken from the first non-empty of big, alert and summary; for example,
              // big "" and alert "Hi" give "Hi". If all are empty, nothing is posted.
              if (big != null && big.length() > 0)
              {
                custom_big = big;
              }
              else if (alert != null && alert.length() > 0)
              {
                custom_big = alert;
              }
              else if (summary != null && summary.length() > 0)
              {
                custom_big = Html.fromHtml(summary);
              }
              else
              {
                return;
              }

              // big image
              bitmap_big_image = getImageFromURL(imagesrc);

              // image_icon is first set to the raw icon and then replaced with the circular
              // version two lines below.
              RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
              rv.setImageViewResource(R.id.image_icon, R.mipmap.push_icon);
              rv.setImageViewBitmap(R.id.image_big, bitmap_big_image);
              rv.setTextViewText(R.id.title, custom_big_title);
              rv.setTextViewText(R.id.text, custom_big);

              // Decodes the app's push icon and reshapes it with getCircleBitmap into a disc for
              // the layout.
              Bitmap largeIconBitmap = BitmapFactory.decodeResource(mResources, R.mipmap.push_icon);
              rv.setImageViewBitmap(R.id.image_icon, getCircleBitmap(largeIconBitmap));

              // The collapsed view uses the custom layout, and the title is also set on the
              // builder for places that read the content title.
              mBuilder.setContent(rv);
              mBuilder.setContentTitle(custom_big_title);

              // Build and use the custom view as the expanded view too (API 16+)
              Notification notiAPI16 = mBuilder.build();
              // Setting the field on the built Notification makes the expanded view use the same
              // custom layout.
              notiAPI16.bigContentView = rv;

              // Push Notification
              notificationManager.notify(localPushType.getValue(), notiAPI16);

              // Posted already, so return here instead of reaching the shared notify at the end.
              return;
            }
            else
            {
              // The style is bound to mBuilder, and setStyle below attaches it for build().
              NotificationCompat.BigPictureStyle bigPicture = new NotificationCompat.BigPictureStyle(mBuilder);
              bigPicture.bigPicture(bitmap_big_image);

              // The summary line falls back to alert, which may itself be empty.
              if (summary != null && summary.length() > 0)
              {
                bigPicture.setSummaryText(summary);
              }
              else
              {
                bigPicture.setSummaryText(alert);
              }

              if (bigTitle != null && bigTitle.length() > 0)
              {
                bigPicture.setBigContentTitle(bigTitle);
              }
              else
              {
                bigPicture.setBigContentTitle(title);
              }

              // The large icon in the expanded view is changed only if the second image downloaded
              // successfully.
              if (bitmap_big_icon != null)
              {
                bigPicture.bigLargeIcon(bitmap_big_icon);
              }

              mBuilder.setStyle(bigPicture);
            }
          }
          else
          {
            return;
          }
        }
        else
        {
          return;
        }
      }
      else
      {
        // Without an image, a non-empty big text selects BigTextStyle. Pushes scheduled by
        // GetPendingIntent land here because it copies msg into the big key.
        if (big != null && big.length() > 0)
        {
          if (bigTitle != null || title != null)
          {
            NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle(mBuilder);
            bigText.bigText(big);

            // The summary is optional here, unlike in the picture branch, which falls back to
            // alert.
            if (summary != null && summary.length() > 0)
              bigText.setSummaryText(summary);

            if (bigTitle != null && bigTitle.length() > 0)
            {
              bigText.setBigContentTitle(bigTitle);
            }
            else
            {
              bigText.setBigContentTitle(title);
            }

            mBuilder.setStyle(bigText);
          }
          else
          {
            return;
          }
        }
        else
        {
          // A plain notification needs both a title and a text; for example, title "Event" with an
          // empty alert posts nothing.
          if (title.length() == 0 || alert.length() == 0)
          {
            return;
          }
        }
      }

      // Posting again with the same type value replaces that type's current notification.
      notificationManager.notify(localPushType.getValue(), mBuilder.build());
    }
  }

  /**
   * Fetches and decodes an image over HTTP on the calling thread. Any exception, including a
   * malformed URL, is printed and yields null, and a body that does not decode as an image also
   * yields null.
   */
  public static Bitmap getImageFromURL(String imageURL)
  {
    Bitmap imgBitmap = null;
    HttpURLConnection conn = null;
    BufferedInputStream bis = null;

    try
    {
      URL url = new URL(imageURL);
      conn = (HttpURLConnection) url.openConnection();
      conn.connect();
      // A positive content length is used as the buffer size so the whole body fits in one buffer.
      int nSize = conn.getContentLength();
      // Content length is -1 when the server does not send it
      if (nSize > 0)
        bis = new BufferedInputStream(conn.getInputStream(), nSize);
      else
        bis = new BufferedInputStream(conn.getInputStream());
      imgBitmap = BitmapFactory.decodeStream(bis);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // The stream and the connection are released in every case; an error while closing is
      // ignored because the result is already decided.
      if (bis != null)
      {
        try
        {
          bis.close();
        }
        catch (IOException e)
        {
        }
      }

      if (conn != null)
      {
        conn.disconnect();
      }
    }

    return imgBitmap;
  }

  /**
   * Shrinks the icon onto a colored square, masks it to an oval, then scales the result. For a
   * 100x100 icon, the padding is 100*0.4/2 = 20, so a 60x60 copy is drawn at (20,20); the oval
   * keeps only the disc, and the output is 80x80.
   */
  private Bitmap getCircleBitmap(Bitmap bitmap)
  {
    int BG_COLOR = Color.argb(255, 106, 174, 195);

    // make background
    int w = bitmap.getWidth(), h = bitmap.getHeight();
    // Despite the name, this is the smaller side; for a non-square bitmap the larger dimension
    // gets a negative offset, e.g. w=120, h=100 gives left = -10+24 = 14.
    int radius = Math.min(w, h);
    Bitmap bgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas bgCanvas = new Canvas(bgBitmap);
    bgCanvas.drawColor(BG_COLOR);
    
    float bitmap_ratio;
    int bitmap_padding;
    
    bitmap_ratio = 0.6f;
    
    bitmap_padding = (int)(w * (1.0f - bitmap_ratio) / 2.0f);
    int left = (radius - w) / 2 + bitmap_padding;
    bitmap_padding = (int)(h * (1.0f - bitmap_ratio) / 2.0f);
    int top = (radius - h) / 2 + bitmap_padding;

    bgCanvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, (int)(w * bitmap_ratio), (int)(h * bitmap_ratio), true), left, top, null);
    
    // The variable is reused as the final scale factor applied to the masked result.
    bitmap_ratio = 0.8f;
    
    Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);

    Paint paint = new Paint();
    Rect rect = new Rect(0, 0, w, h);
    RectF rectF = new RectF(rect);

    paint.setAntiAlias(true);
    // Starts fully transparent, so everything outside the oval stays clear after masking.
    canvas.drawARGB(0, 0, 0, 0);
    // The red color only supplies opaque alpha for the mask and does not appear in the output.
    paint.setColor(Color.RED);
    canvas.drawOval(rectF, paint);

    // With SRC_IN, the next draw keeps only the pixels where the oval is opaque.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(bgBitmap, rect, rect, paint);

    // The background has been copied into output, so its memory can be freed now.
    bgBitmap.recycle();

    return Bitmap.createScaledBitmap(output, (int)(w * bitmap_ratio), (int)(h * bitmap_ratio), true);
  }

  /**
   * showTime is wall-clock epoch milliseconds, and RTC_WAKEUP wakes the device when it is due.
   * Scheduling the same type again replaces the earlier alarm, because the PendingIntent has the
   * same request code and receiver. The entry is saved so that rebootLocalPush, which calls this
   * method, can reschedule it.
   */
  public void addLocalPush(Context context, LocalPushType key, long showTime, String title, String msg)
  {
    Log.d("Unity", "addLocalPush : " + key.toString() + "(" + key.getValue() + ") : " + showTime);
    
    AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    alarmMgr.set(AlarmManager.RTC_WAKEUP, showTime, GetPendingIntent(context, key, title, msg));

    // Save to local preference
    saveLocalPushLog(context, key, showTime, title, msg);
  }

  /**
   * Rebuilds the PendingIntent from the saved title and msg so the alarm matches the scheduled
   * one. The alarm is cancelled only for a future time with non-empty text, but the saved entry is
   * cleared in every case.
   */
  public void cancelLocalPush(Context context, LocalPushType localPushType)
  {
    Log.d("Unity", "cancelLocalPush: " + localPushType.toString() + "(" + localPushType.getValue() + ")");
    SharedPreferences pref = context.getSharedPreferences(STR_LOCAL_PUSH_PREF, Context.MODE_PRIVATE);

    long showTime = pref.getLong(localPushType.toString(), 0);
    String title = pref.getString(localPushType.toString() + "_title", "");
    String msg = pref.getString(localPushType.toString() + "_msg", "");

    // AlarmManager cancel
    if (showTime > System.currentTimeMillis() && title.length() > 0 && !title.equals("") && msg.length() > 0
        && !msg.equals(""))
    {
      AlarmManager alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
      alarmMgr.cancel(GetPendingIntent(context, localPushType, title, msg));

      // Remove save data
      deleteLocalPushLog(context, localPushType);
    }
    else
    {
      deleteLocalPushLog(context, localPushType);
    }

  }

  /**
   * msg goes into both alert and big, so a fired local push takes the big-text branch with title
   * as both the bar and the big title. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for
   * the type, so the extras are always the latest.
   */
  private PendingIntent GetPendingIntent(Context context, LocalPushType key, String title, String msg)
  {
    Bundle bundleMsg = new Bundle();
    bundleMsg.putInt(STR_FTT_TYPE, key.getValue());
    bundleMsg.putString(STR_FTT_BAR, title);
    bundleMsg.putString(STR_ALERT, msg);
    bundleMsg.putString(STR_FTT_BIG, msg);
    Intent receiverIntent = new Intent(context, LKLocalPushReceiver.class);
    
    receiverIntent.putExtras(bundleMsg);

    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, key.getValue(), receiverIntent,
        PendingIntent.FLAG_CANCEL_CURRENT);
    return pendingIntent;
  }

  /**
   * For RestExp the stored keys are "RestExp", "RestExp_title" and "RestExp_msg"; commit writes
   * synchronously before the method returns.
   */
  private void saveLocalPushLog(Context context, LocalPushType key, long showTime, String title, String msg)
  {
    SharedPreferences pref = context.getSharedPreferences(STR_LOCAL_PUSH_PREF, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putLong(key.toString(), showTime);
    editor.putString(key.toString() + "_title", title);
    editor.putString(key.toString() + "_msg", msg);
    editor.commit();
  }

  /**
   * Any positive time counts as scheduled, because deleteLocalPushLog writes 0. Times already past
   * are scheduled again too, and AlarmManager fires those at once.
   */
  public void rebootLocalPush(Context context)
  {
    SharedPreferences pref = context.getSharedPreferences(STR_LOCAL_PUSH_PREF, Context.MODE_PRIVATE);

    for (LocalPushType pushType : LocalPushType.values())
    {
      long showTime = pref.getLong(pushType.toString(), 0);
      String title = pref.getString(pushType.toString() + "_title", "");
      String msg = pref.getString(pushType.toString() + "_msg", "");
      if (showTime > 0)
      {
        addLocalPush(context, pushType, showTime, title, msg);
      }
    }
  }

  /**
   * Writes 0 and empty strings instead of removing the keys, which is the "no push" state that
   * rebootLocalPush and cancelLocalPush test for.
   */
  private void deleteLocalPushLog(Context context, LocalPushType localPushType)
  {
    SharedPreferences pref = context.getSharedPreferences(STR_LOCAL_PUSH_PREF, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putLong(localPushType.toString(), 0); // set to 0

    editor.putString(localPushType.toString() + "_title", "");
    editor.putString(localPushType.toString() + "_msg", "");

    editor.commit();
  }

  /**
   * Touches only the stored entries; it does not cancel alarms in AlarmManager.
   */
  private void deleteAllLocalPushLog(Context context)
  {
    for (LocalPushType key : LocalPushType.values())
    {
      deleteLocalPushLog(context, key);
    }
  }

  // Is App Foreground
  private boolean isAppForeground(Context context)
  {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> runningAppList = am.getRunningAppProcesses();

    for (ActivityManager.RunningAppProcessInfo processInfo : runningAppList)
    {
      // Compares the trimmed process name with the package name; only the main process at
      // foreground importance counts, and no match returns false.
      if (processInfo.processName.trim().equals("com.dalritra.lostkaos"))
      {
        if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Cancels the notification id of every type, including 0, the id that untyped pushes are posted
   * under.
   */
  public void clearPushNotification(Context context)
  {
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    for (LocalPushType pushType : LocalPushType.values())
    {
      notificationManager.cancel(pushType.getValue());
    }
  }
}
