package com.pelvevan.sdk;

import android.provider.Settings;

import com.pelvevan.example.ExampleActivity;
import com.pelvevan.example.ExampleLauncher;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.push.GCMUtils;
import com.pelvevan.sdk.push.PushService;
import com.pelvevan.sdk.richmedia.AMRichMedia;
import com.pelvevan.stubs.adserver.AdServerStub;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * What the tests share: the stand-in ad server with the example's banners, a fresh SDK for each
 * test (its singletons outlive a test in Robolectric's sandbox), and waiting for background work.
 */
public final class SdkTestSupport {

    public static final File EXAMPLE_BANNERS = new File("example/banners/banners.json");

    private SdkTestSupport() {
    }

    /** Starts the stand-in server (with the example's banners) and points the SDK at it, with the SDK's singletons reset. */
    public static AdServerStub startServer() throws Exception {
        return startServer(EXAMPLE_BANNERS);
    }

    public static AdServerStub startServer(File banners) throws Exception {
        // Static fields outlive a test in Robolectric's sandbox, so each class's "instance" field
        // is nulled by reflection. Renaming that field breaks this.
        for (Class<?> singleton : new Class<?>[] {AMRichMedia.class, PushService.class, GCMUtils.class}) {
            Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AdServerStub server = AdServerStub.start(0, banners);
        // The SDK sends its JSON-RPC calls to this URL, whatever URL a caller passes.
        System.setProperty("pelvevan.jsonrpc.url", server.getUrl());
        return server;
    }

    public static void stopServer(AdServerStub server) {
        // Cleared so a later test doesn't send to a stopped server.
        System.clearProperty("pelvevan.jsonrpc.url");
        server.stop();
    }

    /** The host activity, not yet created, on a device with an ANDROID_ID, set as the SDK's context. */
    public static ExampleActivity hostActivity() {
        // get() without setup(), so onCreate hasn't run and no configure or session has started.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).get();
        // The ANDROID_ID is set before setContext so the SDK's identity values can be formed.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        PelveVanSdk.setContext(activity);
        return activity;
    }

    /** Runs the main looper and background work until the condition holds; false after ten seconds. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        return ExampleLauncher.runUntil(condition);
    }

    public static long countCalls(AdServerStub server, String method) {
        return server.getCalls().stream().filter(call -> call.method.equals(method)).count();
    }
}
