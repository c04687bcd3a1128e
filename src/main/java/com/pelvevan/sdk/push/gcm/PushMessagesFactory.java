/*
 * Turns the extras of a push intent into a message object by parsing the JSON string stored under
 * the showNotification key.
 */
package com.pelvevan.sdk.push.gcm;

import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.GsonParser;
import com.pelvevan.sdk.push.google.messages.IPushMessage;

public class PushMessagesFactory
{
    private static final String TAG = "AM_PushMessagesFactory";

    public IPushMessage getPushMessage(Bundle bundle)
    {
        AMLogger.e(TAG, "this bundle is " + bundle);

        if (bundle != null) {
            if (bundle.containsKey("showNotification")) {
                String jsonValue = bundle.getString("showNotification");
                AMLogger.e(TAG, "jsonValue: " + jsonValue);
                return GsonParser.getMessage(jsonValue);
            }
            else
            {
                AMLogger.e(TAG, "bundle don't have push-action-notification");
            }
        }
        // Returns null both for a null bundle and for a bundle without that key, so callers must
        // check the result before using it.
        return null;
    }
}
