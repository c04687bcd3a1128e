/*
 * Sends richmedia.updateClicksCount and passes the outcome to an optional
 * UpdateClicksCountListener. On success complete gets the result as raw JSON text and a null
 * error; on failure it gets null and the RpcError. Nothing is logged here.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class UpdateClicksCountRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_UpdateClicksCountRpcMethod";

    public interface UpdateClicksCountListener {
        void complete(String result, RpcError rpcError);
    }

    private UpdateClicksCountListener updateClicksCountListener;

    public UpdateClicksCountRpcMethod(Map<String, Object> params) {
        super(params);
    }

    public void setUpdateClicksCountListener(UpdateClicksCountListener updateClicksCountListener) {
        this.updateClicksCountListener = updateClicksCountListener;
    }

    @Override
    protected String getName() {
        return "richmedia.updateClicksCount";
    }

    @Override
    public void successResponse(JsonElement result) throws JSONException {
        // The JSON text is not unwrapped, so a string result keeps its quotes: "ok" arrives with
        // the quote marks included. A number arrives as its digits, and a null result would throw.
        String resultString = result.toString();
        if (updateClicksCountListener != null) {
            updateClicksCountListener.complete(resultString, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        if (updateClicksCountListener != null) {
            updateClicksCountListener.complete(null, error);
        }
    }
}
