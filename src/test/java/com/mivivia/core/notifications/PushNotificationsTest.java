/*
 * Exercises the push and local notification plug-in under Robolectric from both sides. One side is
 * the game's calls on PushNotifications; the other is Android delivering registration and message
 * broadcasts, firing alarms and starting NotificationActivity on a tap. Results are read from the
 * shadows: UnityPlayer log lines stand for callbacks to the game, and the alarm and notification
 * managers' shadows hold what was scheduled or posted. setUp clears the singleton so each test
 * gets a fresh instance. The broadcast and fireLocal helpers idle the main looper, so receivers
 * have run before the assertions.
 */
package com.mivivia.core.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.mivivia.alittlelost.R;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The game's calls on PushNotifications, and Android's on the manifest's receivers and activity. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    /**
     * One day in milliseconds, the unit in which AlarmManager intervals are read.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;
    private PushNotifications push;

    @Before
    public void setUp() {
        // Clears the cached instance through reflection, so state such as the background flag from
        // an earlier test does not carry over; SharedInstance then builds a new one.
        ReflectionHelpers.setStaticField(PushNotifications.class, "_singleton", null);
        // Makes a game activity UnityPlayer.currentActivity before the plug-in is used.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // AsyncTask work runs at once on the calling thread, so registration results are ready
        // once the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        push = PushNotifications.SharedInstance();
        push.SetListener(null);
        push.SetListener("Listener");
    }

    @Test
    public void sharedInstanceStartsInForegroundAndKeepsTheLastListener() {
        push.SetAppInBackground();
        // The background flag lives on the instance: once the singleton is cleared, the next
        // SharedInstance starts in the foreground again, and the listener set on it is read back.
        assertFalse(PushNotifications.IsAppInForeground());
        ReflectionHelpers.setStaticField(PushNotifications.class, "_singleton", null);
        PushNotifications.SharedInstance().SetListener("Other");
        assertTrue(PushNotifications.IsAppInForeground());
        assertEquals("Other", PushNotifications.GetListener());
    }

    @Test
    public void registerSendsTheTokenToTheListener() {
        push.RegisterForRemoteNotifications("12345");
        idle();
        List<String> callbacks = callbacks();
        assertEquals(1, callbacks.size());
        // The token is not fixed, so only its shape is checked: one NativeRegisterSuccess call to
        // the listener with a non-empty argument.
        assertTrue(callbacks.get(0), callbacks.get(0).matches("Listener\\.NativeRegisterSuccess\\(.+\\)"));
    }

    @Test
    public void unregisterReachesTheReceiverWithoutACallback() {
        push.UnRegisterForRemoteNotifications();
        idle();
        // Unregistering shows up only in the receiver's log; the game gets no callback.
        assertTrue(logged("GCMReceiver", "Unregistered successfully"));
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void registrationBroadcastReportsErrorOrMissingToken() {
        // An error extra yields NativeRegisterFail with the error text; a REGISTRATION broadcast
        // with neither an error nor a token yields NativeRegisterException.
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", "SERVICE_NOT_AVAILABLE"));
        broadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION"));
        assertEquals(List.of("Listener.NativeRegisterFail(SERVICE_NOT_AVAILABLE)",
                "Listener.NativeRegisterException(registration failure)"), callbacks());
    }

    @Test
    public void registerWithoutProjectIdSendsNothing() {
        push.RegisterForRemoteNotifications("");
        idle();
        // An empty project id stops registration before any broadcast, so the receiver never logs
        // onReceive.
        assertFalse(logged("GCMReceiver", "onReceive"));
    }

    @Test
    public void pushMessageInBackgroundPostsNotificationThatOpensTheGameWithParams() throws Exception {
        push.SetAppInBackground();
        // Two messages with different tids post two notifications, because the tid is the
        // notification id.
        broadcast(pushMessage("7"));
        broadcast(pushMessage("8"));
        Notification notification = notifications().getNotification(7);
        // The title is cut to its first 20 characters plus ..., and the text is the one known for
        // tid 7.
        assertEquals("A title that is far ...", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_status, notification.getSmallIcon().getResId());
        // Tapping both gives one background callback each, in tap order, with the message's tid
        // and crop extras as JSON params.
        NotificationActivity activity = tap(notification);
        tap(notifications().getNotification(8));
        assertEquals(List.of("Listener.NativeNotificationReceivedInBackground({\"tid\":\"7\",\"crop\":\"wheat\"})",
                "Listener.NativeNotificationReceivedInBackground({\"tid\":\"8\",\"crop\":\"wheat\"})"), callbacks());
        // NotificationActivity only relays the tap and then finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushMessageWithUnknownTidUsesGenericTextAndIsDroppedInForeground() {
        push.SetAppInBackground();
        broadcast(pushMessage("8"));
        Notification notification = notifications().getNotification(8);
        // tid 8 has no text of its own, so the generic title and content strings are used.
        assertEquals(app.getString(R.string.push_generic_message_title), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.push_generic_message_content), notification.extras.getString(Notification.EXTRA_TEXT));
        push.SetAppInForeground();
        broadcast(pushMessage("9"));
        // In the foreground a push message is dropped: no notification and, unlike a local one, no
        // callback.
        assertNull(notifications().getNotification(9));
        assertTrue(callbacks().isEmpty());
    }

    @Test
    public void scheduleSetsAnAlarmForEachRecurrence() {
        long at = System.currentTimeMillis() / 1000 + 60;
        // Expected interval for each entry of types: 0 none, 1 a day, 2 a week, 3 thirty days, 4 a
        // year; type 9 falls back to no repeat.
        long[] intervals = {0, DAY, 7 * DAY, 30 * DAY, 365 * DAY, 0};
        int[] types = {0, 1, 2, 3, 4, 9};
        for (int i = 0; i < types.length; i++) {
            push.ScheduleLocalNotification("Message", at, "Title", types[i], 1);
            ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
            // at is in seconds and the alarm in milliseconds, so 1060 s becomes 1060000 ms; every
            // call reuses id 1, so peek sees the alarm just set.
            assertEquals(at * 1000, alarm.getTriggerAtMs());
            assertEquals(intervals[i], alarm.getIntervalMs());
        }
    }

    @Test
    public void scheduleRefusesBadInputReplacesTheSameIdAndCancels() {
        long now = System.currentTimeMillis() / 1000;
        // A null message, a zero time and a time in the past each leave no alarm.
        push.ScheduleLocalNotification(null, now + 60, "Title", 0, 1);
        push.ScheduleLocalNotification("Message", 0, "Title", 0, 1);
        push.ScheduleLocalNotification("Message", now - 60, "Title", 0, 1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        push.ScheduleLocalNotification("Message", now + 60, "Title", 0, 1);
        // Using id 1 again replaces the first alarm rather than adding one, so a single alarm
        // remains, at the later time.
        push.ScheduleLocalNotification("Message", now + 120, "Title", 0, 1);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals((now + 120) * 1000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
        push.CancelLocalNotification(1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        // When the manufacturer is Amazon, scheduling is refused and no alarm is set.
        ShadowBuild.setManufacturer("Amazon");
        push.ScheduleLocalNotification("Message", now + 60, "Title", 0, 1);
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void localNotificationInBackgroundTakesTheNextIdAndOpensTheGame() throws Exception {
        push.SetAppInBackground();
        // With a null title the notification still posts, with the message as its text; its id is
        // the base for the later ones.
        int first = fireLocal(null);
        assertEquals("Message", notifications().getNotification(first).extras.getString(Notification.EXTRA_TEXT));
        // A title over the limit is cut to 20 characters plus ..., so this 39-character title
        // becomes A title that is more...
        Notification notification = notifications().getNotification(fireLocal("A title that is more than 22 characters"));
        assertEquals("A title that is more...", notification.extras.getString(Notification.EXTRA_TITLE));
        // Each fired local notification takes the next id even though all are scheduled with id 5,
        // so all four stay posted side by side.
        assertEquals(first + 2, fireLocal("Second"));
        assertEquals(first + 3, fireLocal("Third"));
        assertEquals(4, notifications().getAllNotifications().size());
        tap(notifications().getNotification(first + 2));
        tap(notifications().getNotification(first + 3));
        // The params passed on a tap carry contentText, contentTitle and the scheduled id 5 as
        // tid.
        assertEquals(List.of("Listener.NativeNotificationReceivedInBackground("
                + "{\"contentText\":\"Message\",\"tid\":\"5\",\"contentTitle\":\"Second\"})",
                "Listener.NativeNotificationReceivedInBackground("
                + "{\"contentText\":\"Message\",\"tid\":\"5\",\"contentTitle\":\"Third\"})"), callbacks());
    }

    @Test
    public void localNotificationInForegroundGoesToTheListener() {
        fireLocal("Title");
        // In the foreground nothing is posted; the listener gets
        // NativeNotificationReceivedInForeground with the same params a tap would carry.
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(List.of("Listener.NativeNotificationReceivedInForeground("
                + "{\"contentText\":\"Message\",\"tid\":\"5\",\"contentTitle\":\"Title\"})"), callbacks());
    }

    @Test
    public void tapInForegroundOrWithoutListenerBringsTheGameForwardAndAlwaysFinishes() {
        Intent tap = new Intent(app, NotificationActivity.class).putExtra("params", "{}");
        // In the foreground, a tap with params brings UnityPlayerActivity forward and the activity
        // finishes.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, tap).setup().get().isFinishing());
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        push.SetAppInBackground();
        push.SetListener(null);
        // In the background but without a listener, the tap still only reopens the game.
        Robolectric.buildActivity(NotificationActivity.class, tap).setup();
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Intent noParams = new Intent(app, NotificationActivity.class);
        // Without params the activity finishes without starting anything, and no step in this test
        // reaches the listener.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, noParams).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(callbacks().isEmpty());
    }

    /**
     * Schedules id 5 a minute ahead, fires that alarm at once, and returns the highest active
     * notification id, which is the one just posted, or -1 when none is active.
     */
    private int fireLocal(String title) {
        push.ScheduleLocalNotification("Message", System.currentTimeMillis() / 1000 + 60, title, 0, 5);
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        idle();
        int posted = -1;
        for (StatusBarNotification posting : notifications().getActiveNotifications()) {
            posted = Math.max(posted, posting.getId());
        }
        return posted;
    }

    private NotificationActivity tap(Notification notification) throws Exception {
        // send records the activity start on the shadow application instead of launching it, so
        // the intent is read back and used to build the activity by hand.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(NotificationActivity.class, started).setup().get();
    }

    private Intent pushMessage(String tid) {
        // A push message as the service delivers it: tid selects the notification id and text, and
        // crop is an extra that travels into the tap params.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("tid", tid).putExtra("crop", "wheat");
    }

    private void broadcast(Intent intent) {
        // Limiting the ordered broadcast to this app's package delivers it to the app's receivers;
        // idling then lets them run before the caller asserts.
        app.sendOrderedBroadcast(intent.setPackage(app.getPackageName()), null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static List<String> callbacks() {
        List<String> messages = new ArrayList<>();
        // UnitySendMessage logs each callback under this tag as object.method(message), so the
        // list holds the game's callbacks in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A substring match, so callers need not know the full log line.
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
