package com.pelvevan.sdk.push.google;

/**
 * Told the outcome of a registration with Google messaging.
 */
public interface RegistrationCompletion {

    /**
     * Gets the id Google messaging gave; failed() carries no reason.
     */
    void success(String registrationId);

    void failed();
}
