package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.lockers.LockersActivity;
import com.elvario.taoanwang.lockers.LockersSubActivity;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static com.elvario.taoanwang.orders.Steps.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** C2-C8: work order detail and media, category change, the bill and its fees, payment, finished detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkCompletionTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend();
        TestSupport.registerMediaProvider();
        logIn(server, true);
    }

    private static WorkOrderDetailActivity detail(int orderId, int position) {
        return open(WorkOrderDetailActivity.class, orderId, position, R.id.orderIdView);
    }

    private static FinishOrderActivity bill(int orderId) {
        return open(FinishOrderActivity.class, orderId, 0, R.id.totalTv);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The fee screen the bill started: item n, then the name and price if given, then OK. */
    private static AddFeeDialogActivity addFee(Intent started, int n, String name, String price) {
        AddFeeDialogActivity fee = buildActivity(AddFeeDialogActivity.class, started).setup().get();
        fee.findViewById(R.id.itemNameView).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(items.getListView(), n);
        items.getButton(BUTTON_POSITIVE).performClick();
        idle();
        if (name != null) ((EditText) fee.findViewById(R.id.itemNameEt)).setText(name);
        if (price != null) ((EditText) fee.findViewById(R.id.itemPriceEt)).setText(price);
        fee.findViewById(R.id.okBtn).performClick();
        return fee;
    }

    private static void addFee(FinishOrderActivity bill, int n, String name, String price) {
        bill.findViewById(R.id.addView).performClick();
        Intent started = next(bill);
        assertEquals("C101", started.getStringExtra("categoryNo"));
        reply(bill, started, shadowOf(addFee(started, n, name, price)).getResultIntent());
    }

    private static void send(FinishOrderActivity bill) {
        bill.findViewById(R.id.confirmCb).performClick();
        bill.findViewById(R.id.sendTv).performClick();
    }

    @Test
    public void detailMediaThenFinish() throws Exception {
        WorkOrderDetailActivity detail = detail(104, 1);
        assertTrue(visibleTexts(detail).contains("110.00元\n (30.00上门费+80.00维修费)"));
        GridView photos = detail.findViewById(R.id.startLockGridView);
        tap(photos, 1);
        takePhoto(detail, "a.jpg");
        tap(photos, 2);
        takePhoto(detail, "b.jpg");
        assertEquals(4, photos.getCount());
        cell(photos, 2).findViewById(R.id.delIv).performClick();
        assertEquals(3, photos.getCount());
        cell(photos, 0).findViewById(R.id.delIv).performClick();
        waitUntil(() -> photos.getCount() == 2);
        assertEquals("[]", files(server, 104, "startWork"));
        GridView videos = detail.findViewById(R.id.destroyLockGridView);
        tap(videos, 0);
        recordVideo(detail);
        assertEquals(View.VISIBLE, cell(videos, 0).findViewById(R.id.delIv).getVisibility());

        detail.findViewById(R.id.confirmBtn).performClick();
        Intent finish = awaitNext(detail);
        assertEquals(104, finish.getIntExtra("ORDER_ID", 0));
        assertTrue(files(server, 104, "startWork").contains("a.jpg"));
        assertTrue(files(server, 104, "workConfirm").contains("\"video\""));
        reply(detail, finish, null);
        assertEquals(Activity.RESULT_OK, resultOf(detail));
    }

    /** Offline 确认完工 is refused; back with unsaved media asks: "否" drops it, "是" uploads it. */
    @Test
    public void backWithUnsavedMediaAsksFirst() throws Exception {
        logIn(server, false);
        WorkOrderDetailActivity detail = detail(104, 1);
        detail.findViewById(R.id.confirmBtn).performClick();
        assertEquals("开启上线接订单！", dialogMessage());
        tap(detail.findViewById(R.id.startLockGridView), 1);
        takePhoto(detail, "c.jpg");
        detail.onBackPressed();
        assertEquals("要保存数据吗?", answer(BUTTON_NEGATIVE));
        assertTrue(detail.isFinishing());
        WorkOrderDetailActivity saving = detail(104, 1);
        tap(saving.findViewById(R.id.startLockGridView), 1);
        takePhoto(saving, "d.jpg");
        saving.onBackPressed();
        answer(BUTTON_POSITIVE);
        waitUntil(saving::isFinishing);
        assertTrue(files(server, 104, "startWork").contains("d.jpg"));
        assertFalse(files(server, 104, "startWork").contains("c.jpg"));
    }

    /** A leaf of the category tree changes the order; the detail reloads lock type and price and marks it changed. */
    @Test
    public void changeCategory() {
        WorkOrderDetailActivity detail = detail(104, 1);
        detail.findViewById(R.id.changeLockerView).performClick();
        assertEquals("确定修改订单类别？", answer(BUTTON_POSITIVE));
        Intent top = next(detail);
        LockersActivity lockers = buildActivity(LockersActivity.class, top).setup().get();
        ListView list = lockers.findViewById(R.id.lv);
        waitUntil(() -> list.getCount() == 2);
        tap(list, 1);
        Intent sub = next(lockers);
        LockersSubActivity leaves = buildActivity(LockersSubActivity.class, sub).setup().get();
        assertTrue(visibleTexts(leaves).contains("安装智能锁\n (30.00上门费+300.00维修费)"));
        tap(leaves.findViewById(R.id.lv), 1);
        leaves.findViewById(R.id.conformBtn).performClick();
        waitUntil(leaves::isFinishing);
        assertEquals("C202", field(server, 104, "productCategoryNo"));
        reply(lockers, sub, null);
        assertEquals(Activity.RESULT_OK, resultOf(lockers));
        reply(detail, top, null);
        TextView lockType = detail.findViewById(R.id.lockTypeView).findViewById(R.id.valueTv);
        waitUntil(() -> lockType.getText().toString().equals("换锁(安装智能锁)"));
        assertEquals("330.00元", text(detail, R.id.priceTv));
        assertTrue(SharedPreferenceTool.hasChangedOrderId(detail, 104));
    }

    @Test
    public void billWithPhotoAndFeeFinishesTheWork() throws Exception {
        FinishOrderActivity bill = bill(104);
        assertEquals("30.00元（已支付）80.00元", text(bill, R.id.shangMenTv) + text(bill, R.id.kaiSuoTv));
        assertEquals("已完成本次订单所包含服务内容", text(bill, R.id.commentEt));
        tap(bill.findViewById(R.id.finishGridView), 0);
        takePhoto(bill, "e.jpg");
        addFee(bill, 1, "加急费", "12.5");
        assertEquals("122.50元", text(bill, R.id.totalTv));
        send(bill);
        waitUntil(bill::isFinishing);
        assertEquals(Activity.RESULT_OK, resultOf(bill));
        assertEquals("finished", field(server, 104, "state"));
        assertEquals("[{\"name\":\"加急费\",\"price\":1250,\"nameEditable\":false,\"priceEditable\":false}]",
                field(server, 104, "extraServiceItems"));
        assertEquals("12250", field(server, 104, "totalSetPrice"));
        assertTrue(files(server, 104, "workDone").contains("e.jpg"));
    }

    /** A changed order needs its own comment (5+ characters) and the ticked box; fixed fees keep their price. */
    @Test
    public void billRules() {
        SharedPreferenceTool.saveChangedOrderId(org.robolectric.RuntimeEnvironment.getApplication(), 104);
        FinishOrderActivity bill = bill(104);
        EditText comment = bill.findViewById(R.id.commentEt);
        assertEquals("本次服务内容有变动，请填写变动内容，字数不得少于5，最多500", comment.getHint() + text(bill, R.id.commentEt));
        send(bill);
        assertEquals("请填写服务内容，字数不得少于5，最多500!", getTextOfLatestToast());
        comment.setText("更换了锁体");
        bill.findViewById(R.id.sendTv).performClick();
        assertEquals("请对开锁地址及开锁求助人进行信息核对，确认请打勾！", getTextOfLatestToast());
        addFee(bill, 0, null, null);
        addFee(bill, 0, null, null);
        cell(bill.findViewById(R.id.extraItemsLv), 1).findViewById(R.id.delView).performClick();
        assertEquals("160.00元", text(bill, R.id.totalTv));
        Intent started = new Intent().putExtra("categoryNo", "C101");
        assertFalse(addFee(started, 0, null, null).findViewById(R.id.itemPriceEt).isEnabled());
        assertFalse(addFee(started, 1, "其他", "0").isFinishing());
        assertEquals("请输入正确费用", getTextOfLatestToast());
        assertEquals("working", field(server, 104, "state"));
        send(bill);
        waitUntil(bill::isFinishing);
        assertEquals("更换了锁体", field(server, 104, "workDoneComments"));
        assertFalse(SharedPreferenceTool.hasChangedOrderId(bill, 104));
    }

    /** A 客服单 bill goes on to payment: offline marks it done; WeChat shows the QR code for the local total. */
    @Test
    public void serviceOrderBillGoesOnToPayment() {
        server.state.order(104).addProperty("businessType", 2);
        JsonObject copy = server.state.order(104).deepCopy();
        copy.addProperty("id", 108);
        server.state.orders.add(copy);
        FinishOrderActivity bill = bill(104);
        assertEquals("30.00元", text(bill, R.id.shangMenTv));
        send(bill);
        Intent chooser = awaitNext(bill);
        reply(bill, chooser, choosePayType(chooser, 1));
        assertEquals("确认已完成线下支付？", answer(BUTTON_POSITIVE));
        waitUntil(bill::isFinishing);
        assertEquals("true", field(server, 104, "done"));

        FinishOrderActivity other = bill(108);
        addFee(other, 0, null, null);
        send(other);
        chooser = awaitNext(other);
        reply(other, chooser, choosePayType(chooser, 0));
        Intent qr = awaitNext(other);
        assertEquals(server.url() + "pay/orders/108?amount=16000", qr.getStringExtra("qr_code_url"));
        QrCodeShowDialogActivity code = buildActivity(QrCodeShowDialogActivity.class, qr).setup().get();
        code.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("该订单为客服订单，请确认用户付款后再离开现场", answer(BUTTON_NEGATIVE));
        assertFalse(code.isFinishing());
        code.findViewById(R.id.cancel).performClick();
        answer(BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, resultOf(code));
        reply(other, qr, null);
        assertTrue(other.isFinishing());
        assertEquals("", field(server, 108, "done"));
    }

    /** A finished 客服单 in the detail: bill, photos, comment; 已线下支付 returns 20; WeChat shows the QR. */
    @Test
    public void finishedServiceOrderDetail() {
        WorkOrderDetailActivity detail = detail(106, 2);
        String texts = visibleTexts(detail);
        assertTrue(texts.contains("换锁芯\n50.00元\n总费用\n160.00元\n开锁费用\n110.00元 (30.00上门费+80.00维修费)"));
        assertTrue(texts.endsWith("更换了锁芯\n已线下支付\n扫码支付\n"));
        assertFalse(texts.contains("更换锁具"));
        tap(detail.findViewById(R.id.finishPicGridView), 0);
        assertEquals("http://127.0.0.1/img/done-106.jpg", next(detail).getStringExtra("URL"));
        detail.findViewById(R.id.done_tv).performClick();
        assertEquals("确认已完成线下支付？", answer(BUTTON_POSITIVE));
        assertEquals(20, resultOf(detail));
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("order_done_back", 0));

        WorkOrderDetailActivity paying = detail(106, 2);
        paying.findViewById(R.id.confirmBtn).performClick();
        Intent chooser = next(paying);
        reply(paying, chooser, choosePayType(chooser, 0));
        Intent qr = awaitNext(paying);
        assertEquals(server.url() + "pay/orders/106?amount=16000", qr.getStringExtra("qr_code_url"));
        reply(paying, qr, null);
        assertTrue(paying.isFinishing());
        assertEquals("", field(server, 106, "done"));
    }

    @Test
    public void finishedOrderDetail() {
        server.state.order(105).getAsJsonArray("attachments").add(JsonParser.parseString(
                "{\"type\":\"workConfirm\",\"files\":[{\"id\":9,\"fileType\":\"video\",\"url\":\"http://127.0.0.1/v.mp4\"}]}"));
        FinishedOrderDetailActivity done = open(FinishedOrderDetailActivity.class, 105, 0, R.id.orderIdView);
        String texts = visibleTexts(done);
        assertTrue(texts.contains("总费用\n110.00元\n开锁费用\n110.00元（30.00上门费+80.00维修费）\n开工拍摄锁图"));
        assertTrue(texts.contains("服务完成图片") && texts.contains("已开锁，客户确认"));
        tap(done.findViewById(R.id.startLockGridView), 0);
        assertEquals("http://127.0.0.1/img/start-105.jpg", next(done).getStringExtra("URL"));
        tap(done.findViewById(R.id.destroyLockGridView), 0);
        assertEquals("http://127.0.0.1/v.mp4", next(done).getDataString());
        buildActivity(FinishedOrderDetailActivity.class, new Intent().putExtra("ORDER_ID", 999)).setup();
        waitUntil(() -> "工单不存在".equals(getTextOfLatestToast()));
    }
}
