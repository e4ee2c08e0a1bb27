/*
 * Drives the plug-in the way its host would, one step at a time, and prints what a user or the
 * game would see after each step. run makes the game's calls, fires the scheduled alarm, taps the
 * posted notification, sends a push broadcast and asks for a permission. After each step, show
 * prints what has appeared since the previous step. The fields shown and callbacksShown carry
 * state between show calls, so each callback, notification and started activity is printed once,
 * in the order it came.
 */
package com.mivivia.core;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.mivivia.core.mobile.AndroidAPI;
import com.mivivia.core.notifications.NotificationActivity;
import com.mivivia.core.notifications.PushNotifications;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The start: does the host's part (Unity's calls from the game's scripts, the push service's
 * message, the user's tap) on the plug-in under Robolectric, and prints what a user would see.
 * Run with: mvn -B -q test -Dtest=PluginExample [-Dlistener=.. -DprojectId=.. -Dtitle=.. -Dmessage=..]
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Notifications already printed. When HashSet.add returns false, show knows the notification
     * is still active from an earlier step and skips it.
     */
    private final Set<Notification> shown = new HashSet<>();
    /**
     * Count of UnityPlayer log entries already printed, so show resumes at the first new callback
     * instead of reprinting from zero.
     */
    private int callbacksShown;

    @Test
    public void run() throws Exception {
        String listener = System.getProperty("listener", "PushListener");
        String projectId = System.getProperty("projectId", "123456789012");
        String title = System.getProperty("title", "Your harvest is ready");
        String message = System.getProperty("message", "Come back and collect it");
        // Runs any AsyncTask work at once on the calling thread, so background work the plug-in
        // hands to AsyncTask finishes inside the call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Creating this activity makes it UnityPlayer.currentActivity; the permission request made
        // later is read back from its shadow.
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();

        PushNotifications push = PushNotifications.SharedInstance();
        push.SetListener(listener);
        step("RegisterForRemoteNotifications(" + projectId + ")");
        push.RegisterForRemoteNotifications(projectId);
        show();

        // In the background a fired local notification is posted to the status bar. In the
        // foreground it goes to the listener instead, and show would return null, leaving nothing
        // to tap.
        push.SetAppInBackground();
        // Times are in epoch seconds, one minute ahead: when the clock reads 1000 s, at is 1000 +
        // 60 = 1060.
        long at = System.currentTimeMillis() / 1000 + 60;
        step("SetAppInBackground, ScheduleLocalNotification(" + message + ", " + at + ", " + title + ", 0, 1)");
        // Recurrence type 0 gives a one-shot alarm with interval 0, and 1 is the notification id;
        // another call with id 1 would replace this alarm.
        push.ScheduleLocalNotification(message, at, title, 0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            System.out.println("  alarm set: at " + alarm.getTriggerAtMs() + " ms, interval " + alarm.getIntervalMs() + " ms");
        }
        step("The alarm fires");
        // Fires the alarm without waiting a minute; what it triggers runs once show idles the main
        // looper.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        Notification posted = show();

        step("The user taps the notification");
        posted.contentIntent.send();
        // peek leaves the started intent queued, so the next show still prints it; the same intent
        // then launches NotificationActivity, as the system would on a tap.
        Intent tap = shadowOf(app).peekNextStartedActivity();
        show();
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        show();

        step("The push service delivers a message (tid 2)");
        // Sent as an ordered broadcast addressed to this app's package, the way a push delivery
        // arrives; tid picks the notification id.
        app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("tid", "2").putExtra("reward", "gold"), null);
        show();

        AndroidAPI api = AndroidAPI.SharedInstance();
        String permission = android.Manifest.permission.CAMERA;
        // CAMERA has not been granted, so this prints false, and the request below does reach the
        // activity.
        step("HasPermission(" + permission + ") = " + api.HasPermission(permission));
        step("RequestPermission(" + permission + ")");
        api.RequestPermission(permission);
        // The request lands on the game activity created above, since it is the current activity.
        ShadowActivity.PermissionsRequest request = shadowOf(game).getLastRequestedPermission();
        System.out.println("  system request: " + String.join(",", request.requestedPermissions) + ", code " + request.requestCode);
        show();
        step("OpenSettings(" + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + ")");
        api.OpenSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        show();
    }

    private static void step(String text) {
        System.out.println("> " + text);
    }

    /** Prints what appeared since the last call: callbacks, notifications and started activities. */
    private Notification show() {
        // Idling first runs queued broadcasts, receivers and posted messages, so the step's
        // results are in place before anything is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> callbacks = ShadowLog.getLogsForTag("UnityPlayer");
        // Prints only entries after callbacksShown, and leaves it at the log size for the next
        // call.
        for (; callbacksShown < callbacks.size(); callbacksShown++) {
            System.out.println("  callback: " + callbacks.get(callbacksShown).msg);
        }
        Notification last = null;
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            Notification n = posted.getNotification();
            // add is false for notifications printed earlier, so only new ones print and become
            // the return value.
            if (shown.add(n)) {
                last = n;
                System.out.println("  notification " + posted.getId() + ": " + n.extras.getString(Notification.EXTRA_TITLE)
                        + " / " + n.extras.getString(Notification.EXTRA_TEXT));
            }
        }
        // getNextStartedActivity removes each intent as it is read, so the loop empties the queue
        // and prints every start once; explicit intents show their class, implicit ones their
        // action.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            String what = started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
            System.out.println("  activity started: " + what + (started.getData() != null ? " " + started.getData() : "")
                    + (started.hasExtra("params") ? " params " + started.getStringExtra("params") : ""));
        }
        // The last new notification in the manager's order, or null when this step posted none.
        return last;
    }
}
