/*
 * Static helpers for the native plugin. They return the Unity activity's application context, turn
 * an Intent's String extras into a JSON string, and find a resource ID by reflection over the
 * app's generated R class.
 */
package com.mivivia.core.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class UnityUtils {
    private static final String TAG = UnityUtils.class.getSimpleName();

    public static Context GetUnityContext() {
        // Returns null when Unity has no current activity. Otherwise it returns the application
        // context rather than the activity itself.
        return UnityPlayer.currentActivity == null ? null : UnityPlayer.currentActivity.getApplicationContext();
    }

    /**
     * Copies only String-valued extras and just logs the keys of the others. For extras tid="5"
     * and count=3 the result is {"tid":"5"}. A JSONException ends the loop, and whatever was
     * collected so far is returned.
     */
    public static String GetParametersFromIntent(Intent intent)
    {
        JSONObject paramsJson = new JSONObject();
        Bundle bundle = intent.getExtras();
        String key;
        try {
            for (Iterator<String> iterator = bundle.keySet().iterator(); iterator.hasNext();)
            {
                key = iterator.next();
                Object value = bundle.get(key);
                if (value instanceof String)
                {
                    paramsJson.put(key, bundle.getString(key));
                }
                Log.d(TAG, "Intent Extra key: "+key);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramsJson.toString();
    }


    /**
     * Finds the nested class of <packageName>.R whose name after the $ equals className, e.g.
     * R$string for "string", and reads its static int field called name. Returns 0 when no nested
     * class matches and -1 when anything throws, such as a missing R class or a missing field.
     */
    public static int GetResourceIdByName(String packageName, String className, String name) {
        int id = 0;
        try {
            for( int i = 0; i < Class.forName(packageName + ".R").getClasses().length ; i++ ) {

                if(Class.forName(packageName + ".R").getClasses()[i].getName().split("\\$")[1].equals(className)) {

                    if( Class.forName(packageName + ".R").getClasses()[i] != null ) {

                        id = Class.forName( packageName + ".R").getClasses()[i].getField(name).getInt(Class.forName( packageName + ".R").getClasses()[i]);
                    } 
                    break;
                }

            }
        } catch( Exception e ) {
            id = -1;
        }
        return id;
    }
}
