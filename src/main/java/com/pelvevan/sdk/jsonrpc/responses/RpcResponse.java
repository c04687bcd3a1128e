package com.pelvevan.sdk.jsonrpc.responses;

import com.google.gson.JsonElement;

/**
 * One JSON-RPC 2.0 reply, as Gson reads it: the id of the call it answers and either its result
 * or its error.
 */
public class RpcResponse {

    /**
     * Gson reads a numeric id such as 1 as "1"; null when the reply has no id.
     */
    private String id;
    /**
     * A reply is expected to carry only one of result and error; either may be null.
     */
    private JsonElement result;
    private RpcError error;

    public String getId() {
        return id;
    }

    public JsonElement getResult() {
        return result;
    }

    public RpcError getError() {
        return error;
    }

    @Override
    public String toString() {
        return "RpcResponse{id=" + id + ", result=" + result + ", error=" + error + "}";
    }
}
