/*
 * Plain stand-in for the Google Cloud Messaging client of Play services (not served by Maven
 * Central, and its service can't be reached here): register answers a token derived from the
 * app and the sender ids instead of asking Google's servers.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        String name = context.getPackageName() + ":" + Arrays.toString(senderIds);
        // The same package and sender ids always yield the same token here.
        return "gcm-" + UUID.nameUUIDFromBytes(name.getBytes()).toString().replace("-", "");
    }
}
