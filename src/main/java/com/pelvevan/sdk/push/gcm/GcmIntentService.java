package com.pelvevan.sdk.push.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.push.GCMUtils;
import com.pelvevan.sdk.push.google.messages.IPushMessage;

/**
 * Started by GcmBroadcastReceiver for each push: turns the intent's extras into a message, lets it
 * show its notification and then releases the receiver's wake lock.
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = "AM_GcmIntentService";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // A push can start the app before the host has set the SDK up.
            if (GCMUtils.getInstance().getContext() == null) {
                // The application context, as this service's own ends once the intent is handled.
                GCMUtils.getInstance().setContext(getApplicationContext());
                GCMUtils.getInstance().verify();
            }

            // Null when the extras hold no message of a known type.
            IPushMessage message = new PushMessagesFactory().getPushMessage(intent.getExtras());
            if (message != null) {
                message.process(this);
            } else {
                AMLogger.e(TAG, "push message not found in intent: " + intent);
            }
        } finally {
            // In finally so the receiver's wake lock is released even when reading or showing the
            // message throws.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
