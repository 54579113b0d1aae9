package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.TestSupport;
import com.elvario.taoanwang.base.ChoosePayTypeDialogActivity;
import com.elvario.taoanwang.models.QRPayType;
import com.elvario.taoanwang.tools.ConstantUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C6, C7: choosing the pay type and showing the payment QR code. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    @Before
    public void setUp() {
        TestSupport.backend();
    }

    /** Runs the chooser the app started, taps row n and OK; returns its result data. */
    static Intent choosePayType(Intent started, int n) {
        ChoosePayTypeDialogActivity chooser = Robolectric.buildActivity(ChoosePayTypeDialogActivity.class, started).setup().get();
        ListView rows = chooser.findViewById(R.id.listView);
        rows.performItemClick(rows.getChildAt(n), n, n);
        chooser.findViewById(R.id.okBtn).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        return shadowOf(chooser).getResultIntent();
    }

    @Test
    public void chooserListsWeChatAndOfflineAndNeedsAChoice() {
        Intent started = new Intent().putExtra("payTypeList", ConstantUtil.getQRPayTypeArr());
        ChoosePayTypeDialogActivity chooser = Robolectric.buildActivity(ChoosePayTypeDialogActivity.class, started).setup().get();
        String texts = TestSupport.visibleTexts(chooser);
        assertTrue(texts, texts.contains("微信\n线下收款"));
        chooser.findViewById(R.id.okBtn).performClick();
        assertEquals("请先选择支付方式", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
        chooser.findViewById(R.id.cancelBtn).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());

        QRPayType wechat = (QRPayType) choosePayType(started, 0).getSerializableExtra("payType");
        assertEquals("4", wechat.getType());
        QRPayType offline = (QRPayType) choosePayType(started, 1).getSerializableExtra("payType");
        assertEquals("0", offline.getType());
    }

    @Test
    public void closingTheQrCodeAsksToConfirmPayment() {
        Intent started = new Intent().putExtra("qr_code_url", "http://127.0.0.1/pay/orders/106");
        QrCodeShowDialogActivity qr = Robolectric.buildActivity(QrCodeShowDialogActivity.class, started).setup().get();
        assertTrue(TestSupport.visibleTexts(qr).contains("扫码支付"));

        qr.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该订单为客服订单，请确认用户付款后再离开现场", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(qr.isFinishing());

        qr.findViewById(R.id.cancel).performClick();
        ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
    }
}
