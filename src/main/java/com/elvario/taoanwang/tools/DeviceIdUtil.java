/*
 * The system id is read fresh on every call; only the fallback path uses the DEVICE_ID preferences
 * file, and it writes there only when no id is stored yet.
 */
package com.elvario.taoanwang.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class DeviceIdUtil {

    /**
     * ANDROID_ID; when the system has none, a UUID made once and kept in preferences.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null) {
            return id;
        }
        SharedPreferences sp = context.getSharedPreferences("DEVICE_ID", Context.MODE_PRIVATE);
        id = sp.getString("ID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes to disk in the background, but the value is already in the in-memory
            // preferences, so a second call in the same process returns the same UUID.
            sp.edit().putString("ID", id).apply();
        }
        return id;
    }
}
