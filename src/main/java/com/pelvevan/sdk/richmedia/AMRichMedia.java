/*
 * Runs a single rich-media banner session. startSession stores credentials and options, works out
 * the minimum gap between shows, and starts a timer that fires at once and then every 180 seconds;
 * each run syncs the logger and fetches banners over JSON-RPC, keeping them in memory and in
 * SharedPreferences and handing them to the downloader. show passes several guards, then pings the
 * server on a worker thread. On success it feeds the banners as JSON, plus the ids already shown
 * and clicked, to a server-supplied JavaScript chooser run in a hidden WebView. The chooser's
 * result comes back through an alert, which onJsAlert routes to showBanner to open
 * AMRichMediaActivity; startSession must come before show.
 */
package com.pelvevan.sdk.richmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;
import com.pelvevan.sdk.jsonrpc.methods.GetBannersJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.PingJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.GetBannersResponse;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;

public class AMRichMedia {

    // Log tag
    private static final String TAG = "AM_RichMedia";

    /**
     * Request code used both when opening the banner activity and when sending it the finish
     * intent.
     */
    public static final int kAMRichMediaActivityRequestCode = 1000;

    public static final String kAMRichMediaPushAction       = "kAMRichMediaPushAction";
    public static final String kAMRichMediaPushMessage      = "kAMRichMediaPushMessage";

    /**
     * Accepted values for the orientation option; "allOrientation" is also the fallback when no
     * orientation option is given.
     */
    public static final String kAMRichMediaOptionOrientationLandscape = "landscape";
    public static final String kAMRichMediaOptionOrientationPortrait = "portrait";
    public static final String kAMRichMediaOptionOrientationAll = "allOrientation";

    /**
     * Option keys read from the map given to startSession: the orientation value is cast to
     * String, and the time limit may be any Number of seconds.
     */
    public static final String kAMRichMediaOptionOrientationKey = "kAMRichMediaOptionOrientationKey";
    public static final String kAMRichmediaOptionTimeLimitKey = "kAMRichmediaOptionTimeLimitKey";

    // Singleton
    private static AMRichMedia instance			= null;

    // sync timer
    private static final int kAMRichmediaUpdateTimeLimit = 180; // second
    /**
     * Refresh timer, created by startSession and cancelled and cleared by onDestroy.
     */
    private Timer timer;
    /**
     * Default minimum gap between shows, used when the options carry no numeric time limit.
     */
    private static final int kAMRichmediaDefaultTimeLimit = 300; // second

    // ContentList
    private GetBannersResponse getBannersResponse;

    // session
    private String appId;
    private String apiKey;
    /**
     * Guards both a second startSession and any show before a session; onDestroy resets it.
     */
    private boolean isSessionStarted;
    private Map<String, Object> options;
    /**
     * Minimum seconds between two shows; zero or below turns the check off.
     */
    private long timeLimit;

    // javascript get banners
    private WebView webView;

    /**
     * Listener of the show in progress; replaced by each show call that passes its guards and used
     * later by the ping callback and showBanner.
     */
    AMRichMediaCompletionListener amRichMediaCompletionListener;
    /**
     * Set true only by showBanner once a banner is about to open; while true, show refuses. The
     * package-private setter lets other classes of this package change it.
     */
    private boolean isShowing;

    /**
     * Language override; null means the SDK's language applies.
     */
    private String currentLanguage;
    /**
     * Wall-clock milliseconds of the last opened banner; it starts at zero, so the first show is
     * never throttled.
     */
    private long lastShowTime;
    /**
     * Sentinel for "no time limit option"; an explicit option of -1 therefore also selects the
     * 300-second default.
     */
    private static final long kAMRichMediaOptionsTimeLimitNotFound = -1;
    /**
     * Name the server-supplied script must define; jsCallFunction calls it with the banner array.
     */
    private static final String JSFunctionName = "chooseBannerFunc";
    /**
     * Created in startSession; the timer task and showBanner's logging thread both use it, so it
     * must exist before the timer is scheduled.
     */
    AMRichMediaLogger logger;

    /**
     * Callbacks for one show call: showing fires after the activity is launched, and every failure
     * path in this class reports completion(false, false).
     */
    public interface AMRichMediaCompletionListener {
         void showing();
         void completion(boolean success, boolean clickAction);
    }

    /**
     * The WebView is built asynchronously on the UI thread, so webView stays null until that
     * runnable has run; the SDK context must be an Activity.
     */
    public AMRichMedia()
    {
        this.initWebView();
    }

