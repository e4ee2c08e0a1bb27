/*
 * Checks the calls the game makes on AndroidAPI and on the two utility classes, each against
 * Robolectric's shadows. The areas covered are the stored listener, permission checks and
 * requests, settings screens, and the helpers for context, intent extras and resource ids. setUp
 * first creates a game activity, which makes it UnityPlayer.currentActivity, and then takes the
 * shared AndroidAPI. Each test therefore starts with a current activity in place.
 */
package com.mivivia.core.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.mivivia.alittlelost.R;
import com.mivivia.core.notifications.PushUtils;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The game's calls on AndroidAPI and the helpers. */
@RunWith(RobolectricTestRunner.class)
public class AndroidAPITest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Application app;
    private Activity activity;
    private AndroidAPI api;

    @Before
    public void setUp() {
        // Must come before the calls under test: onCreate makes this activity
        // UnityPlayer.currentActivity, where permission requests go and from which the helpers'
        // context comes.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
        api = AndroidAPI.SharedInstance();
    }

    @Test
    public void secondListenerReplacesTheFirst() {
        api.SetListener("First");
        api.SetListener("Second");
        // Read back through the static GetListener; the later SetListener wins.
        assertEquals("Second", AndroidAPI.GetListener());
    }

    @Test
    public void hasPermissionFollowsTheGrant() {
        // Nothing is granted by default, so the first check is false; null and empty names also
        // report false rather than throwing.
        assertFalse(api.HasPermission(CAMERA));
        shadowOf(app).grantPermissions(CAMERA);
        assertTrue(api.HasPermission(CAMERA));
        assertFalse(api.HasPermission(null));
        assertFalse(api.HasPermission(""));
    }

    @Test
    public void requestPermissionAsksOnTheCurrentActivityOnlyWhenNotGranted() {
        api.RequestPermission(CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
        // Building a second activity makes it current, so any further request would be recorded on
        // next; with CAMERA granted and a null name, none is.
        Activity next = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        shadowOf(app).grantPermissions(CAMERA);
        api.RequestPermission(CAMERA);
        api.RequestPermission(null);
        assertNull(shadowOf(next).getLastRequestedPermission());
    }

    @Test
    public void openSettingsStartsTheScreenAsANewTask() {
        api.OpenSettings(Settings.ACTION_WIFI_SETTINGS);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getAction());
        // FLAG_ACTIVITY_NEW_TASK must be set, which Android requires when an activity is started
        // from a non-activity context.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(started.getData());
        // A null action falls back to the general settings screen.
        api.OpenSettings(null);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        api.OpenSettings(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Only the application details screen gets data: the package URI of this app.
        assertEquals("package:com.mivivia.alittlelost", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void helpersGiveContextStringExtrasAndResourceIds() {
        assertSame(app, UnityUtils.GetUnityContext());
        assertSame(app, PushUtils.GetUnityContext());
        Intent intent = new Intent().putExtra("tid", "5").putExtra("count", 3);
        // Only string extras are kept: the int count is dropped, so an intent with tid 5 and count
        // 3 gives {"tid":"5"}.
        assertEquals("{\"tid\":\"5\"}", UnityUtils.GetParametersFromIntent(intent));
        assertEquals("{\"tid\":\"5\"}", PushUtils.GetParametersFromIntent(intent));
        assertEquals("{}", PushUtils.GetParametersFromIntent(new Intent()));
        String pkg = app.getPackageName();
        for (int id : new int[] {UnityUtils.GetResourceIdByName(pkg, "drawable", "icon_status"),
                PushUtils.GetResourceIdByName(pkg, "drawable", "icon_status")}) {
            assertEquals(R.drawable.icon_status, id);
        }
        // The expected misses differ: a name under the wrong type gives 0, while an unknown string
        // name or an unknown package gives -1.
        assertEquals(0, UnityUtils.GetResourceIdByName(pkg, "layout", "icon_status"));
        assertEquals(-1, UnityUtils.GetResourceIdByName(pkg, "string", "no_such_string"));
        assertEquals(-1, PushUtils.GetResourceIdByName("no.such.app", "string", "push_generic_message_title"));
        // With no current activity, both helpers return null instead of a context.
        UnityPlayer.currentActivity = null;
        assertNull(UnityUtils.GetUnityContext());
        assertNull(PushUtils.GetUnityContext());
    }
}
