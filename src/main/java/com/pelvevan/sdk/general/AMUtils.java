/*
 * Gathers device and app facts for the SDK from an Android Context held by a lazily created
 * singleton. setContext must run first: it stores the context and syncs the OpenUDID manager, and
 * most other methods dereference that context. Identifier methods pass a raw id through
 * getCalculateIdFor, which hashes it into a UUID-shaped string. The rest read package info,
 * telephony, connectivity, storage and screen configuration.
 */
package com.pelvevan.sdk.general;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.UUID;

import org.OpenUDID.OpenUDID_manager;

public class AMUtils {

    private static final String TAG = "AM_Utils";

    private static AMUtils instance;

    private Context context;

    private static final String TEST_FILE_TEXT = "neoline_test_device.txt";

    public static AMUtils getInstance() {
        if (instance == null) {
            instance = new AMUtils();
        }
        return instance;
    }

    /**
     * A null context is rejected with IllegalArgumentException rather than stored. The OpenUDID
     * sync runs here, and getOpenUDID only reads the manager's id once the manager reports that it
     * is initialized.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.context = context;
            OpenUDID_manager.sync(this.context);
        } else {
            throw new IllegalArgumentException("Context is NULL");
        }
    }

    public Context getContext() {
        return context;
    }

    public String getUUID() {
        // ANDROID_ID is hashed rather than returned raw, so callers get the 8-4-4-4-12 form.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return getCalculateIdFor(id, "UUID");
    }

    public String getAppVersionName() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AMLogger.e(TAG, "packageManager error: " + e.getMessage());
            // A failed lookup returns null instead of throwing; getAppVersionCode returns -1 in
            // the same case.
            return null;
        }
    }

    public int getAppVersionCode() {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AMLogger.e(TAG, "packageManager error: " + e.getMessage());
            return -1;
        }
    }

    /**
     * Get MCC, MNC
     *
     * @return mcc, mnc or "unavailable" if absent
     */
    public String[] getNetworkOperator() {
        // The operator string joins MCC and MNC, so "310260" splits into MCC "310" and MNC "260".
        // A null or empty operator leaves both values as "unavailable".
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        String mcc = "unavailable";
        String mnc = "unavailable";
        if (operator != null && !operator.isEmpty()) {
            mcc = operator.substring(0, 3);
            mnc = operator.substring(3);
        }

        return new String[]{mcc, mnc};
    }

    /**
     * Check connectivity: offline, wifi, mobile
     *
     * @return String access to network
     */
    public String getNetworkInfoConnection() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            // Only a connected network counts. A connected network of any other type falls through
            // to "offline", the same as having no network.
            switch (activeNetworkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                default:
                    break;
            }
        }

        return "offline";
    }

    public String getCacheDirectory() {
        String state = Environment.getExternalStorageState();
        File filesDir;

        // Uses the external cache when external storage is mounted and internal files otherwise.
        // In both cases a pelvevanSdkCache subfolder is created if absent, and its path is
        // returned.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            filesDir = context.getExternalCacheDir();
        } else {
            filesDir = context.getFilesDir();
        }

        File directory = new File(filesDir, "pelvevanSdkCache");
        directory.mkdirs();

        return directory.getPath();
    }

    public String getAdvId() {
        return null;
    }

    public boolean isLimitAdTracking() {
        return false;
    }

    public String getOpenUDID() {
        // Is null until the OpenUDID manager is initialized, and getCalculateIdFor then returns
        // null as well.
        String managerId = OpenUDID_manager.isInitialized() ? OpenUDID_manager.getOpenUDID() : null;
        return getCalculateIdFor(managerId, "OpenUDID");
    }

    public boolean isTablet() {
        // Masks out the screen-size bits, so LARGE and XLARGE screens count as tablets and SMALL
        // or NORMAL screens count as phones.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public boolean isTestDevice() {
        // A device is a test device when the TEST_FILE_TEXT file exists at the external storage
        // root. Read-only mounts are checked too; storage that is not mounted gives false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState())) {

            File checkedFile = new File(Environment.getExternalStorageDirectory(), TEST_FILE_TEXT);

            return checkedFile.exists();
        } else {
            return false;
        }
    }

    public Point getSize() {
        Point size = new Point();

        // The cast throws ClassCastException unless the stored context is an Activity;
        // PelveVanSdk.setContext enforces that.
        android.view.Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        display.getSize(size);

        return size;
    }

    /**
     * Builds a name-based UUID from the id's bytes, takes the MD5 hex of that UUID's text and
     * regroups it as 8-4-4-4-12. For example, 0123456789abcdef0123456789abcdef becomes
     * 01234567-89ab-cdef-0123-456789abcdef. A null id stays null at every stage.
     */
    private String getCalculateIdFor(String stringId, String name) {
        UUID uuid;
        if (stringId != null) {
            uuid = UUID.nameUUIDFromBytes(stringId.getBytes());
        } else {
            uuid = null;
        }

        String uuidString;
        if (uuid != null) {
            uuidString = MD5.md5(uuid.toString());
        } else {
            uuidString = null;
        }

        String stringUUID = null;
        // MD5.md5 returns an empty string when the digest is unavailable, and this length check
        // turns that case into a null result.
        if (uuidString != null && uuidString.length() >= 32) {
            //convert format from 00000000000000000000000000000000 to 00000000-0000-0000-0000-000000000000
            stringUUID = uuidString.replaceAll("(\\w{8})(\\w{4})(\\w{4})(\\w{4})(\\w{12})", "$1-$2-$3-$4-$5");
        }

        AMLogger.d(TAG, "stringId: " + stringId + " for name: " + name);
        AMLogger.d(TAG, "UUID: " + uuid);
        AMLogger.d(TAG, "uuid: " + uuidString);
        AMLogger.d(TAG, "stringUUID: " + stringUUID);

        return stringUUID;
    }
}
