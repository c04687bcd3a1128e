/*
 * Reads and checks the push setup declared in the app manifest, then keeps per-app push state in
 * shared preferences. The shared instance must get a Context through setContext before verify
 * runs. verify throws if that context is null or if the meta-data, a receiver, the package version
 * or the C2D_MESSAGE permission is missing, and it fills activityClass, iconId, applicationName
 * and the version fields. All the store and get methods for registration, message and notification
 * ids go through getGcmPreferences, which names the preferences file after activityClass, so they
 * need verify to have succeeded first.
 */
package com.pelvevan.sdk.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import com.pelvevan.sdk.general.AMLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GCMUtils {
    private static final String TAG = "AM_Verification";

    /**
     * Meta-data keys that verifyMetaData reads from the application's manifest: ACTIVITY_CLASS
     * must hold a fully qualified class name and ICON_RES_ID an integer resource id.
     */
    private static final String ACTIVITY_CLASS = "com.google.android.c2dm.values.activity_class";
    private static final String ICON_RES_ID = "com.google.android.c2dm.values.pushIconResId";

    /**
     * Keys inside the preferences file; the saved version lets getRegistrationId discard a
     * registration id that was stored under a different version code.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";
    private String appVersionName;
    private int appVersionCode;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile GCMUtils instance;
    private Context context;
    private Class<?> activityClass;
    private int iconId;

    private String applicationName;

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both passed the first check from each creating one.
     */
    public static GCMUtils getInstance() {
        if(instance == null) {
            synchronized (GCMUtils.class) {
                if(instance == null) {
                    instance = new GCMUtils();
                }
            }
        }
        return instance;
    }

    public void setContext(Context context) { this.context = context; }

    /**
     * verifyAppVersion runs third, so if the meta-data or receiver check throws, appVersionCode
     * keeps its earlier value (0 if verify never completed) and later preference reads compare
     * against that.
     */
    public void verify(){
        if (context == null) {
            throw new NullPointerException("Context for get manifest is NULL");
        }
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        verifyMetaData(pm, packageName);
        verifyReceivers(pm, packageName);
        verifyAppVersion(pm, packageName);
        verifyPermissions(pm, packageName);
    }

    private void verifyAppVersion(PackageManager pm, String packageName) {
        try {
            // Flags 0 are enough here because only versionName and versionCode are read.
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void verifyPermissions(PackageManager pm, String packageName) {
        PermissionInfo permissionInfo;
        // The permission name is derived from the package, e.g. package com.example.app gives
        // com.example.app.permission.C2D_MESSAGE; only its existence is checked, not its
        // protection level.
        String permissionName = packageName + ".permission.C2D_MESSAGE";
        try {
            permissionInfo = pm.getPermissionInfo(permissionName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permissionName);
        }
        if (permissionInfo == null) {
            throw new IllegalStateException("PermissionInfo is NULL");
        }
    }

    private void verifyReceivers(PackageManager pm, String packageName) {
        PackageInfo receiversInfo;
        try {
            receiversInfo = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Could not get receivers for package " + packageName);
        }
        if(receiversInfo == null) {
            throw new NullPointerException("ReceiversInfo is NULL");
        }
        // GET_RECEIVERS fills this array; any declared receiver passes, since the check counts
        // entries and does not look at which receivers they are.
        ActivityInfo[] list = receiversInfo.receivers;
        if (list == null || list.length == 0) {
            throw new IllegalStateException("No receiver for package " + packageName);
        }
    }

    private void verifyMetaData(PackageManager pm, String packageName){
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Not found meta-data from manifest file");
        }
        if(applicationInfo == null){
            throw new IllegalStateException("ApplicationInfo is null");
        }
        // The label is read before the meta-data checks, so applicationName is kept even when a
        // later check throws.
        applicationName = pm.getApplicationLabel(applicationInfo).toString();
        Bundle metaData = applicationInfo.metaData;
        if(!metaData.containsKey(ACTIVITY_CLASS)){
            throw new IllegalStateException("Activity class " + ACTIVITY_CLASS + " not found");
        }
        String activityName = metaData.getString(ACTIVITY_CLASS);
        try {
            // Class.forName needs the fully qualified name, e.g. com.example.app.MainActivity, not
            // the short form used in the manifest.
            activityClass = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Activity name " + activityName + "not found");
        }
        if (!metaData.containsKey(ICON_RES_ID)){
            throw new IllegalStateException("icon: " + ICON_RES_ID + " not found in AndroidManifest.xml");
        }
        // The value must be stored as an integer in the manifest; Bundle.getInt yields 0 for a
        // value of another type.
        iconId = metaData.getInt(ICON_RES_ID);
    }

    public Class<?> getActivityClass() {
        return activityClass;
    }

    public String getApplicationName() {
        // Falls back to a fixed name both before verify has run and when the manifest label is
        // empty.
        return (applicationName == null || applicationName.isEmpty()) ? "ApplicationDefault" : applicationName;
    }

    public Context getContext() {
        return context;
    }

    public int getIconId() {
        return iconId;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    /**
     * The current version code is saved with the id so getRegistrationId can reject it after an
     * app update; commit writes synchronously before returning.
     */
    public void storeRegistrationId(String registrationId) {
        final SharedPreferences prefs = getGcmPreferences();
        int appVersion = GCMUtils.getInstance().getAppVersionCode();
        AMLogger.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, registrationId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns an empty string when no id is stored or when it was saved under another version: an
     * id saved under version code 3 is reported as "" once the app is at 4. The Integer.MIN_VALUE
     * default keeps a missing version key from matching an ordinary version code.
     */
    public String getRegistrationId() {
        final SharedPreferences prefs = getGcmPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            AMLogger.i(TAG, "Registration not found.");
            return "";
        }
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = GCMUtils.getInstance().getAppVersionCode();
        if (registeredVersion != currentVersion) {
            AMLogger.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGcmPreferences() {
        // The file is named after the simple class name, e.g. com.example.app.MainActivity gives
        // "MainActivity"; getActivityClass() is null here unless verify has succeeded.
        String name = GCMUtils.getInstance().getActivityClass().getSimpleName();
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Request code handed to the error dialog, which returns it to the hosting activity's result
     * callback.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public boolean checkPlayServices() {
        // For a user-recoverable error a dialog is shown, which casts context to Activity, so the
        // context must be an Activity in that case; every non-success result returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) context,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                AMLogger.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    private static final String PROPERTY_MESSAGE_ID = "message_id";
    /**
     * Only one message id is kept; each call overwrites the previous value.
     */
    public void storeMessageId(int messageId) {
        final SharedPreferences prefs = getGcmPreferences();
        AMLogger.i(TAG, "Saving messageId");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_MESSAGE_ID, messageId);
        editor.commit();
    }

    /**
     * Returns the stored message id, or -1 if none was saved.
     */
    public int getMessageId() {
        return getGcmPreferences().getInt(PROPERTY_MESSAGE_ID, -1);
    }

    private static final String PROPERTY_NOTIFICATION_ID = "notification_id";
    /**
     * Only one notification id is kept; each call overwrites the previous value.
     */
    public void storeNotificationId(int notificationId) {
        final SharedPreferences prefs = getGcmPreferences();
        AMLogger.i(TAG, "Saving notificationId");
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_NOTIFICATION_ID, notificationId);
        editor.commit();
    }

    /**
     * Returns the stored notification id, or Integer.MIN_VALUE if none was saved.
     */
    public int getNotificationId() {
        return getGcmPreferences().getInt(PROPERTY_NOTIFICATION_ID, Integer.MIN_VALUE);
    }
}
