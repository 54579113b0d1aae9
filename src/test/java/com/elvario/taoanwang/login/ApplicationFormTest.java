/*
 * Tests RegisterTwoActivity, the second registration step, by filling its text fields, photos,
 * working-years chooser and address wheel, then checking what the backend stored. Each test starts
 * logged in as the unverified worker through logIn, and start() builds the screen either empty or
 * from an application passed in the APPLY_INFO extra. The commit button saves a draft while the
 * form is incomplete and opens RegisterThreeActivity once it is complete; save() and next() wait
 * for these two outcomes. logIn and started are also used by AccountFormsTest.
 */
package com.elvario.taoanwang.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.*;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.base.SingleChooseDialogActivity;
import com.elvario.taoanwang.models.*;
import com.elvario.taoanwang.tools.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A6 the application form (step 2) with A11 the working-years chooser, and A9 a rejected application. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationFormTest {
    static final String PHONE = "13900000000", ID_NO = "110101199003070038";
    private BackendServer server;
    private Activity activity;

    /** Logged in as the unverified worker (what register saves), with a draft application 7 when asked. */
    static JsonObject logIn(BackendServer server, boolean draft) {
        // The token maps to PHONE's worker, so requests made with it act as that worker.
        server.state.tokens.put("token-" + PHONE, server.state.worker(PHONE));
        SharedPreferenceTool.saveAccessToken(RuntimeEnvironment.getApplication(), "token-" + PHONE);
        // Gson's JsonParser reads this lenient text with unquoted keys and values; the object is
        // returned even when not added, so callers can reuse its shape.
        JsonObject a = JsonParser.parseString("{id: 7, workerId: 2, state: draft}").getAsJsonObject();
        if (draft) server.state.applications.add(a);
        return a;
    }

    /**
     * Consumes the next started activity and fails unless it targets the given class, returning
     * its intent for more checks.
     */
    static Intent started(Activity from, Class<?> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return next;
    }

    @Before
    public void setUp() {
        server = TestSupport.backend();
        logIn(server, false);
    }

    private void start(JsonObject applyInfo) {
        Intent intent = new Intent();
        // Passing the JSON through GsonTool gives the screen a real ApplicationData in the extra.
        if (applyInfo != null) intent.putExtra("APPLY_INFO", GsonTool.fromJson(applyInfo.toString(), ApplicationData.class));
        activity = Robolectric.buildActivity(RegisterTwoActivity.class, intent).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void save() {
        activity.findViewById(R.id.commitView).performClick();
        // Waits until the latest dialog, shown while saving, has closed, which marks the server's
        // answer; the screen is not expected to move on.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Opens the address wheel and confirms what it shows. */
    private void confirmAddress() {
        activity.findViewById(R.id.addressTv).performClick();
        ViewGroup wheel = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        NumberPicker province = (NumberPicker) ((ViewGroup) wheel.getChildAt(1)).getChildAt(0);
        // A maximum above 0 means the province list has entries.
        waitUntil(() -> province.getMaxValue() > 0); // address.json has loaded
        // Child 0 of the popup is the confirm view.
        wheel.getChildAt(0).performClick();
    }

    private Intent next() {
        // Cleared first so an activity started earlier cannot satisfy the wait below.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.commitView).performClick();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return started(activity, RegisterThreeActivity.class);
    }

    @Test
    public void fillEverythingThenNext() throws Exception {
        start(null);
        type(R.id.nameEt, "李师傅");
        type(R.id.idCardEt, ID_NO);
        type(R.id.companyEt, "平安开锁部");
        type(R.id.companyIdEt, "91310000MA1K000000");
        int[] views = {R.id.nameAndIdView, R.id.idCardView1, R.id.idCardView2, R.id.companyView, R.id.companyAuthView};
        // The five photo views use request codes 9001 to 9005 in this order; companyView is i = 3,
        // so code 9004.
        for (int i = 0; i < 5; i++) {
            activity.findViewById(views[i]).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(9001 + i, picker.requestCode);
            File photo = new File(activity.getCacheDir(), "photo" + i + ".jpg");
            // Each file's content is its own name, so the server copy shows which photo landed in
            // which slot.
            Files.write(photo.toPath(), photo.getName().getBytes());
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        }
        activity.findViewById(R.id.yearTv).performClick();
        ShadowActivity.IntentForResult years = shadowOf(activity).getNextStartedActivityForResult();
        Activity chooser = Robolectric.buildActivity(SingleChooseDialogActivity.class, years.intent).setup().get();
        ListView list = chooser.findViewById(R.id.chooseLv);
        assertEquals("10～20年", list.getAdapter().getItem(9));
        // Position 9 holds the 10～20年 entry; the chooser's result intent is then passed back to
        // the form as its activity result.
        list.performItemClick(null, 9, 9);
        shadowOf(activity).receiveResult(years.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        confirmAddress();
        assertEquals("上海市 上海市 杨浦区", text(R.id.addressTv));
        // With every field filled the button shows 下一步 rather than the 保存 label used for partial
        // saves.
        assertEquals("下一步", text(R.id.commitView));

        Intent next = next();
        assertEquals("李师傅", next.getStringExtra("NAME"));
        // The new application's id comes back in the APPLY_ID extra.
        JsonObject a = server.state.application(next.getIntExtra("APPLY_ID", -1));
        assertEquals("10～20年", a.get("workingYears").getAsString());
        assertEquals("杨浦区", a.get("workingArea").getAsString());
        String[] keys = {"idcardInHandUrl", "idcardFrontUrl", "idcardBackUrl", "companyBusinessLicenseUrl", "companyAuthorizationLetterUrl"};
        for (int i = 0; i < 5; i++) { // each slot holds its own photo, sent with its own ref object
            // Stripping the server's files/ prefix from the URL leaves the key into state.files
            // and state.fileRefs, e.g. base files/abc gives abc.
            String stored = a.get(keys[i]).getAsString().substring((server.url() + "files/").length());
            assertEquals(keys[i], "photo" + i + ".jpg", new String(server.state.files.get(stored)));
            // Each ref is WorkApplication/ plus the key without Url, e.g. idcardFrontUrl gives
            // WorkApplication/idcardFront.
            assertEquals("WorkApplication/" + keys[i].replace("Url", ""), server.state.fileRefs.get(stored));
        }
    }

    @Test
    public void partialSavesKeepOneDraftAndResume() {
        start(null);
        type(R.id.idCardEt, "110101199003070039");
        activity.findViewById(R.id.commitView).performClick();
        // A bad ID number is refused locally with a toast before any request, so no dialog
        // appears.
        assertEquals("身份证号错误！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        type(R.id.idCardEt, "");
        type(R.id.nameEt, "李师傅");
        save();
        type(R.id.companyEt, "平安开锁部");
        save();
        // "保存" stays here; the first save creates the draft and the second updates it
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The backend already holds one application, so a size of 2 means both saves went to a
        // single new draft at index 1.
        assertEquals(2, server.state.applications.size());
        JsonObject draft = server.state.applications.get(1);
        assertEquals("平安开锁部", draft.get("companyName").getAsString());

        // login routes a draft back here: the form is restored and a save updates it
        start(draft);
        assertEquals("李师傅", text(R.id.nameEt));
        type(R.id.companyIdEt, "91310000MA1K000000");
        save();
        assertEquals("91310000MA1K000000", draft.get("companyNo").getAsString());
        assertEquals(2, server.state.applications.size());
    }

    @Test
    public void templateLinkAndBack() {
        RuntimeEnvironment.getApplication().getSharedPreferences("DATA_MAPS", Context.MODE_PRIVATE).edit()
                .putString("Template", "http://127.0.0.1/certificate-template").commit();
        start(null);
        activity.findViewById(R.id.canKaoTv).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/certificate-template", view.getDataString());

        // Back asks for confirmation first; only the positive button finishes the screen.
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账号已生成，请在下次登录时继续完善个人信息！", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(activity::isFinishing);
    }

    @Test
    public void rejectedApplicationIsFixedAndSentAgain() {
        // deepCopy keeps application 1 unchanged while the copy becomes the rejected application
        // 7.
        JsonObject rejected = server.state.application(1).deepCopy();
        String[] changes = {"id", "7", "workerId", "2", "idcardNo", ID_NO, "workingProvince", "浙江省", "workingCity", "杭州市", "workingArea", "西湖区"};
        // changes holds key and value pairs; stepping by two adds one pair each time, e.g. i = 0
        // sets id to "7".
        for (int i = 0; i < changes.length; i += 2) rejected.addProperty(changes[i], changes[i + 1]);
        server.state.applications.add(rejected);
        server.rejectApplication(7, "身份证照片不清晰");
        Intent intent = new Intent().putExtra("APPLY_INFO", GsonTool.fromJson(rejected.toString(), ApplicationData.class));
        Activity fail = Robolectric.buildActivity(FailPassActivity.class, intent).setup().get();
        assertTrue(TestSupport.visibleTexts(fail).contains("身份证照片不清晰"));
        fail.findViewById(R.id.fixView).performClick();
        Intent fix = started(fail, RegisterTwoActivity.class);

        activity = Robolectric.buildActivity(RegisterTwoActivity.class, fix).setup().get();
        // The saved address is filled in asynchronously, so the test waits for its text.
        waitUntil(() -> text(R.id.addressTv).equals("浙江省 杭州市 西湖区"));
        // The name comes from the copied application 1, not from anything typed here.
        assertEquals("张师傅", text(R.id.nameEt));
        confirmAddress(); // the wheel opens at the saved address
        assertEquals("浙江省 杭州市 西湖区", text(R.id.addressTv));
        type(R.id.companyEt, "平安开锁部");
        assertEquals("下一步", text(R.id.commitView));
        // a rejected application is sent as a new one, with the kept photos
        JsonObject sent = server.state.application(next().getIntExtra("APPLY_ID", 7));
        assertEquals("平安开锁部", sent.get("companyName").getAsString());
        assertEquals(rejected.get("idcardBackUrl"), sent.get("idcardBackUrl"));
        // The kept photos are reused by URL, so nothing is uploaded and the server's file store
        // stays empty.
        assertTrue(server.state.files.isEmpty());
    }
}
