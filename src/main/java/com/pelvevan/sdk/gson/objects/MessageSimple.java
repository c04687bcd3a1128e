package com.pelvevan.sdk.gson.objects;

/**
 * A push with only a title and a message.
 */
public class MessageSimple extends MessageBase
{
}
