package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.models.SiteOptionSubData;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B5: the pending orders tab. */
@RunWith(RobolectricTestRunner.class)
public class WaitOrderFragmentTest {
    private BackendServer server;
    private Application app;
    private ActivityController<OrderPageActivity> controller;
    private OrderPageActivity home;
    private WaitOrderFragment fragment;
    private ListView list;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    private void open(boolean online) throws Exception {
        LoggedIn.as(server, online);
        synchronized (server.state) {
            server.state.worker(LoggedIn.MOBILE).onlineState = online ? "online" : "offline";
        }
        controller = Robolectric.buildActivity(OrderPageActivity.class, new Intent(app, OrderPageActivity.class)).setup();
        home = controller.get();
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof WaitOrderFragment) fragment = (WaitOrderFragment) f;
        }
        list = fragment.getView().findViewById(R.id.lv);
        waitUntil(() -> list.getAdapter().getCount() > 2);
        waitUntil(() -> !"0".equals(((TextView) home.findViewById(R.id.liuShuiTv)).getText().toString()));
    }

    /** The row of the i-th order, after a layout pass. */
    private View row(int i) {
        list.setSelection(i + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
    }

    private String rowText(int i, int id) {
        return ((TextView) row(i).findViewById(id)).getText().toString();
    }

    private void click(int i, int id) {
        row(i).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String state(int orderId) {
        synchronized (server.state) {
            return server.state.order(orderId).get("state").getAsString();
        }
    }

    @Test
    public void pendingOrdersGoArriveCallAndNavigate() throws Exception {
        open(true);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("订单号：O20240520101", rowText(0, R.id.orderIdTv));
        assertEquals("确认出发", rowText(0, R.id.startTv));
        assertEquals("确认到达", rowText(2, R.id.startTv));

        click(0, R.id.startTv);
        confirm("您确认出发了？");
        waitUntil(() -> "ontheway".equals(state(101)));
        waitUntil(() -> "确认到达".equals(rowText(0, R.id.startTv)));

        click(0, R.id.callIv);
        assertEquals("tel:13700000001", shadowOf(home).getNextStartedActivity().getDataString());
        SharedPreferenceTool.saveSiteOptions(app, new Gson().fromJson(
                "{'app.orderRequestReassign.telephone':{'value':'4000000000'}}", new TypeToken<HashMap<String, SiteOptionSubData>>() {}.getType()));
        click(0, R.id.gaiPaiTv);
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4000000000", dial.getDataString());

        ComponentName gaode = new ComponentName("com.autonavi.minimap", "com.autonavi.minimap.MapActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("amapuri");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(gaode);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(gaode, filter);
        click(0, R.id.addressIv);
        Intent nav = shadowOf(home).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", nav.getPackage());
        assertEquals("amapuri://route/plan?sourceApplication=maxuslife&dlat=39.9087&dlon=116.4605&dname=北京市朝阳区建国路1号3单元502&dev=0&t=0",
                nav.getDataString());

        // Arrive at order 103: the licence card screen; its OK removes the row and shows the in-progress tab.
        click(2, R.id.startTv);
        confirm("您确认到达了？");
        Intent card = shadowOf(home).getNextStartedActivity();
        assertEquals(CardTakePhotoActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(103, card.getIntExtra("ORDER_ID", -1));
        shadowOf(home).receiveResult(card, Activity.RESULT_OK, null);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(1, ((ViewPager) home.findViewById(R.id.viewPager)).getCurrentItem());
    }

    /** A vertical drag over the refresh view, as a finger makes it. */
    private void drag(float fromY, float toY) {
        View srl = fragment.getView().findViewById(R.id.srl);
        long t = SystemClock.uptimeMillis();
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int step = 1; step <= 10; step++) {
            srl.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * step / 10, 0));
        }
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, toY, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls down at the top; the refresh starts when the spinner's animation ends. */
    private void pullToRefresh() throws Exception {
        list.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drag(100, 700);
        SwipeRefreshLayout srl = fragment.getView().findViewById(R.id.srl);
        assertTrue(srl.isRefreshing());
        // No frames are drawn here, so the animation never ends by itself: end it as a frame would.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(srl.getChildAt(srl.getChildAt(0) == list ? 1 : 0));
    }

    private void addOrder(int id, String createdTime) {
        synchronized (server.state) {
            JsonObject o = server.state.order(101).deepCopy();
            o.addProperty("id", id);
            o.addProperty("no", "O" + id);
            o.addProperty("createdTime", createdTime);
            server.state.orders.add(o);
        }
    }

    private String firstNo() {
        return rowText(0, R.id.orderIdTv);
    }

    @Test
    public void refreshPagingAndReloads() throws Exception {
        for (int i = 10; i < 30; i++) addOrder(200 + i, "2024-05-01 10:" + i + ":00");
        open(false);
        waitUntil(() -> list.getAdapter().getCount() == 22);

        // Scrolled to the end, pulling up loads page 2 (23 of 23).
        list.setSelection(21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        drag(400, 200);
        waitUntil(() -> list.getAdapter().getCount() == 25);

        // Pulling down at the top reloads page 1.
        addOrder(301, "2024-05-21 10:00:00");
        pullToRefresh();
        waitUntil(() -> firstNo().equals("订单号：O301"));
        assertEquals(22, list.getAdapter().getCount());

        // The 60 s timer reloads, and so does coming back when another screen asked for it.
        addOrder(302, "2024-05-22 10:00:00");
        Field task = WaitOrderFragment.class.getDeclaredField("task");
        task.setAccessible(true);
        ((Runnable) task.get(fragment)).run();
        waitUntil(() -> firstNo().equals("订单号：O302"));
        addOrder(303, "2024-05-23 10:00:00");
        SharedPreferenceTool.saveWaitRefresh(app, true);
        controller.pause().resume();
        waitUntil(() -> firstNo().equals("订单号：O303"));
        assertEquals(false, SharedPreferenceTool.isWaitRefresh(app));
    }

    @Test
    public void actionsNeedOnlineFlagAndFailSafely() throws Exception {
        synchronized (server.state) {
            server.state.order(101).addProperty("customerTelephone", "");
            server.state.order(102).addProperty("onsiteBookingTime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 3600000)));
        }
        open(false);
        click(0, R.id.startTv);
        Intent ask = shadowOf(home).getNextStartedActivity();
        assertEquals(OrderDialogActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("开启上线接订单！", ask.getStringExtra("TITLE"));
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        assertTrue(SharedPreferenceTool.isTakeOrders(app));

        // Someone else moved order 101 meanwhile: the server's refusal shows and the row stays.
        synchronized (server.state) {
            server.state.order(101).addProperty("state", "ontheway");
        }
        click(0, R.id.startTv);
        confirm("您确认出发了？");
        waitUntil(() -> "工单状态不正确".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("确认出发", rowText(0, R.id.startTv));

        click(0, R.id.callIv);
        assertEquals("没留电话号码！", ShadowToast.getTextOfLatestToast());
        click(0, R.id.addressIv);
        assertEquals("请安装高德,百度,或腾讯地图APP！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(home).getNextStartedActivity());

        // A booking waits for its time: the start button does nothing yet.
        assertTrue(rowText(1, R.id.asignTimeTv).startsWith("距预约时间"));
        click(1, R.id.startTv);
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("请安装高德,百度,或腾讯地图APP！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
