package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.base.ChoosePayTypeDialogActivity;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonElement;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the order-screen tests. */
final class Steps {
    private Steps() {}

    /** What login saves for the seeded verified worker; online on the server and in the app, or not. */
    static void logIn(BackendServer server, boolean online) throws IOException {
        State.Worker worker = server.state.worker("13800000000");
        worker.onlineState = online ? "online" : "offline";
        server.state.tokens.put("token-i8", worker);
        android.app.Application app = RuntimeEnvironment.getApplication();
        SharedPreferenceTool.saveAccessToken(app, "token-i8");
        SharedPreferenceTool.saveVerified(app, true);
        SharedPreferenceTool.saveWorkerInfo(app, new WorkerInfo());
        SharedPreferenceTool.setTakeOrders(app, online);
    }

    /** A screen started with ORDER_ID (and POSITION) as the app starts it, once loadedView shows text. */
    static <T extends Activity> T open(Class<T> screen, int orderId, int position, int loadedView) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ORDER_ID", orderId);
        if (position > 0) intent.putExtra("POSITION", position);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        View loaded = activity.findViewById(loadedView);
        TextView text = loaded instanceof TextView ? (TextView) loaded : loaded.findViewById(R.id.valueTv);
        waitUntil(() -> text.getText().length() > 0);
        return activity;
    }

    static void reply(Activity activity, Intent started, Intent data) {
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
    }

    static int resultOf(Activity activity) {
        return shadowOf(activity).getResultCode();
    }

    /** A field of the stand-in's order, as text ("" when absent). */
    static String field(BackendServer server, int orderId, String key) {
        JsonElement e = server.state.order(orderId).get(key);
        return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent awaitNext(Activity activity) {
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = next(activity)) != null);
        return started[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Item i of a list or grid, laid out. */
    static View cell(AbsListView grid, int i) {
        idle();
        int w = grid.getWidth() > 0 ? grid.getWidth() : 1000;
        grid.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getLeft() + w, grid.getTop() + grid.getMeasuredHeight());
        return grid.getChildAt(i - grid.getFirstVisiblePosition());
    }

    static void tap(AbsListView grid, int i) {
        grid.performItemClick(cell(grid, i), i, i);
    }

    /** Answers the camera just started with a new photo file. */
    static void takePhoto(Activity activity, String name) throws IOException {
        Intent camera = next(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name));
        reply(activity, camera, new Intent().setData(Uri.fromFile(photo)));
    }

    /** The recorder writes into the file the app made, then answers OK. */
    static void recordVideo(Activity activity) throws IOException {
        Intent recorder = next(activity);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        write(new File(((Uri) recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        reply(activity, recorder, null);
    }

    private static File write(File file) throws IOException {
        Files.write(file.toPath(), new byte[]{1, 2, 3, 4, 5});
        return file;
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Presses a button of the latest dialog; returns its message. */
    static String answer(int button) {
        String message = dialogMessage();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
        return message;
    }

    /** Runs the pay-type chooser the app started: row n, then OK; returns its result data. */
    static Intent choosePayType(Intent started, int n) {
        ChoosePayTypeDialogActivity chooser = Robolectric.buildActivity(ChoosePayTypeDialogActivity.class, started).setup().get();
        tap(chooser.findViewById(R.id.listView), n);
        chooser.findViewById(R.id.okBtn).performClick();
        assertEquals(Activity.RESULT_OK, resultOf(chooser));
        return shadowOf(chooser).getResultIntent();
    }

    /** The stand-in's files of an order's attachment type, as JSON text. */
    static String files(BackendServer server, int orderId, String type) {
        for (JsonElement g : server.state.order(orderId).getAsJsonArray("attachments"))
            if (g.getAsJsonObject().get("type").getAsString().equals(type)) return g.getAsJsonObject().get("files").toString();
        return "[]";
    }
}
