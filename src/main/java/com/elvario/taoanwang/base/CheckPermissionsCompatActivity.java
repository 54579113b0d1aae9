package com.elvario.taoanwang.base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.PermissionCallback;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.PermissionTool;
import com.yanzhenjie.permission.runtime.Permission;

/**
 * Base activity of the order screens: asks once on creation for location (attendance reports),
 * then camera and storage (order photos and videos); a refusal only shows a toast.
 */
public abstract class CheckPermissionsCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asked in onCreate, not onResume: the request screen returning would resume this one and
        // ask again after a refusal.
        checkPermissions();
    }

    private void checkPermissions() {
        PermissionTool.askPermissions(this, new PermissionCallback() {
            @Override
            public void callback(boolean result) {
                if (!result) {
                    DialogTool.showToast(CheckPermissionsCompatActivity.this, R.string.permissionFail);
                }
            }
        }, Permission.Group.LOCATION, Permission.Group.CAMERA, Permission.Group.STORAGE);
    }
}
