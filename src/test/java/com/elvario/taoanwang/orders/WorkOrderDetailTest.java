package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.ZoomActivity;
import com.elvario.taoanwang.backend.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C2: the work order detail, its media grids, completion and payment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkOrderDetailTest {
    private BackendServer server;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    /** Opens the detail as the in-progress list does, once the order has loaded. */
    static WorkOrderDetailActivity open(int orderId, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkOrderDetailActivity.class)
                .putExtra("ORDER_ID", orderId).putExtra("POSITION", position);
        WorkOrderDetailActivity detail = Robolectric.buildActivity(WorkOrderDetailActivity.class, intent).setup().get();
        TextView no = detail.findViewById(R.id.orderIdView).findViewById(R.id.valueTv);
        waitUntil(() -> no.getText().length() > 0);
        return detail;
    }

    /** Cell i of a grid, laid out as shown. */
    static View cell(GridView grid, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), 0);
        grid.layout(0, 0, 1000, grid.getMeasuredHeight());
        return grid.getChildAt(i);
    }

    static void tap(GridView grid, int i) {
        grid.performItemClick(cell(grid, i), i, i);
    }

    /** Answers the camera the app started with a photo file. */
    static void takePhoto(Activity activity, String name) throws IOException {
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        write(photo);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    static void write(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
    }

    static AlertDialog answer(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private JsonArray files(int orderId, String type) {
        for (JsonElement g : server.state.order(orderId).getAsJsonArray("attachments"))
            if (g.getAsJsonObject().get("type").getAsString().equals(type)) return g.getAsJsonObject().getAsJsonArray("files");
        return new JsonArray();
    }

    @Test
    public void workingOrderPhotosVideoAndFinish() throws Exception {
        WorkOrderFragmentTest.logIn(server, true);
        WorkOrderDetailActivity detail = open(104, 1);
        String texts = TestSupport.visibleTexts(detail);
        assertTrue(texts, texts.contains("孙女士") && texts.contains("110.00元") && texts.contains("(30.00上门费+80.00维修费)")
                && texts.contains("更换锁具") && texts.contains("确认完工"));
        GridView photos = detail.findViewById(R.id.startLockGridView);
        assertEquals(2, photos.getAdapter().getCount());

        TestSupport.registerMediaProvider();
        tap(photos, 1);
        takePhoto(detail, "a.jpg");
        tap(photos, 2);
        takePhoto(detail, "b.jpg");
        assertEquals(4, photos.getAdapter().getCount());
        cell(photos, 2).findViewById(R.id.delIv).performClick();
        assertEquals(3, photos.getAdapter().getCount());
        assertEquals(1, files(104, "startWork").size());
        cell(photos, 0).findViewById(R.id.delIv).performClick();
        waitUntil(() -> photos.getAdapter().getCount() == 2);
        assertEquals(0, files(104, "startWork").size());

        GridView videos = detail.findViewById(R.id.destroyLockGridView);
        tap(videos, 0);
        Intent recorder = shadowOf(detail).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, recorder.getAction());
        write(new File(((Uri) recorder.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(detail).receiveResult(recorder, Activity.RESULT_OK, null);
        assertEquals(1, videos.getAdapter().getCount());
        assertEquals(View.VISIBLE, cell(videos, 0).findViewById(R.id.delIv).getVisibility());

        detail.findViewById(R.id.confirmBtn).performClick();
        Intent[] finish = new Intent[1];
        waitUntil(() -> (finish[0] = shadowOf(detail).getNextStartedActivity()) != null);
        assertEquals(FinishOrderActivity.class.getName(), finish[0].getComponent().getClassName());
        assertEquals(104, finish[0].getIntExtra("ORDER_ID", 0));
        assertTrue(files(104, "startWork").toString(), files(104, "startWork").get(0).toString().contains("a.jpg"));
        assertEquals("video", files(104, "workConfirm").get(0).getAsJsonObject().get("fileType").getAsString());

        shadowOf(detail).receiveResult(finish[0], Activity.RESULT_OK, null);
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
    }

    /** Offline 确认完工 is refused; back with unsaved media asks; "否" drops it, "是" uploads it; nothing new closes at once. */
    @Test
    public void backWithUnsavedMediaAsksFirst() throws Exception {
        WorkOrderFragmentTest.logIn(server, false);
        TestSupport.registerMediaProvider();
        WorkOrderDetailActivity detail = open(104, 1);
        detail.findViewById(R.id.confirmBtn).performClick();
        assertEquals("开启上线接订单！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(null, shadowOf(detail).getNextStartedActivity());

        tap((GridView) detail.findViewById(R.id.startLockGridView), 1);
        takePhoto(detail, "c.jpg");
        detail.onBackPressed();
        assertEquals("要保存数据吗?", shadowOf(answer(AlertDialog.BUTTON_NEGATIVE)).getMessage().toString());
        assertTrue(detail.isFinishing());
        assertEquals(1, files(104, "startWork").size());

        detail = open(104, 1);
        tap((GridView) detail.findViewById(R.id.startLockGridView), 1);
        takePhoto(detail, "d.jpg");
        detail.findViewById(R.id.backView).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        WorkOrderDetailActivity saving = detail;
        waitUntil(saving::isFinishing);
        assertEquals(2, files(104, "startWork").size());

        detail = open(104, 1);
        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    /** A finished 客服单: fees, totals, photos, comment; 已线下支付 returns 20; WeChat shows the QR and closes after it. */
    @Test
    public void finishedServiceOrderShowsBillAndPays() throws Exception {
        WorkOrderFragmentTest.logIn(server, true);
        WorkOrderDetailActivity detail = open(106, 2);
        String texts = TestSupport.visibleTexts(detail);
        assertTrue(texts, texts.contains("客服单") && texts.contains("换锁芯\n50.00元") && texts.contains("160.00元")
                && texts.contains("110.00元 (30.00上门费+80.00维修费)") && texts.contains("服务完成图片")
                && texts.contains("更换了锁芯") && texts.contains("扫码支付") && texts.contains("已线下支付"));
        assertFalse(texts.contains("更换锁具"));
        tap((GridView) detail.findViewById(R.id.finishPicGridView), 0);
        Intent zoom = shadowOf(detail).getNextStartedActivity();
        assertEquals(ZoomActivity.class.getName(), zoom.getComponent().getClassName());
        assertEquals("http://127.0.0.1/img/done-106.jpg", zoom.getStringExtra("URL"));

        detail.findViewById(R.id.done_tv).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        assertEquals(20, shadowOf(detail).getResultCode());
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("order_done_back", 0));
        assertFalse(server.state.order(106).has("done"));

        WorkOrderDetailActivity paying = open(106, 2);
        paying.findViewById(R.id.confirmBtn).performClick();
        Intent chooser = shadowOf(paying).getNextStartedActivity();
        shadowOf(paying).receiveResult(chooser, Activity.RESULT_OK, PaymentTest.choosePayType(chooser, 0));
        Intent[] qr = new Intent[1];
        waitUntil(() -> (qr[0] = shadowOf(paying).getNextStartedActivity()) != null);
        assertEquals(server.url() + "pay/orders/106?amount=16000", qr[0].getStringExtra("qr_code_url"));
        assertFalse(paying.isFinishing());
        shadowOf(paying).receiveResult(qr[0], Activity.RESULT_OK, null);
        assertTrue(paying.isFinishing());

        WorkOrderDetailActivity plain = open(105, 3);
        assertEquals(View.GONE, plain.findViewById(R.id.confirmBtnView).getVisibility());
        assertTrue(TestSupport.visibleTexts(plain).contains("已开锁，客户确认"));
    }
}
