/*
 * Builds TestActivity with a token saved for a worker registered in the shared test backend, then
 * drives its demo features by clicking and answering the activities it starts. Picked media are
 * checked through the newest log line under a tag, the address wheel through the text shown after
 * confirming, and the bank-logo list against the backend's bank data. setUp runs before each test,
 * so every test gets a fresh activity under the same token.
 */
package com.elvario.taoanwang.demo;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestActivity;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.adapters.TestBankCardLogoAdapter;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * TestActivity, started by name: image picking, video recording, the address wheel and the bank logos.
 */
@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {
    private BackendServer server;
    private Application app;
    private TestActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        // The token map is changed under the state's lock, the same object that guards the
        // backend's shared state.
        synchronized (server.state) {
            server.state.tokens.put("demo-token", server.state.worker("13800000000"));
        }
        // Saved before the activity is built, so the token is already in place when the activity
        // starts.
        SharedPreferenceTool.saveAccessToken(app, "demo-token");
        activity = Robolectric.buildActivity(TestActivity.class).setup().get();
    }

    /**
     * Returns the message of the newest entry under the tag, or null when nothing was logged with
     * that tag.
     */
    private String lastLog(String tag) {
        java.util.List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    @Test
    public void pickedImagePathIsLogged() throws Exception {
        activity.findViewById(R.id.pickImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("picked", ".jpg");
        // Answers the content chooser with RESULT_OK and a file URI; the activity should then log
        // that file's path under the image tag.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertEquals(image.getPath(), lastLog("image"));
    }

    @Test
    public void recordsVideo() {
        // The three permissions are granted before the click, so the click goes straight to the
        // capture intent checked below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.registerMediaProvider();
        activity.findViewById(R.id.pickVideo).performClick();
        Intent record = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        assertEquals(30, record.getIntExtra("android.intent.extra.durationLimit", 0));
        Uri output = record.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output file already exists on disk when the capture intent is sent.
        assertTrue(new File(output.getPath()).exists());
        shadowOf(activity).receiveResult(record, Activity.RESULT_OK, new Intent().setData(output));
        assertEquals(output.getPath(), lastLog("uri"));
    }

    @Test
    public void addressWheelPicksProvinceCityArea() {
        activity.findViewById(R.id.address).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup root = (ViewGroup) popup.getContentView();
        // The popup's content holds the confirm view at child 0 and a group of three wheels at
        // child 1, ordered province, city, area.
        ViewGroup wheels = (ViewGroup) root.getChildAt(1);
        NumberPicker province = (NumberPicker) wheels.getChildAt(0);
        NumberPicker city = (NumberPicker) wheels.getChildAt(1);
        NumberPicker area = (NumberPicker) wheels.getChildAt(2);
        // The wheel lists fill asynchronously; more than one province entry means the data has
        // loaded.
        waitUntil(() -> province.getDisplayedValues().length > 1);
        View confirm = root.getChildAt(0);
        TextView shown = activity.findViewById(R.id.mTextView);
        confirm.performClick();
        // With no wheel turned, confirming shows the wheels' default selection.
        assertEquals("上海市 上海市 杨浦区", shown.getText().toString());

        activity.findViewById(R.id.address).performClick();
        turn(province, "浙江省");
        turn(city, "宁波市");
        turn(area, "鄞州区");
        confirm.performClick();
        assertEquals("浙江省 宁波市 鄞州区", shown.getText().toString());
    }

    /** Scrolls a wheel to the named entry, as a fling would: the value changes, then the listener hears it. */
    private static void turn(NumberPicker wheel, String name) {
        int old = wheel.getValue();
        // The entry's position among the displayed values is used directly as the value, which
        // assumes the wheel's minimum is 0.
        int index = java.util.Arrays.asList(wheel.getDisplayedValues()).indexOf(name);
        // NumberPicker.setValue does not notify the listener, so the listener is called by hand
        // below with the old and new values.
        wheel.setValue(index);
        NumberPicker.OnValueChangeListener listener = shadowOf(wheel).getOnValueChangeListener();
        // A wheel with no listener just keeps the new value.
        if (listener != null) {
            listener.onValueChange(wheel, old, index);
        }
    }

    @Test
    public void bankLogosListed() {
        ListView list = activity.findViewById(R.id.lv);
        // The adapter is set only after the bank list has arrived, so its presence marks the load
        // as finished.
        waitUntil(() -> list.getAdapter() != null);
        TestBankCardLogoAdapter adapter = (TestBankCardLogoAdapter) list.getAdapter();
        assertEquals(server.state.banks.size(), adapter.getCount());
        // Each adapter item is the logoUrl string of the bank at the same position.
        assertEquals(server.state.banks.get(0).getAsJsonObject().get("logoUrl").getAsString(), adapter.getItem(0));
        assertNotNull(adapter.getView(0, null, list).findViewById(R.id.logoView));
    }
}
