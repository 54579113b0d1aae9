package com.elvario.taoanwang.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.base.SingleChooseDialogActivity;
import com.elvario.taoanwang.models.ApplicationData;
import com.elvario.taoanwang.tools.GsonTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A6 and A11: the worker application form (step 2). */
@RunWith(RobolectricTestRunner.class)
public class RegisterTwoActivityTest {
    static final String PHONE = "13900000000";
    static final String ID_NO = "110101199003070038";
    private BackendServer server;
    private Activity activity;

    /** What the app saves after register: a token the server knows for this worker. */
    static void logIn(BackendServer server, String mobile) {
        server.state.tokens.put("token-" + mobile, server.state.worker(mobile));
        SharedPreferenceTool.saveAccessToken(RuntimeEnvironment.getApplication(), "token-" + mobile);
    }

    static Intent applyInfo(JsonObject application) {
        return new Intent().putExtra("APPLY_INFO", GsonTool.fromJson(application.toString(), ApplicationData.class));
    }

    @Before
    public void setUp() {
        server = TestSupport.backend();
        logIn(server, PHONE);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String button() {
        return ((TextView) activity.findViewById(R.id.commitView)).getText().toString();
    }

    private byte[] pick(int viewId, int requestCode) throws Exception {
        activity.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        File file = new File(activity.getCacheDir(), "photo" + requestCode + ".jpg");
        Files.write(file.toPath(), file.getName().getBytes());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return file.getName().getBytes();
    }

    private byte[] stored(JsonObject application, String key) {
        String url = application.get(key).getAsString();
        return server.state.files.get(url.substring((server.url() + "files/").length()));
    }

    private void waitSaved() {
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fillEverythingThenNext() throws Exception {
        activity = Robolectric.buildActivity(RegisterTwoActivity.class).setup().get();
        assertEquals("保存", button());
        type(R.id.nameEt, "李师傅");
        type(R.id.idCardEt, ID_NO);
        type(R.id.companyEt, "平安开锁部");
        type(R.id.companyIdEt, "91310000MA1K000000");
        int[] views = {R.id.nameAndIdView, R.id.idCardView1, R.id.idCardView2, R.id.companyView, R.id.companyAuthView};
        byte[][] photos = new byte[5][];
        for (int i = 0; i < 5; i++) photos[i] = pick(views[i], 9001 + i);

        activity.findViewById(R.id.yearTv).performClick();
        ShadowActivity.IntentForResult years = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(9006, years.requestCode);
        Activity chooser = Robolectric.buildActivity(SingleChooseDialogActivity.class, years.intent).setup().get();
        ListView list = chooser.findViewById(R.id.chooseLv);
        assertEquals("10～20年", list.getAdapter().getItem(9));
        list.performItemClick(null, 9, 9);
        assertTrue(chooser.isFinishing());
        shadowOf(activity).receiveResult(years.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertEquals("保存", button());

        activity.findViewById(R.id.addressTv).performClick();
        ViewGroup wheel = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        NumberPicker province = (NumberPicker) ((ViewGroup) wheel.getChildAt(1)).getChildAt(0);
        waitUntil(() -> province.getMaxValue() > 0); // address.json has loaded
        wheel.getChildAt(0).performClick();
        assertEquals("上海市 上海市 杨浦区", ((TextView) activity.findViewById(R.id.addressTv)).getText().toString());
        assertEquals("下一步", button());

        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.commitView).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegisterThreeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("李师傅", next.getStringExtra("NAME"));
        assertEquals(ID_NO, next.getStringExtra("ID_CARD"));
        JsonObject a = server.state.application(next.getIntExtra("APPLY_ID", -1));
        assertEquals(server.state.worker(PHONE).id, a.get("workerId").getAsInt());
        assertEquals("draft", a.get("state").getAsString());
        assertEquals("10～20年", a.get("workingYears").getAsString());
        assertEquals("杨浦区", a.get("workingArea").getAsString());
        assertEquals("91310000MA1K000000", a.get("companyNo").getAsString());
        String[] keys = {"idcardInHandUrl", "idcardFrontUrl", "idcardBackUrl", "companyBusinessLicenseUrl", "companyAuthorizationLetterUrl"};
        for (int i = 0; i < 5; i++) assertArrayEquals(keys[i], photos[i], stored(a, keys[i]));
    }

    @Test
    public void partialSavesKeepOneDraftAndResume() {
        activity = Robolectric.buildActivity(RegisterTwoActivity.class).setup().get();
        type(R.id.idCardEt, "110101199003070039");
        activity.findViewById(R.id.commitView).performClick();
        assertEquals("身份证号错误！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        type(R.id.idCardEt, "");
        type(R.id.nameEt, "李师傅");
        activity.findViewById(R.id.commitView).performClick();
        waitSaved();
        type(R.id.companyEt, "平安开锁部");
        activity.findViewById(R.id.commitView).performClick();
        waitSaved();
        // "保存" stays on the screen; each save POSTs, and the server keeps one draft
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, server.state.applications.size());
        JsonObject draft = server.state.applications.get(1);
        assertEquals("平安开锁部", draft.get("companyName").getAsString());
        assertFalse(draft.has("workingYears"));

        // login routes a draft back here with APPLY_INFO: the form is restored and saves update it
        activity = Robolectric.buildActivity(RegisterTwoActivity.class, applyInfo(draft)).setup().get();
        assertEquals("李师傅", ((EditText) activity.findViewById(R.id.nameEt)).getText().toString());
        assertEquals("请选择已从业年限", ((TextView) activity.findViewById(R.id.yearTv)).getText().toString());
        type(R.id.companyIdEt, "91310000MA1K000000");
        activity.findViewById(R.id.commitView).performClick();
        waitUntil(() -> draft.has("companyNo"));
        assertEquals(2, server.state.applications.size());
        assertEquals("李师傅", draft.get("realName").getAsString());
    }

    @Test
    public void templateLinkAndBack() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA_MAPS", Context.MODE_PRIVATE).edit()
                .putString("Template", "http://127.0.0.1/certificate-template").commit();
        activity = Robolectric.buildActivity(RegisterTwoActivity.class).setup().get();
        activity.findViewById(R.id.canKaoTv).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/certificate-template", view.getDataString());

        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已生成，请在下次登录时继续完善个人信息！", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.backView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }
}
