package com.pelvevan.sdk.gson.objects;

import com.pelvevan.sdk.push.google.messages.PushMessageType;
import com.google.gson.annotations.SerializedName;

/**
 * Fields every push JSON carries; the type tells GsonParser which message class to read.
 */
public class MessageBase
{
    /**
     * Gson maps the "type" string to a constant by name; an unknown string reads as null.
     */
    private PushMessageType type;
    private String title;
    private String message;
    /**
     * Stays 0 when the push JSON has no "message_id".
     */
    @SerializedName("message_id")
    private int messageId;

    public PushMessageType getType()
    {
        return type;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    public int getMessageId()
    {
        return messageId;
    }
}
