/*
 * Static helpers for Android code running under Unity: they fetch the application context from
 * Unity's current activity, turn an intent's string extras into a JSON string, and look up a
 * resource id by reflection over a package's R class. The methods share no state and can be called
 * in any order.
 */
package com.mivivia.core.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class PushUtils
{
    private static final String TAG = PushUtils.class.getSimpleName();

    public static Context GetUnityContext()
    {
        // Yields null when Unity has no current activity, otherwise the application context rather
        // than the activity itself.
        return (UnityPlayer.currentActivity == null) ? null : UnityPlayer.currentActivity.getApplicationContext();
    }

    public static String GetParametersFromIntent(Intent intentToAnalyse)
    {
        JSONObject paramsJson = new JSONObject();
        Bundle extras = intentToAnalyse.getExtras();
        // An intent without extras yields an empty parameter object
        if (extras == null)
        {
            return paramsJson.toString();
        }

        try
        {
            for (String key: extras.keySet())
            {
                Object value = extras.get(key);
                // Only String extras reach the JSON; other types are just logged, so extras
                // {title:"Hi", count:3} give {"title":"Hi"}.
                if (value instanceof String)
                {
                    paramsJson.put(key, extras.getString(key));
                }

                Log.d(TAG, "Intent Extra key: " + key);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return paramsJson.toString();
    }

    public static int GetResourceIdByName(String packageName, String className, String resourceName)
    {
        int resourceId = 0;
        try
        {
            // Find the nested R class (e.g. R$drawable) and read the named field from it
            for (int i = 0; i < Class.forName(packageName + ".R").getClasses().length; ++i)
            {
                // Nested class names look like pkg.R$drawable, and the part after '$' is matched
                // against className.
                if (Class.forName(packageName + ".R").getClasses()[i].getName().split("\\$")[1].equals(className))
                {
                    if (Class.forName(packageName + ".R").getClasses()[i] != null)
                    {
                        resourceId = Class.forName(packageName + ".R").getClasses()[i].getField(resourceName).getInt(Class.forName(packageName + ".R").getClasses()[i]);
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Any reflection failure, such as a missing R class or field, gives -1, while no
            // matching nested class leaves 0.
            resourceId = -1;
        }

        return resourceId;
    }
}
