/*
 * Builds the app's standard Android dialogs and short toasts. The get* methods only create an
 * AlertDialog and return it unshown, so the caller must call show() and keep the reference to
 * dismiss it later. showProgress instead displays an indeterminate ProgressDialog right away.
 * Fixed titles, button labels and the save prompt come from the string constants at the top.
 */
package com.elvario.taoanwang.tools;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.elvario.taoanwang.R;

public class DialogTool {
    private static final String CANCEL_NOTICE = "取消";
    private static final String CONFIRM_NOTICE = "确定";
    private static final String LOGIN_TASK = "LOGIN_TASK";
    private static final String MESSAGE = "要保存数据吗?";
    private static final String NO = "否";
    private static final String NO_LIMIT = "不限";
    private static final String OTHER = "其它";
    private static final String PASSWORD_NOTICE = "请登录";
    private static final String TITLE = "提示信息";
    private static final String YES = "是";
    private static AlertDialog passwordDialog;

    /**
     * Either listener may be null, in which case tapping that button just closes the dialog.
     */
    public static AlertDialog getAlertDialog(Context context, String title, String message, String positiveMeaning, DialogInterface.OnClickListener positiveEvent, String negativeMeaning, DialogInterface.OnClickListener negativeEvent) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positiveMeaning, positiveEvent).setNegativeButton(negativeMeaning, negativeEvent).create();
    }

    /**
     * Fills in the default title, the "save data?" question and 是/否 buttons, and passes both
     * listeners through unchanged.
     */
    public static AlertDialog getDefaultAlertDialog(Context context, DialogInterface.OnClickListener positiveEvent, DialogInterface.OnClickListener negativeEvent) {
        return getAlertDialog(context, TITLE, MESSAGE, YES, positiveEvent, NO, negativeEvent);
    }

    /**
     * This shorter overload keeps the default cancelable behaviour, so back or an outside touch
     * closes it; the titled overload below calls setCancelable(false), so only its button can
     * close it.
     */
    public static AlertDialog getOKAlertDialog(Context context, String message, String positiveMeaning, DialogInterface.OnClickListener positiveEvent) {
        return new AlertDialog.Builder(context).setTitle(TITLE).setMessage(message).setPositiveButton(positiveMeaning, positiveEvent).create();
    }

    public static AlertDialog getOKAlertDialog(Context context, String title, String message, String positiveMeaning, DialogInterface.OnClickListener positiveEvent) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(positiveMeaning, positiveEvent).setCancelable(false).create();
    }

    /**
     * Like every Toast, it must be called from a thread with a Looper, normally the main thread.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int messageResId) {
        Toast.makeText(context, messageResId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The EditText becomes the dialog's content view, so it must not already have a parent view;
     * the launcher icon is shown beside the title.
     */
    public static AlertDialog getEditDialog(Context context, String title, String message, EditText editText, String positiveMeaning, DialogInterface.OnClickListener positiveEvent, String negativeMeaning, DialogInterface.OnClickListener negativeEvent) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(R.mipmap.ic_launcher).setView(editText).setPositiveButton(positiveMeaning, positiveEvent).setNegativeButton(negativeMeaning, negativeEvent).create();
    }

    /**
     * Shown immediately with an indeterminate spinner; the caller must dismiss the returned
     * dialog, and cancelable controls whether back can close it.
     */
    public static ProgressDialog showProgress(Context context, String title, String message, boolean cancelable) {
        return ProgressDialog.show(context, title, message, true, cancelable);
    }
}
