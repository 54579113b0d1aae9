/*
 * Robolectric tests for the message list (MessagesActivity) and its detail screen, with the
 * logged-in session from MineTest.logIn. The list loads in pages of 20 from the server's messages.
 * pullUpAtEnd asks for the next page with a push at the last row, and pullDown reloads page 1 with
 * a drag from the top. The drag helpers send touch events to SwipeRefreshView, and pullDown also
 * ends the spinner animation by hand so its refresh listener runs. addMessages adds extra server
 * messages beyond the three seeded ones to test paging.
 */
package com.elvario.taoanwang.mine;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.backend.BackendServer;
import com.elvario.taoanwang.views.SwipeRefreshView;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D2: the message list (refresh, paging) and a message's detail. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.backend();
        MineTest.logIn(server, "13800000000");
    }

    /** A finger pulls the list down from its top and lets go; the spinner's move into place ends. */
    public static void pullDown(SwipeRefreshView srl) throws Exception {
        long t = SystemClock.uptimeMillis();
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 40, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 400, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(srl.isRefreshing());
        // Robolectric draws no frames, so the spinner's animation would never end; end it as its last
        // frame does (SwipeRefreshLayout then calls the refresh listener).
        for (int i = 0; i < srl.getChildCount(); i++) {
            View spinner = srl.getChildAt(i);
            if (!(spinner instanceof ListView)) {
                Method end = spinner.getClass().getMethod("onAnimationEnd");
                end.setAccessible(true);
                end.invoke(spinner);
            }
        }
    }

    /** Scrolls to the last row, then a finger pushes the list up. */
    public static void pullUpAtEnd(SwipeRefreshView srl, ListView lv) {
        // setSelection to the last index, then idling the main looper so the scroll and layout run
        // before the touch sequence starts.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The finger moves from y=300 up to y=200, an upward push at the end of the list that the
        // view treats as a request for the next page.
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        srl.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    private void addMessages(int n) {
        for (int i = 0; i < n; i++) {
            JsonObject m = new JsonObject();
            // IDs start at 100; the day of month is i+1 padded to two digits, so i=0 gives day 01
            // and i=21 gives day 22.
            m.addProperty("id", 100 + i);
            m.addProperty("type", "order");
            m.addProperty("content", "工单消息" + i);
            m.addProperty("createdTime", String.format("2024-04-%02d 10:00:00", i + 1));
            server.state.messages.add(m);
        }
    }

    private MessagesActivity open() {
        return Robolectric.buildActivity(MessagesActivity.class, new Intent(RuntimeEnvironment.getApplication(), MessagesActivity.class)).setup().get();
    }

    @Test
    public void messageListOpensAMessagesDetail() {
        MessagesActivity list = open();
        ListView lv = list.findViewById(R.id.lv);
        // The three seeded messages make up the first page when no extra messages are added.
        waitUntil(() -> lv.getAdapter().getCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        String texts = visibleTexts(list);
        // The rows come newest first, each as type, formatted time and content, after the title
        // bar texts.
        assertTrue(texts, texts.startsWith("返回\n消息\n订单消息\n2024-05-20 09:01\n您有新的工单 O20240520101，请尽快出发。\n订单消息"));
        assertTrue(texts, texts.contains("系统消息\n2024-05-18 09:00\n欢迎使用，请保持在线以便接单。"));
        assertFalse(((SwipeRefreshView) list.findViewById(R.id.srl)).isRefreshing());

        // Position 2 is the oldest seeded message, the system one; its detail shows the same type,
        // time and content.
        shadowOf(lv).performItemClick(2);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        MessageDetailActivity shown = Robolectric.buildActivity(MessageDetailActivity.class, detail).setup().get();
        assertEquals("返回\n系统消息\n2024-05-18 09:00\n欢迎使用，请保持在线以便接单。\n", visibleTexts(shown));

        shadowOf(lv).performItemClick(0);
        shown = Robolectric.buildActivity(MessageDetailActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        assertTrue(visibleTexts(shown).startsWith("返回\n订单消息\n2024-05-20 09:01\n"));
    }

    @Test
    public void pagesOfTwentyLoadUntilTheTotalAndRefreshStartsOver() throws Exception {
        // 22 added plus the 3 seeded makes 25: a first page of 20 and a second page of 5.
        addMessages(22);
        MessagesActivity list = open();
        ListView lv = list.findViewById(R.id.lv);
        SwipeRefreshView srl = list.findViewById(R.id.srl);
        waitUntil(() -> lv.getAdapter().getCount() == 20);

        pullUpAtEnd(srl, lv);
        // The footer appears synchronously when the load starts and is removed when the page
        // arrives.
        assertEquals(1, lv.getFooterViewsCount());
        waitUntil(() -> lv.getFooterViewsCount() == 0 && lv.getAdapter().getCount() == 25);
        // All 25 are loaded: pushing again asks for nothing (no loading footer stays).
        pullUpAtEnd(srl, lv);
        assertEquals(0, lv.getFooterViewsCount());
        assertEquals(25, lv.getAdapter().getCount());

        JsonObject m = new JsonObject();
        m.addProperty("type", "system");
        m.addProperty("content", "新系统通知");
        m.addProperty("createdTime", "2024-06-01 08:00:00");
        // This message has the newest timestamp, so it comes first on a reloaded page 1.
        server.state.messages.add(m);
        // A pull-down loads page 1 again, the new message first.
        lv.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        pullDown(srl);
        // Refreshing replaces the list with page 1, so the count goes back to 20 instead of
        // growing.
        waitUntil(() -> !srl.isRefreshing() && lv.getAdapter().getCount() == 20);
        assertTrue(visibleTexts(list).contains("新系统通知"));
    }
}
