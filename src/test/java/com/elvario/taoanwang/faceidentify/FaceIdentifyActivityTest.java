/*
 * Builds FaceIdentifyActivity under native graphics and follows its two paths: the runtime
 * permission request being refused and later granted through the system settings page, and the
 * face check, where the liveness capture first fails and then returns a photo. Permission answers
 * go through AndPermission's BridgeActivity, which the test builds from the intent the app
 * started. Results are delivered with receiveResult, and outcomes are read from the start button's
 * label and the latest toast.
 */
package com.elvario.taoanwang.faceidentify;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

import library.cdpdata.com.cdplibrary.util.IntentUtils;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * FaceIdentifyActivity, started by name: the camera and storage permissions, then the face check
 * through FaceCheckTool and the CDP stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceIdentifyActivityTest {
    /**
     * The same three permissions are granted up front in one test and after the settings visit in
     * the other.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Application app;

    @Before
    public void setUp() {
        // The returned server is not needed here; the call is made for its effect on the shared
        // backend.
        TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void refusedPermissionsLeadToSettingsThenAskAgain() {
        FaceIdentifyActivity face = Robolectric.buildActivity(FaceIdentifyActivity.class).setup().get();
        // AndPermission asks through its bridge screen; the user refuses there.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(BridgeActivity.class.getName(), ask.getComponent().getClassName());
        BridgeActivity bridge = Robolectric.buildActivity(BridgeActivity.class, ask).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        // Every requested permission is answered with PERMISSION_DENIED, however many were asked
        // for.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        Button start = face.findViewById(R.id.face_start);
        // The refusal is handled asynchronously; the button label changing to permissionGo marks
        // it as handled.
        waitUntil(() -> face.getString(R.string.permissionGo).equals(start.getText().toString()));
        assertEquals(face.getString(R.string.permissionFail), ShadowToast.getTextOfLatestToast());

        start.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(face).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The settings page is opened for result with request code 9999, which identifies its
        // return below.
        assertEquals(9999, settings.requestCode);

        // Granted in the settings page; coming back asks again.
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The page returns RESULT_CANCELED with no data, so the button goes back to startFaceCheck
        // only because the permissions are checked again, not because of the result code.
        shadowOf(face).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(face.getString(R.string.startFaceCheck), start.getText().toString());
    }

    @Test
    public void faceCheckShowsScore() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        TestSupport.registerMediaProvider();
        FaceIdentifyActivity face = Robolectric.buildActivity(FaceIdentifyActivity.class).setup().get();
        face.findViewById(R.id.face_start).performClick();
        ShadowActivity.IntentForResult liveness = shadowOf(face).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, liveness.intent.getAction());
        // Request code 0 marks the liveness capture.
        assertEquals(0, liveness.requestCode);

        // The liveness step fails first (timeout), then succeeds with a well-lit photo.
        shadowOf(face).receiveResult(liveness.intent, 9, null);
        assertEquals(face.getString(R.string.txt_error_timeout), ShadowToast.getTextOfLatestToast());

        // A plain white 200 by 200 image written as JPEG to IntentUtils.photoPath serves as the
        // captured photo read after RESULT_OK.
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(IntentUtils.photoPath)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(face).receiveResult(liveness.intent, Activity.RESULT_OK, null);
        // The toast shows the check's score as text, 1.0 for this photo.
        assertEquals("1.0", ShadowToast.getTextOfLatestToast());
    }
}
