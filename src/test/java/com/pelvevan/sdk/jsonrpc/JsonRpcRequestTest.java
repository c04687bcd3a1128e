/*
 * Tests JsonRpcRequest batches against AdServerStub. Methods in one request go out with ids 1, 2,
 * 3 in their order, signed like the SDK's other calls. Each reply is routed to the method whose id
 * it carries, and a reply whose id matches no method is ignored. A body that is not valid JSON, or
 * is empty, or an object without an id goes to the request listener instead. The asserts follow
 * startUrlWithOptions directly, with no waitFor, so the tests rely on it completing the exchange
 * before it returns.
 */
package com.pelvevan.sdk.jsonrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.pelvevan.sdk.SdkTestSupport;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.methods.BaseJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.GetBannersJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.PingJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.GetBannersResponse;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.pelvevan.sdk.jsonrpc.responses.RpcResponse;
import com.pelvevan.stubs.adserver.AdServerStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonRpcRequestTest {

    private AdServerStub server;
    /**
     * Everything the listeners were told, in order, as text.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    /**
     * The API key and app id that the request uses for the signature and the app id it sends.
     */
    private Map<String, String> options() {
        Map<String, String> options = new HashMap<>();
        options.put("kAMJsonRpcRequestParameterApiKey", "key-1");
        options.put("kAMJsonRpcRequestParameterAppIdKey", "app-1");
        return options;
    }

    private PingJsonRpcMethod ping() {
        PingJsonRpcMethod ping = new PingJsonRpcMethod(new HashMap<String, Object>());
        ping.setPingListener((result, error) -> heard.add("ping " + result + " " + error));
        return ping;
    }

    private JsonRpcRequest request(BaseJsonRpcMethod... methods) {
        JsonRpcRequest request = new JsonRpcRequest(methods);
        request.setJsonRpcRequestListener(response -> heard.add("listener " + response));
        return request;
    }

    @Test
    public void eachReplyReachesItsOwnMethodById() throws Exception {
        GetBannersJsonRpcMethod getBanners = new GetBannersJsonRpcMethod(new HashMap<String, Object>());
        GetBannersResponse[] banners = new GetBannersResponse[1];
        getBanners.setGetBannersListener((response, error) -> banners[0] = response);
        // A method the server does not know, with non-ASCII text in its params, so the test can
        // check the text survives encoding and that the error reply reaches this method.
        BaseJsonRpcMethod unknown = new BaseJsonRpcMethod(Map.of("text", (Object) "Привет, café")) {
            @Override
            protected String getName() {
                return "richmedia.unknown";
            }

            @Override
            public void successResponse(JsonElement result) {
                heard.add("unknown result " + result);
            }

            @Override
            public void errorResponse(RpcError error) {
                heard.add("unknown error " + error);
            }
        };

        // The given URL is never reached: the calls land on the stub because startServer set
        // pelvevan.jsonrpc.url, and the test relies on that taking the given URL's place.
        request(ping(), getBanners, unknown).startUrlWithOptions("https://unreachable.example/", options());

        // The example banners file holds two banners, and the reply's func carries
        // chooseBannerFunc.
        assertEquals(2, banners[0].getBanners().size());
        assertTrue(banners[0].getFunc().contains("chooseBannerFunc"));
        // Only two entries: getBanners writes to its own array, and the request listener is not
        // called when replies arrive.
        assertEquals(2, heard.size());
        assertEquals("ping pong null", heard.get(0));
        // -32601 is JSON-RPC's "method not found" error code.
        assertTrue(heard.get(1), heard.get(1).startsWith("unknown error") && heard.get(1).contains("-32601"));

        AdServerStub.Call call = server.getCalls().get(2);
        assertEquals("richmedia.unknown", call.method);
        assertEquals("Привет, café", call.params.getAsJsonObject().get("text").getAsString());
        assertEquals("app-1", call.appId);
        assertEquals(PelveVanSdk.md5(call.body + "key-1"), call.sign);
        // The third method was sent with id 3, so ids follow the methods' order starting at 1.
        assertTrue(call.body, call.body.contains("\"id\":3"));

        heard.clear();
        // Replies for id 7, which has no method, and id 1. Only ping's reply is heard, so an
        // unknown id neither fails the batch nor reaches the request listener.
        server.setRawReply("[{\"jsonrpc\":\"2.0\",\"id\":7,\"result\":\"pong\"},{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"pong\"}]");
        request(ping()).startUrlWithOptions("https://unreachable.example/", options());
        assertEquals(List.of("ping pong null"), heard);
    }

    @Test
    public void aBadOrEmptyReplyGoesToTheRequestListener() throws Exception {
        server.setRawReply("this is not json");
        request(ping()).startUrlWithOptions("https://unreachable.example/", options());
        server.setRawReply("");
        request(ping()).startUrlWithOptions("https://unreachable.example/", options());
        server.setRawReply("{\"jsonrpc\":\"2.0\",\"result\":\"pong\"}");
        request(ping()).startUrlWithOptions("https://unreachable.example/", options());

        assertEquals("listener null", heard.get(0));
        assertEquals("listener null", heard.get(1));
        // An object without an id still parses, and reaches the listener as a response whose id is
        // null.
        assertTrue(heard.get(2), heard.get(2).startsWith("listener RpcResponse{id=null"));
        // Three entries in all: in none of the three cases was ping's own listener called.
        assertEquals(3, heard.size());
    }

    @Test
    public void pingAcceptsPongInAnyCaseAndNothingElse() throws Exception {
        // PONG passes, because the comparison ignores case. The string "ping" and an object result
        // each give ping an RpcError with a null result.
        server.setRawReply("[{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"PONG\"}]");
        request(ping()).startUrlWithOptions("https://unreachable.example/", options());
        server.setRawReply("[{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"ping\"}]");
        request(ping()).startUrlWithOptions("https://unreachable.example/", options());
        server.setRawReply("[{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":{\"pong\":true}}]");
        request(ping()).startUrlWithOptions("https://unreachable.example/", options());

        assertEquals("ping PONG null", heard.get(0));
        assertTrue(heard.get(1), heard.get(1).startsWith("ping null RpcError"));
        assertTrue(heard.get(2), heard.get(2).startsWith("ping null RpcError"));
    }
}
