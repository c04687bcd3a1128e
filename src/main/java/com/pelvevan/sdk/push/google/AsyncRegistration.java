/*
 * Runs the blocking GCM register call off the main thread and delivers the outcome to a
 * RegistrationCompletion on the main thread.
 */
package com.pelvevan.sdk.push.google;

import android.os.AsyncTask;

import com.pelvevan.sdk.general.AMLogger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class AsyncRegistration extends AsyncTask<Void, Void, String> {

    private static final String TAG = "AM_AsyncRegistration";

    private GoogleCloudMessaging googleCloudMessaging;
    private String senderId;
    private RegistrationCompletion completion;

    public AsyncRegistration(GoogleCloudMessaging googleCloudMessaging, String senderId) {
        this.senderId = senderId;
        this.googleCloudMessaging = googleCloudMessaging;
    }

    public void setCompletion(RegistrationCompletion completion) {
        this.completion = completion;
    }

    @Override
    protected String doInBackground(Void... params) {

        String responseRegistrationId = null;

        // A missing GCM instance is reported the same way as a failed registration: null goes to
        // onPostExecute.
        if (googleCloudMessaging == null) {
            AMLogger.e(TAG, "GoogleCloudMessaging is null");
            return null;
        }

        try {
            // An IOException leaves the id null, and onPostExecute turns that into a failure.
            responseRegistrationId = googleCloudMessaging.register(senderId);
        } catch (IOException e) {
            AMLogger.e(TAG, "error: " + e.getMessage());
        }

        return responseRegistrationId;
    }

    @Override
    protected void onPostExecute(String responseRegistrationId) {

        // Without a listener the result is dropped.
        if (completion == null) {
            return;
        }

        // Null and empty ids both count as failure; only a non-empty id reaches success.
        if (responseRegistrationId == null || responseRegistrationId.isEmpty()) {
            completion.failed();
        } else {
            completion.success(responseRegistrationId);
        }

        super.onPostExecute(responseRegistrationId);
    }
}
