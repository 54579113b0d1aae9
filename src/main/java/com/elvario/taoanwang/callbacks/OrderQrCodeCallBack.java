/*
 * Turns a response into an OrderQrCodeResponseContent when the JSON body's code lies in 200–399.
 * Otherwise it reports an auth failure for code 401 or an ErrorMessage for other codes to abstract
 * hooks. Each response is logged at error level before it is parsed.
 */
package com.elvario.taoanwang.callbacks;

import android.text.TextUtils;
import android.util.Log;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.errors.MyErrorException;
import com.elvario.taoanwang.models.OrderQrCodeResponseContent;
import com.elvario.taoanwang.tools.GsonTool;
import com.zhy.http.okhttp.callback.Callback;

import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class OrderQrCodeCallBack extends Callback<OrderQrCodeResponseContent> {
    private String TAG = "OrderQrCodeCallBack";

    /**
     * Because the method declares a plain Exception, any exception type can surface here. Every
     * one other than MyErrorException is reported later as code 500.
     */
    @Override
    public OrderQrCodeResponseContent parseNetworkResponse(Response response, int id) throws Exception {
        String result = response.body().string();
        // This logs the Response object's string form, not the body text read just above.
        Log.e(TAG, "response = " + response);
        ErrorMessage errorMessage = GsonTool.fromJson(result, ErrorMessage.class);
        // A body code of 399 passes; 400 or 0 throws with the raw body text.
        if (errorMessage.getCode() < 200 || errorMessage.getCode() >= 400) {
            throw new MyErrorException(errorMessage.getCode(), result);
        } else {
            return GsonTool.fromJson(result, OrderQrCodeResponseContent.class);
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (e instanceof MyErrorException) {
            MyErrorException myErrorException = (MyErrorException) e;
            if (myErrorException.getCode() == 401) {
                // A 401 here goes to onAuthError as a string, not as an ErrorMessage.
                onAuthError((TextUtils.isEmpty(myErrorException.getMessage()) ? "您的秘钥已过期，请重新登录！" : ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()).getMessage()));
            } else {
                onError(ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()));
            }
        } else {
            try {
                // If toJsonString throws, only the stack trace is printed and the subclass hears
                // nothing.
                onError(ResponseUtil.makeErrorMessage(500, GsonTool.toJsonString(new ErrorMessage(500, "出错啦！"))));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public boolean validateReponse(Response response, int id) {
        return true;
    }

    public abstract void onError(ErrorMessage errorMessage);

    public abstract void onAuthError(String message);
}
