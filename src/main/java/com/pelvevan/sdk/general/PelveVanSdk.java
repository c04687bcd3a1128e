/*
 * Serves as the SDK's static facade: most public methods forward to AMUtils or AMLogger, and a
 * lazily created singleton keeps the app id and API key. A host calls setContext with an Activity
 * and then configure. configure stores the credentials and starts a background thread that runs
 * track. track sends a one-time install report over JSON-RPC and records success in
 * SharedPreferences, so runs after the server has answered ok skip the request.
 */
package com.pelvevan.sdk.general;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.TrackInstallsRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;
import com.pelvevan.sdk.richmedia.AMRichMedia;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * This is the PelveVanSdk class.
 * The PelveVanSdk use for sending first install information
 * and contain api key, app id
 */
public class PelveVanSdk {

    private static final String TAG = "AM_PelveVanSdk";

    private static PelveVanSdk instance;

    private String apiKey;

    private String appId;

    private PelveVanSdk() {
    }
    /**
     * Set context for library.
     *
     * @param context Context
     */
    public static void setContext(Context context) {
        // Any non-Activity context, the application context included, is rejected before it
        // reaches AMUtils.
        if (context instanceof Activity) {
            AMUtils.getInstance().setContext(context);
        } else {
            throw new IllegalArgumentException("current context isn't from activity");
        }
    }

    public static Context getContext() {
        return AMUtils.getInstance().getContext();
    }

    public static PelveVanSdk getInstance() {
        if (instance == null) {
            // The second null test inside the lock stops two threads that both saw null from each
            // building an instance.
            synchronized (PelveVanSdk.class) {
                if (instance == null) {
                    instance = new PelveVanSdk();
                }
            }
        }

        return instance;
    }

    public static void enableSDKLogging() {
        AMLogger.enableSdkLogger();
    }

    public static void disableSDKLogging() {
        AMLogger.disableSdkLogger();
    }

    public static String getSdkVersion() {
        return "0.0.4";
    }

    public static String getAppVersion() {
        return AMUtils.getInstance().getAppVersionName();
    }

    public static int getAppVersionCode() {
        return AMUtils.getInstance().getAppVersionCode();
    }

    public static String getUUID() {
        return AMUtils.getInstance().getUUID();
    }

    public static String getDeviceType() {

        return AMUtils.getInstance().isTablet() ? "tablet" : "phone" ;
    }

    public static String getAdvID() {
        return AMUtils.getInstance().getAdvId();
    }

    public static boolean isLimitAdTracking() {
        return AMUtils.getInstance().isLimitAdTracking();
    }

    public static String getOpenUDID(){
        return AMUtils.getInstance().getOpenUDID();
    }

    public static String getAppId() {
        return getInstance().appId;
    }

    public static String getApiKey() {
        return getInstance().apiKey;
    }

    /**
     *  Method for setting the app id and the API key. Installation are send after through this method.
     *
     *  @param appId          Application id
     *  @param apiKey         API key
     *
     */
    public static void configure(String appId, String apiKey) {
        // The credentials are stored before the thread starts, so track reads these values.
        // setContext must already have run, because track dereferences the stored context.
        getInstance().appId = appId;
        getInstance().apiKey = apiKey;

        new Thread(new Runnable() {
            @Override
            public void run() {
                PelveVanSdk.getInstance().track();
            }
        }).start();
    }

