/*
 * Shows an expandable big-text notification for one parsed push message. process() drops messages
 * whose ids have already been seen and fills blank titles with the application name. It then
 * records the message id and a new notification id in GCMUtils and posts a notification that opens
 * the configured activity.
 */
package com.pelvevan.sdk.push.google.messages;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.gson.objects.MessageBigText;
import com.pelvevan.sdk.push.GCMUtils;
import com.pelvevan.sdk.richmedia.AMRichMedia;

public class PushMessageBigText implements IPushMessage
{
    private static final String TAG = "AM_BigTextPushMessage";
    private MessageBigText bigTextPushMessage;
    private int messageId;
    private String title;
    private String message;
    private String bigMessage;
    private String bigTitle;

    /**
     * With a null message the fields keep their defaults: id 0 and null strings.
     */
    public PushMessageBigText(MessageBigText pushMessage) {
        if (pushMessage == null) {
            AMLogger.e(TAG, "PushMessage is null!");
            return;
        }

        bigTextPushMessage = pushMessage;
        title = pushMessage.getTitle();
        message = pushMessage.getMessage();
        messageId = pushMessage.getMessageId();
        bigTitle = pushMessage.getBigTitle();
        bigMessage = pushMessage.getBigMessage();
    }

    @Override
    public void process(Context context) {

        // Only ids above the last stored one pass: with 5 stored, id 5 is dropped and id 6 is
        // shown.
        if (GCMUtils.getInstance().getMessageId() >= messageId) {
            AMLogger.e(TAG, "get message_id from json below message_id from preferences!");
            return;
        }

        // Returning here leaves the stored message id untouched, so the same id can still be shown
        // later.
        if (message == null || message.isEmpty()) {
            AMLogger.e(TAG, "Message is NULL. Don't show push notification");
            return;
        }

        if (title == null || title.isEmpty()) {
            title = GCMUtils.getInstance().getApplicationName();
            AMLogger.e(TAG, "Title is NULL. set default title");
        }

        if (bigTitle == null || bigTitle.isEmpty()) {
            bigTitle = GCMUtils.getInstance().getApplicationName();
            AMLogger.e(TAG, "BigTitle is NULL. set default bigTitle");
        }

        // The id is recorded before the notification is built, so any repeat of this id is ignored
        // from now on.
        GCMUtils.getInstance().storeMessageId(messageId);

        int iconId = GCMUtils.getInstance().getIconId();
        Class activityClass = GCMUtils.getInstance().getActivityClass();

        // The extras set the push-action flag to true and carry the short message text, not the
        // big one.
        Intent contentIntent = new Intent(context, activityClass);
        contentIntent.putExtra(AMRichMedia.kAMRichMediaPushAction, true);
        contentIntent.putExtra(AMRichMedia.kAMRichMediaPushMessage, message);

        // The message id as request code gives each notification its own PendingIntent, so a tap
        // opens the extras of the message tapped.
        PendingIntent contentPendingIntent =
                PendingIntent.getActivity(context, messageId, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The expanded view shows bigTitle and bigMessage, while the collapsed view uses title and
        // message.
        NotificationCompat.BigTextStyle bigTextStyle
                = new NotificationCompat.BigTextStyle().bigText(bigMessage).setBigContentTitle(bigTitle);


        // Auto-cancel removes the notification when it is tapped.
        NotificationCompat.Builder builder
                = new NotificationCompat.Builder(context)
                .setSmallIcon(iconId)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(bigTextStyle)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                .setContentIntent(contentPendingIntent);

        int notificationId = GCMUtils.getInstance().getNotificationId();
        // Incrementing the stored counter gives each notification a new id, so it is added beside
        // earlier ones instead of replacing them: stored 3 means this one posts as 4, and 4 is
        // stored.
        notificationId += 1;
        GCMUtils.getInstance().storeNotificationId(notificationId);

        AMLogger.i(TAG, "title: " + title + " message: " + message + " notificationId: " + notificationId);

        notificationManager.notify(notificationId, builder.build());
    }

    @Override
    public PushMessageType getType() {
        return bigTextPushMessage.getType();
    }
}
