/*
 * Exercises the wallet overview and the withdraw screen against the server wallet, which the
 * fixture seeds and activeWallet marks normal. Amounts are held in cents on the server and in
 * SharedPreferenceTool, and shown in yuan with two decimals, so 40000 shows as 400.00. The
 * overview reloads when a WITHDRAW broadcast arrives. The withdraw screen learns of card changes
 * through result codes 2000 and 2001, which the tests deliver with receiveResult.
 */
package com.elvario.taoanwang.wallet;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.elvario.taoanwang.TestSupport.visibleTexts;
import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D6 and D8: the wallet with its daily bills, and withdrawing to the bound card. */
@RunWith(RobolectricTestRunner.class)
public class WalletWithdrawTest extends WalletFixture {

    @Before
    public void activeWallet() {
        wallet.state = "normal";
    }

    /** The bill line showing this amount. */
    private static TextView billLine(ListView list, String amount) {
        // findViewsWithText matches any view whose text contains the amount, so only the view in
        // the subPriceTv slot is kept.
        ArrayList<View> found = new ArrayList<>();
        list.findViewsWithText(found, amount, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v.getId() == R.id.subPriceTv) return (TextView) v;
        throw new AssertionError("no bill line " + amount);
    }

    private String lastBroadcast() {
        List<Intent> casts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Reads the action of the most recent broadcast the application sent.
        return casts.get(casts.size() - 1).getAction();
    }

    @Test
    public void walletShowsBalancesFeeAndDailyBillsAndRoutesWithdraw() {
        MyWalletActivity a = start(MyWalletActivity.class);
        ListView list = a.findViewById(R.id.inComeLv);
        // List, balance and fee text fill in asynchronously, so the test waits for all three.
        waitUntil(() -> list.getChildCount() == 2 && text(a, R.id.balanceTv).equals("500.00")
                && !text(a, R.id.percentageTv).isEmpty());
        assertEquals("交易收入已扣除平台服务费及协会管理费总计10%", text(a, R.id.percentageTv));
        assertEquals("100.00元", text(a, R.id.onWayTv));
        // The server's available balance is saved locally in cents: 40000 is 400.00.
        assertEquals(40000, SharedPreferenceTool.getAvaBalance(ctx));
        String shown = visibleTexts(list);
        // Each day starts with its date and its net total, then lists each bill's time, title and
        // amount; +110.00 and -100.00 net to +10.00.
        assertTrue(shown, shown.startsWith("2024年05月19日\n+10.00元\n16:10\n工单O20240519105收入\n+110.00元\n10:00\n提现\n-100.00元\n2024年05月18日\n+100.00元\n"));
        int red = ctx.getResources().getColor(R.color.color_EE3134);
        // Only some negative lines are red: -50.00 is, the -100.00 withdrawal is not.
        assertEquals(red, billLine(list, "-50.00元").getCurrentTextColor());
        assertNotEquals(red, billLine(list, "-100.00元").getCurrentTextColor());

        a.findViewById(R.id.withdrawTv).performClick();
        // With no bound card, 提现 leads to adding one.
        assertEquals(AddBankCardActivity.class.getName(), nextActivity(a));

        // A withdrawal elsewhere: the broadcast reloads the figures, and 提现 now goes to the bound card.
        addCard(500, "6222000011112222333", false);
        // Only the server learns of the card and the 250.00 in progress; the reload after the
        // broadcast copies the bound id into preferences.
        wallet.bankAccountId = 500;
        wallet.withdrawingBalance = 25000;
        ctx.sendBroadcast(new Intent("WITHDRAW"));
        waitUntil(() -> text(a, R.id.onWayTv).equals("250.00元"));
        assertEquals(500, SharedPreferenceTool.getBindCardId(ctx));
        a.findViewById(R.id.withdrawTv).performClick();
        assertEquals(WithdrawActivity.class.getName(), nextActivity(a));
    }

    @Test
    public void noFeeAndNothingWithdrawingShowPlainForms() {
        // A zero fee percentage switches the fee line to its trial text, and a zero withdrawing
        // balance hides the in-progress row.
        server.state.siteOptions.put("app.orderPlatformFee.percentage", "0");
        wallet.withdrawingBalance = 0;
        MyWalletActivity a = start(MyWalletActivity.class);
        waitUntil(() -> text(a, R.id.percentageTv).equals("试运行阶段，平台暂不收取任何服务费") && text(a, R.id.balanceTv).equals("500.00"));
        assertEquals(View.GONE, a.findViewById(R.id.onWayView).getVisibility());
    }

