/*
 * Checks the install report that PelveVanSdk.configure sends. It is one signed
 * richmedia.trackInstalls call carrying the device's identity, and success is recorded by setting
 * kAMTrackInstallKey in the AMRichMediaKey preferences. Once the flag is set, later configure
 * calls send nothing. A reply other than the accepted one leaves the flag unset, so the next
 * configure reports again.
 */
package com.pelvevan.sdk.general;

import static com.pelvevan.sdk.SdkTestSupport.countCalls;
import static com.pelvevan.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.pelvevan.sdk.SdkTestSupport;
import com.pelvevan.stubs.adserver.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InstallTrackingTest {

    private AdServerStub server;
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        // The server comes first because startServer resets the SDK singletons and sets the URL;
        // hostActivity then sets the SDK context that configure needs.
        server = SdkTestSupport.startServer();
        preferences = SdkTestSupport.hostActivity().getSharedPreferences("AMRichMediaKey", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stopServer(server);
    }

    @Test
    public void configureReportsTheInstallOnceSigned() throws Exception {
        PelveVanSdk.configure("app-1", "key-1");
        assertTrue(waitFor(() -> preferences.getBoolean("kAMTrackInstallKey", false)));

        AdServerStub.Call call = server.getCalls().get(0);
        assertEquals("richmedia.trackInstalls", call.method);
        assertEquals("app-1", call.appId);
        // The signature is the md5 of the raw request body with the API key appended.
        assertEquals(PelveVanSdk.md5(call.body + "key-1"), call.sign);
        JsonObject params = call.params.getAsJsonObject();
        assertEquals(PelveVanSdk.getUUID(), params.get("uid").getAsString());
        assertEquals("phone", params.get("deviceType").getAsString());
        assertEquals("0.0.4", params.get("sdkVersion").getAsString());
        assertEquals("1.0", params.get("appVersion").getAsString());
        assertEquals(PelveVanSdk.getOpenUDID(), params.getAsJsonObject("deviceId").get("openUdid").getAsString());

        PelveVanSdk.configure("app-1", "key-1");
        // A fixed pause, because waitFor cannot wait for something that must not happen: a second
        // report needs time to reach the server before the count is taken.
        Thread.sleep(500);
        assertEquals(1, countCalls(server, "richmedia.trackInstalls"));
    }

    @Test
    public void aReplyOtherThanOkIsRetriedAtTheNextConfigure() throws Exception {
        // The result "denied" stands where the server's usual reply would be.
        server.setRawReply("[{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":\"denied\"}]");
        PelveVanSdk.configure("app-1", "key-1");
        assertTrue(waitFor(() -> countCalls(server, "richmedia.trackInstalls") == 1));
        // Gives the reply time to be handled, so a wrongly written flag would be seen by the next
        // assert.
        Thread.sleep(300);
        assertFalse(preferences.getBoolean("kAMTrackInstallKey", false));

        server.setRawReply(null);
        PelveVanSdk.configure("app-1", "key-1");
        assertTrue(waitFor(() -> preferences.getBoolean("kAMTrackInstallKey", false)));
    }
}
