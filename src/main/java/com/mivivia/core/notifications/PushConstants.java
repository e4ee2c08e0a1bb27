/*
 * Names and codes shared by the notification classes: callback method names passed to
 * UnitySendMessage, and recurrence codes read by PushNotifications.ScheduleLocalNotification.
 */
package com.mivivia.core.notifications;

public class PushConstants {	
	// Callbacks
	public static final String CALLBACK_NOTIFICATION_RECEIVED_WHEN_IN_FOREGROUND = "NativeNotificationReceivedInForeground";
	public static final String CALLBACK_NOTIFICATION_RECEIVED_WHEN_IN_BACKGROUND = "NativeNotificationReceivedInBackground";
	public static final String CALLBACK_REGISTER_SUCCESS = "NativeRegisterSuccess";
	public static final String CALLBACK_UNREGISTER_SUCCESS = "NativeUnregisterSuccess";
	public static final String CALLBACK_REGISTER_FAIL = "NativeRegisterFail";
	public static final String CALLBACK_REGISTER_EXCEPTION = "NativeRegisterException";
	
	// Recurrence types
    public static final int  RECURRENCE_NONE  = 0;
    /**
     * Codes 1 to 4 set a repeat interval of 1, 7, 30 or 365 days; any other value, including
     * RECURRENCE_NONE, sets a single alarm.
     */
    public static final int  RECURRENCE_DAY   = 1;
    public static final int  RECURRENCE_WEEK  = 2;
    public static final int  RECURRENCE_MONTH = 3;
    public static final int  RECURRENCE_YEAR  = 4;
}
