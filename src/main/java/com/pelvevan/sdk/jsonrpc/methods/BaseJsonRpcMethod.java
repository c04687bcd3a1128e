/*
 * Base class for JSON-RPC 2.0 requests: each subclass supplies the method name and handles the
 * server's result or error, while this class holds the params and id and builds the request
 * envelope. Set the id before calling getJsonRequest, because an id that was never set is sent as
 * 0.
 */
package com.pelvevan.sdk.jsonrpc.methods;

import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.JsonElement;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseJsonRpcMethod {

    private final String TAG = "AM_BaseJsonRpcMethod";

    private final String KEY_ID = "id";
    private final String KEY_METHOD = "method";
    private final String KEY_PARAMS = "params";
    private final String KEY_VERSION = "jsonrpc";
    private final String VERSION = "2.0";
    private int id;
    /**
     * Built once in the constructor from the caller's map, so every request built from this
     * instance carries the same params.
     */
    private final JSONObject params;

    public BaseJsonRpcMethod(Map<String, Object> params) {
        this.params = new JSONObject(params);
    }

    /**
     * @return name of method in jsonRpcRequest
     */
    protected abstract String getName();

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public JSONObject getJsonRequest() {
        // Holds the four envelope members jsonrpc, id, method and params; only id and the
        // subclass's getName result can differ between calls.
        Map<String, Object> mapRequest = new TreeMap<String, Object>();
        mapRequest.put(KEY_ID, id);
        mapRequest.put(KEY_PARAMS, params);
        mapRequest.put(KEY_VERSION, VERSION);
        mapRequest.put(KEY_METHOD, getName());
        return new JSONObject(mapRequest);
    }

    /**
     * Handles the result received from the server
     *
     * @param result - JsonElement response, received from server
     * @throws JSONException if the result can't be handled
     */
    public abstract void successResponse(JsonElement result) throws JSONException;

    public abstract void errorResponse(RpcError error);
}
