package com.pelvevan.sdk.push.google.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.objects.MessageSimple;
import com.pelvevan.sdk.push.GCMUtils;
import com.pelvevan.sdk.richmedia.AMRichMedia;

/*

    Класс, который хранит в себе переданные из Json данные, а так же содержит метод process(),
    показывающий нотификацию.

    Данный класс описывает простое пуш сообщение, которое содержит в себе только заголовок и текст сообщения.

 */

public class PushMessageSimple implements IPushMessage
{
    private static final String TAG = "AM_SimplePushMessage";

    private MessageSimple pushMessageSimple; // ссылка, хранящая в себе все данные, полученные из Json

    // ниже данные, которые нам понадобятся для выдачи нотификации
    private int messageId;
    private String title;
    private String message;

    public PushMessageSimple(MessageSimple messageSimple) {

        if (messageSimple == null) {
            AMLogger.e(TAG, "PushMessage is null");
            return;
        }

        pushMessageSimple = messageSimple;
        title = messageSimple.getTitle();
        message = messageSimple.getMessage();
        messageId = messageSimple.getMessageId();
    }

    @Override
    public void process(Context context)
    {
        // Only ids strictly greater than the last stored one are shown; duplicates and older
        // pushes are skipped. For example, with 7 stored, 7 is dropped and 8 is shown.
        if (GCMUtils.getInstance().getMessageId() >= messageId) {
            AMLogger.e(TAG, "get message_id from json below message_id from preferences!");
            return;
        }

        if (message == null || message.isEmpty()) {
            AMLogger.e(TAG, "Message is NULL. Don't show push notification");
            return;
        }

        // An empty or missing title falls back to the application name instead of blocking the
        // notification.
        if (title == null || title.isEmpty()) {
            title = GCMUtils.getInstance().getApplicationName();
            AMLogger.e(TAG, "Title is NULL. set default title");
        }

        // Stored only after validation passes, so a rejected push does not advance the last seen
        // id.
        GCMUtils.getInstance().storeMessageId(messageId);

        int iconId = GCMUtils.getInstance().getIconId();
        Class activityClass = GCMUtils.getInstance().getActivityClass();

        Intent contentIntent = new Intent(context, activityClass);
        contentIntent.putExtra(AMRichMedia.kAMRichMediaPushAction, true);
        contentIntent.putExtra(AMRichMedia.kAMRichMediaPushMessage, message);

        // The message id as request code gives each notification its own PendingIntent, so a new
        // push leaves the extras of earlier ones alone.
        PendingIntent contentPendingIntent =
                PendingIntent.getActivity(context, messageId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentPendingIntent);

        AMLogger.i(TAG, "finish title: " + title + " message: " + message);

        // The counter increments per notification so each gets its own id. For example, stored 0
        // gives id 1.
        int notificationId = GCMUtils.getInstance().getNotificationId();
        notificationId += 1;
        GCMUtils.getInstance().storeNotificationId(notificationId);

        AMLogger.i(TAG, "title: " + title + " message: " + message + " notificationId: " + notificationId);

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public PushMessageType getType() {

        // Throws if the constructor got null, because pushMessageSimple is then never set.
        return pushMessageSimple.getType();
    }
}
