package com.pelvevan.sdk.push.google.messages;

import android.content.Context;

/**
 * A push message read from its JSON that can show itself as a notification.
 */
public interface IPushMessage {

    /**
     * The given context posts the notification; GcmIntentService passes itself.
     */
    void process(Context context);

    PushMessageType getType();
}
