package com.pelvevan.sdk.richmedia;

import static com.pelvevan.sdk.SdkTestSupport.countCalls;
import static com.pelvevan.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.pelvevan.example.ExampleActivity;
import com.pelvevan.sdk.SdkTestSupport;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.stubs.adserver.AdServerStub;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RichMediaTest {

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private AdServerStub server;
    private ActivityController<ExampleActivity> host;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

    private final AMRichMedia.AMRichMediaCompletionListener listener = new AMRichMedia.AMRichMediaCompletionListener() {
        @Override
        public void showing() {
            heard.add("showing");
        }

        @Override
        public void completion(boolean success, boolean clickAction) {
            heard.add("completion " + success + " " + clickAction);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.destroy();
        }
        SdkTestSupport.stopServer(server);
    }

    private File cached(int bannerId, String orientation) {
        return new File(PelveVanSdk.getCacheDirectory(), bannerId + "_" + orientation + "_.png");
    }

    /** The example host app, created: its session has fetched the banners and their images. */
    private ExampleActivity startHost() throws Exception {
        SdkTestSupport.hostActivity();
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(waitFor(() -> cached(775, "landscape").exists() && cached(783, "landscape").exists()));
        return host.get();
    }

    /** Asks the host to show a banner and returns the intent of the banner screen it opens. */
    private Intent showBanner(ExampleActivity activity) throws Exception {
        activity.showBanner(listener);
        assertTrue(waitFor(() -> heard.contains("showing")));
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The banner screen's frame: the image container (image, close button) inside a dimmed parent. */
    private static ViewGroup screen(AMRichMediaActivity banner) {
        return (ViewGroup) ((ViewGroup) banner.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static ImageView image(AMRichMediaActivity banner) {
        return (ImageView) ((ViewGroup) screen(banner).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void theSessionCachesTheBannersAndDownloadsTheirImages() throws Exception {
        ExampleActivity activity = startHost();

        for (int id : new int[] {775, 783}) {
            assertTrue(cached(id, "portrait").isFile());
            assertFalse(new File(PelveVanSdk.getCacheDirectory(), id + "_portrait_.tmp").exists());
        }
        String cache = activity.getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE)
                .getString("kAMRichMediaCacheBannersKey", "");
        assertTrue(cache, cache.contains("\"bannerContentId\":775") && cache.contains("\"orientation\":\"allOrientation\""));
        assertEquals(1, countCalls(server, "richmedia.getBanners"));
    }

    @Test
    public void showOpensTheChosenBannerAndLogsTheShow() throws Exception {
        ExampleActivity activity = startHost();
        AMRichMedia.getInstance().setCurrentLanguage("fr");

        Intent intent = showBanner(activity);

        assertEquals(AMRichMediaActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("png", intent.getStringExtra(AMRichMediaActivity.EXTENSION_KEY));
        int bannerId = intent.getIntExtra(AMRichMediaActivity.CONTENT_ID_KEY, 0);
        assertTrue(waitFor(() -> countCalls(server, "richmedia.updateShowsCount") == 1));
        JsonObject params = server.getCalls().stream().filter(call -> call.method.equals("richmedia.updateShowsCount"))
                .findFirst().get().params.getAsJsonObject();
        assertEquals(String.valueOf(bannerId), params.get("bannerContentId").getAsString());
        assertEquals("fr", params.get("languageCode").getAsString());
        assertTrue(activity.getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE)
                .getStringSet("kAMRichMediaShownBannersKey", null).contains(String.valueOf(bannerId)));
        assertEquals(1, countCalls(server, "richmedia.ping"));
    }

    @Test
    public void aTapOnTheImageReportsAClickAndOpensTheRedirectUrl() throws Exception {
        ExampleActivity activity = startHost();
        Intent intent = showBanner(activity);
        int bannerId = intent.getIntExtra(AMRichMediaActivity.CONTENT_ID_KEY, 0);

        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        image(banner).performClick();

        assertTrue(banner.isFinishing());
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertTrue(heard.contains("completion true true"));
        Intent redirect = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, redirect.getAction());
        assertEquals("http://ads.adnetwork.example/click/redirect/229/1.0/" + bannerId + "?openUdid=" + PelveVanSdk.getOpenUDID(),
                redirect.getData().toString());
        assertTrue(activity.getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE)
                .getStringSet("kAMRichMediaClickedBannersKey", null).contains(String.valueOf(bannerId)));
        assertFalse(AMRichMedia.getInstance().isShowing());
    }

    @Test
    public void aTapOnAnInstalledBannerAppOpensItAndLogsTheClick() throws Exception {
        ExampleActivity activity = startHost();
        for (String app : new String[] {"com.example.app1", "com.example.app2"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            shadowOf(activity.getPackageManager()).installPackage(info);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            ComponentName main = new ComponentName(app, app + ".Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
        Intent intent = showBanner(activity);
        String bannerId = String.valueOf(intent.getIntExtra(AMRichMediaActivity.CONTENT_ID_KEY, 0));

        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        image(banner).performClick();

        assertTrue(waitFor(() -> countCalls(server, "richmedia.updateClicksCount") == 1));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(bannerId.equals("775") ? "com.example.app1" : "com.example.app2", opened.getComponent().getPackageName());
        assertEquals(bannerId, server.getCalls().stream().filter(call -> call.method.equals("richmedia.updateClicksCount"))
                .findFirst().get().params.getAsJsonObject().get("bannerContentId").getAsString());
    }

    @Test
    public void theCloseButtonBackKeyAndATapBesideTheImageEachClose() throws Exception {
        ExampleActivity activity = startHost();
        Intent intent = showBanner(activity);

        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        ViewGroup imageContainer = (ViewGroup) screen(banner).getChildAt(0);
        Bitmap image = ((BitmapDrawable) image(banner).getDrawable()).getBitmap();
        assertEquals(120, image.getWidth());
        assertEquals(200, image.getHeight());
        Bitmap close = ((BitmapDrawable) imageContainer.getChildAt(1).getBackground()).getBitmap();
        assertEquals(64, close.getWidth());

        imageContainer.getChildAt(1).performClick();
        assertTrue(banner.isFinishing());
        AMRichMediaActivity second = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        second.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(second.isFinishing());
        AMRichMediaActivity third = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        screen(third).performClick();

        assertTrue(waitFor(() -> heard.size() == 4));
        assertEquals(List.of("showing", "completion true false", "completion true false", "completion true false"), heard);
        assertFalse(AMRichMedia.getInstance().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void showIsRefusedWithoutASessionAndWithinTheTimeLimit() throws Exception {
        SdkTestSupport.hostActivity();
        AMRichMedia.getInstance().show(listener);
        assertEquals(List.of("completion false false"), heard);

        ExampleActivity activity = startHost();
        heard.clear();
        Intent intent = showBanner(activity);
        AMRichMedia.getInstance().show();
        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        screen(banner).performClick();
        assertTrue(waitFor(() -> heard.size() == 2));

        activity.showBanner(listener);
        assertEquals("completion false false", heard.get(2));
        assertEquals(1, countCalls(server, "richmedia.ping"));
    }

    @Test
    public void aTimeLimitOfZeroGivenAsAnIntLetsTheNextBannerShow() throws Exception {
        SdkTestSupport.hostActivity();
        PelveVanSdk.configure("app-1", "key-1");
        AMRichMedia.getInstance().startSessionWithOptions(Map.of(AMRichMedia.kAMRichmediaOptionTimeLimitKey, (Object) 0));
        ExampleActivity activity = startHost();
        Intent intent = showBanner(activity);
        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        screen(banner).performClick();
        assertTrue(waitFor(() -> heard.size() == 2));

        activity.showBanner(listener);
        assertTrue(waitFor(() -> heard.size() == 3));
        assertEquals("showing", heard.get(2));
    }

    @Test
    public void showAnswersFailureWithoutCachedBannersAndWhenThePingFails() throws Exception {
        server.setRawReply("");
        SdkTestSupport.hostActivity();
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(waitFor(() -> countCalls(server, "richmedia.getBanners") == 1));
        host.get().showBanner(listener);
        assertEquals(List.of("completion false false"), heard);

        host.destroy();
        server.setRawReply(null);
        ExampleActivity activity = startHost();
        server.stop();
        activity.showBanner(listener);
        assertTrue(waitFor(() -> heard.size() == 2));
        assertEquals("completion false false", heard.get(1));
    }

    @Test
    public void aChooserThatPicksNoBannerAnswersFailure() throws Exception {
        SdkTestSupport.stopServer(server);
        File data = temporaryFolder.newFile("banners.json");
        Files.writeString(data.toPath(), Files.readString(SdkTestSupport.EXAMPLE_BANNERS.toPath()).replace("if (!banners.length)", "if (banners.length)"));
        server = SdkTestSupport.startServer(data);
        SdkTestSupport.hostActivity();
        host = Robolectric.buildActivity(ExampleActivity.class).setup();
        assertTrue(waitFor(() -> !host.get().getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE)
                .getString("kAMRichMediaCacheJSFunctionKey", "").isEmpty()));

        host.get().showBanner(listener);
        assertTrue(waitFor(() -> !heard.isEmpty()));
        assertEquals(List.of("completion false false"), heard);
        assertEquals(1, countCalls(server, "richmedia.ping"));
    }

    @Test
    public void failedShowsAndClicksAreEachSentOnceMore() throws Exception {
        SdkTestSupport.hostActivity();
        PelveVanSdk.configure("app-1", "key-1");
        StringBuilder errors = new StringBuilder("[");
        for (int id = 1; id <= 4; id++) {
            errors.append(id > 1 ? "," : "").append("{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"error\":{\"code\":1,\"message\":\"busy\"}}");
        }
        server.setRawReply(errors.append("]").toString());
        AMRichMediaLogger logger = new AMRichMediaLogger();
        logger.logShowing(775, "en");
        logger.logShowing(783, "en");
        logger.logClick(775, "en");
        logger.logClick(783, "en");

        server.setRawReply(null);
        int before = server.getCalls().size();
        logger.sync();
        List<AdServerStub.Call> retry = server.getCalls().subList(before, server.getCalls().size());
        assertEquals(2, retry.stream().filter(call -> call.method.equals("richmedia.updateShowsCount")).count());
        assertEquals(2, retry.stream().filter(call -> call.method.equals("richmedia.updateClicksCount")).count());
    }

    @Test
    public void aLandscapeScreenShowsTheLandscapeImage() throws Exception {
        ExampleActivity activity = startHost();
        Intent intent = showBanner(activity);

        RuntimeEnvironment.setQualifiers("land");
        AMRichMediaActivity banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup().get();
        Bitmap image = ((BitmapDrawable) image(banner).getDrawable()).getBitmap();
        assertEquals(200, image.getWidth());
        assertEquals(120, image.getHeight());
    }

    @Test
    public void aPortraitSessionDownloadsOnlyPortraitImages() throws Exception {
        SdkTestSupport.hostActivity();
        PelveVanSdk.configure("app-1", "key-1");
        AMRichMedia.getInstance().startSessionWithOptions(Map.of(
                AMRichMedia.kAMRichMediaOptionOrientationKey, (Object) AMRichMedia.kAMRichMediaOptionOrientationPortrait));

        assertTrue(waitFor(() -> cached(775, "portrait").exists() && cached(783, "portrait").exists()));
        Thread.sleep(300);
        assertFalse(cached(775, "landscape").exists());
        assertFalse(cached(783, "landscape").exists());
        PelveVanSdk.onDestroy();
    }

    @Test
    public void aFailedDownloadLeavesTheOtherBannersAlone() throws Exception {
        SdkTestSupport.stopServer(server);
        File data = temporaryFolder.newFile("banners.json");
        Files.writeString(data.toPath(), Files.readString(SdkTestSupport.EXAMPLE_BANNERS.toPath()).replace("775_portrait.png", "missing.png"));
        for (String image : new String[] {"775_landscape.png", "783_portrait.png", "783_landscape.png"}) {
            Files.copy(new File(SdkTestSupport.EXAMPLE_BANNERS.getParentFile(), image).toPath(), new File(temporaryFolder.getRoot(), image).toPath());
        }
        server = SdkTestSupport.startServer(data);

        SdkTestSupport.hostActivity();
        PelveVanSdk.configure("app-1", "key-1");
        AMRichMedia.getInstance().startSession();

        assertTrue(waitFor(() -> cached(783, "portrait").exists() && cached(783, "landscape").exists()));
        assertFalse(cached(775, "portrait").exists());
        PelveVanSdk.onDestroy();
    }

    @Test
    public void onDestroyEndsTheSessionAndClosesTheBannerScreen() throws Exception {
        ExampleActivity activity = startHost();
        Intent intent = showBanner(activity);
        ActivityController<AMRichMediaActivity> banner = Robolectric.buildActivity(AMRichMediaActivity.class, intent).setup();

        host.destroy();
        host = null;

        Intent finish = shadowOf(activity).getNextStartedActivity();
        assertTrue(finish.getBooleanExtra(AMRichMediaActivity.FINISHED_ACTION, false));
        banner.newIntent(finish);
        assertTrue(banner.get().isFinishing());
        heard.clear();
        AMRichMedia.getInstance().show(listener);
        assertEquals(List.of("completion false false"), heard);
        assertNotNull(activity);
    }
}
