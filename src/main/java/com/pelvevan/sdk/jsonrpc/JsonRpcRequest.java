/*
 * Builds one JSON-RPC batch from a list of method objects, posts it to a server and sends each
 * reply back to the method it answers. The constructors number the methods from 1, keep them in a
 * map by id and add each method's JSON request to one array, so the order is: construct,
 * optionally set a listener, then call startUrlWithOptions. That call signs the body, posts it,
 * reads the reply as an array or a single object and hands it to parseRpcResponse, which matches
 * responses to methods by id. Failures that no method can own go to the optional listener with a
 * null or id-less response.
 */
package com.pelvevan.sdk.jsonrpc;

import android.content.Context;
import android.util.Log;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonRpcRequest
{
    /** tag used to identify logger messages **/
    private static final String TAG             = "AM_JsonRpcRequest";

    /**
     * Methods keyed by the id set in configureMethods; parseRpcResponse uses it to route each
     * response.
     */
    private Map<Integer, BaseJsonRpcMethod> methodsMap       = null;

    /**
     * Request objects in id order; its text is both the POST body and the input to the signature.
     */
    private JSONArray                       jsonArray        = null;

    private JsonRpcRequestListener          jsonRpcRequestListener;

    private boolean isWriteToFile = false;

    public interface JsonRpcRequestListener
    {
        public void error(RpcResponse rpcResponse);
    }

    /**
     * Runs first from both public constructors, so the map and array exist even when no methods
     * are given; the batch is then the empty array "[]".
     */
    private JsonRpcRequest()
    {
        isWriteToFile = false;
        jsonArray = new JSONArray();
        methodsMap = new HashMap<>();
    }

    public JsonRpcRequest(final List<BaseJsonRpcMethod> methodList)
    {
        this();
        if ((methodList == null) || methodList.isEmpty())
        {
            AMLogger.e(TAG, "methods is null or empty");
            return;
        }

        configureMethods(methodList);
    }

    public JsonRpcRequest(BaseJsonRpcMethod... methods)
    {
        this();
        if (methods == null || methods.length == 0)
        {
            AMLogger.e(TAG, "methods is null or empty");
            return;
        }

        // The varargs are copied into a list so both constructors share configureMethods.
        List<BaseJsonRpcMethod> methodList = new ArrayList<>();

        for (int i = 0; i < methods.length; i++)
        {
            methodList.add(methods[i]);
        }

        configureMethods(methodList);
    }

    public void setJsonRpcRequestListener(final JsonRpcRequestListener jsonRpcRequestListener)
    {
        this.jsonRpcRequestListener = jsonRpcRequestListener;
    }

    private void configureMethods(final List<BaseJsonRpcMethod> methodList)
    {
        // Ids count only added methods: a null entry is skipped without using a number, so [a,
        // null, b] gives a id 1 and b id 2.
        int uniqueId = 1;
        for (final BaseJsonRpcMethod method : methodList)
        {
            if (method == null)
            {
                AMLogger.e(TAG, "method is null");
                continue;
            }
            /** set unique id **/
            method.setId(uniqueId);
            /** saving method instance **/
            if (methodsMap.put(method.getId(), method) != null)
            {
                AMLogger.e(TAG, "method to be added has not a unique id");
                continue;
            }
            /** saving json object **/
            jsonArray.put(method.getJsonRequest());
            uniqueId++;
        }
    }

    /**
     * Sends the configured methods as a JSON-RPC batch to the given URL via POST. <br>
     * The request is signed with the md5 of the request body and the api key taken from the
     * parameters [kAMJsonRpcRequestParameterAppIdKey and kAMJsonRpcRequestParameterApiKey];
     * both may be 'null'. <br>
     *
     * @throws IOException
     */
    public void startUrlWithOptions(final String url, final Map<String, String> parameters) throws IOException
    {
        final String appId = parameters.get("kAMJsonRpcRequestParameterAppIdKey");
        final String apiKey = parameters.get("kAMJsonRpcRequestParameterApiKey");

        // A set system property "pelvevan.jsonrpc.url" replaces the url argument as the endpoint;
        // the url logged below and written to the file is still the argument.
        final URL endpoint = new URL(System.getProperty("pelvevan.jsonrpc.url", url));

        final String jsonRequest = jsonArray.toString();

        // The signature is the md5 of the body text followed by the api key; a null key is
        // appended as the text "null", as Java string concatenation does.
        final String sign = PelveVanSdk.md5(jsonRequest + apiKey);

        AMLogger.i(TAG, "jsonRequest: " + jsonRequest);
        AMLogger.i(TAG, "url: " + url);
        AMLogger.i(TAG, "appId: " + appId);
        AMLogger.i(TAG, "Sign: " + sign);

        final HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();

        /** Allow Inputs & Outputs **/
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        // Only connecting is limited, to 5000 ms.
        conn.setConnectTimeout(5000);

        /** Set HTTP method to POST **/
        conn.setRequestMethod("POST");

        /** Set request headers **/
        conn.setRequestProperty("X-Platform", "Android");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("X-Sign", sign);
        if (appId != null)
        {
            conn.setRequestProperty("X-AppId", appId);
        }

        // The body is sent as UTF-8 bytes and the stream is closed before the response is read.
        final DataOutputStream output = new DataOutputStream(conn.getOutputStream());
        output.write(jsonRequest.getBytes("UTF-8"));
        output.flush();
        output.close();

        // Errors from connecting, writing or reading here are IOExceptions that reach the caller;
        // only JSON syntax errors are handled below.
        final InputStream responseStream = conn.getInputStream();
        final InputStreamReader isr = new InputStreamReader(responseStream);
        final BufferedReader responseReader = new BufferedReader(isr);

        try
        {
            final Gson gson = new Gson();
            final JsonElement rawData = gson.fromJson(responseReader, JsonElement.class);

            // Gson returns null when the body is empty, which is reported to the listener with no
            // response.
            if (rawData == null)
            {
                AMLogger.e(TAG, "rawData is NULL");
                error(null);
                return;
            }

            if (isWriteToFile)
            {
                final String strConfig = jsonRequest + "\n" + url + "\n" + appId + "\n" + apiKey + "\n" + sign + "\n" + rawData.toString() + "\n";
                writeToFile(strConfig);
            }

            // An array reply gives one response per entry and an object reply is wrapped in a
            // one-element array; any other JSON leaves this null, which parseRpcResponse reports
            // as an error.
            RpcResponse[] rpcResponses = null;
            if (rawData.isJsonArray())
            {
                rpcResponses = gson.fromJson(rawData, RpcResponse[].class);
            }
            else
                if (rawData.isJsonObject())
                {
                    final RpcResponse rpcResponse = gson.fromJson(rawData, RpcResponse.class);
                    rpcResponses = new RpcResponse[] { rpcResponse };
                }

            parseRpcResponse(rpcResponses);
        }
        catch (JsonSyntaxException e)
        {
            AMLogger.e(TAG, "jsonSyntaxException with message: " + e.getMessage());
            error(null);
        }
        finally
        {
            // Runs after a failure inside the try as well, closing the reader and the connection.
            responseReader.close();
            conn.disconnect();
        }
    }

    /**
     * Each response is routed by its id, so the server may answer in any order: for ids 1 and 2,
     * [{id "2", result}, {id "1", error}] calls successResponse on method 2 and errorResponse on
     * method 1. A null entry stops the loop after one listener call, while a missing id, an
     * unknown id or a failing success handler only skips that response.
     */
    public void parseRpcResponse(final RpcResponse[] rpcResponses)
    {
        if (rpcResponses == null)
        {
            AMLogger.e(TAG, "RpcResponse[] is null");
            error(null);
            return;
        }

        for (final RpcResponse rpcResponse : rpcResponses)
        {
            if (rpcResponse == null)
            {
                AMLogger.e(TAG, "RpcResponse is null");
                error(null);
                return;
            }

            final String id = rpcResponse.getId();

            if (id == null || id.isEmpty())
            {
                AMLogger.e(TAG, "Error for response: " + rpcResponse);
                error(rpcResponse);
                continue;
            }

            // Ids are set as integers in configureMethods but read back as strings, so the text is
            // parsed to look up the map.
            final int intId = Integer.valueOf(id);
            final BaseJsonRpcMethod method = methodsMap.get(intId);

            if (method == null)
            {
                AMLogger.e(TAG, "method not found in methodsMap!");
                continue;
            }

            // Success needs a result and no error; every other case, including neither being set,
            // goes to errorResponse with the possibly null error.
            if (rpcResponse.getResult() != null && rpcResponse.getError() == null)
            {
                try
                {
                    method.successResponse(rpcResponse.getResult());
                }
                catch (JSONException e)
                {
                    AMLogger.e(TAG, "for response: " + rpcResponse + " with error message: " + e.getMessage());
                }
            }
            else
            {
                method.errorResponse(rpcResponse.getError());
            }
        }
    }

    /**
     * The listener is optional; with none set, these failures are only logged.
     */
    private void error(final RpcResponse rpcResponse)
    {
        if (jsonRpcRequestListener != null)
        {
            jsonRpcRequestListener.error(rpcResponse);
        }
    }

    /**
     * Writes the text to config.txt in app-private storage; MODE_PRIVATE replaces an earlier file
     * rather than appending. A write failure is logged and not thrown.
     */
    private void writeToFile(final String information)
    {
        try
        {
            final OutputStreamWriter outputStreamWriter = new OutputStreamWriter(PelveVanSdk.getContext().openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(information);
            outputStreamWriter.close();
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }
}
