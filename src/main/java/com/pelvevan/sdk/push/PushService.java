/*
 * Registers the device for push messages and reports the resulting token to a JSON-RPC server.
 * Creating the shared instance wires GCMUtils to the SDK context and runs its manifest checks, so
 * getInstance throws when the push setup is incomplete. startSession checks its ids, stores appId,
 * apiKey and options, and starts an AMGoogleMessaging registration. The success callback saves the
 * token and posts it, along with device, version, language and time-zone data, from a new
 * background thread. startTestSession sends a broadcast that carries a sample notification
 * payload.
 */
package com.pelvevan.sdk.push;

import android.content.Intent;
import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.methods.RegistrationJsonRpcMethod;
import com.pelvevan.sdk.push.google.AMGoogleMessaging;
import com.pelvevan.sdk.push.google.RegistrationCompletion;
import com.pelvevan.sdk.push.google.messages.PushMessageType;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService {
    private static final String TAG = "AM_PushService";

    private static volatile PushService instance;
    private String appId;
    private String apiKey;
    private Map<String, String> options;
    private String currentLanguage;

    private String token;
    private boolean testServerUrl;

    /**
     * Any exception from verify propagates out of the constructor, so instance stays null and the
     * next getInstance call tries again.
     */
    private PushService() {
        GCMUtils.getInstance().setContext(PelveVanSdk.getContext());
        GCMUtils.getInstance().verify();
    }

    public static PushService getInstance() {
        if (instance == null) {
            synchronized (PushService.class) {
                if (instance == null) {
                    instance = new PushService();
                }
            }
        }
        return instance;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    /**
     * Uses the app id and API key configured on PelveVanSdk with no options.
     */
    public void startSessionWithSenderId(String senderId) {
        startSession(PelveVanSdk.getAppId(), PelveVanSdk.getApiKey(), senderId);
    }

    public void startSession(String appId, String apiKey, String senderId) {
        startSession(appId, apiKey, senderId, null);
    }

    /**
     * Each check throws NullPointerException for empty strings as well as null; the fields are set
     * only after all four pass, and options may be null, as the three-argument overload passes.
     */
    public void startSession(String appId, String apiKey, String senderId, Map<String,String> options) {
        if (GCMUtils.getInstance().getContext() == null) {
            throw new NullPointerException("Context is NULL");
        }
        if (appId == null || appId.isEmpty()) {
            throw new NullPointerException("APP-ID is null");
        }
        if (apiKey == null || apiKey.isEmpty()) {
            throw new NullPointerException("API-KEY is null");
        }
        if (senderId == null || senderId.isEmpty()) {
            throw new NullPointerException("SENDER-ID is null");
        }
        this.appId = appId;
        this.apiKey = apiKey;
        this.options = options;

        AMGoogleMessaging messaging = new AMGoogleMessaging(senderId);
        messaging.setCompletion(new RegistrationCompletion() {
            @Override
            public void success(String token) {
                // The token is stored before updateToken starts its thread, which reads this field
                // when it builds the request.
                PushService.this.token = token;
                updateToken();
                AMLogger.e(TAG, "success registration for Google");
            }

            @Override
            public void failed() {
                AMLogger.e(TAG, "failed registration for Google");
            }
        });
        messaging.start();
    }

    public void setTestServerUrl(boolean testServerUrl) {
        this.testServerUrl = testServerUrl;
    }

    private void updateToken() {
        // Moves the network call off the callback's thread; every successful registration starts
        // its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateTokenForServer();
            }
        }).start();
    }

    private void updateTokenForServer(){
        String currentZone = TimeZone.getDefault().getID();
        long unixTime = new Date().getTime();
        // getOffset returns milliseconds including daylight saving; a zone at +3 hours gives
        // 10800000 ms, which becomes 10800 s after integer division.
        int offsetSeconds = TimeZone.getDefault().getOffset(unixTime) / 1000;
        // A language set through setCurrentLanguage wins over the SDK default, but only if it is
        // set before the token arrives.
        String language = currentLanguage == null ? PelveVanSdk.getLanguageCode() : currentLanguage;
        String appVersion = AMUtils.getInstance().getAppVersionName();
        String isTestDevice = AMUtils.getInstance().isTestDevice() ? "1" : "0";
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("uid", AMUtils.getInstance().getUUID());
        data.put("test", isTestDevice);
        data.put("token", token);
        data.put("sdk_version", PelveVanSdk.getSdkVersion());
        data.put("app_version", appVersion);

        data.put("lang_code", language);
        data.put("timezone_name", currentZone);
        data.put("timezone_offset", String.valueOf(offsetSeconds));

        // Credentials travel as request options, separate from the registration payload in data.
        Map<String,String> params = new HashMap<String, String>();
        params.put("kAMJsonRpcRequestParameterApiKey", apiKey);
        params.put("kAMJsonRpcRequestParameterAppIdKey", appId);
        RegistrationJsonRpcMethod registration = new RegistrationJsonRpcMethod(data);
        JsonRpcRequest request = new JsonRpcRequest(registration);
        try {
            // testServerUrl is read when the thread runs, so setTestServerUrl must be called
            // before registration succeeds to take effect; an IOException is only printed and the
            // token is not resent.
            request.startUrlWithOptions(testServerUrl ? "https://test.service.example/api/jsonrpc/v1"
                    : "https://service.example/api/jsonrpc/v1", params);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void startTestSession(int messageId) {
        // Uses the push receive action so the app's receiver handles the broadcast like a
        // delivered push.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        Bundle extras = new Bundle();
        try {
            // If building the JSON throws, the broadcast is still sent, only without the
            // showNotification extra.
            String json = getJsonString(messageId);
            extras.putString("showNotification", json);
        } catch (JSONException e) {
        }
        intent.putExtras(extras);
        GCMUtils.getInstance().getContext().sendBroadcast(intent);
    }

    private String getJsonString(int messageId) throws JSONException{
        JSONObject object = new JSONObject();
        object.put("type", PushMessageType.simple);
        // org.json's put with a null value removes the key, so title and app_id are absent from
        // the output, leaving type, message and message_id.
        object.put("title", null);
        object.put("message", "Test message for empty");
        object.put("app_id", null);
        object.put("message_id", messageId);
        return object.toString();
    }
}
