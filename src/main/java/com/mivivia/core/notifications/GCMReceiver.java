/*
 * Receives Cloud Messaging broadcasts and handles them by action. Registration results are
 * forwarded to the Unity listener named by PushNotifications.GetListener. An incoming message
 * becomes a status-bar notification, but only when PushNotifications reports that the app is not
 * in the foreground. The notification text comes from string resources keyed by the message's tid
 * extra, falling back to generic strings and then to the key itself. Tapping the notification
 * opens NotificationActivity, passing the message's String extras as JSON in a params extra.
 */
package com.mivivia.core.notifications;

import android.app.Activity;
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

public class GCMReceiver extends BroadcastReceiver {
	
	private static final String TAG = GCMReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG,"onReceive: "+intent.toString());
		
		// Actions other than these two are ignored, but every handled broadcast still gets
		// RESULT_OK below.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(intent);
		} 
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);			
		}
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Checks the extras in a fixed order: an error wins over an unregistered flag, which wins over
	 * a registration_id. An error, a token, or none of the three each send a differently named
	 * callback to the Unity listener; an unregistered reply is only logged.
	 */
	private void handleRegistration(Intent intent) {
		String error = intent.getStringExtra("error");
		String unregistered = intent.getStringExtra("unregistered");
		String token = intent.getStringExtra("registration_id");
		
	    if (error != null) {
		  Log.d(TAG, "Registration failed with error: " + error);

		  // UnitySendMessage calls the method named by the second argument on the GameObject named
		  // by the first, passing the error text.
		  UnityPlayer.UnitySendMessage(PushNotifications.GetListener(), PushConstants.CALLBACK_REGISTER_FAIL, error);
	    } 
	    else if (unregistered != null) {
	      Log.d(TAG,"Unregistered successfully");
	    }		
	    else if (token != null) {
		  Log.d(TAG,"Registered successfully with token");

		  UnityPlayer.UnitySendMessage(PushNotifications.GetListener(), PushConstants.CALLBACK_REGISTER_SUCCESS, token);
	    }
	    else {
	    	Log.d(TAG, "handleRegistration Failed");
	    	UnityPlayer.UnitySendMessage(PushNotifications.GetListener(), PushConstants.CALLBACK_REGISTER_EXCEPTION, "registration failure");	    
	    }
	}
	
	/**
	 * Builds the params JSON only for logging. While the app is in the foreground a push is only
	 * logged: nothing is shown and nothing is sent to Unity. Any exception, including one from
	 * createNotification, is caught and printed so the receiver still returns normally.
	 */
	public void handleMessage(Context context,Intent intent) {
		try {
			String params = PushUtils.GetParametersFromIntent(intent);
			Log.d(TAG, "Received push notification with parameters: " + params);
			if (PushNotifications.IsAppInForeground() == false) {			
				createNotification(context, intent);
			} 
		} 
		catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	 private void createNotification(Context context, Intent intent) {
	    	
	    int iconID = PushUtils.GetResourceIdByName(context.getPackageName(), "drawable", "icon_status");
	    // The tid extra picks the texts and also becomes the notification ID below. For tid "7"
	    // the keys are push_7_title and push_7_content.
	    String translationString = intent.getStringExtra("tid");
	    
	    // translation keys derived from the message's translation id
	    String traslationIDTitle = "push_"+translationString+"_title";
	    String traslationIDContent = "push_"+translationString+"_content";  
	    
	    CharSequence tickerText="";
	    CharSequence contentText="";
	    CharSequence contentTitle="";
	    
	    // Title chain: the tid-specific string, then push_generic_message_title, then the key text
	    // itself. A step fails when the lookup or getString throws. The ticker always repeats the
	    // title.
	    try{	    
	    	int textID = PushUtils.GetResourceIdByName(context.getPackageName(), "string",traslationIDTitle);
	    	tickerText=context.getString(textID);  
	    	contentTitle=context.getString(textID); 
	    }
	    
	    catch(Exception e) {
	    	Log.d(TAG, "translation not found for: " + traslationIDTitle + " default title message will be displayed");
	    	try {
	    		//the generic title translation
		    	int textID = PushUtils.GetResourceIdByName(context.getPackageName(), "string","push_generic_message_title");
		    	tickerText=context.getString(textID);  
		    	contentTitle=context.getString(textID);
	    	}
	    	catch(Exception ex) {
	    		Log.d(TAG, "even the default title message [push_generic_message_title ] is missing the translation  loca key will be displayed " + traslationIDTitle);
	    		tickerText= traslationIDTitle;  
		    	contentTitle=traslationIDTitle;
	    	}
	    }
	    
	    // The body text uses the same three-step chain, ending with push_generic_message_content
	    // and then the key.
	    try {
	    	int textID = PushUtils.GetResourceIdByName(context.getPackageName(), "string",traslationIDContent);
	    	contentText=context.getString(textID);
	    }
	    catch(Exception e) {
	    	Log.d(TAG, "translation not found for: " + traslationIDContent + " default content message will be displayed");
	   	 	try {
	    		//the generic content translation
	    		int textID = PushUtils.GetResourceIdByName(context.getPackageName(), "string","push_generic_message_content");
	    		contentText=context.getString(textID);
	    	}
	    	catch(Exception ex) {
	    		Log.d(TAG, "even the default content message [push_generic_message_content ] is missing the translation  loca key will be displayed " + traslationIDContent);
	    		contentText=traslationIDContent;
	    	}  
	    }
	    
	    // Titles longer than 22 characters are cut to their first 20 plus "...". A 30-character
	    // title becomes 23 characters; one of exactly 22 is kept as is.
	    if (contentTitle.length() > 22)
      	{
      		contentTitle = contentTitle.subSequence(0, 20) + "...";
      	}
	   
	    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// The PendingIntent to launch our activity if the user selects this notification
		Intent notificationIntent = new Intent(context, NotificationActivity.class);
		//the intent that is started when the notification is clicked uses FLAG_ACTIVITY_CLEAR_TOP to bring it to top of the stack
		notificationIntent.putExtra("params", PushUtils.GetParametersFromIntent(intent));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
	    // If tid is not a decimal int, parseInt throws here, no notification is shown, and
	    // handleMessage prints the exception. Posting with the same ID replaces a notification
	    // with that tid still in the tray.
	    int notificationID = Integer.parseInt(translationString);
		// The tid is also the request code, so notifications with different tids keep their own
		// PendingIntent and params. A repeated tid updates its one, and each works once because of
		// FLAG_ONE_SHOT.
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);

		// Auto-cancel removes the notification once it is tapped; the tap fires contentIntent,
		// which opens NotificationActivity.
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
	    
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// create the notification and save it using the notificationID derived from the translation id
		notificationManager.notify(notificationID, notification); 
	}
}
