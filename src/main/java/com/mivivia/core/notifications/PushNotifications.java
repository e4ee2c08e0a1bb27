/*
 * Entry point the Unity side calls for push and local notifications. It registers and unregisters
 * with Cloud Messaging, and schedules and cancels local notifications as AlarmManager broadcasts
 * to LocalBroadcastReceiver. It also keeps static state read by the receivers and
 * NotificationActivity: the listener GameObject name and a foreground flag. That flag decides
 * whether a notification is shown or handed to Unity, so SetAppInForeground and SetAppInBackground
 * must be called as the app changes state. Devices matching the manufacturer check below skip
 * registration and scheduling.
 */
package com.mivivia.core.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Calendar;

public class PushNotifications {

	private static final String TAG = PushNotifications.class.getSimpleName();
	private static PushNotifications _singleton = null;
	private static String _listenerGameObject = null;
	/**
	 * Starts false, so until SharedInstance first runs the receivers treat the app as
	 * backgrounded. SharedInstance sets it true only when it creates the instance.
	 */
	private static boolean _isAppInForeground = false;
	/**
	 * Stored by RegisterForRemoteNotifications before the background task passes it to register.
	 */
	private String _projectID = null;

	protected PushNotifications() {}

	public static PushNotifications SharedInstance() {
		if (_singleton == null) {
			_singleton = new PushNotifications();	
			_isAppInForeground = true;
		}		

		Log.d(TAG, "Created _singleton: " + _singleton);
		return _singleton;						
	}

	public void SetListener(String listener) {
		Log.d(TAG, "Setting listener: " + listener);	
		if (_listenerGameObject != null) {
			Log.w(TAG, "Already had a listener object, are you sure you know what you are doing?");
		}
		_listenerGameObject = listener;
	}

	public static String GetListener() {
		return _listenerGameObject;
	}

	public static boolean IsAppInForeground() {
		return _isAppInForeground;
	}

	/**
	 * A null or empty ID, or a device matching the manufacturer check, returns without
	 * registering. Registration runs on an AsyncTask that only logs the returned ID. Callbacks to
	 * the Unity listener come from GCMReceiver's handling of registration broadcasts.
	 */
	public void RegisterForRemoteNotifications(String projectID) {
		if(TextUtils.isEmpty(projectID)) {
			Log.e(TAG, "GCM ProjectID is null. Cannot register the device.");
		}
		else {
			if (Build.MANUFACTURER.equals("Amazon")) {
				Log.d(TAG, "Push notifications are disabled on Amazon devices, ignoring register");
			} 
			else {
				_projectID = projectID;
				Context appContext = PushUtils.GetUnityContext();	
				try {		
					Log.d(TAG, "Registering for remote notifications...");
					registerInBackground(appContext);
				} 
				catch (Exception e) {
					Log.e(TAG, "Error sending registration intent.", e);
				}				
			}
		}		
	}

	/**
	 * Runs unregister on the calling thread; any exception is logged, not rethrown.
	 */
	public void UnRegisterForRemoteNotifications() {
		if (Build.MANUFACTURER.equals("Amazon")) {
			Log.d(TAG, "Push notifications are disabled on Amazon devices, ignoring register");
		} 
		else {
			Context appContext = PushUtils.GetUnityContext();
			try {		
				Log.d(TAG, "Unregistering for remote notifications...");
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
				gcm.unregister();
			} 
			catch (Exception e) {
				Log.e(TAG, "Error unregistering from GCM: ", e);
			}
		}
	}

	public void SetAppInBackground() {
		_isAppInForeground = false;
	}

	public void SetAppInForeground() {
		_isAppInForeground = true;
	}

	/**
	 * message and a positive timestamp are required. The timestamp is in seconds and is turned
	 * into milliseconds, so 90 becomes 90000 to compare with Calendar time. A trigger time already
	 * passed is logged and nothing is scheduled.
	 */
	public void ScheduleLocalNotification(String message, long timestamp, String title, int recurrenceType,	int notificationId) {

		if (Build.MANUFACTURER.equals("Amazon")) {
			Log.d(TAG, "Push notifications disabled on amazon devices, ignoring local notification");
		} 
		else {
			Log.d(TAG, "Sending local notification.");
			if (message == null || timestamp <= 0) {
				Log.d(TAG, "Cannot set local notification, not enough params");
			}
			else {				
				Context appContext = PushUtils.GetUnityContext();
				long triggerTime = timestamp * 1000;

				Calendar cal = Calendar.getInstance();	

				if (cal.getTimeInMillis() > triggerTime) {
					Log.d(TAG, "Timestamp " + triggerTime + " is older than current time " + cal.getTimeInMillis());
				}
				else {
					Intent intent = new Intent(appContext, LocalBroadcastReceiver.class);	

					if(title != null) {
						intent.putExtra("contentTitle",title);
					}
					intent.putExtra("contentText",message);

					// notificationId is both the PendingIntent request code and the tid extra.
					// With FLAG_UPDATE_CURRENT, scheduling again with the same ID updates that
					// PendingIntent's extras.
					String translationIDString = Integer.toString(notificationId);	
					intent.putExtra("tid",translationIDString);
					
					PendingIntent sender = PendingIntent.getBroadcast(appContext, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);
					// Cancelling first clears any alarm already set for this ID, so rescheduling
					// replaces it instead of adding a second one.
					am.cancel(sender);
					if(recurrenceType == PushConstants.RECURRENCE_DAY) // one day
					{
						am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, 24*60*60*1000, sender);
					}
					else if(recurrenceType == PushConstants.RECURRENCE_WEEK) // one week
					{
						am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, 7*24*60*60*1000, sender);
					}
					else if(recurrenceType == PushConstants.RECURRENCE_MONTH) // one month (30 days)
					{
						// The 30- and 365-day intervals need long arithmetic. 30 days is
						// 2,592,000,000 ms, above the int limit of 2,147,483,647, while one day
						// (86,400,000) and one week (604,800,000) fit in an int.
						am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, 30L*24*60*60*1000, sender);
					}
					else if(recurrenceType == PushConstants.RECURRENCE_YEAR) // one year (365 days)
					{
						am.setRepeating(AlarmManager.RTC_WAKEUP, triggerTime, 365L*24*60*60*1000, sender);
					}
					else
					{
						am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
					}	

					Log.d(TAG, "Setting params to run at " + Long.toString(triggerTime));
				}				
			}
		}
	}

	/**
	 * Rebuilds the same component intent with the same request code to find the alarm. Extras are
	 * not compared when PendingIntents are matched, so leaving them out still matches. A
	 * notification already in the tray is not removed.
	 */
	public void CancelLocalNotification(int notificationID) {
		Context appContext = PushUtils.GetUnityContext();
		Intent intent = new Intent(appContext, LocalBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(appContext, notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)appContext.getSystemService(Context.ALARM_SERVICE);		
		am.cancel(sender);

		Log.d(TAG, "Cancelling local notification " + notificationID);
	}

	/**
	 * Runs register on an AsyncTask worker thread and logs the result message in onPostExecute. An
	 * IOException turns into an error message, and the three null arguments to execute are never
	 * read.
	 */
	private void registerInBackground(Context appContext) {
		class RegisterBackground extends AsyncTask<Void,Void,String> {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {					
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);						
					String regid = gcm.register(_projectID);
					msg = "Device registered, registration ID received";
					if(regid!=null) {
						Log.d(TAG, "GCM Registered in background.");
					}	
					else {
						Log.d(TAG, "GCM Registering in background failed.");						
					}

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				}

				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.e(TAG, msg);			
			}

		}
		new RegisterBackground().execute(null, null, null);
	}
}
