/*
 * Checks the body code of a response that has no model to fill and, on success, delivers the body
 * text as is. Failures are routed through onError(Call, Exception, int) to onAuthError for code
 * 401 or to onError(ErrorMessage) for everything else.
 */
package com.elvario.taoanwang.callbacks;

import android.text.TextUtils;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.errors.MyErrorException;
import com.elvario.taoanwang.tools.GsonTool;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class NoContentCallback extends Callback<String> {
    @Override
    public String parseNetworkResponse(Response response, int id) throws MyErrorException, IOException {
        String result = response.body().string();
        ErrorMessage errorMessage = GsonTool.fromJson(result, ErrorMessage.class);
        if (errorMessage.getCode() < 200 || errorMessage.getCode() >= 400) {
            throw new MyErrorException(errorMessage.getCode(), result);
        } else {
            // The raw text is returned unchanged; it is known only to parse as an ErrorMessage
            // whose code lies in 200–399.
            return result;
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (e instanceof MyErrorException) {
            MyErrorException myErrorException = (MyErrorException) e;
            if (myErrorException.getCode() == 401) {
                // A 401 whose exception message is empty gets a fixed re-login prompt instead of a
                // parsed message.
                onAuthError((TextUtils.isEmpty(myErrorException.getMessage()) ? "您的秘钥已过期，请重新登录！" : ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()).getMessage()));
            } else {
                onError(ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()));
            }
        } else {
            try {
                // Any other exception becomes code 500, built by serializing an ErrorMessage and
                // parsing it back through ResponseUtil.
                onError(ResponseUtil.makeErrorMessage(500, GsonTool.toJsonString(new ErrorMessage(500, "出错啦！"))));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public boolean validateReponse(Response response, int id) {
        // Every HTTP status is accepted, so status 401 with body code 200 still counts as success.
        return true;
    }

    public abstract void onError(ErrorMessage errorMessage);

    public abstract void onAuthError(String message);
}
