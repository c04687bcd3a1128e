package com.pelvevan.sdk.gson.objects;

import com.google.gson.annotations.SerializedName;

/**
 * A push that also carries the title and text of the expanded notification.
 */
public class MessageBigText extends MessageBase
{
    /**
     * Null when the push JSON lacks the key; a "bigtext" push may carry neither.
     */
    @SerializedName("big_title")
    private String bigTitle;
    @SerializedName("big_message")
    private String bigMessage;

    public String getBigTitle()
    {
        return bigTitle;
    }

    public String getBigMessage()
    {
        return bigMessage;
    }
}
