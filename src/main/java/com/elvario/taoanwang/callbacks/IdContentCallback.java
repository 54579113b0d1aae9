/*
 * Converts an HTTP response into an IdContent, judging success by the code field inside the JSON
 * body, and hands failures to two abstract hooks that a subclass implements. Any failure, whether
 * from parsing or from the transport, reaches onError(Call, Exception, int), which chooses between
 * the hooks.
 */
package com.elvario.taoanwang.callbacks;

import android.text.TextUtils;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.errors.MyErrorException;
import com.elvario.taoanwang.models.IdContent;
import com.elvario.taoanwang.tools.GsonTool;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class IdContentCallback extends Callback<IdContent> {

    @Override
    public IdContent parseNetworkResponse(Response response, int id) throws MyErrorException, IOException {
        // OkHttp lets a response body be read only once, so the text is kept in result and parsed
        // twice: first for its code, then as IdContent.
        String result = response.body().string();
        ErrorMessage errorMessage = GsonTool.fromJson(result, ErrorMessage.class);
        // Body codes from 200 to 399 pass, while a body code of 401 or 404 throws with the raw
        // body text attached.
        if (errorMessage.getCode() < 200 || errorMessage.getCode() >= 400) {
            throw new MyErrorException(errorMessage.getCode(), result);
        } else {
            return GsonTool.fromJson(result, IdContent.class);
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (e instanceof MyErrorException) {
            MyErrorException myErrorException = (MyErrorException) e;
            if (myErrorException.getCode() == 401) {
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
        // Accepting every HTTP status lets non-2xx replies reach parseNetworkResponse, so the body
        // code is the only test.
        return true;
    }

    public abstract void onError(ErrorMessage errorMessage);

    public abstract void onAuthError(String message);
}
