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
        final MessageBase base = gson.fromJson(json, MessageBase.class);

        final Class zClass = getClass(base);
        if (zClass == null)
        {
            AMLogger.e(TAG, "zClass is null");
            return null;
        }

        final MessageBase zClassObj = (MessageBase) gson.fromJson(json, zClass);

        return getIPushMessage(zClassObj);
    }

    private static Class<?> getClass(final MessageBase base)
    {
        if (base == null || base.getType() == null)
        {
            return null;
        }

        Class<?> zClass = null;

        switch (base.getType())
        {
            case simple:
                zClass = MessageSimple.class;
                break;

            case bigtext:
                zClass = MessageBigText.class;
                break;

            default:
                break;
        }

        AMLogger.i(TAG, "zClass: " + zClass);
        return zClass;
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
