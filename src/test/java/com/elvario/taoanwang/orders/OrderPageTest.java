package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.mine.MessagesActivity;
import com.elvario.taoanwang.mine.MineActivity;
import com.elvario.taoanwang.services.LocService;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** B1-B3: the home screen, going online and going offline. */
@RunWith(RobolectricTestRunner.class)
public class OrderPageTest {
    private BackendServer server;
    private Application app;

    @Before
    public void setUp() {
        server = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }

    private OrderPageActivity home() {
        return Robolectric.buildActivity(OrderPageActivity.class, new Intent(app, OrderPageActivity.class)).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsSummaryTabsAndLinks() throws Exception {
        LoggedIn.as(server, false);
        OrderPageActivity home = home();
        // Incomes: order 105 (paid); in progress: 104 working and 106 awaiting payment.
        waitUntil(() -> text(home, R.id.liuShuiTv).equals("110.00"));
        assertEquals("2", text(home, R.id.orderNumTv));
        assertEquals("上线接单", text(home, R.id.takeOrderTv));
        waitUntil(() -> server.state.lastPushToken != null);

        ViewPager pager = home.findViewById(R.id.viewPager);
        home.findViewById(R.id.chuLi).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.chuLiBar).isShown());
        home.findViewById(R.id.paiDan).performClick();
        assertEquals(0, pager.getCurrentItem());

        home.findViewById(R.id.userIconView).performClick();
        assertEquals(MineActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.msgView).performClick();
        assertEquals(MessagesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // The timer's run: the server now says online and order 106 was paid.
        synchronized (server.state) {
            server.state.worker(LoggedIn.MOBILE).onlineState = "online";
        }
        server.markPaid(106);
        Field task = OrderPageActivity.class.getDeclaredField("task");
        task.setAccessible(true);
        Thread timer = new Thread((Runnable) task.get(home));
        timer.start();
        timer.join();
        waitUntil(() -> text(home, R.id.liuShuiTv).equals("270.00"));
        assertEquals("1", text(home, R.id.orderNumTv));
        assertEquals("停止接单", text(home, R.id.takeOrderTv));
        assertTrue(SharedPreferenceTool.isTakeOrders(app));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
    }

    @Test
    public void goOnlineThenOffline() throws Exception {
        LoggedIn.as(server, false);
        OrderPageActivity home = home();
        waitUntil(() -> text(home, R.id.liuShuiTv).equals("110.00"));
        assertEquals(LocService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        home.findViewById(R.id.orderView).performClick();
        Intent ask = shadowOf(home).getNextStartedActivity();
        OrderDialogActivity dialog = Robolectric.buildActivity(OrderDialogActivity.class, ask).setup().get();
        assertTrue(TestSupport.visibleTexts(dialog).contains("确认上线接订单！"));
        dialog.findViewById(R.id.okBtn).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(home).receiveResult(ask, shadowOf(dialog).getResultCode(), null);
        assertTrue(SharedPreferenceTool.isTakeOrders(app));
        assertEquals("停止接单", text(home, R.id.takeOrderTv));
        assertEquals(LocService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Five orders are left (three pending, two in progress): going offline asks first.
        home.findViewById(R.id.orderView).performClick();
        waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
        ask = shadowOf(home).getNextStartedActivity();
        assertEquals("您还有5个未完成的订单，请师傅继续完成订单，否则将影响服务分！", ask.getStringExtra("MSG"));
        synchronized (server.state) {
            server.state.worker(LoggedIn.MOBILE).onlineState = "online";
        }
        shadowOf(home).receiveResult(ask, Activity.RESULT_OK, null);
        waitUntil(() -> "offline".equals(server.state.worker(LoggedIn.MOBILE).onlineState));
        waitUntil(() -> !SharedPreferenceTool.isTakeOrders(app));
        assertEquals("上线接单", text(home, R.id.takeOrderTv));
        assertEquals(LocService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
