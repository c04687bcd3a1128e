package com.pelvevan.sdk.push.google.messages;

/**
 * Values of the "type" key of a push JSON.
 */
public enum PushMessageType {
    /**
     * Constant names must match the JSON strings exactly, lower case included, as Gson maps by
     * name.
     */
    simple,
    bigtext
}
