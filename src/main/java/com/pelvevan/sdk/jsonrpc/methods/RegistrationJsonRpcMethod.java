/*
 * Sends a registerForRemoteNotifications request with the given params. There is no listener, so
 * the outcome only reaches the log: the result at debug level and any error at error level.
 * Callers get no signal of success or failure.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class RegistrationJsonRpcMethod extends BaseJsonRpcMethod {

    private static final String TAG = "AM_RegistrationJsonRpcMethod";

    public RegistrationJsonRpcMethod(Map<String, Object> params) {
        super(params);
    }

    @Override
    protected String getName() {
        return "registerForRemoteNotifications";
    }

    @Override
    public void successResponse(JsonElement result) throws JSONException {
        AMLogger.d(TAG, "response: " + result);
    }

    @Override
    public void errorResponse(RpcError error) {
        AMLogger.e(TAG, "response with error: " + error);
    }


}
