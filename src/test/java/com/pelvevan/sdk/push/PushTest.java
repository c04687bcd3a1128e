/*
 * Exercises the push side against AdServerStub and Robolectric's shadows: manifest checks in
 * GCMUtils, registering and uploading the token through registerForRemoteNotifications, reuse of a
 * stored id, startSession's argument checks, and RECEIVE broadcasts turning into notifications. A
 * push is broadcast, and the host's receiver must start GcmIntentService while holding a wake
 * lock. runStartedService then runs that service by hand and waits for the lock to be released,
 * which the service does in its finally block after processing. Message ids must grow: a push
 * whose id is not above GCMUtils.getMessageId is dropped.
 */
package com.pelvevan.sdk.push;

import static com.pelvevan.sdk.SdkTestSupport.countCalls;
import static com.pelvevan.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.pelvevan.example.ExampleActivity;
import com.pelvevan.sdk.SdkTestSupport;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.push.gcm.GcmIntentService;
import com.pelvevan.stubs.adserver.AdServerStub;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private AdServerStub server;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** GCM's RECEIVE broadcast with the push JSON, run through the host's receiver and service. */
    private void receive(String json) throws Exception {
        // The push JSON travels in the showNotification extra, which PushMessagesFactory reads.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("showNotification", json);
        app.sendBroadcast(push);
        runStartedService();
    }

    private void runStartedService() throws Exception {
        // Idling delivers the broadcast, so the receiver's start request is recorded before it is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // A lock still held here shows the receiver acquired it before starting the service.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        // The lock is released only after onHandleIntent has run on the IntentService's worker
        // thread, so its release means the notification is already posted.
        assertTrue(waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld()));
    }

    private String lastUploaded(String param) {
        // reduce keeps the last match, giving the most recent upload; get throws if there was
        // none.
        return server.getCalls().stream().filter(call -> call.method.equals("registerForRemoteNotifications"))
                .reduce((first, second) -> second).get().params.getAsJsonObject().get(param).getAsString();
    }

    @Test
    public void theHostManifestPassesVerification() {
        SdkTestSupport.hostActivity();
        PushService.getInstance();

        // The activity class, icon and application name all come from the host's manifest and
        // resources.
        assertEquals(ExampleActivity.class, GCMUtils.getInstance().getActivityClass());
        assertEquals(android.R.drawable.ic_dialog_info, GCMUtils.getInstance().getIconId());
        assertEquals("PelveVan Example", GCMUtils.getInstance().getApplicationName());
    }

    @Test
    public void theHostRegistersAndUploadsItsToken() throws Exception {
        SdkTestSupport.hostActivity();
        // setup runs onCreate, which configures the SDK and starts the push session with
        // SENDER_ID; exactly one upload is expected.
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        try {
            assertTrue(waitFor(() -> countCalls(server, "registerForRemoteNotifications") == 1));
            String token = GCMUtils.getInstance().getRegistrationId();
            assertTrue(token, token.startsWith("gcm-"));

            AdServerStub.Call call = server.getCalls().stream()
                    .filter(c -> c.method.equals("registerForRemoteNotifications")).findFirst().get();
            JsonObject params = call.params.getAsJsonObject();
            assertEquals(token, params.get("token").getAsString());
            assertEquals(PelveVanSdk.getUUID(), params.get("uid").getAsString());
            assertEquals("1.0", params.get("app_version").getAsString());
            assertEquals("0.0.4", params.get("sdk_version").getAsString());
            assertEquals(PelveVanSdk.getLanguageCode(), params.get("lang_code").getAsString());
            assertEquals(TimeZone.getDefault().getID(), params.get("timezone_name").getAsString());
            // The app id is ExampleActivity.APP_ID, the one onCreate passed to configure.
            assertEquals(ExampleActivity.APP_ID, call.appId);
        } finally {
            host.destroy();
        }
    }

    @Test
    public void aStoredIdIsReusedUnlessTheAppVersionChanged() throws Exception {
        SdkTestSupport.hostActivity();
        PelveVanSdk.configure("app-1", "key-1");
        PushService push = PushService.getInstance();
        // A stored id before the first session is uploaded as it is, with no new registration.
        GCMUtils.getInstance().storeRegistrationId("stored-token");

        push.startSessionWithSenderId("123");
        assertTrue(waitFor(() -> countCalls(server, "registerForRemoteNotifications") == 1));
        assertEquals("stored-token", lastUploaded("token"));

        // Overwrites the stored appVersion with 0, a version other than the current one, so the
        // next session registers again instead of reusing the stored token.
        PelveVanSdk.getContext().getSharedPreferences("ExampleActivity", Context.MODE_PRIVATE).edit().putInt("appVersion", 0).commit();
        push.setCurrentLanguage("de");
        push.startSessionWithSenderId("123");
        assertTrue(waitFor(() -> countCalls(server, "registerForRemoteNotifications") == 2));
        assertEquals("de", lastUploaded("lang_code"));
        String token = lastUploaded("token");
        assertTrue(token, token.startsWith("gcm-"));
        // The new token replaces the stored one, and the same value is the one uploaded.
        assertEquals(token, GCMUtils.getInstance().getRegistrationId());
    }

    @Test
    public void aMissingIdIsRefused() {
        SdkTestSupport.hostActivity();
        PushService push = PushService.getInstance();
        // An empty sender id, a null API key and an empty app id are each refused with
        // NullPointerException.
        assertThrows(NullPointerException.class, () -> push.startSession("app-1", "key-1", ""));
        assertThrows(NullPointerException.class, () -> push.startSession("app-1", null, "123"));
        assertThrows(NullPointerException.class, () -> push.startSession("", "key-1", "123"));
    }

    @Test
    public void simpleAndBigTextPushesBecomeNotifications() throws Exception {
        SdkTestSupport.hostActivity();
        PushService.getInstance();

        // This push has no title, so the notification's title falls back to the application name
        // (asserted below).
        receive("{\"type\":\"simple\",\"message\":\"Hello\",\"message_id\":1}");
        receive("{\"type\":\"bigtext\",\"title\":\"Sale\",\"message\":\"Short\",\"message_id\":2,"
                + "\"big_title\":\"Big sale\",\"big_message\":\"All the details\"}");

        assertEquals(2, notifications().size());
        Notification simple = notifications().get(0);
        assertEquals("PelveVan Example", simple.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Hello", simple.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(simple.contentIntent).getSavedIntent();
        assertEquals(ExampleActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens the host activity with kAMRichMediaPushAction set to
        // true.
        assertTrue(open.getBooleanExtra("kAMRichMediaPushAction", false));

        Notification bigText = notifications().get(1);
        assertEquals("Sale", bigText.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Big sale", bigText.extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString());
        assertEquals("All the details", bigText.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // The content intent carries the short message, not the big text.
        assertEquals("Short", shadowOf(bigText.contentIntent).getSavedIntent().getStringExtra("kAMRichMediaPushMessage"));
    }

    @Test
    public void eachNotificationOpensWithItsOwnMessage() throws Exception {
        SdkTestSupport.hostActivity();
        PushService.getInstance();
        String[] messages = {"One", "Two", "Three", "Four"};
        for (int id = 1; id <= 4; id++) {
            // Ids 1 to 4 rise; the first two are simple and the last two bigtext. Every
            // notification must keep its own message, which would fail if later pushes replaced
            // the extras of an earlier notification's intent.
            receive("{\"type\":\"" + (id < 3 ? "simple" : "bigtext") + "\",\"message\":\"" + messages[id - 1] + "\",\"message_id\":" + id + "}");
        }

        for (int i = 0; i < 4; i++) {
            assertEquals(messages[i], shadowOf(notifications().get(i).contentIntent).getSavedIntent().getStringExtra("kAMRichMediaPushMessage"));
        }
    }

    @Test
    public void aPushThatIsNotNewerThanTheLastIsDropped() throws Exception {
        SdkTestSupport.hostActivity();
        PushService.getInstance();

        // Id 5 shows, a second 5 and then 4 are not newer, and the unknown type with id 9 yields
        // no message. Only one notification appears, and the stored id stays 5 because the unknown
        // push never advanced it.
        receive("{\"type\":\"simple\",\"message\":\"First\",\"message_id\":5}");
        receive("{\"type\":\"simple\",\"message\":\"Again\",\"message_id\":5}");
        receive("{\"type\":\"simple\",\"message\":\"Older\",\"message_id\":4}");
        receive("{\"type\":\"unknown\",\"message\":\"Other\",\"message_id\":9}");

        assertEquals(1, notifications().size());
        assertEquals(5, GCMUtils.getInstance().getMessageId());
    }

    @Test
    public void aPushBeforeTheSdkIsSetUpStillShows() throws Exception {
        // No SDK set-up at all: GcmIntentService gives GCMUtils the application context itself,
        // and the title comes from the JSON.
        receive("{\"type\":\"simple\",\"title\":\"Early\",\"message\":\"Before set-up\",\"message_id\":1}");

        assertEquals(1, notifications().size());
        assertEquals("Early", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void aTestSessionShowsATestNotification() throws Exception {
        SdkTestSupport.hostActivity();
        // startTestSession starts GcmIntentService itself, so runStartedService runs it just as
        // for a received push, and the notification carries the fixed test text.
        PushService.getInstance().startTestSession(3);
        runStartedService();

        assertEquals(1, notifications().size());
        assertEquals("Test message for empty", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
