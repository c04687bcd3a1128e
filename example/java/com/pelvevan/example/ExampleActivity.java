package com.pelvevan.example;

import android.app.Activity;
import android.os.Bundle;

import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.push.PushService;
import com.pelvevan.sdk.richmedia.AMRichMedia;

/**
 * The example host app: the calls a host app makes into the SDK, in its own lifecycle.
 */
public class ExampleActivity extends Activity {

    public static final String APP_ID = "example-app";
    public static final String API_KEY = "example-api-key";
    public static final String SENDER_ID = "123456789012";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK takes an Activity as its context and refuses an Application. It is set before
        // configure and before either session starts.
        PelveVanSdk.setContext(this);
        PelveVanSdk.enableSDKLogging();
        PelveVanSdk.configure(APP_ID, API_KEY);

        AMRichMedia.getInstance().startSession();
        PushService.getInstance().startSessionWithSenderId(SENDER_ID);
    }

    /**
     * What the host does when it wants a banner shown.
     */
    public void showBanner(AMRichMedia.AMRichMediaCompletionListener listener) {
        AMRichMedia.getInstance().show(listener);
    }

    @Override
    protected void onDestroy() {
        // The SDK is told first, before the activity itself is torn down.
        PelveVanSdk.onDestroy();
        super.onDestroy();
    }
}
