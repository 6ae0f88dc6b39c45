/*
 * Builds a JSON snapshot of device identity that stays the same across calls. Every value already
 * stored in the "DEVICE_ID" shared preferences is loaded first. Each known key keeps its stored
 * value and falls back to the live Build, Settings or system-property value only when it is
 * absent. Telephony IDs are added when READ_PHONE_STATE is granted. Every collected value is then
 * written back, so the first values seen stick. A device-name lookup also finishes in the
 * background and saves its JSON for the next call to pick up.
 */
package edu.buffalo.cse.phonelab.smartphonesexposed;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.jaredrummler.android.device.DeviceName;

import edu.buffalo.cse.phonelab.localutils.LocalUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Extends JSONObject, so the result of getDeviceID can be serialized or nested in other JSON as
 * is.
 */
public class DeviceID extends JSONObject {
    private static final String TAG = LocalUtils.getTag(DeviceID.class);

    /**
     * Private so instances only come from getDeviceID, which fills them.
     */
    private DeviceID() {
    }

    private enum PermissionStates {
        UNKNOWN(-1),
        REQUESTING(1),
        FINISHED(2);

        private final int value;

        PermissionStates(int newValue) {
            value = newValue;
        }

        public int getValue() {
            return value;
        }
    }

    public static DeviceID getDeviceID(Context context) throws Exception {
        DeviceID deviceID = new DeviceID();
        SharedPreferences prefs = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Every stored key is copied, including ones the code below does not collect this time,
        // such as IMEI and ICCID when the permission has since been revoked. Those keep their raw
        // stored string.
        Map<String, ?> map = prefs.getAll();
        if (map.size() > 0) {
            for (Map.Entry<String, ?> entry : map.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                deviceID.put(key, value);
            }
        }

        final Map<String, String> idMap = new HashMap<>();
        // optString returns the stored value when the key is present, so a value captured on an
        // earlier call wins over the current one. The fallback argument is still evaluated on
        // every call.
        idMap.put("Settings.Secure.ANDROID_ID",
                deviceID.optString("Settings.Secure.ANDROID_ID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
        idMap.put("Build.BOARD", deviceID.optString("Build.BOARD", Build.BOARD));
        idMap.put("Build.BRAND", deviceID.optString("Build.BRAND", Build.BRAND));
        idMap.put("Build.DEVICE", deviceID.optString("Build.DEVICE", Build.DEVICE));
        idMap.put("Build.HARDWARE", deviceID.optString("Build.HARDWARE", Build.HARDWARE));
        idMap.put("Build.MANUFACTURER", deviceID.optString("Build.MANUFACTURER", Build.MANUFACTURER));
        idMap.put("Build.MODEL", deviceID.optString("Build.MODEL", Build.MODEL));
        idMap.put("Build.PRODUCT", deviceID.optString("Build.PRODUCT", Build.PRODUCT));
        idMap.put("Build.SERIAL", deviceID.optString("Build.SERIAL", Build.SERIAL));

        idMap.put("Build.DISPLAY", deviceID.optString("Build.DISPLAY", Build.DISPLAY));
        idMap.put("Build.FINGERPRINT", deviceID.optString("Build.FINGERPRINT", Build.FINGERPRINT));
        // BASE_OS, PREVIEW_SDK_INT and SECURITY_PATCH exist only from API 23. On a failure, the
        // entries already added stay and the error is only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                idMap.put("Build.VERSION.BASE_OS", deviceID.optString("Build.VERSION.BASE_OS", Build.VERSION.BASE_OS));
                idMap.put("Build.VERSION.CODENAME", deviceID.optString("Build.VERSION.CODENAME", Build.VERSION.CODENAME));
                idMap.put("Build.VERSION.INCREMENTAL", deviceID.optString("Build.VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL));
                // Ints are turned into strings because idMap and the preferences hold strings
                // only.
                idMap.put("Build.VERSION.PREVIEW_SDK_INT", deviceID.optString("Build.VERSION.PREVIEW_SDK_INT", Integer.toString(Build.VERSION.PREVIEW_SDK_INT)));
                idMap.put("Build.VERSION.RELEASE", deviceID.optString("Build.VERSION.RELEASE", Build.VERSION.RELEASE));
                idMap.put("Build.VERSION.SDK_INT", deviceID.optString("Build.VERSION.SDK_INT", Integer.toString(Build.VERSION.SDK_INT)));
                idMap.put("Build.VERSION.SECURITY_PATCH", deviceID.optString("Build.VERSION.SECURITY_PATCH", Build.VERSION.SECURITY_PATCH));
            } catch (Exception e) {
                Timber.tag(TAG).e(e.getMessage());
            }
        }
        idMap.put("os.version", deviceID.optString("os.version", System.getProperty("os.version")));

        // On a first run this is the plain name string. Once the callback below has stored its
        // JSON, later runs read a string starting with '{', which the loop at the end parses into
        // a nested object.
        idMap.put("DeviceName", deviceID.optString("DeviceName", DeviceName.getDeviceName()));
        DeviceName.with(context).request(new DeviceName.Callback() {
            @Override
            public void onFinished(DeviceName.DeviceInfo info, Exception error) {
                // A null info or any JSON error surfaces as an exception in the catch, so nothing
                // is stored for that lookup.
                JSONObject json = new JSONObject();
                try {
                    json.put("manufacturer", info.manufacturer);
                    json.put("marketName", info.marketName);
                    json.put("model", info.model);
                    json.put("codename", info.codename);
                    json.put("deviceName", info.getName());
                    // The lookup finishes after getDeviceID has returned, so the name is kept
                    // for the next call, which reads it back
                    prefs.edit().putString("DeviceName", json.toString()).commit();
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Failed to get device info: " + e.getMessage());
                }
            }
        });

        // Adds IMEI and ICCID only when the permission check passes; otherwise idMap has no such
        // keys.
        getTelephonyIDs(context, idMap);

        // Values starting with '{' are stored in the result as parsed objects but kept in the
        // preferences as raw strings. A value such as "{bad" makes the JSONObject constructor
        // throw, which escapes getDeviceID before the commit. A null value removes the key from
        // both the JSONObject and the preferences.
        for (Map.Entry<String, String> entry : idMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            Object idValue = value;

            if (value != null && value.length() > 0) {
                if (value.charAt(0) == '{') {
                    idValue = new JSONObject(value);
                }
            }

            deviceID.put(key, idValue);
            editor.putString(key, value);
        }

        // A single synchronous commit writes all collected keys at once.
        editor.commit();

        return deviceID;
    }

    /**
     * Reads the IMEI and subscriber ID, saves them in the same preferences and returns them. The
     * subscriber ID is kept under the key "ICCID". The TelephonyManager calls throw a
     * SecurityException without READ_PHONE_STATE.
     */
    public static Map<String, String> getTelephonyIDs(Context context) throws Exception {
        SharedPreferences prefs = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        String imei = telephonyManager.getDeviceId();
        String subscriberId = telephonyManager.getSubscriberId();
        editor.putString("IMEI", imei);
        editor.putString("ICCID", subscriberId);
        editor.commit();

        Map<String, String> ret = new HashMap<>();

        ret.put("IMEI", imei);
        ret.put("ICCID", subscriberId);

        return ret;
    }

    /**
     * Guarded wrapper used by getDeviceID: it checks the permission first and logs any failure,
     * leaving idMap unchanged.
     */
    private static void getTelephonyIDs(Context context, final Map idMap) throws Exception {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                Map<String, String> ids = getTelephonyIDs(context);
                for (Map.Entry<String, String> entry : ids.entrySet()) {
                    idMap.put(entry.getKey(), entry.getValue());
                }
            } catch (Exception e) {
                Timber.tag(TAG).e(e, "Failed to get telephony IDs. Permission probably not granted?: " + e.getMessage());
            }
        }
    }
}
