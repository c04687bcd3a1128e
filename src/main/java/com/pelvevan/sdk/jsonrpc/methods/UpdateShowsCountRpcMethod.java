/*
 * Sends richmedia.updateShowsCount and passes the outcome to an optional UpdateShowsCountListener.
 * On success complete gets the result as raw JSON text and a null error; on failure it gets null
 * and the RpcError. Nothing is logged here.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;

import org.json.JSONException;

public class UpdateShowsCountRpcMethod extends BaseJsonRpcMethod {
    private static final String TAG = "AM_UpdateShowsCountRpcMethod";

    public interface UpdateShowsCountListener {
        void complete(String result, RpcError rpcError);
    }

    private UpdateShowsCountListener updateShowsCountListener;

    public UpdateShowsCountRpcMethod(Map<String, Object> params) {
        super(params);
    }

    public void setUpdateShowsCountListener(UpdateShowsCountListener updateShowsCountListener) {
        this.updateShowsCountListener = updateShowsCountListener;
    }

    @Override
    protected String getName() {
        return "richmedia.updateShowsCount";
    }

    @Override
    public void successResponse(JsonElement result) throws JSONException {
        // The JSON text is not unwrapped, so a string result keeps its quotes: "ok" arrives with
        // the quote marks included. A number arrives as its digits, and a null result would throw.
        String resultString = result.toString();
        if (updateShowsCountListener != null) {
            updateShowsCountListener.complete(resultString, null);
        }
    }

    @Override
    public void errorResponse(RpcError error) {
        if (updateShowsCountListener != null) {
            updateShowsCountListener.complete(null, error);
        }
    }
}
