/*
 * Turns each incoming GCM message bundle into at most one system notification. onMessageReceived
 * hands the bundle to sendNotification, which reads optional string keys, downloads any image URLs
 * through getImageFromURL, and then picks a big-picture, big-text or plain style depending on
 * which keys are present. A message without the title or text that its chosen style needs is
 * dropped and no notification is shown. Tapping a shown notification opens MainActivity.
 */
package com.dalritra.lostkaos;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class LKGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The sender id is not consulted, so every message goes through the same handling.
        sendNotification(data);
    }

    /**
     * Create and show a notification containing the received GCM message.
     *
     * @param data GCM message received.
     */
    private void sendNotification(Bundle data) {

        Intent pushIntent = new Intent(this, MainActivity.class);
		// CLEAR_TOP means that if MainActivity is already in the task, the activities above it are
		// removed instead of a second copy being stacked on top.
		pushIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once, and every notification uses the
        // same request code, 0.
        PendingIntent pushPendingIntent = PendingIntent.getActivity( this, 0, pushIntent, PendingIntent.FLAG_ONE_SHOT );
		
        // The sound is the device's default notification sound.
        Uri pushSoundUri = RingtoneManager.getDefaultUri( RingtoneManager.TYPE_NOTIFICATION );

		String collapse_key      = data.getString( "collapse_key" );
		int    badge = data.getInt("badge");
		String text  = data.getString( "alert" );

		// Every ftt* key is optional, and getString gives null when a key is absent. Most checks
		// below treat null and empty alike, but the style guards test only for null.
		String fttbar = data.getString( "fttbar" );
		String fttimagesrc = data.getString( "fttimagesrc" );
		String fttstyle = data.getString( "fttstyle" );
		String sound = data.getString( "sound" );
		String fttbigiconsrc = data.getString( "fttbigiconsrc" );
		String fttsummary = data.getString( "fttsummary" );
		String fttbigtitle = data.getString( "fttbigtitle" );
		String fttbig = data.getString( "fttbig" );

		// Fields shared by every style. Each style below attaches to this same builder instead of
		// creating a new one.
		NotificationCompat.Builder pushNotificationBuilder = new NotificationCompat.Builder( this )
            .setSmallIcon( R.mipmap.push_icon )
            .setAutoCancel( true )
            .setSound( pushSoundUri )
            .setContentIntent( pushPendingIntent );

		// Title and text are set only when they are non-empty, so empty strings leave them unset.
		if ( fttbar != null && fttbar.length() > 0 ) {
			pushNotificationBuilder.setContentTitle( fttbar );
		}
		if ( text != null && text.length() > 0 ) {
			pushNotificationBuilder.setContentText( text );
		}

		Bitmap		fttimageBitmap		= null;
		Bitmap		fttbigiconBitmap	= null;

		// Both downloads finish before a style is chosen. Each one is a blocking network request,
		// and a failed download leaves the bitmap null.
		if ( fttimagesrc != null && fttimagesrc.length() > 0 ) {
			fttimageBitmap = getImageFromURL( fttimagesrc );
		}
		if ( fttbigiconsrc != null && fttbigiconsrc.length() > 0 ) {
			fttbigiconBitmap = getImageFromURL( fttbigiconsrc );
		}

		// Styles are chosen in priority order: a decoded big image first, then a non-empty fttbig,
		// then plain. For example, if fttimagesrc fails to download but fttbig is set, the
		// big-text style is used.
		if ( fttimageBitmap != null )
        {
			// 빅 픽쳐 스타일
			if ( ( fttsummary != null || text != null ) && ( fttbigtitle != null || fttbar != null ) )
			{
				NotificationCompat.BigPictureStyle pushNotificationBigPictureStyle = new NotificationCompat.BigPictureStyle( pushNotificationBuilder );
				pushNotificationBigPictureStyle.bigPicture( fttimageBitmap );
				
				// The summary falls back to the alert text, and the big title below falls back to
				// fttbar.
				if ( fttsummary != null && fttsummary.length() > 0 ) {
					pushNotificationBigPictureStyle.setSummaryText( fttsummary );
				} else {
					pushNotificationBigPictureStyle.setSummaryText( text );
				}
	
				if ( fttbigtitle != null && fttbigtitle.length() > 0 ) {
					pushNotificationBigPictureStyle.setBigContentTitle( fttbigtitle );
				} else {
					pushNotificationBigPictureStyle.setBigContentTitle( fttbar );
				}
			
				// The big icon is optional. The picture is shown without it when that download
				// failed.
				if ( fttbigiconBitmap != null ) {
					pushNotificationBigPictureStyle.bigLargeIcon( fttbigiconBitmap );
				}
				
				pushNotificationBuilder.setStyle( pushNotificationBigPictureStyle );
			}
			else {
				return;
			}
		}
		else if ( fttbig != null && fttbig.length() > 0 )
        {
			// 빅 텍스트 스타일
			if ( fttbigtitle == null && fttbar == null )
			{
				return;
			}
			
    		NotificationCompat.BigTextStyle pushNotificationBigTextStyle = new NotificationCompat.BigTextStyle( pushNotificationBuilder );
			pushNotificationBigTextStyle.bigText( fttbig );

			if ( fttsummary != null && fttsummary.length() > 0 ) {
				pushNotificationBigTextStyle.setSummaryText( fttsummary );
			}

			if ( fttbigtitle != null && fttbigtitle.length() > 0 ) {
				pushNotificationBigTextStyle.setBigContentTitle( fttbigtitle );
			} else {
				pushNotificationBigTextStyle.setBigContentTitle( fttbar );
			}
			
			pushNotificationBuilder.setStyle( pushNotificationBigTextStyle );
		}
		else
        {
			// 일반 스타일
			if ( fttbar == null || text == null )
			{
				return;
			}
		}

		NotificationManager pushNotificationManager         = (NotificationManager)getSystemService( Context.NOTIFICATION_SERVICE );
		Notification        pushNotification                = pushNotificationBuilder.build();
        
		// The fixed id 0 means each new notification replaces the one currently shown, so only the
		// latest message stays visible.
		pushNotificationManager.notify( 0, pushNotification );
    }

	/**
	 * Opens an HTTP connection and decodes the response body into a Bitmap. Any exception, such as
	 * a malformed URL or an I/O failure, is printed and gives null. decodeStream also returns null
	 * when the data is not an image.
	 */
	public static Bitmap getImageFromURL( String imageURL )
    {
        Bitmap imgBitmap = null;
        HttpURLConnection conn = null;
        BufferedInputStream bis = null;

        try
        {
            URL url = new URL(imageURL);
            conn = (HttpURLConnection)url.openConnection();
            conn.connect();
            int nSize = conn.getContentLength();
            // Content length is unknown (-1) for chunked responses; fall back to the default buffer size
            bis = nSize > 0 ? new BufferedInputStream( conn.getInputStream(), nSize ) : new BufferedInputStream( conn.getInputStream() );
            imgBitmap = BitmapFactory.decodeStream( bis );
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The stream is closed before disconnecting. A failure on close is ignored because the
            // bitmap has already been decoded or is null.
            if ( bis != null )
            {
                try
                {
                    bis.close();
                }
                catch ( IOException e )
                {
                }
            }
            if ( conn != null )
            {
                conn.disconnect();
            }
        }
        return imgBitmap;
    }
}
