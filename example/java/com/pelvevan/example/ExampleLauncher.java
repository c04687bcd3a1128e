/*
 * Runs the example host activity through the SDK's whole flow on Robolectric and prints what each
 * stage produced. It starts an AdServerStub unless a JSON-RPC URL is already set, creates the
 * activity, and then waits in turn for the install flag, a stored push registration id, a settled
 * image cache, a banner show and tap, and a test push notification. Every wait goes through
 * runUntil, which idles the main looper and polls a condition; step turns a timeout into an
 * IllegalStateException that names the missing stage. The listener appends its callbacks to the
 * shared answers list, which runHost reads to choose its banner branch and, after destroy, to
 * report what show answers.
 */
package com.pelvevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.push.GCMUtils;
import com.pelvevan.sdk.push.PushService;
import com.pelvevan.sdk.push.gcm.GcmIntentService;
import com.pelvevan.sdk.richmedia.AMRichMedia;
import com.pelvevan.sdk.richmedia.AMRichMediaActivity;
import com.pelvevan.stubs.adserver.AdServerStub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host app on Robolectric, Android's host here, against the stand-in ad
 * server, does the host's part (the device, the user's taps, Android running the services) and
 * prints what each step of the SDK gives.
 *
 * mvn -B test -Dtest=ExampleLauncher [-Dexample.banners=FILE]
 *     [-Dpelvevan.jsonrpc.url=URL of a stand-in server started on its own]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    /**
     * Listener callbacks in the order they arrive, as text. runHost looks in it for "showing()"
     * and clears it before the last show, so the final print holds only what the SDK answered
     * after destroy.
     */
    private final List<String> answers = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records each callback as its call text, for example completion(true, false) for a success
     * without a click.
     */
    private final AMRichMedia.AMRichMediaCompletionListener listener = new AMRichMedia.AMRichMediaCompletionListener() {
        @Override
        public void showing() {
            answers.add("showing()");
        }

        @Override
        public void completion(boolean success, boolean clickAction) {
            answers.add("completion(" + success + ", " + clickAction + ")");
        }
    };

    /** Lets the main looper and the background work run until the condition holds; false after ten seconds. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds from the call. Each round first runs the tasks posted to the
        // main looper, so a result posted there is visible to the condition, then sleeps 20 ms so
        // other threads can progress. That gives at most a few hundred rounds before false.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * A timeout ends the run with the stage's name, for example "the example stopped: no push
     * registration".
     */
    private static void step(String what, BooleanSupplier condition) throws InterruptedException {
        if (!runUntil(condition)) {
            throw new IllegalStateException("the example stopped: no " + what);
        }
    }

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = null;
        // Starts its own server only when no URL was given on the command line; the banners file
        // defaults to the example's banners.json.
        if (System.getProperty("pelvevan.jsonrpc.url") == null) {
            File banners = new File(System.getProperty("example.banners", "example/banners/banners.json"));
            server = AdServerStub.start(0, banners);
            // Points the SDK's JSON-RPC calls at the server just started, before the activity's
            // onCreate makes its first call.
            System.setProperty("pelvevan.jsonrpc.url", server.getUrl());
            print("ad server stand-in at " + server.getUrl() + " with " + banners);
        }
        try {
            runHost();
        } finally {
            // The property is cleared only when this run set it, so a URL passed with -D is left
            // as it was.
            if (server != null) {
                System.clearProperty("pelvevan.jsonrpc.url");
                server.stop();
            }
        }
    }

    private void runHost() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Gives the device an ANDROID_ID before the activity's onCreate runs the SDK set-up.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        // setup() carries the activity through create, start and resume, so configure and both
        // session starts in onCreate have already run when the first step begins.
        ActivityController<ExampleActivity> host = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = host.get();
        print("ExampleActivity created: uid " + PelveVanSdk.getUUID() + ", openUdid " + PelveVanSdk.getOpenUDID());

        step("install report", () -> activity.getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE)
                .getBoolean("kAMTrackInstallKey", false));
        print("install reported: kAMTrackInstallKey is set");

        // A non-empty registration id means registration finished and the token was stored.
        step("push registration", () -> !GCMUtils.getInstance().getRegistrationId().isEmpty());
        print("push token stored: " + GCMUtils.getInstance().getRegistrationId());

        // The download pass is over once images are there, no .tmp file is left and the listing
        // stays the same for a second; a banner whose image failed has fewer files.
        String[] listing = {""};
        // One-element arrays because the lambda may only capture effectively final locals. They
        // keep the previous listing and the time it last changed. The first poll that finds files
        // resets changed, so at least one more second of identical listings must pass before the
        // step succeeds.
        long[] changed = {System.currentTimeMillis()};
        step("banner images", () -> {
            String[] names = new File(PelveVanSdk.getCacheDirectory()).list();
            Arrays.sort(names);
            String now = String.join(", ", names);
            if (!now.equals(listing[0])) {
                listing[0] = now;
                changed[0] = System.currentTimeMillis();
            }
            return !now.isEmpty() && !now.contains(".tmp") && System.currentTimeMillis() - changed[0] > 1000;
        });
        print("banner images in the cache: " + listing[0]);

        activity.showBanner(listener);
        // The result is not checked: if nothing arrives within ten seconds, answers stays empty,
        // lacks "showing()", and the no-banner branch prints.
        runUntil(() -> !answers.isEmpty());
        if (!answers.contains("showing()")) {
            print("no banner was shown: the banner chosen has no images; listener: " + answers);
        } else {
            // Takes the intent the SDK started for AMRichMediaActivity and reads the banner id and
            // image extension from its extras.
            Intent shown = shadowOf(activity).getNextStartedActivity();
            print("banner shown: id " + shown.getIntExtra(AMRichMediaActivity.CONTENT_ID_KEY, 0)
                    + ", extension " + shown.getStringExtra(AMRichMediaActivity.EXTENSION_KEY) + "; listener: " + answers);

            // Builds the banner screen from that same intent. The lookups below follow its view
            // tree: the content view's first child, that child's first child group, and inside it
            // the image.
            AMRichMediaActivity screen = Robolectric.buildActivity(AMRichMediaActivity.class, shown).setup().get();
            ViewGroup parent = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
            ImageView image = (ImageView) ((ViewGroup) parent.getChildAt(0)).getChildAt(0);
            print("banner screen shows a " + ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() + "x"
                    + ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() + " image and a close button");

            image.performClick();
            // peek leaves the started intent in place, so getNextStartedActivity in the print can
            // still take it and show its data URI.
            step("redirect", () -> shadowOf(activity).peekNextStartedActivity() != null);
            print("tap on the image; listener: " + answers + "; opened " + shadowOf(activity).getNextStartedActivity().getData());
        }

        // Uses an id one above the last stored message id, because a push whose id is not newer is
        // dropped.
        PushService.getInstance().startTestSession(GCMUtils.getInstance().getMessageId() + 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run started services by itself. The idle queues the start request,
        // and the service is then built from that intent and its start command run by hand; the
        // notification is then awaited because IntentService handles the intent off the calling
        // thread.
        Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        step("notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        print("test push posted a notification: title '" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + "', text '" + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + "'");

        // Destroying the host runs PelveVanSdk.onDestroy. The listener list is cleared so the
        // print shows only what show reports after that.
        host.destroy();
        answers.clear();
        activity.showBanner(listener);
        print("ExampleActivity destroyed; show now answers " + answers);
    }
}
