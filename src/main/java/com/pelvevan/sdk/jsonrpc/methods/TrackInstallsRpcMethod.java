/*
 * Sends richmedia.trackInstalls and reports the outcome through an optional TrackInstallsListener.
 * On success complete gets the result as a String and a null error; on failure it gets null and
 * the RpcError. Nothing is logged, so if no listener is set the outcome is lost.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class TrackInstallsRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_TrackInstallsRpcMethod";

    public interface TrackInstallsListener {
        void complete(String result, RpcError rpcError);
    }

    private TrackInstallsListener trackInstallsListener;

    public TrackInstallsRpcMethod(Map<String, Object> params) {
        super(params);
    }

    public void setTrackInstallsListener(TrackInstallsListener trackInstallsListener) {
        this.trackInstallsListener = trackInstallsListener;
    }

    @Override
    protected String getName() {
        return "richmedia.trackInstalls";
    }

    @Override
    public void successResponse(JsonElement result) throws JSONException {
        String resultString = result.toString();
        // Gson unwraps a JSON string, so "ok" in quotes arrives as ok. A number or boolean arrives
        // as its text, and an object or array makes Gson throw.
        String parsedResult = new Gson().fromJson(resultString, String.class);
        if (trackInstallsListener != null) {
            trackInstallsListener.complete(parsedResult, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        if (trackInstallsListener != null) {
            trackInstallsListener.complete(null, error);
        }
    }
}
