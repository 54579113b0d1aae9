/*
 * Robolectric tests for the home screen and its pending-orders tab, run against a fresh test
 * backend for each test. Most tests log in through LoggedIn with an online or offline flag, build
 * the home activity, take its first fragment as the pending tab and wait until both the list and
 * the summary have loaded. Rows are reached by scrolling the list and indexing its visible
 * children past the header. Screens started for a result are built separately from the captured
 * intents, and their result codes are handed back by hand. The card tests drive the licence-card
 * screen directly through the customer check, the start-work call, the photo upload and the
 * work-detail handoff.
 */
package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.ZoomActivity;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.base.CustomerVerifyDialogActivity;
import com.elvario.taoanwang.mine.MessagesActivity;
import com.elvario.taoanwang.mine.MineActivity;
import com.elvario.taoanwang.services.LocService;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.esafirm.imagepicker.features.cameraonly.ImagePickerCameraOnly;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** B1-B8 and C9: the home screen, going on- and offline, the pending orders and what they open. */
@RunWith(RobolectricTestRunner.class)
public class OrderPageTest {
    /**
     * The bytes written as the captured photo; the upload test compares the stored file with them.
     */
    private static final byte[] JPEG = {-1, -40, -1, -39};
    private BackendServer server;
    /**
     * Kept so tearDown can destroy the activity and the recreate case can rebuild it.
     */
    private ActivityController<OrderPageActivity> controller;
    private OrderPageActivity home;
    private WaitOrderFragment tab;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.backend();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy(); // stops the home's and the list's timers
    }

    /**
     * The home's first fragment is the pending-orders tab; its list is what the row helpers work
     * on.
     */
    private void open(boolean online) throws Exception {
        LoggedIn.as(server, online);
        controller = Robolectric.buildActivity(OrderPageActivity.class).setup();
        home = controller.get();
        tab = (WaitOrderFragment) home.getSupportFragmentManager().getFragments().get(0);
        list = tab.getView().findViewById(R.id.lv);
        // The list, and the summary (its reply overwrites the online flag).
        waitUntil(() -> list.getAdapter().getCount() > 2 && !text(R.id.liuShuiTv).equals("0"));
    }

    private void scroll(int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a layout pass
    }

    /** A view of the i-th order's row (below the list's header), scrolled into view. */
    private View row(int i, int id) {
        scroll(i + 1);
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition()).findViewById(id);
    }

    private String text(int i, int id) {
        return ((TextView) row(i, id)).getText().toString();
    }

    /**
     * Idles after the click so dialogs, started activities and posted updates are in place before
     * the next assertion.
     */
    private void click(int i, int id) {
        row(i, id).performClick();
        LoggedIn.idle();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Checks the latest alert's message before pressing its positive button, so a wrong dialog
     * fails here instead of being confirmed.
     */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoggedIn.idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsSummaryTabsAndLinks() throws Exception {
        open(false);
        // Incomes: order 105 (paid); in progress: 104 working and 106 awaiting payment.
        assertEquals("110.00", text(R.id.liuShuiTv));
        assertEquals("2", text(R.id.orderNumTv));
        // The home sends a push token to the backend once it has started.
        waitUntil(() -> server.state.lastPushToken != null);
        ViewPager pager = home.findViewById(R.id.viewPager);
        // This header view switches the pager to its second page.
        home.findViewById(R.id.chuLi).performClick();
        assertEquals(1, pager.getCurrentItem());
        home.findViewById(R.id.userIconView).performClick();
        assertEquals(MineActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.msgView).performClick();
        assertEquals(MessagesActivity.class.getName(), next(home).getComponent().getClassName());

        // The timer runs (on its own thread); the server now says online, and order 106 was paid.
        server.state.worker(LoggedIn.MOBILE).onlineState = "online";
        server.markPaid(106);
        // Runs the home's private timer task once and joins it, so its requests have been sent
        // without waiting for the schedule.
        Thread timer = new Thread((Runnable) LoggedIn.field(home, "task"));
        timer.start();
        timer.join();
        // 270.00 is 110.00 for order 105 plus 160.00 for the newly paid 106; the count in progress
        // falls from 2 to 1.
        waitUntil(() -> text(R.id.liuShuiTv).equals("270.00"));
        assertEquals("1", text(R.id.orderNumTv));
        assertEquals("停止接单", text(R.id.takeOrderTv));
        assertTrue(SharedPreferenceTool.isTakeOrders(home));

        // The first back press within the window only shows a toast; the second finishes the
        // activity.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void goOnlineThenOffline() throws Exception {
        open(false);
        // Opening the home while offline stops the location service.
        assertEquals(LocService.class.getName(), shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
        home.findViewById(R.id.orderView).performClick();
        Intent ask = next(home);
        OrderDialogActivity dialog = Robolectric.buildActivity(OrderDialogActivity.class, ask).setup().get();
        assertTrue(TestSupport.visibleTexts(dialog).contains("确认上线接订单！"));
        dialog.findViewById(R.id.okBtn).performClick();
        // Robolectric does not route results between separately built activities, so the dialog's
        // result code is delivered to the home by hand.
        shadowOf(home).receiveResult(ask, shadowOf(dialog).getResultCode(), null);
        assertTrue(SharedPreferenceTool.isTakeOrders(home));
        assertEquals("停止接单", text(R.id.takeOrderTv));
        // Going online starts the location service.
        assertEquals(LocService.class.getName(), shadowOf(home.getApplication()).getNextStartedService().getComponent().getClassName());

        // Five orders are left (three pending, two in progress): going offline asks first.
        server.state.worker(LoggedIn.MOBILE).onlineState = "online";
        home.findViewById(R.id.orderView).performClick();
        // The unfinished-order count is fetched first, so the confirm screen starts later. peek
        // leaves the intent queued for next() below.
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("您还有5个未完成的订单，请师傅继续完成订单，否则将影响服务分！", shadowOf(home).peekNextStartedActivity().getStringExtra("MSG"));
        shadowOf(home).receiveResult(next(home), Activity.RESULT_OK, null);
        // The switch-off is sent to the server before the local flag clears, so the test waits for
        // it.
        waitUntil(() -> !SharedPreferenceTool.isTakeOrders(home));
        assertEquals("offline", server.state.worker(LoggedIn.MOBILE).onlineState);
        assertEquals("上线接单", text(R.id.takeOrderTv));
        assertEquals(LocService.class.getName(), shadowOf(home.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void pendingOrdersGoArriveCallAndNavigate() throws Exception {
        open(false);
        assertEquals("订单号：O20240520101", text(0, R.id.orderIdTv));
        // Offline, the start button asks to go online first.
        click(0, R.id.startTv);
        Intent ask = next(home);
        assertEquals("开启上线接订单！", ask.getStringExtra("TITLE"));
        // An OK from the go-online prompt makes the worker online, and the row's button becomes
        // the start action.
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        assertEquals("确认出发", text(0, R.id.startTv));
        click(0, R.id.startTv);
        confirm("您确认出发了？");
        // The state change is sent to the server, so the test waits until the row shows the arrive
        // action.
        waitUntil(() -> "确认到达".equals(text(0, R.id.startTv)));
        assertEquals("ontheway", LoggedIn.state(server, 101));

        click(0, R.id.callIv);
        assertEquals("tel:13700000001", next(home).getDataString());
        home.getSharedPreferences("DATA_MAPS", 0).edit().putString("telephone", "4000000000").commit(); // a site option
        click(0, R.id.gaiPaiTv);
        assertEquals("tel:4000000000", next(home).getDataString());
        click(0, R.id.addressIv);
        assertEquals("请安装高德,百度,或腾讯地图APP！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Registers only an activity and its filter, without installing a package, and that is
        // enough for the navigation check to pass.
        ComponentName gaode = new ComponentName("com.autonavi.minimap", "com.autonavi.minimap.MapActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("amapuri");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(gaode);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(gaode, filter);
        click(0, R.id.addressIv);
        // The route URI carries order 101's coordinates and its URI-encoded address as the
        // destination.
        assertEquals("amapuri://route/plan?sourceApplication=maxuslife&dlat=39.9087&dlon=116.4605&dname=" + Uri.encode("北京市朝阳区建国路1号3单元502") + "&dev=0&t=0",
                next(home).getDataString());

        // Arriving at order 103 opens its licence card; while it is open the 60 s timer reloads the
        // list with a new order on top. Its OK removes 103's row and shows the in-progress tab.
        click(2, R.id.startTv);
        confirm("您确认到达了？");
        Intent card = next(home);
        assertEquals(CardTakePhotoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(103, card.getIntExtra("ORDER_ID", -1));
        // A newer order, so the reload puts it on top.
        addOrder(303, "2024-05-23 10:00:00");
        ((Runnable) LoggedIn.field(tab, "task")).run();
        // The reload adds one row, making 6; removing 103's row after the card's OK leaves 5.
        waitUntil(() -> list.getAdapter().getCount() == 6);
        shadowOf(home).receiveResult(card, Activity.RESULT_OK, null);
        assertEquals(5, list.getAdapter().getCount());
        // With 303 first and 103 gone, 102 is the third row.
        assertEquals("订单号：O20240520102", text(2, R.id.orderIdTv));
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());

        // The screen is recreated (say, turned) while 101's licence card is open; its OK comes back to the new one.
        click(1, R.id.startTv);
        confirm("您确认到达了？");
        // The request code is kept so the result can be delivered to the recreated activity.
        ShadowActivity.IntentForResult other = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(101, other.intent.getIntExtra("ORDER_ID", -1));
        home = controller.recreate().get();
        // The old request code reaches the new instance, which handles it without finishing.
        shadowOf(home).callOnActivityResult(other.requestCode, Activity.RESULT_OK, null);
        assertFalse(home.isFinishing());
    }

    @Test
    public void rowOpensDetailWhosePhotoZooms() throws Exception {
        open(true);
        // Position 1 is the first order, since position 0 is the list's header.
        list.performItemClick(null, 1, 0);
        WaitOrderDetailActivity detail = Robolectric.buildActivity(WaitOrderDetailActivity.class, next(home)).setup().get();
        waitUntil(() -> TestSupport.visibleTexts(detail).contains("O20240520101"));
        String texts = TestSupport.visibleTexts(detail);
        // Each expected text is checked on its own, and a failure prints all visible texts.
        for (String shown : new String[]{"用户留言\n钥匙锁在屋里了", "锁类型\n开锁 - 开锁(防盗门开锁)", "110.00元", "(30.00上门费+80.00维修费)"}) {
            assertTrue(shown + " in\n" + texts, texts.contains(shown));
        }
        GridView photos = detail.findViewById(R.id.userPicGridView);
        photos.performItemClick(null, 0, 0);
        Intent zoom = next(detail);
        // The photo URL is built from the backend's base URL.
        assertEquals(server.url() + "img/customer-101.jpg", zoom.getStringExtra("URL"));
        // One tap, and no second within the double-tap time, closes the zoom screen.
        ZoomActivity zoomed = Robolectric.buildActivity(ZoomActivity.class, zoom).setup().get();
        View image = zoomed.findViewById(R.id.zoomable);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertFalse(zoomed.isFinishing());
        // 500 ms is longer than the platform's double-tap timeout, so the pending single tap is
        // confirmed and closes the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(zoomed.isFinishing());
    }

    /** A finger's vertical drag over the refresh view. */
    private void drag(float fromY, float toY) {
        // Builds a down event, ten evenly spaced moves and an up event. From 400 to 200, move 5 is
        // at y = 300 and the up comes 200 ms after the down.
        View srl = tab.getView().findViewById(R.id.srl);
        long t = SystemClock.uptimeMillis();
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10, 0));
        }
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        LoggedIn.idle();
    }

    /**
     * A locked deep copy of pending order 101, differing only in id, number and creation time.
     */
    private void addOrder(int id, String createdTime) {
        synchronized (server.state) {
            JsonObject o = server.state.order(101).deepCopy();
            o.addProperty("id", id);
            o.addProperty("no", "O" + id);
            o.addProperty("createdTime", createdTime);
            server.state.orders.add(o);
        }
    }

    @Test
    public void refreshPagingAndTimerReload() throws Exception {
        // Twenty more pending orders; i runs from 10, so the minute field always has two digits.
        for (int i = 10; i < 30; i++) addOrder(200 + i, "2024-05-01 10:" + i + ":00");
        open(false);
        // The adapter count is two more than the orders shown: 20 orders give 22, and after page 2
        // all 23 give 25.
        assertEquals(22, list.getAdapter().getCount());
        // At the end of the list, pulling up loads page 2 (all 23).
        scroll(21);
        drag(400, 200);
        waitUntil(() -> list.getAdapter().getCount() == 25);

        // Pulling down at the top reloads page 1: the refresh starts when the spinner's animation ends.
        addOrder(301, "2024-05-21 10:00:00");
        scroll(0);
        // A downward drag with the list at its top starts the refresh spinner.
        drag(100, 700);
        SwipeRefreshLayout srl = tab.getView().findViewById(R.id.srl);
        assertTrue(srl.isRefreshing());
        // No frames are drawn here, so that animation does not end by itself: end it as a frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        // The spinner is the refresh layout's child that is not the list.
        end.invoke(srl.getChildAt(srl.getChildAt(0) == list ? 1 : 0));
        waitUntil(() -> "订单号：O301".equals(text(0, R.id.orderIdTv)));
        // The refresh replaces the list with page 1 instead of adding to it, so the count returns
        // to 22.
        assertEquals(22, list.getAdapter().getCount());

        addOrder(302, "2024-05-22 10:00:00");
        ((Runnable) LoggedIn.field(tab, "task")).run(); // the 60 s timer's
        waitUntil(() -> "订单号：O302".equals(text(0, R.id.orderIdTv)));
    }

    /** Opens the licence card of an order, taps the camera tile and answers the customer check. */
    private CardTakePhotoActivity verified(int orderId, boolean tick) {
        // Builds the card screen for the order with its full start-up lifecycle.
        CardTakePhotoActivity card = Robolectric.buildActivity(CardTakePhotoActivity.class, new Intent().putExtra("ORDER_ID", orderId)).setup().get();
        card.findViewById(R.id.cameraView).performClick();
        Intent ask = next(card);
        CustomerVerifyDialogActivity dialog = Robolectric.buildActivity(CustomerVerifyDialogActivity.class, ask).setup().get();
        dialog.findViewById(R.id.agree).performClick();
        // Agreeing without ticking the box is refused with a toast, and the dialog stays open.
        assertEquals("请先勾选\"我已验证过用户信息属实\"", ShadowToast.getTextOfLatestToast());
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(tick);
        // Ticked, the test agrees; unticked, it declines. Either button finishes the dialog with a
        // result code.
        dialog.findViewById(tick ? R.id.agree : R.id.disagree).performClick();
        assertTrue(dialog.isFinishing());
        // The dialog's result is handed back by hand, as elsewhere in this class.
        shadowOf(card).receiveResult(ask, shadowOf(dialog).getResultCode(), null);
        return card;
    }

    @Test
    public void cardCheckStartWorkAndPhoto() throws Exception {
        LoggedIn.as(server, true);
        TestSupport.registerMediaProvider();
        CardTakePhotoActivity card = verified(103, true);
        String texts = TestSupport.visibleTexts(card);
        // The id number is masked except for its first six and last four digits.
        for (String shown : new String[]{"张师傅", "身份证：110101********1237", "备案号：A-0001", "从业年限：3～5年"}) {
            assertTrue(shown + " in\n" + texts, texts.contains(shown));
        }
        assertTrue(card.findViewById(R.id.star5).isShown()); // 4.8 rounds to five stars

        // After the check the card sends the start-work request, then opens the camera.
        waitUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        assertEquals("working", LoggedIn.state(server, 103));
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        Intent camera = next(card);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Writes the photo bytes to the path the camera-only picker reads, as a capture would.
        Files.write(Paths.get(ImagePickerCameraOnly.photoPath), JPEG);
        shadowOf(card).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // The photo is uploaded before the work-detail screen starts.
        waitUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent detail = next(card);
        assertEquals(WorkOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(103, detail.getIntExtra("ORDER_ID", -1));
        synchronized (server.state) {
            String attachments = server.state.order(103).get("attachments").toString();
            // Exactly one startWork attachment holding one image file is stored on order 103.
            assertTrue(attachments, attachments.matches("\\[\\{\"type\":\"startWork\",\"files\":\\[\\{\"id\":\\d+,\"fileType\":\"image\",\"url\":\".*\"}]}]"));
            // The file key after "/files/" in the attachment URL is looked up, and the stored
            // bytes must equal the photo.
            assertArrayEquals(JPEG, server.state.files.get(attachments.replaceAll(".*/files/([^\"]+)\".*", "$1")));
        }
        // The flag is cleared first, so only the card's handling of the detail's result can set it
        // again.
        SharedPreferenceTool.saveWorkRefresh(card, false);
        shadowOf(card).receiveResult(detail, Activity.RESULT_CANCELED, null);
        assertTrue(SharedPreferenceTool.isWorkRefresh(card));
        assertTrue(card.isFinishing());
    }

    @Test
    public void cardJustShowDeclineAndRefusedStart() throws Exception {
        LoggedIn.as(server, true);
        // Shown with JUST_SHOW, the card hides the camera tile.
        CardTakePhotoActivity shown = Robolectric.buildActivity(CardTakePhotoActivity.class, new Intent().putExtra("JUST_SHOW", true)).setup().get();
        assertFalse(shown.findViewById(R.id.cameraView).isShown());
        // Declining the check sends nothing.
        CardTakePhotoActivity card = verified(103, false);
        assertNull(next(card));
        assertEquals("ontheway", LoggedIn.state(server, 103));
        // Order 101 is not on its way yet: the server refuses; no camera, no result.
        CardTakePhotoActivity early = verified(101, true);
        // The refusal message comes from the server's reply and appears as a toast.
        waitUntil(() -> "工单状态不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(next(early));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(early).getResultCode());
    }
}
