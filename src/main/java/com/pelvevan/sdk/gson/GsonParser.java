/*
 * Turns a push payload in JSON into an IPushMessage. Gson parses the text twice: first into
 * MessageBase only to read its type, then again into the subclass that type selects, which
 * getIPushMessage wraps in the matching push message class. A null result means the parsed base or
 * its type was null, or the type maps to no class; malformed JSON is not caught here.
 */
package com.pelvevan.sdk.gson;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.objects.MessageBase;
import com.pelvevan.sdk.gson.objects.MessageBigText;
import com.pelvevan.sdk.gson.objects.MessageSimple;
import com.pelvevan.sdk.push.google.messages.IPushMessage;
import com.pelvevan.sdk.push.google.messages.PushMessageBigText;
import com.pelvevan.sdk.push.google.messages.PushMessageSimple;
import com.google.gson.Gson;

public class GsonParser
{
    private static final String TAG = "AM_GsonParser";

    public static IPushMessage getMessage(final String json)
    {
        AMLogger.i(TAG, "push json: " + json);

        final Gson gson = new Gson();
        // First pass: only the fields declared on MessageBase are filled, which is enough to read
        // the type that picks the concrete class.
        final MessageBase base = gson.fromJson(json, MessageBase.class);

        final Class<? extends MessageBase> messageClass = getMessageClass(base);
        if (messageClass == null)
        {
            AMLogger.e(TAG, "messageClass is null");
            return null;
        }

        // Second pass over the same text, so fields declared only on the chosen subclass are
        // filled too.
        final MessageBase message = gson.fromJson(json, messageClass);

        return getIPushMessage(message);
    }

    private static Class<? extends MessageBase> getMessageClass(final MessageBase base)
    {
        if (base == null || base.getType() == null)
        {
            return null;
        }

        Class<? extends MessageBase> messageClass = null;

        switch (base.getType())
        {
            case simple:
                messageClass = MessageSimple.class;
                break;

            case bigtext:
                messageClass = MessageBigText.class;
                break;

            // Any other type value leaves the class null, which getMessage logs and turns into a
            // null result.
            default:
                break;
        }

        AMLogger.i(TAG, "messageClass: " + messageClass);
        return messageClass;
    }

    private static IPushMessage getIPushMessage(final MessageBase base)
    {
        if (base == null)
        {
            AMLogger.e(TAG, "PushMessage is null!");
            return null;
        }

        IPushMessage message = null;

        switch (base.getType())
        {
            case simple:
                // The cast matches because getMessageClass chose the class from this same type
                // value.
                message = new PushMessageSimple((MessageSimple) base);
                break;

            case bigtext:
                message = new PushMessageBigText((MessageBigText) base);
                break;

            default:
                break;
        }

        AMLogger.i(TAG, "getMessage: " + message);
        return message;
    }
}