    /**
     * Lazily creates the single instance on first call, with a second check inside the class lock
     * so two racing threads build only one.
     */
    public static AMRichMedia getInstance()
	{
        if (instance == null)
		{
            synchronized(AMRichMedia.class)
			{
                if (instance == null)
				{
                    instance = new AMRichMedia();
                }
            }
        }

        return instance;
    }


    public String getAppId() {
        return appId;
    }
    public String getApiKey() {
        return apiKey;
    }

    public void startSession() {

        this.startSession(PelveVanSdk.getAppId(), PelveVanSdk.getApiKey());
    }

    public void startSessionWithOptions(Map<String, Object> options) {

        this.startSession(PelveVanSdk.getAppId(), PelveVanSdk.getApiKey(), options);
    }

    public void startSession(String appId, String apiKey) {
        this.startSession(appId, apiKey, null);
    }

    /**
     * A second call while a session is running is logged and ignored, so new credentials or
     * options take effect only after onDestroy. Example: a time limit option of 60 gives timeLimit
     * 60, while null options or a String value give 300.
     */
    public void startSession(String appId, String apiKey, Map<String, Object> options) {

        if (isSessionStarted) {
            AMLogger.e(TAG, "AMRichmedia session already started");
            return;
        }

        this.appId      = appId;
        this.apiKey     = apiKey;
        this.options    = options;

        long timeLimitFromOptions = getLimitFromOptions();
        this.timeLimit = timeLimitFromOptions == kAMRichMediaOptionsTimeLimitNotFound ?
                kAMRichmediaDefaultTimeLimit : timeLimitFromOptions;

        this.isSessionStarted = true;

        // The logger is created before createTimer because the first timer run fires immediately
        // and calls logger.sync.
        logger = new AMRichMediaLogger();

        // timer for update contentList
        this.createTimer();
    }

    public void show() {
        this.show(null);
    }

    /**
     * Guards run in order (session, already showing, time limit, banners and chooser script), and
     * each failure returns after reporting completion(false, false) to the given listener.
     */
    public void show(AMRichMediaCompletionListener listener) {

        if (!this.isSessionStarted) {
            AMLogger.e(TAG, "AMRichMedia session is not started");
            if (listener != null) {
                listener.completion(false, false);
            }
            return;
        }

        if (this.isShowing()) {
            AMLogger.e(TAG, "AMRichmedia is currently showing");
            if (listener != null) {
                listener.completion(false, false);
            }
            return;
        }

        long currentTime = System.currentTimeMillis();
        // Example: with timeLimit 300 and a banner opened 120 seconds ago, 120000 < 300000 ms, so
        // the call is rejected; once 300 seconds have passed it goes through.
        if (this.timeLimit > 0) {
            if (currentTime - this.lastShowTime < this.timeLimit * 1000) {
                AMLogger.w(TAG, "AMRichmedia time limit: " + this.timeLimit + " seconds is reached");
                if (listener != null) {
                    listener.completion(false, false);
                }
                return;
            }
        }

        List<AMRichmediaBanner> banners = getBanners();
        // Banners come from memory or, before any fetch has succeeded in this session, from the
        // cache; with nothing cached they can be null.
        if (banners == null || banners.isEmpty() || getJSFunction() == null) {
            AMLogger.e(TAG, "AMRichmedia banners are unavailable");
            if (listener != null) {
                listener.completion(false, false);
            }
            return;
        }

        // Stored only after all guards pass, so a rejected call does not replace the listener of a
        // show already under way.
        amRichMediaCompletionListener = listener;

        (new Thread(new Runnable() {

            @Override
            public void run() {
            // The banner is chosen only after the ping succeeds; a ping error or an IOException
            // ends the show with completion(false, false).
            startPingRequest();

            }
        })).start();
    }

    public boolean isShowing() {
        return isShowing;
    }

    void setIsShowing(boolean isShowing) {
        this.isShowing = isShowing;
    }

    public String getCurrentLanguage() {
        return this.currentLanguage == null ? PelveVanSdk.getCurrentLanguage() : this.currentLanguage;
    }

    /**
     * Also stamps the new language onto each banner currently returned by getBanners.
     */
    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;

