/*
 * Sends a ping and accepts the reply only if the result is a JSON primitive whose text equals
 * "pong", ignoring case. Any other result becomes an RpcError with code 0 and goes through
 * errorResponse. The PingListener therefore gets failed requests and wrong replies on the same
 * error path.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

/**
 * Checks that the server answers with 'pong'
 */
public class PingJsonRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_PingJsonRpcMethod";
    private PingListener pingListener;

    public PingJsonRpcMethod(Map<String, Object> params) {
        super(params);
    }

    public void setPingListener(PingListener pingListener) {
        this.pingListener = pingListener;
    }

    /**
     * Listener whitch's will be notify,
     * when request will be done
     */
    public interface PingListener {
        void completion(String responseString, RpcError error);
    }

    @Override
    protected String getName() {
        return "richmedia.ping";
    }

    @Override
    public void successResponse(JsonElement result) throws JSONException {
        AMLogger.d(TAG, "succesResponse: " + result);
        // Objects, arrays and JSON null are rejected here, so getAsString below only ever sees a
        // primitive.
        if (result == null || result.isJsonPrimitive() == false) {
            errorResponse(new RpcError(0, "tmpData", "input string not equalsIngnoreCase 'pong'!"));
            return;
        }
        // A number or boolean primitive gives its text form, for example true gives "true", which
        // then fails the pong check.
        String pong = result.getAsString();
        if (pong == null || pong.equalsIgnoreCase("pong") == false) {
            errorResponse(new RpcError(0, "tmpData", "input string not equalsIngnoreCase 'pong'!"));
            return;
        }

        if (pingListener != null) {
            // The listener receives the server's own spelling, for example "PONG", not a
            // lower-cased value.
            pingListener.completion(pong, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        AMLogger.d(TAG, "errorResponse: " + error);
        if (pingListener != null) {
            pingListener.completion(null, error);
        }
    }

}
