/*
 * Requests runtime permissions through AndPermission and reports the outcome to a
 * PermissionCallback as a single boolean.
 */
package com.elvario.taoanwang.tools;

import android.content.Context;

import com.elvario.taoanwang.interfaces.PermissionCallback;
import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

public class PermissionTool {

    public static void askPermissions(Context context, final PermissionCallback permissionCallback, String[]... permissions){

        // If every permission group is already granted, the callback fires immediately with true
        // and no request is shown.
        if (AndPermission.hasPermissions(context, permissions)){
            permissionCallback.callback(true);
            return;
        }

        AndPermission.with(context)
                .runtime()
                .permission(permissions)
                .onGranted(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        permissionCallback.callback(true);
                    }
                })
                .onDenied(new Action<List<String>>() {
                    @Override
                    public void onAction(List<String> data) {
                        permissionCallback.callback(false);
                    }
                })
                .start();

    }


}
