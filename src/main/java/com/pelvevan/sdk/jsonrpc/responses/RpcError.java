package com.pelvevan.sdk.jsonrpc.responses;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * JSON-RPC 2.0 error object, as Gson reads it from the "error" member of a reply.
 */
public class RpcError {

    private int code;
    private String message;
    /**
     * Any JSON value may come as data, so it is kept unparsed.
     */
    private JsonElement data;

    public RpcError(int code, String data, String message) {
        this.code = code;
        // A null data stays a Java null, not a JSON null.
        this.data = data == null ? null : new JsonPrimitive(data);
        this.message = message;
    }

    @Override
    public String toString() {
        return "RpcError{code=" + code + ", message='" + message + "', data=" + data + "}";
    }
}
