/*
 * Opens when a notification built by GCMReceiver or LocalBroadcastReceiver is tapped, reads the
 * params JSON they attached, and finishes at once without showing anything. If PushNotifications
 * reports the app in the background and a listener is set, the JSON goes to Unity's background
 * callback. Otherwise the app's launch activity is brought forward.
 */
package com.mivivia.core.notifications;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class NotificationActivity extends Activity {	
	private static final String TAG = NotificationActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Creating notification activity");		

		 Bundle intentExtras = getIntent().getExtras();
		 // With no extras or no params string, nothing is sent or started and the activity just
		 // finishes.
		 if (intentExtras != null) {
			 if(intentExtras.getString("params") != null) {
				 Log.d(TAG, "Notification has params: " + intentExtras.getString("params"));
				 String intentParams = intentExtras.getString("params");

				 if (PushNotifications.IsAppInForeground() == false && PushNotifications.GetListener() != null) {
					 Log.d(TAG, "App was not in foreground " + intentParams);
					 UnityPlayer.UnitySendMessage(PushNotifications.GetListener(), PushConstants.CALLBACK_NOTIFICATION_RECEIVED_WHEN_IN_BACKGROUND, intentParams);
				 }
				 else {
					 //app is in foreground or no unity listener was set => simply bring the game to the front
					 String pkgName = getPackageName();

					 PackageManager manager = getPackageManager();
					 //get the launch intent
					 Intent mainIntent = manager.getLaunchIntentForPackage(pkgName);
					 if(mainIntent != null) {
						 // CLEAR_TOP closes any activities above an existing launch activity in
						 // its task.
						 mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						 Log.d(TAG, "Notification intent: " + mainIntent.toString());
						 startActivity(mainIntent);
					 }
				 }
			 }	
		 }
		 Log.d(TAG, "Destroying activity");
		 finish();
		 return;
	}	
}
