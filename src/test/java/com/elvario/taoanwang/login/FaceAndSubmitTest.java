/*
 * Robolectric tests for the face-check step (RegisterThreeActivity) and the submit step
 * (RegisterFourActivity) of the worker application, run against the local BackendServer. setUp
 * logs in with a draft application and keeps that application's JsonObject, so tests can read and
 * change server-side state directly. startFace and takeFace drive the face step: tapping
 * commitView opens a camera request, and the test answers it after writing a JPEG to
 * IntentUtils.photoPath. startSubmit opens the last step with or without IS_COMMITED. Each test
 * then checks which screen opens next, what the server holds in its files, draft and push token,
 * and which toast or dialog appears.
 */
package com.elvario.taoanwang.login;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.graphics.*;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.google.gson.JsonObject;
import com.yanzhenjie.permission.bridge.BridgeActivity;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.FileOutputStream;

import library.cdpdata.com.cdplibrary.util.IntentUtils;

import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static com.elvario.taoanwang.login.ApplicationFormTest.started;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A7 the face check (step 3: AndPermission, CDP stand-in) and A8 submit (step 4) with the push token. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceAndSubmitTest {
    /**
     * Fresh per test from TestSupport.backend(); its state holds uploaded files and the last push
     * token the assertions read.
     */
    private BackendServer server;
    /**
     * The application object returned by logIn; tests read its state and face URL after the server
     * updates it, and one test edits it to simulate an earlier submit.
     */
    private JsonObject draft;
    private Activity activity;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        // registerMediaProvider runs after login; the face step's photo handling presumably
        // depends on it, since every face test calls setUp first.
        draft = ApplicationFormTest.logIn(server, true);
        TestSupport.registerMediaProvider();
    }

    private void startFace(boolean granted) {
        // Granting before the activity is built lets AndPermission skip its bridge screen; passing
        // false leaves all three ungranted, which deniedPermissionsAreAskedAgainOnTap relies on.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent().putExtra("NAME", "李师傅").putExtra("ID_CARD", ApplicationFormTest.ID_NO).putExtra("APPLY_ID", 7);
        activity = Robolectric.buildActivity(RegisterThreeActivity.class, intent).setup().get();
    }

    /** Taps the button and answers the liveness camera (request 0) with a photo of this colour. */
    private void takeFace(int color, int result) throws Exception {
        activity.findViewById(R.id.commitView).performClick();
        // Returns the camera request the tap started; it is null, and the next line throws, if the
        // tap opened nothing.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(0, camera.requestCode);
        // Clears the camera intent so later peeks and the null check in
        // darkOrCancelledFaceStoresNothing see only what the result handling starts.
        shadowOf(activity).clearNextStartedActivities();
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        // The photo has to exist at the path before the result arrives, because receiveResult runs
        // the activity's handler synchronously.
        try (FileOutputStream out = new FileOutputStream(IntentUtils.photoPath)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result is delivered with no data intent, so the handler gets the photo only through
        // the file.
        shadowOf(activity).receiveResult(camera.intent, result, null);
    }

    @Test
    public void passingFaceIsStoredThenSubmitStep() throws Exception {
        startFace(true);
        // The screen shows the name from the NAME extra with everything after the first character
        // masked.
        assertTrue(visibleTexts(activity).contains("确认李**本人操作"));
        takeFace(Color.WHITE, Activity.RESULT_OK);
        // Uploading and moving on are asynchronous, so the test polls until the next screen is
        // started.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(7, started(activity, RegisterFourActivity.class).getIntExtra("APPLY_ID", -1));
        String url = draft.get("faceRecongizedResultUrl").getAsString();
        // The stored URL is the server URL plus "files/" plus a key; stripping the prefix gives
        // the key into state.files. A JPEG starts with the bytes FF D8, so byte 1 being 0xD8 shows
        // the upload kept the compressed photo.
        assertEquals((byte) 0xD8, server.state.files.get(url.substring((server.url() + "files/").length()))[1]); // a JPEG
    }

    @Test
    public void darkOrCancelledFaceStoresNothing() throws Exception {
        startFace(true);
        // The uniform dark grey photo is the case this test expects the face comparison to reject,
        // unlike the white one that passes.
        takeFace(Color.rgb(40, 40, 40), Activity.RESULT_OK);
        assertEquals("人脸比对失败,请再次尝试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        takeFace(Color.WHITE, Activity.RESULT_CANCELED);
        assertEquals("已取消人脸识别", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Neither the rejected photo nor the cancelled capture reaches the server's file store or
        // the draft.
        assertTrue(server.state.files.isEmpty());
        assertFalse(draft.has("faceRecongizedResultUrl"));
    }

    @Test
    public void deniedPermissionsAreAskedAgainOnTap() {
        startFace(false);
        // AndPermission asks through its bridge screen; the user denies all three
        Activity bridge = Robolectric.buildActivity(BridgeActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(bridge).getLastRequestedPermission();
        // -1 is PackageManager.PERMISSION_DENIED, once for each of the three requested
        // permissions.
        bridge.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1, -1});
        waitUntil(() -> "未获得相机和存储权限，功能将受限".equals(ShadowToast.getTextOfLatestToast()));
        // Drops the first bridge intent so the wait below can only succeed on a new request
        // started by the tap.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.commitView).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        started(activity, BridgeActivity.class);
    }

    private Activity startSubmit(boolean committed) {
        Intent intent = new Intent().putExtra("APPLY_ID", 7).putExtra("IS_COMMITED", committed);
        return Robolectric.buildActivity(RegisterFourActivity.class, intent).setup().get();
    }

    private static void assertGoesToStart(Activity activity) {
        // assertEquals compares the whole flag set, so any extra flag on the intent fails the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started(activity, StartActivity.class).getFlags());
    }

    @Test
    public void submitUploadsPushTokenThenBackToStart() {
        Activity four = startSubmit(false);
        four.findViewById(R.id.commitView).performClick();
        waitUntil(() -> visibleTexts(four).contains("您的信息申请已提交"));
        assertEquals("submitted", draft.get("state").getAsString());
        // The push token is read from the "hms_push" preferences, and the server must have
        // received exactly that value with the submit.
        String hmsToken = RuntimeEnvironment.getApplication().getSharedPreferences("hms_push", Context.MODE_PRIVATE).getString("token", null);
        assertEquals(hmsToken, server.state.lastPushToken);
        four.findViewById(R.id.commitView).performClick();
        // After a successful submit, the same button becomes the way back to StartActivity.
        assertGoesToStart(four);
    }

    @Test
    public void submittedStateAndRefusals() {
        // login routes a submitted application here with IS_COMMITED: no second submit
        Activity four = startSubmit(true);
        assertTrue(visibleTexts(four).contains("请耐心等待审核结果"));
        four.findViewById(R.id.commitView).performClick();
        assertGoesToStart(four);

        // the server refuses a second submit: the screen stays and no token is sent
        draft.addProperty("state", "submitted");
        Activity again = startSubmit(false);
        again.findViewById(R.id.commitView).performClick();
        waitUntil(() -> "申请已提交".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(visibleTexts(again).contains("请提交审核"));
        // lastPushToken starts null for each fresh backend, so null shows the refused submit never
        // sent the token.
        assertNull(server.state.lastPushToken);
    }
}
