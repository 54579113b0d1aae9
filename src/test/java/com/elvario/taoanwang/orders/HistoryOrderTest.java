/*
 * Robolectric tests for the finished-orders history screen, run against the shared test backend
 * with the seeded worker logged in before each test. Each test opens the screen and waits for its
 * background load to reach the list before asserting on the rendered texts, the empty view, the
 * intents started from a row and the dialogs. The seeded state holds two finished orders, 105 and
 * 106. Extra finished rows are made by copying order 105, and later tests change the logged-in
 * account or expire its token to reach the other screen states.
 */
package com.elvario.taoanwang.orders;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.login.StartActivity;
import com.elvario.taoanwang.mine.MessagesTest;
import com.elvario.taoanwang.mine.MineTest;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.views.SwipeRefreshView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D1 历史订单: the finished orders, paged, with call, navigation and the finished order's detail. */
@RunWith(RobolectricTestRunner.class)
public class HistoryOrderTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test, so rows added by one test never show in another.
        server = TestSupport.backend();
        MineTest.logIn(server, "13800000000");
    }

    /**
     * Builds the activity through its full start-up lifecycle, so the first page request is
     * already under way when this returns.
     */
    private HistoryOrderActivity open() {
        return Robolectric.buildActivity(HistoryOrderActivity.class, new Intent(RuntimeEnvironment.getApplication(), HistoryOrderActivity.class)).setup().get();
    }

    /**
     * The deep copy leaves the seeded order 105 untouched and keeps its other fields, so the new
     * row is listed as finished. Only its id, number and creation time differ.
     */
    private void addFinished(int id, String createdTime) {
        JsonObject o = server.state.order(105).deepCopy();
        o.addProperty("id", id);
        o.addProperty("no", "O" + id);
        o.addProperty("createdTime", createdTime);
        server.state.orders.add(o);
    }

    @Test
    public void finishedOrdersListWithCallNavigateAndDetail() {
        HistoryOrderActivity history = open();
        ListView lv = history.findViewById(R.id.lv);
        // Waits for the asynchronous load; the two rows are the seeded finished orders 105 and
        // 106.
        waitUntil(() -> lv.getAdapter().getCount() == 2);
        // Runs the queued layout work so the row views exist before texts are read and before
        // getChildAt(0) is used.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("返回\n历史订单\n订单号：O20240519105\n普通\n开锁\n开锁(防盗门开锁)\n周先生\n拨打电话\n北京市丰台区南三环西路16号\n导航\n"
                + "下单时间：\n2024-05-19 15:00\n订单金额：\n110.00元\n订单号：O20240519106\n客服单\n开锁\n开锁(防盗门开锁)\n吴女士\n拨打电话\n"
                + "北京市朝阳区望京街10号\n导航\n下单时间：\n2024-05-19 11:00\n订单金额：\n160.00元\n", visibleTexts(history));
        // With rows present the empty note stays hidden.
        assertEquals(View.GONE, history.findViewById(R.id.emptyView).getVisibility());

        // The history list has no header, so child 0 is order 105's row.
        View row = lv.getChildAt(0);
        row.findViewById(R.id.callTv).performClick();
        Intent dial = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13700000005", dial.getDataString());

        // No map app: the worker is told to install one.
        row.findViewById(R.id.addressIv).performClick();
        assertEquals("请安装高德,百度,或腾讯地图APP！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The missing-map dialog is the only result; no navigation activity was started.
        assertNull(shadowOf(history).getNextStartedActivity());
        // With Gaode installed, its route planner opens at the order's address.
        installGaode();
        // The address text, like the address icon, starts navigation.
        row.findViewById(R.id.addressTv).performClick();
        Intent nav = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        assertEquals("com.autonavi.minimap", nav.getPackage());
        // The data string is passed as the failure message so a mismatch shows the whole URI.
        assertTrue(nav.getDataString(), nav.getDataString().startsWith("amapuri://route/plan?")
                && nav.getDataString().contains("dlat=39.8586&dlon=116.352&dname=" + Uri.encode("北京市丰台区南三环西路16号")));

        // Position 1 is the second row, order 106, which the detail intent must carry as ORDER_ID.
        shadowOf(lv).performItemClick(1);
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(FinishedOrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(106, detail.getIntExtra("ORDER_ID", -1));
        // Opens the detail screen from the captured intent and waits for text loaded from the
        // server for that order.
        FinishedOrderDetailActivity shown = Robolectric.buildActivity(FinishedOrderDetailActivity.class, detail).setup().get();
        waitUntil(() -> visibleTexts(shown).contains("更换了锁芯"));
    }

    /**
     * Registers the package and an activity whose filter matches a VIEW intent with an amapuri
     * data URI. CATEGORY_DEFAULT is needed because implicit activity starts only resolve to
     * filters that declare it.
     */
    private static void installGaode() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.autonavi.minimap";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        pm.installPackage(info);
        ComponentName map = new ComponentName(info.packageName, info.packageName + ".MapActivity");
        pm.addActivityIfNotPresent(map);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("amapuri");
        pm.addIntentFilterForActivity(map, filter);
    }

    @Test
    public void pagesLoadUntilTheTotalAndRefreshShowsNewOnes() throws Exception {
        // Twenty extra finished orders. "%02d" pads the day, so i = 0 gives 01 and i = 19 gives
        // 20.
        for (int i = 0; i < 20; i++) {
            addFinished(200 + i, String.format("2024-04-%02d 10:00:00", i + 1));
        }
        HistoryOrderActivity history = open();
        ListView lv = history.findViewById(R.id.lv);
        SwipeRefreshView srl = history.findViewById(R.id.srl);
        // The first page holds 20 of the 22 finished orders.
        waitUntil(() -> lv.getAdapter().getCount() == 20);

        MessagesTest.pullUpAtEnd(srl, lv);
        // The second page brings the rest; once the total is reached the loading footer is
        // removed.
        waitUntil(() -> lv.getFooterViewsCount() == 0 && lv.getAdapter().getCount() == 22);
        MessagesTest.pullUpAtEnd(srl, lv);
        // A pull-up after everything has loaded adds no footer and starts no load.
        assertEquals(0, lv.getFooterViewsCount());

        addFinished(300, "2024-06-01 10:00:00");
        // Pull-to-refresh only triggers while the list is at its top, so the test scrolls back and
        // lets the layout settle first.
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        MessagesTest.pullDown(srl);
        // The refresh replaces the list with page 1 instead of appending, so the count drops back
        // to 20 and the newest order, 300, is shown.
        waitUntil(() -> !srl.isRefreshing() && lv.getAdapter().getCount() == 20);
        assertTrue(visibleTexts(history).contains("订单号：O300"));
    }

    @Test
    public void noOrdersShowsTheEmptyNoteAndAnExpiredTokenLogsOut() throws Exception {
        // This account has no finished orders.
        MineTest.logIn(server, "13900000000");
        HistoryOrderActivity history = open();
        waitUntil(() -> history.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertTrue(visibleTexts(history).contains("暂无历史订单"));

        MineTest.logIn(server, "13800000000");
        // Every request made with this token is now rejected as expired.
        server.expireToken("token-13800000000");
        HistoryOrderActivity expired = open();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的秘钥已过期，请重新登录！", shadowOf(dialog).getMessage().toString());
        // Confirming the dialog logs out: it opens the start screen and clears the saved access
        // token.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the dialog's button posted before the started activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StartActivity.class.getName(), shadowOf(expired).getNextStartedActivity().getComponent().getClassName());
        assertNull(SharedPreferenceTool.getAccessToken(expired));
    }
}
