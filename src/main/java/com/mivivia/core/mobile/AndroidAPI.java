/*
 * Gives the Unity side one shared object for checking and requesting Android runtime permissions
 * and for opening a system settings screen. Each call gets the application context from
 * UnityUtils.GetUnityContext. Permission requests go through UnityPlayer.currentActivity, since
 * the system dialog needs an activity. The listener name is kept in a static field, so every
 * instance shares it and GetListener can read it without one.
 */
package com.mivivia.core.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AndroidAPI {
	private static final String TAG = AndroidAPI.class.getSimpleName();
	
	private static AndroidAPI _singleton = null;
	private static String _listenerGameObject = null;
	
	protected AndroidAPI() {}
	
	public static AndroidAPI SharedInstance()
	{
		if (_singleton == null) {
			_singleton = new AndroidAPI();
		}
		Log.d(TAG, "Created _singleton: " + _singleton);
		return _singleton;				
	}
	
	/**
	 * A second call logs a warning and then replaces the earlier name, so the last name set wins.
	 */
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
	
	/**
	 * Returns false at once for a null or empty name without asking the system. Otherwise it
	 * returns true only when checkSelfPermission reports PERMISSION_GRANTED.
	 */
	public boolean HasPermission(String permission) {
		boolean hasPermission = false;
		
		if (permission == null || permission.length() == 0)
		{
			return hasPermission;
		}
		
		Log.d(TAG, " Checking if " +
				  "HasPermission: " + permission);
		
		Context ctxt = UnityUtils.GetUnityContext();
		int permissionStatus = ContextCompat.checkSelfPermission(ctxt, permission);
		if (permissionStatus == PackageManager.PERMISSION_GRANTED)
		{
			Log.d(TAG, " HasPermission: " + permission);
			hasPermission = true;
		}
		else 
		{
			Log.d(TAG, " Has NOT Permission: " + permission);
			hasPermission = false;
		}
		
		return hasPermission;
	}
	
	/**
	 * Starts the system request, with request code 1, only when the permission is not yet granted.
	 * The rationale check only logs, and this method does not report the user's answer.
	 */
	public void RequestPermission(String permission) {
		Context ctxt = UnityUtils.GetUnityContext();

		try {
			int permissionStatus = ContextCompat.checkSelfPermission(ctxt, permission);
			Log.d(TAG, "Permission status: " + permissionStatus);

			if (permissionStatus != PackageManager.PERMISSION_GRANTED)
			{
				Log.d(TAG, "Requesting permission: " + permission);

				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission))
				{
					Log.d(TAG, "We should explain why we need: " + permission);
				}

				ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{permission}, 1);

			} else {
				Log.d(TAG, "Already had permission: " + permission);
			}
		}
		catch(IllegalArgumentException  e) {
			Log.d(TAG, "RequestPermissionFunction threw: " + e);
		}

	}
	
	public void OpenSettings(String settings) {
		
		// A null or empty action falls back to the general settings screen.
		if (settings == null || settings.length() == 0) {
			settings = Settings.ACTION_SETTINGS;
		}
		
		Context ctxt = UnityUtils.GetUnityContext();
		Intent dialogIntent = new Intent(settings);
		
		// The app-details screen needs a package: URI naming which app to show, built from this
		// app's package name.
		if (settings.equals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)) {
			String packageName = ctxt.getPackageName();
			dialogIntent.setData(Uri.parse("package:" + packageName));
		}
		
		// Starting an activity from the application context rather than an activity requires
		// FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
		dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctxt.startActivity(dialogIntent);
	}
}
