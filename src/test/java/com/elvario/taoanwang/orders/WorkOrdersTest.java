/*
 * Robolectric tests that drive the work-order screens against a local backend, whose in-memory
 * state the tests seed and then read back to check what the app sent. `setUp` gets the backend,
 * registers a media provider and logs the seeded worker in online by writing a token into both the
 * server state and the app's preferences. Helpers open screens with the same extras the app uses
 * and wait for loaded text. Others answer the activities the app starts (camera, recorder,
 * pay-type chooser, fee screen) through Robolectric shadows, and read order fields and attachment
 * lists from the server. The in-progress tab tests share `pageController`, `page` and `list`,
 * which only `openTab` sets, so `press` and `pullUp` must run after it.
 */
package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.backend.State;
import com.elvario.taoanwang.base.ChoosePayTypeDialogActivity;
import com.elvario.taoanwang.lockers.LockersActivity;
import com.elvario.taoanwang.lockers.LockersSubActivity;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.yanzhenjie.permission.runtime.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import static android.app.AlertDialog.BUTTON_NEGATIVE;
import static android.app.AlertDialog.BUTTON_POSITIVE;
import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

/** Jobs C1-C8: in-progress tab, detail, category change, bill, payment, finished detail (a tall screen). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class WorkOrdersTest {
    /**
     * Backend for the current test; the tests both seed `server.state` and assert against it.
     */
    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Fetched before `logIn`, which writes the token and worker into `server.state`.
        server = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.registerMediaProvider();
        // Every test starts online; tests that need the offline case call `logIn(false)`, which
        // overwrites the same token and preference values.
        logIn(true);
    }

    /** What login saves for the seeded worker; online (server and app) or not. */
    private void logIn(boolean online) throws Exception {
        // The server-side online state and the app's take-orders preference are set from the same
        // flag, so both sides agree.
        State.Worker worker = server.state.worker("13800000000");
        worker.onlineState = online ? "online" : "offline";
        // The token maps to the worker object itself, so the `onlineState` set just above is what
        // the server sees for this token.
        server.state.tokens.put("token-i8", worker);
        SharedPreferenceTool.saveAccessToken(app, "token-i8");
        SharedPreferenceTool.saveWorkerInfo(app, new WorkerInfo());
        SharedPreferenceTool.setTakeOrders(app, online);
    }

    /** A screen started with ORDER_ID (and POSITION) as the app does, once the view shows text. */
    private static <T extends Activity> T open(Class<T> screen, int orderId, int position, int loaded) {
        // `ORDER_ID` is always set, but `POSITION` only when it is positive. Callers passing 0
        // (the bill and the finished detail) leave it absent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ORDER_ID", orderId);
        if (position > 0) intent.putExtra("POSITION", position);
        T activity = buildActivity(screen, intent).setup().get();
        View v = activity.findViewById(loaded);
        // The `loaded` id may be a `TextView` itself or a row that holds a `valueTv` child. If the
        // id is not in the layout, `v` is null and this throws.
        TextView text = v instanceof TextView ? (TextView) v : v.findViewById(R.id.valueTv);
        // Blocks until the asynchronous load has filled the text, so callers can assert on loaded
        // content.
        waitUntil(() -> text.getText().length() > 0);
        return activity;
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

    private static Intent next(Activity a) {
        // Robolectric removes the intent from the queue when it returns it, so each started screen
        // is seen once. It returns null when nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    private static Intent awaitNext(Activity a) {
        // A one-element array because the lambda can only capture effectively final locals. The
        // assignment inside the condition keeps the intent that ended the wait.
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = next(a)) != null);
        return started[0];
    }

    private static void reply(Activity a, Intent started, Intent data) {
        // Delivers `RESULT_OK` with `data` for the request that `started` belongs to, as the
        // system would when that screen finishes.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, data);
    }

    private static int resultOf(Activity a) {
        return shadowOf(a).getResultCode();
    }

    private static void idle() {
        // The condition holds at once, so this does only what `waitUntil` does before its first
        // check.
        waitUntil(() -> true);
    }

    /** Item i of a list or grid, laid out. */
    private static View cell(AbsListView grid, int i) {
        idle();
        // A grid that was never laid out has width 0; a fallback width of 1000 lets `measure` and
        // `layout` create its children.
        int w = grid.getWidth() > 0 ? grid.getWidth() : 1000;
        grid.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getLeft() + w, grid.getTop() + grid.getMeasuredHeight());
        // `getChildAt` indexes only the visible children. For example, with the first visible
        // position 20, item 25 is child 5. An item that is not on screen gives null.
        return grid.getChildAt(i - grid.getFirstVisiblePosition());
    }

    private static void tap(AbsListView grid, int i) {
        // Passes `i` as both the position and the id.
        grid.performItemClick(cell(grid, i), i, i);
    }

    /** Answers the camera (a photo file) or, photo null, the recorder (bytes in the app's file). */
    private void capture(Activity a, String photo) throws Exception {
        Intent camera = next(a);
        // A null photo means the app must have started the video recorder rather than the camera.
        assertEquals(photo != null ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        // A photo is a named file in the cache directory. For a video, the file is the path the
        // app itself put into `EXTRA_OUTPUT`.
        File file = photo != null ? new File(app.getCacheDir(), photo)
                : new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Three bytes make the file non-empty so there is something to upload.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The photo reply carries the file as its data Uri. The video reply has no data, because
        // the app already holds the output path.
        reply(a, camera, photo != null ? new Intent().setData(Uri.fromFile(file)) : null);
    }

    /** Presses a button of the latest dialog; returns its message. */
    private static String answer(int button) {
        // The message is read before the click, while the dialog is still the latest one and
        // showing.
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Lets the work started by the click run before the caller checks its effects.
        idle();
        return message;
    }

    /** Runs the pay-type chooser the app started (row 0 微信, 1 线下收款); its result goes back. */
    private static void pay(Activity a, int row) {
        Intent started = awaitNext(a);
        // Built from the intent the app started, so the chooser gets the app's extras.
        ChoosePayTypeDialogActivity chooser = buildActivity(ChoosePayTypeDialogActivity.class, started).setup().get();
        tap(chooser.findViewById(R.id.listView), row);
        chooser.findViewById(R.id.okBtn).performClick();
        assertEquals(Activity.RESULT_OK, resultOf(chooser));
        // Hands the chooser's result intent back to the activity that started it.
        reply(a, started, shadowOf(chooser).getResultIntent());
    }

    /** A field of the stand-in's order as text, "" when absent. */
    private String field(int orderId, String key) {
        JsonElement e = server.state.order(orderId).get(key);
        // Primitives come back as plain strings (for example `"true"` or `"23801"`); objects and
        // arrays come back as their JSON text.
        return e == null ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private String files(int orderId, String type) {
        // Returns the file list of the first attachment group with the matching type. It returns
        // `"[]"` when there is none, so `contains` checks simply fail.
        for (JsonElement g : server.state.order(orderId).getAsJsonArray("attachments"))
            if (g.getAsJsonObject().get("type").getAsString().equals(type)) return g.getAsJsonObject().get("files").toString();
        return "[]";
    }

    private void addOrder(int copyOf, int id) {
        // A deep copy, so changing the id and number does not touch the source order. For example,
        // `addOrder(106, 107)` yields id 107 with number `"O107"`.
        JsonObject copy = server.state.order(copyOf).deepCopy();
        copy.addProperty("id", id);
        copy.addProperty("no", "O" + id);
        server.state.orders.add(copy);
    }

    // C1: the in-progress tab.

    private ActivityController<OrderPageActivity> pageController;
    /**
     * Set by `openTab`; `page` is replaced when the screen is recreated.
     */
    private OrderPageActivity page;
    /**
     * The `WorkOrderFragment`'s list; position 0 is its header.
     */
    private ListView list;

    private void openTab(boolean online) throws Exception {
        logIn(online);
        // All three permission groups are granted before the page is built.
        for (String[] group : new String[][]{Permission.Group.LOCATION, Permission.Group.CAMERA, Permission.Group.STORAGE})
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(group);
        pageController = buildActivity(OrderPageActivity.class).setup();
        page = pageController.get();
        // Switches to the in-progress tab, whose fragment holds the list.
        page.findViewById(R.id.chuLi).performClick();
        waitUntil(() -> {
            for (Fragment f : page.getSupportFragmentManager().getFragments())
                if (f instanceof WorkOrderFragment && f.getView() != null) list = f.getView().findViewById(R.id.lv);
            // More than 2 rows means the header plus at least two loaded orders.
            return list != null && list.getCount() > 2;
        });
    }

    /** Presses a button of the row at list position p (0 is the header). */
    private void press(int p, int button) {
        // `cell` lays the list out first, so row `p` has a view to click.
        cell(list, p).findViewById(button).performClick();
    }

    @Test
    public void tabRecordsVideoThenOpensDetail() throws Exception {
        openTab(true);
        String texts = visibleTexts(list);
        // Row 1 is order 104 with its record and finish buttons; order 106 follows.
        assertTrue(texts.contains("O20240520104") && texts.contains("录制视频\n确认完工") && texts.contains("O20240519106"));
        press(1, R.id.gaiPaiTv);
        // `gaiPaiTv` on row 1 starts the video recorder; `capture` writes the file and replies.
        // The detail screen then opens.
        capture(page, null);
        Intent detail = awaitNext(page);
        assertEquals(WorkOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(104, detail.getIntExtra("ORDER_ID", 0));
        // The recorded video has reached the server under order 104's `workConfirm` attachments.
        assertTrue(files(104, "workConfirm").contains("\"video\""));

        // The screen is recreated (say, turned) while the recorder is open; the video still reaches order 104.
        press(1, R.id.gaiPaiTv);
        // The result-style record is kept for its request code, which the recreated instance needs
        // below.
        ShadowActivity.IntentForResult recorder = shadowOf(page).getNextStartedActivityForResult();
        // Consumes the same start from the plain queue, so the `awaitNext` below sees only the
        // detail start.
        next(page); // the same start, as a plain one
        Files.write(new File(((Uri) recorder.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), new byte[]{4});
        // The old instance is replaced. The result is then delivered to the new one with the
        // original request code.
        page = pageController.recreate().get();
        shadowOf(page).callOnActivityResult(recorder.requestCode, Activity.RESULT_OK, null);
        assertEquals(104, awaitNext(page).getIntExtra("ORDER_ID", 0));
        // Counts the videos by splitting on the quoted word: n occurrences give n+1 pieces, so 2
        // videos give 3 pieces, minus 1.
        assertEquals(2, files(104, "workConfirm").split("\"video\"").length - 1);
    }

    /** 确认完工 opens the bill; a 客服单 pays by WeChat QR or offline; result 20 from its detail marks it done. */
    @Test
    public void tabFinishAndPayment() throws Exception {
        addOrder(106, 107);
        openTab(true);
        // Row 1's `startTv` (order 104) opens the bill.
        press(1, R.id.startTv);
        Intent finish = next(page);
        assertEquals(FinishOrderActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(104, finish.getIntExtra("ORDER_ID", 0));
        // Row 2's `startTv` (order 106) goes through the pay-type chooser; row 0 picks WeChat.
        press(2, R.id.startTv);
        pay(page, 0);
        Intent qr = awaitNext(page);
        assertEquals(QrCodeShowDialogActivity.class.getName(), qr.getComponent().getClassName());
        // The amount is in cents: 16000 is 160.00.
        assertEquals(server.url() + "pay/orders/106?amount=16000", qr.getStringExtra("qr_code_url"));
        // The WeChat path leaves `done` unset on the server.
        assertEquals("", field(106, "done"));
        press(2, R.id.startTv);
        // Row 1 picks offline payment; it is confirmed in the dialog below.
        pay(page, 1);
        assertEquals("确认已完成线下支付？", answer(BUTTON_POSITIVE));
        // Once order 106 is done, the list shrinks by one row.
        waitUntil(() -> list.getCount() == 4);
        assertEquals("true", field(106, "done"));

        tap(list, 2);
        Intent detail = next(page);
        assertEquals(2, detail.getIntExtra("POSITION", 0));
        // Stands in for the detail screen returning result code 20 with the list position to mark
        // done. It targets order 107, now at position 2.
        shadowOf(page).receiveResult(detail, 20, new Intent().putExtra("order_done_back", 2));
        waitUntil(() -> list.getCount() == 3);
        assertEquals("true", field(107, "done"));
    }

    /** Offline, each row action opens the go-online dialog instead. */
    @Test
    public void tabActionsNeedTheOnlineFlag() throws Exception {
        openTab(false);
        // Each pair is a list position and a button id.
        for (int[] c : new int[][]{{1, R.id.gaiPaiTv}, {1, R.id.startTv}, {2, R.id.startTv}}) {
            press(c[0], c[1]);
            Intent dialog = next(page);
            assertEquals(OrderDialogActivity.class.getName(), dialog.getComponent().getClassName());
            assertEquals("开启上线接订单！", dialog.getStringExtra("TITLE"));
        }
        // Nothing else was started beyond the three dialogs.
        assertNull(next(page));
    }

    /** An offline completion reloads page 1; paging stops at the total; pull-to-refresh reloads page 1. */
    @Test
    public void tabPagingAndRefresh() throws Exception {
        // Twenty-five copies of order 106 give the list more than one page. The test expects 22
        // rows after the first page and 28 after the second.
        for (int i = 0; i < 25; i++) addOrder(106, 200 + i);
        openTab(true);
        assertEquals(22, list.getCount());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // `done_tv` on row 2 completes an offline payment, which reloads page 1.
        press(2, R.id.done_tv);
        assertEquals("确认已完成线下支付？", answer(BUTTON_POSITIVE));
        // Waits for the dialog to close, the refresh spinner to stop and page 1 to be back.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && !swipe.isRefreshing() && list.getCount() == 22);
        pullUp();
        waitUntil(() -> list.getCount() == 28);
        // A second pull finds nothing more, so the count stays at 28.
        pullUp();
        idle();
        assertEquals(28, list.getCount());

        // Removing order 104 on the server shows that the refresh really reloads page 1.
        server.state.orders.remove(server.state.order(104));
        refresh(swipe);
        waitUntil(() -> list.getCount() == 22 && !swipe.isRefreshing());
        assertFalse(visibleTexts(list).contains("O20240520104"));
    }

    /** The user scrolls to the last row and drags up. */
    private void pullUp() {
        // Scrolls to the last row; `cell` then lays the list out at that scroll position.
        list.setSelection(list.getCount() - 1);
        cell(list, 0);
        int[] moves = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++)
            ((View) list.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, i, moves[i], 100, i == 0 ? 900 : 500, 0));
    }

    /** What the pull-down gesture ends in: the layout's refresh listener. */
    private static void refresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads `SwipeRefreshLayout`'s private `mListener` by reflection, since there is no public
        // getter. A rename in the library breaks this.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, as the real gesture does, so the test can wait for the
        // app to turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    // C2, C3: the work order detail.

    @Test
    public void detailMediaThenFinish() throws Exception {
        WorkOrderDetailActivity detail = detail(104, 1);
        // The 110.00 total is the 30.00 visit fee plus the 80.00 repair fee.
        assertTrue(visibleTexts(detail).contains("110.00元\n (30.00上门费+80.00维修费)"));
        GridView photos = detail.findViewById(R.id.startLockGridView);
        tap(photos, 1);
        capture(detail, "a.jpg");
        tap(photos, 2);
        capture(detail, "b.jpg");
        assertEquals(4, photos.getCount());
        // Removing cell 2 shrinks the grid at once. Removing cell 0 needs a wait, and afterwards
        // the server's `startWork` list is empty.
        cell(photos, 2).findViewById(R.id.delIv).performClick();
        assertEquals(3, photos.getCount());
        cell(photos, 0).findViewById(R.id.delIv).performClick();
        waitUntil(() -> photos.getCount() == 2);
        assertEquals("[]", files(104, "startWork"));
        GridView videos = detail.findViewById(R.id.destroyLockGridView);
        tap(videos, 0);
        capture(detail, null);
        // After recording, the video cell shows its delete icon.
        assertEquals(View.VISIBLE, cell(videos, 0).findViewById(R.id.delIv).getVisibility());

        detail.findViewById(R.id.confirmBtn).performClick();
        Intent finish = awaitNext(detail);
        assertEquals(104, finish.getIntExtra("ORDER_ID", 0));
        // The photo taken earlier was uploaded by the time the bill opened.
        assertTrue(files(104, "startWork").contains("a.jpg"));
        assertTrue(files(104, "workConfirm").contains("\"video\""));
        // The bill returns OK with no data, and the detail then finishes with `RESULT_OK`.
        reply(detail, finish, null);
        assertEquals(Activity.RESULT_OK, resultOf(detail));
    }

    /** Offline 确认完工 is refused; back with unsaved media asks: "否" drops it, "是" uploads it. */
    @Test
    public void detailBackWithUnsavedMediaAsksFirst() throws Exception {
        logIn(false);
        WorkOrderDetailActivity detail = detail(104, 1);
        detail.findViewById(R.id.confirmBtn).performClick();
        // Offline, 确认完工 only shows the go-online dialog.
        assertEquals("开启上线接订单！", answer(BUTTON_POSITIVE));
        tap(detail.findViewById(R.id.startLockGridView), 1);
        capture(detail, "c.jpg");
        detail.onBackPressed();
        // "否" discards `c.jpg` and closes the screen.
        assertEquals("要保存数据吗?", answer(BUTTON_NEGATIVE));
        assertTrue(detail.isFinishing());
        // A second detail screen for the same order takes a new photo and saves it.
        WorkOrderDetailActivity saving = detail(104, 1);
        tap(saving.findViewById(R.id.startLockGridView), 1);
        capture(saving, "d.jpg");
        saving.onBackPressed();
        answer(BUTTON_POSITIVE);
        waitUntil(saving::isFinishing);
        assertTrue(files(104, "startWork").contains("d.jpg"));
        // `c.jpg` was never uploaded.
        assertFalse(files(104, "startWork").contains("c.jpg"));
    }

    /** A leaf changes the category; the detail reloads lock type and price and marks the order changed. */
    @Test
    public void detailChangesCategory() {
        WorkOrderDetailActivity detail = detail(104, 1);
        detail.findViewById(R.id.changeLockerView).performClick();
        // Confirming opens the top category list.
        assertEquals("确定修改订单类别？", answer(BUTTON_POSITIVE));
        Intent top = next(detail);
        LockersActivity lockers = buildActivity(LockersActivity.class, top).setup().get();
        ListView tree = lockers.findViewById(R.id.lv);
        // Waits for the tree to load; row 1 opens its leaves.
        waitUntil(() -> tree.getCount() == 2);
        tap(tree, 1);
        Intent sub = next(lockers);
        LockersSubActivity leaves = buildActivity(LockersSubActivity.class, sub).setup().get();
        assertTrue(visibleTexts(leaves).contains("安装智能锁\n (30.00上门费+300.00维修费)"));
        tap(leaves.findViewById(R.id.lv), 1);
        leaves.findViewById(R.id.conformBtn).performClick();
        waitUntil(leaves::isFinishing);
        // Choosing the leaf updates the order's category on the server before any screen replies.
        assertEquals("C202", field(104, "productCategoryNo"));
        // Results pass back through each level in turn: leaves to lockers, then lockers to detail.
        reply(lockers, sub, null);
        assertEquals(Activity.RESULT_OK, resultOf(lockers));
        reply(detail, top, null);
        TextView lockType = detail.findViewById(R.id.lockTypeView).findViewById(R.id.valueTv);
        waitUntil(() -> lockType.getText().toString().equals("换锁(安装智能锁)"));
        // 330.00 is the leaf's 30.00 visit fee plus its 300.00 repair fee.
        assertEquals("330.00元", text(detail, R.id.priceTv));
        // Marks order 104 as changed in preferences; `billRules` sets the same flag to get the
        // stricter bill.
        assertTrue(SharedPreferenceTool.hasChangedOrderId(app, 104));
    }

    /** A finished 客服单: bill, photos, comment; 已线下支付 returns 20 to the tab, which marks it done. */
    @Test
    public void detailOfFinishedServiceOrder() {
        WorkOrderDetailActivity detail = detail(106, 2);
        String texts = visibleTexts(detail);
        // The 160.00 total is the 50.00 item plus the 110.00 unlock fee.
        assertTrue(texts.contains("换锁芯\n50.00元\n总费用\n160.00元\n开锁费用\n110.00元 (30.00上门费+80.00维修费)"));
        assertTrue(texts.endsWith("更换了锁芯\n已线下支付\n扫码支付\n"));
        assertFalse(texts.contains("更换锁具"));
        tap(detail.findViewById(R.id.finishPicGridView), 0);
        // Tapping a finished photo opens a viewer with the image URL.
        assertEquals(server.url() + "img/done-106.jpg", next(detail).getStringExtra("URL"));
        detail.findViewById(R.id.done_tv).performClick();
        assertEquals("确认已完成线下支付？", answer(BUTTON_POSITIVE));
        // Result code 20 with the list position tells the tab which row to mark done.
        assertEquals(20, resultOf(detail));
        assertEquals(2, shadowOf(detail).getResultIntent().getIntExtra("order_done_back", 0));
        // The detail itself does not mark the order done; the tab does this when it receives 20.
        assertEquals("", field(106, "done"));
    }

    // C4-C7: the bill, its fees, payment.

    /** The fee screen the bill started: item n, then the name and price if given, then OK. */
    private static AddFeeDialogActivity addFee(Intent started, int n, String name, String price) {
        AddFeeDialogActivity fee = buildActivity(AddFeeDialogActivity.class, started).setup().get();
        // Opens the item chooser dialog; `n` picks its row and the positive button confirms it.
        fee.findViewById(R.id.itemNameView).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog items = (AlertDialog) ShadowDialog.getLatestDialog();
        tap(items.getListView(), n);
        items.getButton(BUTTON_POSITIVE).performClick();
        idle();
        // The name and price are only typed when given, so null keeps what the chosen item filled
        // in.
        if (name != null) ((EditText) fee.findViewById(R.id.itemNameEt)).setText(name);
        if (price != null) ((EditText) fee.findViewById(R.id.itemPriceEt)).setText(price);
        fee.findViewById(R.id.okBtn).performClick();
        return fee;
    }

    private static void addFee(FinishOrderActivity bill, int n, String name, String price) {
        bill.findViewById(R.id.addView).performClick();
        Intent started = next(bill);
        // The bill passes its order's category to the fee screen.
        assertEquals("C101", started.getStringExtra("categoryNo"));
        // The fee screen's result intent is forwarded to the bill as its OK result.
        reply(bill, started, shadowOf(addFee(started, n, name, price)).getResultIntent());
    }

    private static void send(FinishOrderActivity bill) {
        // Ticks the confirmation box, then presses send.
        bill.findViewById(R.id.confirmCb).performClick();
        bill.findViewById(R.id.sendTv).performClick();
    }

    @Test
    public void billWithPhotoAndFeeFinishesTheWork() throws Exception {
        FinishOrderActivity bill = bill(104);
        // The 30.00 visit fee is marked as already paid; 80.00 is the unlock fee.
        assertEquals("30.00元（已支付）80.00元", text(bill, R.id.shangMenTv) + text(bill, R.id.kaiSuoTv));
        assertEquals("已完成本次订单所包含服务内容", text(bill, R.id.commentEt));
        tap(bill.findViewById(R.id.finishGridView), 0);
        capture(bill, "e.jpg");
        addFee(bill, 1, "加急费", "128.01");
        // 110.00 plus the 128.01 fee gives 238.01.
        assertEquals("238.01元", text(bill, R.id.totalTv));
        send(bill);
        waitUntil(bill::isFinishing);
        assertEquals(Activity.RESULT_OK, resultOf(bill));
        assertEquals("finished", field(104, "state"));
        // Prices are sent in cents: 128.01 becomes 12801 and the total 238.01 becomes 23801.
        assertEquals("[{\"name\":\"加急费\",\"price\":12801,\"nameEditable\":false,\"priceEditable\":false}]",
                field(104, "extraServiceItems"));
        assertEquals("23801", field(104, "totalSetPrice"));
        assertTrue(files(104, "workDone").contains("e.jpg"));
    }

    /** A changed order needs its own comment (5+ characters) and the ticked box; fixed fees keep their price. */
    @Test
    public void billRules() {
        SharedPreferenceTool.saveChangedOrderId(app, 104);
        FinishOrderActivity bill = bill(104);
        EditText comment = bill.findViewById(R.id.commentEt);
        // For a changed order, the comment starts empty and the hint asks for the change.
        assertEquals("本次服务内容有变动，请填写变动内容，字数不得少于5，最多500", comment.getHint() + text(bill, R.id.commentEt));
        send(bill);
        assertEquals("请填写服务内容，字数不得少于5，最多500!", getTextOfLatestToast());
        comment.setText("更换了锁体");
        bill.findViewById(R.id.sendTv).performClick();
        assertEquals("请对开锁地址及开锁求助人进行信息核对，确认请打勾！", getTextOfLatestToast());
        addFee(bill, 0, null, null);
        // Removing the fee brings the total back to 110.00.
        cell(bill.findViewById(R.id.extraItemsLv), 0).findViewById(R.id.delView).performClick();
        assertEquals("110.00元", text(bill, R.id.totalTv));
        // A fee screen started directly, with only the category extra.
        Intent started = new Intent().putExtra("categoryNo", "C101");
        // Item 0 is a fixed fee whose price field cannot be edited.
        assertFalse(addFee(started, 0, null, null).findViewById(R.id.itemPriceEt).isEnabled());
        // A price of `"0"`, and below it `"."`, are refused with a toast, and the screen stays
        // open.
        assertFalse(addFee(started, 1, "其他", "0").isFinishing());
        assertEquals("请输入正确费用", getTextOfLatestToast());
        assertFalse(addFee(started, 1, "其他", ".").isFinishing());
        assertEquals("请输入正确费用", getTextOfLatestToast());
        // None of the steps above finished the order.
        assertEquals("working", field(104, "state"));
        send(bill);
        waitUntil(bill::isFinishing);
        assertEquals("更换了锁体", field(104, "workDoneComments"));
        // A successful send clears the changed-order flag.
        assertFalse(SharedPreferenceTool.hasChangedOrderId(app, 104));

        // The order cannot be loaded: back still leaves the bill.
        FinishOrderActivity lost = buildActivity(FinishOrderActivity.class, new Intent().putExtra("ORDER_ID", 999)).setup().get();
        waitUntil(() -> "工单不存在".equals(getTextOfLatestToast()));
        lost.onBackPressed();
        assertTrue(lost.isFinishing());
    }

    /** What the QR code drawn in this view says, once its picture has loaded and faded in. */
    private static String drawnCode(SimpleDraweeView view) throws Exception {
        waitUntil(() -> view.getHierarchy().hasImage());
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        // Draws once, then advances the main looper by a second and draws again, so the fade-in
        // has completed when the pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.draw(new Canvas(b));
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(b.getWidth(), b.getHeight(), pixels);
        // ZXing decodes the code; if no code is found, `decode` throws and the test fails.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** A 客服单 bill goes on to payment: offline marks it done; WeChat shows the QR for the local total. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void billOfServiceOrderGoesOnToPayment() throws Exception {
        // `businessType` 2 makes order 104 the 客服单 case, and 108 is copied from it after the
        // change.
        server.state.order(104).addProperty("businessType", 2);
        addOrder(104, 108);
        FinishOrderActivity bill = bill(104);
        // Here the visit fee is shown without the paid mark.
        assertEquals("30.00元", text(bill, R.id.shangMenTv));
        send(bill);
        pay(bill, 1);
        assertEquals("确认已完成线下支付？", answer(BUTTON_POSITIVE));
        waitUntil(bill::isFinishing);
        assertEquals("true", field(104, "done"));

        FinishOrderActivity other = bill(108);
        addFee(other, 0, null, null);
        send(other);
        pay(other, 0);
        Intent qr = awaitNext(other);
        // The amount is the bill's total in cents; 16000 is 160.00.
        assertEquals(server.url() + "pay/orders/108?amount=16000", qr.getStringExtra("qr_code_url"));
        QrCodeShowDialogActivity code = buildActivity(QrCodeShowDialogActivity.class, qr).setup().get();
        assertEquals(server.url() + "pay/orders/108?amount=16000", drawnCode(code.findViewById(R.id.qrCodeImg)));
        code.findViewById(R.id.cancel).performClick();
        // Cancel only warns, and the screen stays open.
        assertEquals("该订单为客服订单，请确认用户付款后再离开现场", answer(BUTTON_NEGATIVE));
        assertFalse(code.isFinishing());
        // Back brings up a dialog, and confirming it leaves with `RESULT_OK`.
        code.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer(BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, resultOf(code));
        reply(other, qr, null);
        assertTrue(other.isFinishing());
        // The WeChat path does not mark the order done.
        assertEquals("", field(108, "done"));
    }

    // C8

    @Test
    public void finishedOrderDetail() {
        // Adds a `workConfirm` video to finished order 105, so its video grid has an entry.
        server.state.order(105).getAsJsonArray("attachments").add(JsonParser.parseString(
                "{\"type\":\"workConfirm\",\"files\":[{\"id\":9,\"fileType\":\"video\",\"url\":\"http://127.0.0.1/v.mp4\"}]}"));
        FinishedOrderDetailActivity done = open(FinishedOrderDetailActivity.class, 105, 0, R.id.orderIdView);
        String texts = visibleTexts(done);
        assertTrue(texts.contains("总费用\n110.00元\n开锁费用\n110.00元（30.00上门费+80.00维修费）\n开工拍摄锁图"));
        assertTrue(texts.contains("服务完成图片") && texts.contains("已开锁，客户确认"));
        tap(done.findViewById(R.id.startLockGridView), 0);
        assertEquals(server.url() + "img/start-105.jpg", next(done).getStringExtra("URL"));
        tap(done.findViewById(R.id.destroyLockGridView), 0);
        // A video cell opens its URL as the intent's data.
        assertEquals("http://127.0.0.1/v.mp4", next(done).getDataString());
    }
}