    private WithdrawActivity openWithdraw() {
        // The limit shown is the saved local balance, 40000 cents giving 400.00, so it is seeded
        // here; the helper then waits for the card's bank name to load.
        addCard(500, "6222000011112222333", true);
        SharedPreferenceTool.saveAvaBalance(ctx, 40000);
        WithdrawActivity a = start(WithdrawActivity.class);
        waitUntil(() -> text(a, R.id.bankNameTv).equals("中国工商银行"));
        return a;
    }

    @Test
    public void withdrawToBoundCard() {
        WithdrawActivity a = openWithdraw();
        // Only the last digits show, after one masked group per full four: 19 digits give four
        // groups and 333, while 16 give three groups and 0001.
        assertEquals("**** **** **** **** 333", text(a, R.id.cardNumTv));
        assertEquals("本次可提现400.00元", text(a, R.id.canWithDrawTv));
        ((EditText) a.findViewById(R.id.withdrawEt)).setText("128.01");
        a.findViewById(R.id.commitView).performClick();
        waitUntil(a::isFinishing);
        assertEquals("提现申请成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("WITHDRAW", lastBroadcast());
        // 128.01 yuan is 12801 cents, so 40000 - 12801 leaves 27199, and the bill is recorded as
        // -12801.
        assertEquals(27199, wallet.availableBalance);
        assertEquals(-12801, server.state.bills.get(server.state.bills.size() - 1).get("amount").getAsLong());
    }

    @Test
    public void withdrawAmountRulesAndServerRefusal() {
        WithdrawActivity a = openWithdraw();
        EditText amount = a.findViewById(R.id.withdrawEt);
        View commit = a.findViewById(R.id.commitView);
        amount.setText("0");
        // The commit listener exists only while the amount is above zero and at most the saved
        // 400.00; 0, a lone dot and 400.01 all leave it off.
        assertFalse(commit.hasOnClickListeners());
        amount.setText(".");
        assertFalse(commit.hasOnClickListeners());
        amount.setText("400.01");
        assertFalse(commit.hasOnClickListeners());
        // Withdraw-all fills in the whole saved balance, which also attaches the listener.
        a.findViewById(R.id.WithDrawAllTv).performClick();
        assertEquals("400.00", amount.getText().toString());
        assertTrue(commit.hasOnClickListeners());

        amount.setText("99.99");
        commit.performClick();
        // The 100 yuan minimum is checked on the device and reported in an alert dialog rather
        // than a toast.
        assertEquals("最低提现金额为100元起！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The saved balance is older than the server's.
        wallet.availableBalance = 12000;
        amount.setText("150");
        commit.performClick();
        // The server refuses 150 against its 120.00; the screen stays open and the balance is
        // unchanged.
        waitUntil(() -> "可提现余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertEquals(12000, wallet.availableBalance);
    }

    @Test
    public void changeCardOpensChooserAndFollowsItsResult() {
        WithdrawActivity a = openWithdraw();
        a.findViewById(R.id.changeCardView).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeCardDialogActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser is given the card currently bound.
        assertEquals(500, chooser.getIntExtra("bind_card_id", 0));

        // 2001: another card became the bound one.
        addCard(501, "6228480000000001", true);
        // Card 501 gets a different bank name, so the reload can be seen on screen.
        server.state.bankAccount(501).addProperty("bankName", "中国农业银行");
        shadowOf(a).receiveResult(chooser, 2001, null);
        waitUntil(() -> text(a, R.id.bankNameTv).equals("中国农业银行"));
        assertEquals("**** **** **** 0001", text(a, R.id.cardNumTv));
        assertFalse(a.isFinishing());

        // 2000: the bound card was deleted.
        a.findViewById(R.id.changeCardView).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 2000, null);
        // Result 2000 closes the withdraw screen and broadcasts WITHDRAW, which the wallet
        // overview reloads on.
        assertTrue(a.isFinishing());
        assertEquals("WITHDRAW", lastBroadcast());
    }
}