        List<AMRichmediaBanner> banners = this.getBanners();
        if (banners == null) {
            return;
        }
        for (AMRichmediaBanner banner : banners) {
            banner.setLanguage(currentLanguage);
        }
    }

    /**
     * Ends the session so startSession can run again, stops the refresh timer and asks any open
     * banner activity to finish.
     */
    public void onDestroy() {

        this.isSessionStarted = false;
        this.setIsShowing(false);

        this.clearTimer();
        this.closeRichMediaActivity();
    }


    /**
     * Returns the option as a long when it is a Number (a Double 45.9 becomes 45), otherwise the
     * not-found sentinel.
     */
    private long getLimitFromOptions() {

        Object timeLimit = this.options != null ? this.options.get(kAMRichmediaOptionTimeLimitKey) : null;
        if (timeLimit != null && timeLimit instanceof Number) {
            return ((Number) timeLimit).longValue();
        }

        return kAMRichMediaOptionsTimeLimitNotFound;
    }

    /**
     * The listener is set before the request starts so the result reaches it; the request carries
     * the API key and app id as options.
     */
    private void startPingRequest() {

        // ping
        PingJsonRpcMethod ping = new PingJsonRpcMethod(new HashMap<String, Object>());

        ping.setPingListener(new PingJsonRpcMethod.PingListener() {

            @Override
            public void completion(String result, RpcError error) {

                if (error == null) {
                    calculateCurrentBanner();
                }
                else {
                    AMLogger.e(TAG, "ping method with error: " + error);
                    if (amRichMediaCompletionListener != null) {
                        amRichMediaCompletionListener.completion(false, false);
                    }
                }
            }
        });


        try {

            Map<String, String> optionsRequest = new HashMap<String, String>();
            optionsRequest.put("kAMJsonRpcRequestParameterApiKey",     this.apiKey);
            optionsRequest.put("kAMJsonRpcRequestParameterAppIdKey",   this.appId);

            // start request
            new JsonRpcRequest(ping).startUrlWithOptions("https://ads.richmedia-sdk.example/api/jsonrpc/v1", optionsRequest);
        } catch (IOException e) {
            AMLogger.e("AMRichMedia", "message: " + e.getMessage());
            e.printStackTrace();
            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.completion(false, false);
            }
        }
    }

    /**
     * The in-memory response, once fetched, takes precedence; otherwise the cached script is used,
     * which is an empty string when nothing was saved.
     */
    private String getJSFunction() {
        return this.getBannersResponse == null ? getJSfunctionFromCache() : this.getBannersResponse.getFunc();
    }

    private List<AMRichmediaBanner> getBanners() {
        return this.getBannersResponse == null ? getBannersFromCache() : this.getBannersResponse.getBanners();
    }

    /**
     * Keys each banner by its content id; a duplicate id keeps the later banner. Needs getBanners
     * to return a list.
     */
    Map<Integer, AMRichmediaBanner> getBannersMap() {

        Map<Integer, AMRichmediaBanner> bannersMap = new HashMap<Integer, AMRichmediaBanner>();

        List<AMRichmediaBanner> banners = getBanners();

        for (AMRichmediaBanner banner : banners) {
            bannersMap.put(banner.getBannerContentId(), banner);
        }

        return bannersMap;
    }

    /**
     * Serializes the same banner list that show checked, with any orientation or language set on
     * it, and hands it to the WebView chooser.
     */
    private void calculateCurrentBanner() {

        List<AMRichmediaBanner> banners = getBanners();

        Gson gson = new Gson();
        String bannersJson = gson.toJson(banners);

        getBannersFromJSFunc(bannersJson);
    }

    /**
     * Called from the timer thread. The request describes the device: screen size, operator codes,
     * network type, SDK and app versions, and "image" as the only banner type.
     */
    private void updateContentList() {

        // supported options
        AMUtils utils = AMUtils.getInstance();
        Point size = utils.getSize();
        String resolution = String.format("%dx%d", size.x, size.y);

        // network options
        String[] networkOperator = utils.getNetworkOperator();

        // support banners extensions
        List<String> extensions = new ArrayList<String>();
        extensions.add("image");

        Map<String, Object> listOfOptions = new HashMap<String, Object>();
        listOfOptions.put("uid",                    PelveVanSdk.getUUID());
        listOfOptions.put("deviceType",             PelveVanSdk.getDeviceType());
        listOfOptions.put("resolution",             resolution); //разрешение экрана в wxh (320x480)
        listOfOptions.put("appVersion",             PelveVanSdk.getAppVersion());
        listOfOptions.put("supportedBannerTypes",   new JSONArray(extensions)   );
        listOfOptions.put("test",                   AMUtils.getInstance().isTestDevice() ? "1" : "0");
        listOfOptions.put("sdkVersion",             PelveVanSdk.getSdkVersion());
        listOfOptions.put("languageCode",           PelveVanSdk.getLanguageCode());
        // getNetworkOperator must return at least two entries, MCC first and MNC second.
        listOfOptions.put("mcc",                    networkOperator[0]);
        listOfOptions.put("mnc",                    networkOperator[1]);
        listOfOptions.put("networkType",            utils.getNetworkInfoConnection());

        final GetBannersJsonRpcMethod getBanners = new GetBannersJsonRpcMethod(listOfOptions);

        getBanners.setGetBannersListener(new GetBannersJsonRpcMethod.GetBannersListener() {

            @Override
            public void completion(GetBannersResponse result, RpcError error) {

                // On success the new response replaces the in-memory one, is cached, then
                // downloaded; on error the previous banners stay in use.
                if (error == null) {

                    AMRichMedia.this.getBannersResponse = result;
                    AMRichMedia.this.saveBannersToCache(result);

                    AMRichMedia.this.startDownloadBanners();
                }
                
                else{

                    AMLogger.e(TAG, "richmedia.getBanners() with error: " + error);
                }
            }
        });

        try {

            Map<String, String> optionsRequest = new HashMap<String, String>();
            optionsRequest.put("kAMJsonRpcRequestParameterApiKey",     this.apiKey);
            optionsRequest.put("kAMJsonRpcRequestParameterAppIdKey",   this.appId);

            // start request
            new JsonRpcRequest(getBanners).startUrlWithOptions("https://ads.richmedia-sdk.example/api/jsonrpc/v1", optionsRequest);
        } catch (IOException e) {
            AMLogger.e("AMRichMedia", "message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private String getJSfunctionFromCache() {

        // Cache of the last successful fetch, kept in a separate file from "AMRichMediaKey", which
        // holds the shown and clicked ids.
        SharedPreferences preferences = AMUtils.getInstance().getContext()
                .getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE);

        String func = preferences.getString("kAMRichMediaCacheJSFunctionKey", "");

        AMLogger.d(TAG, "getJSFunctionFromCache func: " + func);

        return func;
    }

    private List<AMRichmediaBanner> getBannersFromCache() {
        SharedPreferences preferences = AMUtils.getInstance().getContext()
                .getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE);

        String bannersJSON = preferences.getString("kAMRichMediaCacheBannersKey", "");

        Gson gson = new Gson();
        Type type = new TypeToken<List<AMRichmediaBanner>>(){}.getType();

        // Gson builds a fresh list from the cached JSON on every call, so edits to these objects
        // are not written back to the cache.
        List<AMRichmediaBanner> banners = gson.fromJson(bannersJSON, type);

        AMLogger.d(TAG, "getBannersFromCache! banners: " + banners);

        return banners;
    }

    /**
     * Stamps the orientation on each banner before serializing so cached banners carry it; these
     * are the same objects held by getBannersResponse. apply writes to disk in the background.
     */
    private void saveBannersToCache(GetBannersResponse response) {

        SharedPreferences.Editor editor = AMUtils.getInstance().getContext()
                .getSharedPreferences("kAMRichMediaCacheKey", Context.MODE_PRIVATE)
                .edit();

        String orientation = this.getOrientationFromOptions();

        List<AMRichmediaBanner> banners = response.getBanners();
        for (AMRichmediaBanner banner : banners) {
            banner.setOrientation(orientation);
        }

        Gson gson = new Gson();
        String bannersString = gson.toJson(banners);

        editor.putString("kAMRichMediaCacheBannersKey", bannersString);
        editor.putString("kAMRichMediaCacheJSFunctionKey", response.getFunc());

        editor.apply();

        AMLogger.d(TAG, "Save BannersToCache! string: " + bannersString);
    }

    /**
     * A present key whose value is null yields null; a non-String value throws ClassCastException
     * at the cast.
     */
    private String getOrientationFromOptions() {

        return this.options != null && this.options.containsKey(kAMRichMediaOptionOrientationKey) ?
                (String) this.options.get(kAMRichMediaOptionOrientationKey) :
                kAMRichMediaOptionOrientationAll;
    }

    /**
     * Does nothing for an empty or missing list; otherwise stamps the orientation and hands the
     * whole list to the shared RichMediaDownloader.
     */
    private void startDownloadBanners() {

        List<AMRichmediaBanner> banners = getBanners();

        if (banners == null || banners.size() == 0) {
            AMLogger.d(TAG, "banners is null or size zero.");
            return;
        }

        String orientation = this.getOrientationFromOptions();
        for (AMRichmediaBanner banner : banners) {
            banner.setOrientation(orientation);
        }

        RichMediaDownloader.getInstance().download(banners);
    }

    /**
     * Receives the chooser's result as JSON text. Malformed JSON, a null result or a banner
     * without images ends the show with completion(false, false) and leaves isShowing unchanged.
     */
    private void showBanner(String banner) {

        try {

            AMLogger.d(TAG, "showBanner: " + banner);
            Gson gson = new Gson();
            AMRichmediaBanner bannerObj = gson.fromJson(banner, AMRichmediaBanner.class);
            if(bannerObj == null || !bannerObj.imagesExists()) {
                AMLogger.e(TAG, "not found images for banner: " + bannerObj);
                if (amRichMediaCompletionListener != null) {
                    amRichMediaCompletionListener.completion(false, false);
                }
                return;
            }

            // Set before the activity starts so a show call arriving meanwhile is refused.
            this.setIsShowing(true);

            final int bannerId = bannerObj.getBannerContentId();

            (new Thread(new Runnable() {

                @Override
                public void run() {
                    // The logger call runs on its own thread so it stays off the UI thread from
                    // which onJsAlert calls this method.
                    AMRichMedia.this.logger.logShowing(bannerId, getCurrentLanguage());
                }
            })).start();

            // Recorded at once so the next chooser run sees this id in idBanners.
            this.setIsBannerShown(bannerId);

            Context context = PelveVanSdk.getContext();
            Activity activity = (Activity) context;

            Intent i = new Intent(context, AMRichMediaActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra(AMRichMediaActivity.EXTENSION_KEY, bannerObj.getExtension());
            i.putExtra(AMRichMediaActivity.CONTENT_ID_KEY, bannerObj.getBannerContentId());
            activity.startActivityForResult(i, kAMRichMediaActivityRequestCode);
            // The time limit counts from here, after the activity has been asked to start.
            this.lastShowTime = System.currentTimeMillis();

            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.showing();
            }

        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException with message:" + e.getMessage());
            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.completion(false, false);
            }
        }
    }

    /**
     * With FLAG_ACTIVITY_SINGLE_TOP an instance already on top receives this intent through
     * onNewIntent instead of a new one being created; the FINISHED_ACTION extra marks it as the
     * close request.
     */
    private void closeRichMediaActivity() {

        Context context = PelveVanSdk.getContext();

        Intent i = new Intent(context, AMRichMediaActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(AMRichMediaActivity.FINISHED_ACTION, true);
        ((Activity)context).startActivityForResult(i, kAMRichMediaActivityRequestCode);
    }

    /**
     * The view is marked not to draw and serves only to run scripts. onJsAlert forwards the alert
     * text to showBanner, confirms the result and returns true so no dialog appears.
     */
    private void initWebView() {

        this.webView = null;

        final Context context = PelveVanSdk.getContext();

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView = new WebView(context);
                webView.setWillNotDraw(true);
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, final String url, final String message, final JsResult result) {

                        AMRichMedia.this.showBanner(message);

                        result.confirm();

                        return true;
                    }
                });
                webView.getSettings().setJavaScriptEnabled(true);
            }
        });
    }

    /**
     * WebView calls must run on the UI thread, while this method is reached from the ping
     * callback.
     */
    private void getBannersFromJSFunc(final String bannersJson) {

        Context context = PelveVanSdk.getContext();

        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                webView.loadUrl("javascript:" + jsFunction(bannersJson));
            }
        });
    }


    /**
     * Order matters: the id arrays and helper functions are defined first so the server script can
     * call isBannerShown and isBannerClicked, then comes the script itself, then the call that
     * reports the result.
     */
    private String jsFunction(String bannersJson) {

        final StringBuilder script = new StringBuilder();
        script.append(jsBannerShownJS());
        script.append(jsBannerClickedJS());
        script.append(this.getJSFunction());
        script.append(jsCallFunction(bannersJson));

        return script.toString();
    }

    private String jsBannerShownJS() {

        final StringBuilder script = new StringBuilder();
        // Example: stored ids {"12","7"} give var idBanners = [12,7]; in HashSet order, and the
        // loose == lets numeric or string content ids match.
        script.append("var idBanners = ").append(this.getShowBanners()).append(";\n");
        script.append("function isBannerShown(banner) {\n");
        script.append("   for (var index in idBanners) {\n");
        script.append("       var idBanner = idBanners[index];\n");
        script.append("       if (idBanner == banner.bannerContentId) {\n");
        script.append("           return true;\n");
        script.append("       }\n");
        script.append("   }\n\n");
        script.append("   return false;\n");
        script.append("}\n");

        return script.toString();
    }

    private String jsBannerClickedJS() {

        final StringBuilder script = new StringBuilder();
        script.append("var clickBanners = ").append(this.getClickedBanners()).append(";\n");
        script.append("function isBannerClicked(banner) {\n");
        script.append("   for (var index in clickBanners) {\n");
        script.append("       var idClickBanner = clickBanners[index];\n");
        script.append("       if (idClickBanner == banner.bannerContentId) {\n");
        script.append("           return true;\n");
        script.append("       }\n");
        script.append("   }\n\n");
        script.append("   return false;\n");
        script.append("}\n");

        return script.toString();
    }

    private String jsCallFunction(String bannersJSON) {

        final StringBuilder script = new StringBuilder();

        // The result goes back as JSON text through alert, which onJsAlert intercepts.
        script.append("var result = ").append(JSFunctionName).append("(").append(bannersJSON).append(");\n");
        script.append("alert(JSON.stringify(result));");

        return script.toString();
    }

    private String getShowBanners() {
        List<String> showBannersList = new ArrayList<String>();

        SharedPreferences prefs = PelveVanSdk.getContext().
                getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
        // The empty default set means a device with no history yields "[]".
        Set<String> showBanners = prefs.getStringSet("kAMRichMediaShownBannersKey", new HashSet<String>());


        showBannersList.addAll(showBanners);

        return toJsonArray(showBannersList);
    }

    private String getClickedBanners() {

        List<String> clickedBannersList = new ArrayList<String>();

        SharedPreferences prefs = PelveVanSdk.getContext().
                getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
        Set<String> clickedBanners = prefs.getStringSet("kAMRichMediaClickedBannersKey", new HashSet<String>());
        clickedBannersList.addAll(clickedBanners);

        return toJsonArray(clickedBannersList);
    }

    /**
     * A repeated id is absorbed by the set; commit writes synchronously, so the id is stored
     * before the activity is launched.
     */
    void setIsBannerShown(long bannerId) {

        String bannerKey = String.valueOf(bannerId);
        SharedPreferences prefs = PelveVanSdk.getContext().getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
        // copy: the set returned by getStringSet must not be modified
        Set<String> set = new HashSet<String>(prefs.getStringSet("kAMRichMediaShownBannersKey", new HashSet<String>()));

        set.add(bannerKey);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("kAMRichMediaShownBannersKey", set);
        editor.commit();
    }

    /**
     * Same steps as setIsBannerShown, but for the clicked ids that isBannerClicked reads.
     */
    void setIsBannerClicked(long bannerId) {

        String bannerKey = String.valueOf(bannerId);
        SharedPreferences prefs = PelveVanSdk.getContext().getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
        // copy: the set returned by getStringSet must not be modified
        Set<String> set = new HashSet<String>(prefs.getStringSet("kAMRichMediaClickedBannersKey", new HashSet<String>()));

        set.add(bannerKey);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet("kAMRichMediaClickedBannersKey", set);
        editor.commit();
    }

    /**
     * Joins entries unquoted, so digit strings become JS numbers. Example: ["3","5"] builds
     * "[3,5," and deleteCharAt drops the trailing comma, giving "[3,5]"; null or empty gives "[]".
     */
    private String toJsonArray(List<String> list) {

        if (list == null || list.size() == 0) return "[]";

        StringBuilder builder = new StringBuilder();

        builder.append("[");
        for (String str : list) {
            builder.append(str).append(",");
        }
        builder.deleteCharAt(builder.length() - 1);
        builder.append("]");

        return builder.toString();
    }

    /**
     * The first run has zero delay, then runs repeat every 180000 ms on the Timer's own thread;
     * the logger sync comes before each banner fetch.
     */
    private void createTimer() {
        timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                AMLogger.d(TAG, "timer call run!!!");
                AMRichMedia.this.logger.sync();
                AMRichMedia.this.updateContentList();
            }

        }, 0, kAMRichmediaUpdateTimeLimit * 1000);

    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared and the next startSession
     * builds a new one.
     */
    private void clearTimer() {

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }

        timer = null;
    }
 }
