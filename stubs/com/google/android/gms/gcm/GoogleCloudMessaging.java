// Stand-in for the push service's client library (play-services-gcm is not served and the push
// service is not rebuilt): it answers register and unregister as the service does, with the
// REGISTRATION broadcast to this app.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /** The registration id is made from this app's package and the sender ids. */
    public String register(String... senderIds) throws IOException {
        String app = context.getPackageName() + ":" + TextUtils.join(",", senderIds);
        String registrationId = UUID.nameUUIDFromBytes(app.getBytes(StandardCharsets.UTF_8)).toString();
        deliver("registration_id", registrationId);
        return registrationId;
    }

    public void unregister() throws IOException {
        deliver("unregistered", context.getPackageName());
    }

    private void deliver(String extra, String value) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        intent.setPackage(context.getPackageName());
        intent.addCategory(context.getPackageName());
        intent.putExtra(extra, value);
        context.sendOrderedBroadcast(intent, null);
    }
}
