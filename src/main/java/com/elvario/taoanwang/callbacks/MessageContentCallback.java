/*
 * Reads a response body, checks the code field it carries and returns a MessageContent when that
 * code is from 200 to 399. Failures go through onError(Call, Exception, int) to one of two
 * abstract hooks: onAuthError for code 401 and onError(ErrorMessage) for the rest.
 */
package com.elvario.taoanwang.callbacks;

import android.text.TextUtils;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.errors.MyErrorException;
import com.elvario.taoanwang.models.MessageContent;
import com.elvario.taoanwang.tools.GsonTool;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class MessageContentCallback extends Callback<MessageContent> {
    @Override
    public MessageContent parseNetworkResponse(Response response, int id) throws MyErrorException, IOException {
        String result = response.body().string();
        ErrorMessage errorMessage = GsonTool.fromJson(result, ErrorMessage.class);
        if (errorMessage.getCode() < 200 || errorMessage.getCode() >= 400) {
            // The exception is built from the body code and the whole body text, and onError later
            // passes that text to ResponseUtil to rebuild an ErrorMessage.
            throw new MyErrorException(errorMessage.getCode(), result);
        } else {
            return GsonTool.fromJson(result, MessageContent.class);
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (e instanceof MyErrorException) {
            MyErrorException myErrorException = (MyErrorException) e;
            if (myErrorException.getCode() == 401) {
                onAuthError((TextUtils.isEmpty(myErrorException.getMessage()) ? "您的秘钥已过期，请重新登录！" : ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()).getMessage()));
            } else {
                // Every code other than 401, such as 403 or 500, reaches onError(ErrorMessage)
                // carrying that same code.
                onError(ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()));
            }
        } else {
            try {
                // Transport and parse failures are reported as code 500. If serialization throws,
                // a stack trace is printed and neither hook runs.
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
