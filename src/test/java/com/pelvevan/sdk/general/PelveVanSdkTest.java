/*
 * Checks PelveVanSdk's static helpers. setContext accepts only an Activity. The UUID and OpenUDID
 * keep the UUID text form and return the same value on every call. getLanguageCode joins language
 * and country with an underscore, and md5 and sha1 return lowercase hex.
 */
package com.pelvevan.sdk.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.pelvevan.example.ExampleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PelveVanSdkTest {

    /**
     * Lowercase hex in groups of 8, 4, 4, 4 and 12 characters.
     */
    private static final String UUID_FORM = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    @Test
    public void setContextRefusesAContextThatIsNotAnActivity() {
        assertThrows(IllegalArgumentException.class, () -> PelveVanSdk.setContext(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void identityValuesKeepTheirFormAndStayTheSame() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).get();
        // The ANDROID_ID is set before the context, so the identity values are derived from a
        // device that has one.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        PelveVanSdk.setContext(activity);

        String uuid = PelveVanSdk.getUUID();
        String openUdid = PelveVanSdk.getOpenUDID();
        assertTrue(uuid, uuid.matches(UUID_FORM));
        assertTrue(openUdid, openUdid.matches(UUID_FORM));
        assertEquals(uuid, PelveVanSdk.getUUID());
        assertEquals(openUdid, PelveVanSdk.getOpenUDID());
        assertEquals("1.0", PelveVanSdk.getAppVersion());
        assertEquals("phone", PelveVanSdk.getDeviceType());
    }

    @Test
    public void languageCodeIsLanguageUnderscoreCountry() {
        // The default locale is JVM-wide and restored afterwards, so later tests do not run under
        // de_AT.
        Locale saved = Locale.getDefault();
        try {
            Locale.setDefault(new Locale("de", "AT"));
            assertEquals("de_AT", PelveVanSdk.getLanguageCode());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void hashesAreLowerCaseHex() {
        // The well-known MD5 and SHA-1 digests of "hello".
        assertEquals("5d41402abc4b2a76b9719d911017c592", PelveVanSdk.md5("hello"));
        assertEquals("aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d", PelveVanSdk.sha1("hello"));
    }
}
