/*
 * Obtains a GCM registration id for the sender and reports it through a RegistrationCompletion.
 * start() reuses the id that GCMUtils has stored. Only when that id is empty does it register in
 * the background with AsyncRegistration, store the new id and then report it. The listener should
 * be set before start(), because the stored-id path answers at once on the calling thread.
 */
package com.pelvevan.sdk.push.google;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.push.GCMUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class AMGoogleMessaging {

    private static final String TAG = "AM_AMGoogleMessaging";

    private String senderId;
    private String registrationId;
    private GoogleCloudMessaging googleCloudMessaging;
    private RegistrationCompletion completion;

    public AMGoogleMessaging(String senderId) {
        this.senderId = senderId;
    }

    public void setCompletion(RegistrationCompletion completion) {
        this.completion = completion;
    }

    public void start() {

        googleCloudMessaging = GoogleCloudMessaging.getInstance(GCMUtils.getInstance().getContext());

        // Without Play Services nothing else happens, and neither callback runs.
        if (GCMUtils.getInstance().checkPlayServices()) {
            registrationId = GCMUtils.getInstance().getRegistrationId();

            if (registrationId.isEmpty()) {
                RegistrationCompletion registrationCompletion =
                        new RegistrationCompletion() {
                            @Override
                            public void success(String registrationId) {
                                AMLogger.e(TAG, "Registration with success: " + registrationId);

                                GCMUtils.getInstance().storeRegistrationId(registrationId);
                                // The id is stored before it is reported, so the next start()
                                // takes the cached path instead of registering again.
                                finishCompletion(registrationId);
                            }

                            @Override
                            public void failed() {
                                AMLogger.e(TAG, "Registration with error");
                                // The field is read when the callback fires, so a listener set
                                // after start() but before registration ends still gets the
                                // result.
                                if (completion != null) {
                                    completion.failed();
                                }
                            }
                        };

                AsyncRegistration registration = new AsyncRegistration(googleCloudMessaging, senderId);
                registration.setCompletion(registrationCompletion);
                registration.execute();
            } else {
                AMLogger.e(TAG, "REG_ID: " + registrationId);
                finishCompletion(registrationId);
            }
        }
    }

    private void finishCompletion(String registrationId) {
        if (completion != null) {
            completion.success(registrationId);
        }
    }
}