    public static String sha1(String text) {
        String output = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] data = md.digest(text.getBytes());
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so
                // byte 0x0A becomes "10a" and then "0a". The 20 digest bytes give 40 characters;
                // null is returned if SHA1 is unavailable.
                buf.append(Integer.toString((data[i] & 0xFF) + 0x100, 16).substring(1));
            }
            output = buf.toString();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return output;
    }

    public static String md5(String text) {
        return MD5.md5(text);
    }

    public static String getCurrentCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getCurrentLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguageCode() {
        // Joins the default locale's parts: "en" and "US" give "en_US", and a locale with no
        // country gives "en_".
        return PelveVanSdk.getCurrentLanguage() + "_" + PelveVanSdk.getCurrentCountry();
    }

    /**
     * Get cache directory for the sdk
     *
     * @return Path to directory
     */
    public static String getCacheDirectory() {
        return AMUtils.getInstance().getCacheDirectory();
    }

    public static void onDestroy() {
        AMRichMedia.getInstance().onDestroy();
    }

    private void track() {
        // Returns early once an earlier run has stored the success flag, so each preferences store
        // reports the install at most once.
        if (PelveVanSdk.getContext().getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE).getBoolean("kAMTrackInstallKey", false)) {
            AMLogger.e(TAG, "isTrackInstall true!");
            return;
        }

        Map deviceId = new HashMap();
        deviceId.put("openUdid", PelveVanSdk.getOpenUDID());
        String advId = PelveVanSdk.getAdvID();
        // The advertising id is sent only as a SHA1 hash, and only when tracking is not limited
        // and an id exists.
        if (!PelveVanSdk.isLimitAdTracking() && advId != null) {
            deviceId.put("advId", PelveVanSdk.sha1(advId));
        }

        final String methodParameterUidKey = "uid";
        final String methodParameterSdkVersionKey = "sdkVersion";
        final String methodParameterDeviceIdKey = "deviceId";
        final String methodParameterDeviceType = "deviceType";
        final String methodParameterAppVersion = "appVersion";

        Map<String, Object> parameters = new HashMap<>();
        parameters.put(methodParameterUidKey, PelveVanSdk.getUUID());
        parameters.put(methodParameterDeviceType, PelveVanSdk.getDeviceType());
        parameters.put(methodParameterSdkVersionKey, PelveVanSdk.getSdkVersion());
        parameters.put(methodParameterAppVersion, PelveVanSdk.getAppVersion());
        // deviceId is sent as a nested JSON object holding openUdid and, when present, advId.
        parameters.put(methodParameterDeviceIdKey, new JSONObject(deviceId));

        TrackInstallsRpcMethod method = new TrackInstallsRpcMethod(parameters);
        method.setTrackInstallsListener(new TrackInstallsRpcMethod.TrackInstallsListener() {
            @Override
            public void complete(String response, RpcError error) {
                // Only an error-free response whose trimmed text equals ok, ignoring case, sets
                // the flag. Any other outcome is logged and leaves the flag unset, so the next
                // configure sends the report again.
                if (error == null) {
                    if (response != null && response.trim().equalsIgnoreCase("ok")) {
                        AMLogger.d(TAG, "Track installation success");
                        SharedPreferences.Editor editor = PelveVanSdk.getContext().getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE).edit();
                        editor.putBoolean("kAMTrackInstallKey", true);
                        // commit writes the preference synchronously on the callback's thread.
                        editor.commit();
                    } else {
                        AMLogger.e(TAG, "Track installation failed (bad response): " + response);
                    }
                } else {
                    AMLogger.e(TAG, "richmedia.trackInstalls() with error: " + error);
                }
            }
        });

        final String kAMJsonRpcRequestParameterApiKey = "kAMJsonRpcRequestParameterApiKey";
        final String kAMJsonRpcRequestParameterAppIdKey = "kAMJsonRpcRequestParameterAppIdKey";
        try {
            Map<String, String> requestParameters = new HashMap<>();
            // The credentials travel as request options under these key names, not among the
            // method parameters.
            requestParameters.put(kAMJsonRpcRequestParameterApiKey, apiKey);
            requestParameters.put(kAMJsonRpcRequestParameterAppIdKey, appId);
            JsonRpcRequest request = new JsonRpcRequest(method);
            JsonRpcRequest.JsonRpcRequestListener requestListener = new JsonRpcRequest.JsonRpcRequestListener() {
                @Override
                public void error(RpcResponse response) {
                    AMLogger.e(TAG, "Error with response: " + response);
                }
            };
            request.setJsonRpcRequestListener(requestListener);
            // Failures arrive either through the listener's error callback or as an IOException
            // from this block, and both are only logged.
            request.startUrlWithOptions("https://ads.vendor.example/api/jsonrpc/v1", requestParameters);
        } catch (IOException e) {
            AMLogger.e(TAG, "jsonRpcRequest with error message: " + e.getMessage());
        }
    }
}
