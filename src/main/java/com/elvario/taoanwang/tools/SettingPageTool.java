package com.elvario.taoanwang.tools;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class SettingPageTool {

    /**
     * Opens this app's details page in the system settings; the caller re-checks permissions on
     * request code 9999.
     */
    public static void goIntentSetting(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI selects this app's own details page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        // 9999 has to match the request code that the caller checks in onActivityResult.
        activity.startActivityForResult(intent, 9999);
    }
}
