/*
 * Parses a response into a LockContent when the JSON body's code lies in 200–399. Otherwise it
 * turns the failure into either an auth callback or an ErrorMessage callback for the subclass. The
 * ErrorMessage parse acts as a status check and always runs before the model parse on the same
 * stored text.
 */
package com.elvario.taoanwang.callbacks;

import android.text.TextUtils;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.errors.MyErrorException;
import com.elvario.taoanwang.models.LockContent;
import com.elvario.taoanwang.tools.GsonTool;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class LockContentCallback extends Callback<LockContent> {
    @Override
    public LockContent parseNetworkResponse(Response response, int id) throws MyErrorException, IOException {
        String result = response.body().string();
        ErrorMessage errorMessage = GsonTool.fromJson(result, ErrorMessage.class);
        // The test reads the body's code, not the HTTP status, so an HTTP 200 reply whose body
        // says code 500 still fails here.
        if (errorMessage.getCode() < 200 || errorMessage.getCode() >= 400) {
            throw new MyErrorException(errorMessage.getCode(), result);
        } else {
            return GsonTool.fromJson(result, LockContent.class);
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (e instanceof MyErrorException) {
            MyErrorException myErrorException = (MyErrorException) e;
            if (myErrorException.getCode() == 401) {
                // For a 401 with an empty exception message, a fixed re-login prompt is sent.
                // Otherwise the text comes from the ErrorMessage that ResponseUtil rebuilds, which
                // is its fixed fallback when the message is not valid JSON.
                onAuthError((TextUtils.isEmpty(myErrorException.getMessage()) ? "您的秘钥已过期，请重新登录！" : ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()).getMessage()));
            } else {
                onError(ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()));
            }
        } else {
            try {
                onError(ResponseUtil.makeErrorMessage(500, GsonTool.toJsonString(new ErrorMessage(500, "出错啦！"))));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public boolean validateReponse(Response response, int id) {
        // Returning true for every status hands all replies to parseNetworkResponse.
        return true;
    }

    public abstract void onError(ErrorMessage errorMessage);

    public abstract void onAuthError(String message);
}
