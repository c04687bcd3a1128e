/*
 * Forwards each received push broadcast to GcmIntentService in this app and keeps the device awake
 * until that service has finished with it.
 */
package com.pelvevan.sdk.push.gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.pelvevan.sdk.general.AMLogger;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
    private static final String TAG = "AM_GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context,  Intent intent) {

        AMLogger.i(TAG, "call before startWakefulService");

        ComponentName componentName = new ComponentName(
                context.getPackageName(),
                GcmIntentService.class.getName());

        // The explicit component sends the same intent, extras included, to the service instead of
        // leaving it unaddressed.
        intent.setComponent(componentName);

        // The wake lock taken here stays held until the service passes this intent to
        // completeWakefulIntent.
        startWakefulService(context, intent);

        AMLogger.i(TAG, "call after startWakefulService");

        setResultCode(Activity.RESULT_OK);
    }
}
