/*
 * Drives the bank-card screens under Robolectric against the test backend, then checks both the UI
 * and the backend state. Each test builds an activity and picks a bank through chooseBank. It then
 * types a card number into a row's contentEt, taps nextTv and polls with waitUntil until the
 * screen finishes or a toast appears. The assertions compare the bound card id saved in
 * SharedPreferenceTool with the wallet's bankAccountId and the server's bankAccounts list.
 */
package com.elvario.taoanwang.wallet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.tools.SharedPreferenceTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.elvario.taoanwang.TestSupport.waitUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** D7, D9, D10: bind the first card, manage the cards, add or replace a card. */
@RunWith(RobolectricTestRunner.class)
public class BankCardTest extends WalletFixture {

    /**
     * Each form row holds an EditText with the same contentEt id, so the search starts at the row;
     * searching from the activity would find only the first row's field.
     */
    private static EditText field(Activity a, int rowId) {
        return a.findViewById(rowId).findViewById(R.id.contentEt);
    }

    /** Taps the bank row and confirms the bank at this index of the fetched list. */
    private static void chooseBank(Activity a, int index) {
        a.findViewById(R.id.chooseBankView).performClick();
        // The dialog shows only after the bank list arrives, so the helper polls instead of
        // checking once; isShowing rules out a dismissed dialog from an earlier call.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Passing the index as both position and id selects the row as a tap would; the positive
        // button then confirms the choice.
        d.getListView().performItemClick(null, index, index);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs posted main-thread work so the chosen bank name is on screen before callers read
        // bankNameTv.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Index 1 is the bank the callers expect to be 中国建设银行; the caller taps next itself.
     */
    private AddBankCardActivity fillFirstCard(String number) {
        AddBankCardActivity a = start(AddBankCardActivity.class);
        chooseBank(a, 1);
        field(a, R.id.cardNumView).setText(number);
        return a;
    }

    @Test
    public void bindFirstCardThenWithdraw() {
        // Name and phone are prefilled from the worker info and mobile that WalletFixture saved.
        // The number is shown in groups of four, so 6217000011112222333 becomes 6217 0000 1111
        // 2222 333, but the server stores it without spaces.
        AddBankCardActivity a = fillFirstCard("6217000011112222333");
        assertEquals("张师傅", field(a, R.id.nameView).getText().toString());
        assertEquals(MOBILE, field(a, R.id.phoneView).getText().toString());
        assertEquals("中国建设银行", text(a, R.id.bankNameTv));
        assertEquals("6217 0000 1111 2222 333", field(a, R.id.cardNumView).getText().toString());
        a.findViewById(R.id.nextTv).performClick();
        waitUntil(a::isFinishing);
        assertEquals(WithdrawActivity.class.getName(), nextActivity(a));
        // The server assigns the new account's id, and the app must have saved that same id
        // locally.
        int id = wallet.bankAccountId;
        assertEquals(id, SharedPreferenceTool.getBindCardId(ctx));
        assertEquals("6217000011112222333", server.state.bankAccount(id).get("account").getAsString());
        assertEquals("中国建设银行", server.state.bankAccount(id).get("bankName").getAsString());
    }

    @Test
    public void firstCardNeedsBankAndOtherStatesDoNotBind() throws Exception {
        AddBankCardActivity a = start(AddBankCardActivity.class);
        // With no bank picked, tapping next only shows a toast.
        a.findViewById(R.id.nextTv).performClick();
        assertEquals("请选择所属银行！", ShadowToast.getTextOfLatestToast());

        // "2": the saved name is not the verified one; only the description shows.
        saveRealName("李四");
        a = fillFirstCard("6217000011112222333");
        a.findViewById(R.id.nextTv).performClick();
        waitUntil(() -> "持卡人姓名与实名信息不符".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        // After the name mismatch, the server still has no account.
        assertTrue(server.state.bankAccounts.isEmpty());

        // No card bound, one still on file: 提现 on the wallet adds a card, and that one is bound again.
        saveRealName("张师傅");
        // Card 500 is on file but not bound, and the wallet is marked normal before the screen
        // loads its balance.
        addCard(500, "6217000011112222333", false);
        wallet.state = "normal";
        MyWalletActivity w = start(MyWalletActivity.class);
        waitUntil(() -> text(w, R.id.balanceTv).equals("500.00"));
        w.findViewById(R.id.withdrawTv).performClick();
        assertEquals(AddBankCardActivity.class.getName(), nextActivity(w));
        // The same number binds the existing account 500 rather than adding a new one, as the ids
        // checked below show.
        AddBankCardActivity b = fillFirstCard("6217000011112222333");
        b.findViewById(R.id.nextTv).performClick();
        waitUntil(b::isFinishing);
        assertEquals(WithdrawActivity.class.getName(), nextActivity(b));
        assertEquals(500, SharedPreferenceTool.getBindCardId(ctx));
        assertEquals(500, wallet.bankAccountId);

        // "9": the card is the bound one already; the screen closes.
        AddBankCardActivity c = fillFirstCard("6217000011112222333");
        c.findViewById(R.id.nextTv).performClick();
        waitUntil(c::isFinishing);
        assertEquals("该银行卡已绑定", ShadowToast.getTextOfLatestToast());
        assertNull(nextActivity(c));
        // Still one account: entering the bound number again created nothing.
        assertEquals(1, server.state.bankAccounts.size());
    }

    /**
     * Account 500 is bound and 501 is not, and 500 is passed as bind_card_id. The helper waits for
     * both rows because the list fills only after a backend call.
     */
    private ChangeCardDialogActivity openCards() {
        addCard(500, "6222000011112222333", true);
        addCard(501, "6228480000000001", false);
        Intent intent = new Intent(ctx, ChangeCardDialogActivity.class).putExtra("bind_card_id", 500);
        ChangeCardDialogActivity a = Robolectric.buildActivity(ChangeCardDialogActivity.class, intent).setup().get();
        ListView list = a.findViewById(R.id.cardItemsLv);
        waitUntil(() -> list.getChildCount() == 2);
        return a;
    }

    /**
     * Confirms the delete alert but does not wait for the server; callers poll for the outcome.
     */
    private static void deleteRow(ListView list, int row) {
        list.getChildAt(row).findViewById(R.id.delView).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void manageCardsMarksBoundAddsAndDeletes() {
        ChangeCardDialogActivity a = openCards();
        ListView list = a.findViewById(R.id.cardItemsLv);
        // Row 0 is card 500 and row 1 is card 501. Each label shows the bank and the last four
        // digits, so 6222000011112222333 gives 2333.
        TextView bound = list.getChildAt(0).findViewById(R.id.nameAndCardIdTv);
        TextView other = list.getChildAt(1).findViewById(R.id.nameAndCardIdTv);
        assertEquals("中国工商银行（2333）", bound.getText().toString());
        assertEquals("中国工商银行（0001）", other.getText().toString());
        // The bound card gets its own text colour.
        assertEquals(ctx.getResources().getColor(R.color.color_3C82FC), bound.getCurrentTextColor());
        assertEquals(ctx.getResources().getColor(R.color.color_2D353A), other.getCurrentTextColor());

        // Adding passes the bound id on to ChangeBankCardActivity. Account 502 is inserted on the
        // server, and a RESULT_OK result makes the chooser reload to three rows.
        a.findViewById(R.id.addNew).performClick();
        Intent change = shadowOf(a).getNextStartedActivity();
        assertEquals(ChangeBankCardActivity.class.getName(), change.getComponent().getClassName());
        assertEquals(500, change.getIntExtra("bind_card_id", 0));
        addCard(502, "6228480000000002", false);
        shadowOf(a).receiveResult(change, Activity.RESULT_OK, null);
        waitUntil(() -> list.getChildCount() == 3);

        // Deleting an unbound row removes it on the server and keeps the chooser open.
        deleteRow(list, 1);
        waitUntil(() -> list.getAdapter().getCount() == 2);
        assertNull(server.state.bankAccount(501));
        assertFalse(a.isFinishing());

        // Deleting the bound card clears it and tells the withdraw screen to close.
        deleteRow(list, 0);
        waitUntil(a::isFinishing);
        assertEquals(2000, shadowOf(a).getResultCode());
        // Once the bound card is gone, the local id and the server's bankAccountId both read -1.
        assertEquals(-1, SharedPreferenceTool.getBindCardId(ctx));
        assertEquals(-1, wallet.bankAccountId);
    }

    /**
     * Opens the replace screen in CHANGE mode with 500 as the bound id, picks the bank at index 2
     * and types the number.
     */
    private ChangeBankCardActivity openChange(String number) {
        Intent intent = new Intent(ctx, ChangeBankCardActivity.class).putExtra("FROM", "CHANGE").putExtra("bind_card_id", 500);
        ChangeBankCardActivity a = Robolectric.buildActivity(ChangeBankCardActivity.class, intent).setup().get();
        chooseBank(a, 2);
        field(a, R.id.cardNumView).setText(number);
        return a;
    }

    @Test
    public void replaceCardWithSmsCodeOrAtOnce() {
        addCard(500, "6222000011112222333", true);
        ChangeBankCardActivity a = openChange("6228480000000002");
        a.findViewById(R.id.nextTv).performClick();
        // A number not on file needs an SMS code first: the button reads 提交 and the code row
        // appears. The code the server issued is then read back.
        waitUntil(() -> text(a, R.id.nextTv).equals("提交"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pinCodeView).getVisibility());
        String code = server.lastCode(MOBILE);

        EditText pin = a.findViewById(R.id.pinEt);
        // Picks a six-digit string that cannot equal the issued code, so the rejection path always
        // runs.
        pin.setText(code.equals("111111") ? "222222" : "111111");
        a.findViewById(R.id.nextTv).performClick();
        waitUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong code leaves the bound card as it was.
        assertEquals(500, wallet.bankAccountId);

        pin.setText(code);
        a.findViewById(R.id.nextTv).performClick();
        waitUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The new id comes from the server, so the test reads it back instead of assuming it; bank
        // index 2 is 中国农业银行.
        int id = SharedPreferenceTool.getBindCardId(ctx);
        assertEquals(id, wallet.bankAccountId);
        assertEquals("中国农业银行", server.state.bankAccount(id).get("bankName").getAsString());

        // One of the worker's own cards is bound at once, with no code.
        addCard(501, "6228480000000001", false);
        ChangeBankCardActivity b = openChange("6228480000000001");
        b.findViewById(R.id.nextTv).performClick();
        waitUntil(b::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        assertEquals(501, SharedPreferenceTool.getBindCardId(ctx));
        assertEquals(501, wallet.bankAccountId);
    }
}
