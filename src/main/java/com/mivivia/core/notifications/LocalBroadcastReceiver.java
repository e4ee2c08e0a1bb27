/*
 * Receives the alarm broadcasts set by PushNotifications.ScheduleLocalNotification. In the
 * background it posts a status-bar notification from the intent's contentTitle and contentText
 * extras. In the foreground it instead sends the intent's String extras as JSON to the Unity
 * listener, if one is set. Tapping the notification opens NotificationActivity with the same JSON
 * in a params extra.
 */
package com.mivivia.core.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LocalBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = LocalBroadcastReceiver.class.getSimpleName();
	
	/**
	 * Serves as both notification ID and PendingIntent request code, and goes up after each post,
	 * so successive local notifications do not replace each other. Being static, it starts again
	 * at 1 when the process is recreated.
	 */
	private static int _notificationID = 1;
		
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// For a scheduled notification the JSON holds contentText, tid and, when a title was
			// given, contentTitle.
			String params = PushUtils.GetParametersFromIntent(intent);
			Log.d(TAG, "Received local notification with parameters: " + params);
			if (PushNotifications.IsAppInForeground() == false) {
				Log.d(TAG, "Creating local notification...");
				createLocalNotification(context, intent);
			} 
			else {
				if (PushNotifications.GetListener() != null) {
					Log.d(TAG, "Notification received in foreground...");			
					// Calls the foreground callback method on the listener GameObject with the
					// JSON. With no listener set, the notification is dropped.
					UnityPlayer.UnitySendMessage(PushNotifications.GetListener(), PushConstants.CALLBACK_NOTIFICATION_RECEIVED_WHEN_IN_FOREGROUND, params);
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * The tid extra is not used here; the ID comes from _notificationID. Any exception is logged
	 * rather than rethrown.
	 */
	private void createLocalNotification(Context context, Intent intent)
	{
		try
		{
	      if (context == null || intent == null)
	      {
	    	Log.d(TAG, "Couldn't create push notification: _context or _intent was null (CreateNotificationTask.onPostExecute)");
	        return;
	      }
	      
	      int iconID = -1;
	      // A null title is let through. The 22/20 rule below shortens, for example, a
	      // 25-character title to 20 characters plus "...".
	      CharSequence contentTitle = intent.getStringExtra("contentTitle");
	      // contentTitle is only set when a title was given. Without it, the notification shows
	      // no title.
	      if (contentTitle != null && contentTitle.length() > 22)
      	  {
      		contentTitle = contentTitle.subSequence(0, 20) + "...";
      	  }
	      
	      CharSequence contentText = intent.getStringExtra("contentText");
	      // The ticker repeats the title, shortened if needed.
	      CharSequence tickerText = contentTitle;	   	  
	     
	      iconID = PushUtils.GetResourceIdByName(context.getPackageName(), "drawable", "icon_status");	    		
	      
	      Log.e(TAG, "Icon ID: " + iconID);
	
	      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	      // The PendingIntent to launch our activity if the user selects this notification	      
	      Intent notificationIntent = new Intent(context, NotificationActivity.class);          
	      
	      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	      notificationIntent.putExtra("params", PushUtils.GetParametersFromIntent(intent));
	      // The notification's own ID is the request code, so each notification keeps its own
	      // params.
	      PendingIntent contentIntent = PendingIntent.getActivity(context, _notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
	      
	      Notification notification = new NotificationCompat.Builder(context)
	      .setContentTitle(contentTitle)
    	  .setContentText(contentText)
    	  .setTicker(tickerText)
    	  .setSmallIcon(iconID)
    	  .setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
    	  .setWhen(System.currentTimeMillis())
    	  .setAutoCancel(true)
    	  .setContentIntent(contentIntent)
    	  .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
    	  .build();
	     NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	     // create the notification and save it using the _notificationID passed
	     notificationManager.notify(_notificationID, notification); 	     
	     // Advanced only after notify succeeds, so a post that throws earlier leaves the same ID
	     // for the next one.
	     _notificationID++;	      
		}
		catch (Exception e) {
			Log.e(TAG, "LocalBroadcastReceiver Error activating application:" + e);
		}
	}
}
