/*
 * Reads a JSON reply body into an ExtraChoseItemContent and routes failures to two abstract hooks.
 * parseNetworkResponse keeps the body as one string, checks its code field, and either builds the
 * model or throws MyErrorException holding that string. onError passes code 401 to onAuthError as
 * a message. Every other failure goes to onError(ErrorMessage).
 */
package com.elvario.taoanwang.callbacks;

import android.text.TextUtils;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.errors.MyErrorException;
import com.elvario.taoanwang.models.ExtraChoseItemContent;
import com.elvario.taoanwang.tools.GsonTool;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class ExtraChoseContentCallback extends Callback<ExtraChoseItemContent> {

    @Override
    public ExtraChoseItemContent parseNetworkResponse(Response response, int id) throws MyErrorException, IOException {
        //        这里可以判断response的返回状态码，以及返回值，决定是否失败
        String string = response.body().string();

        // The first parse only reads the code field; the same string is parsed again as the model.
        ErrorMessage errorMessage = GsonTool.fromJson(string, ErrorMessage.class);

        // Only codes 200 through 399 are success; for example, 401 throws and is handled by
        // onAuthError below.
        if (errorMessage.getCode() >= 200 && errorMessage.getCode() < 400) {
            return GsonTool.fromJson(string, ExtraChoseItemContent.class);
        } else {
            throw new MyErrorException(errorMessage.getCode(), string);
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {

        if (e instanceof MyErrorException) {
//            获取MyErrorException
            MyErrorException myError = (MyErrorException) e;
//            401时，有错误信息就提示后台返回的错误信息，没有的话就提示秘钥已过期
            if (myError.getCode() == 401) {
                String message = myError.getMessage();
                String codeMsg = "您的秘钥已过期，请重新登录！";
                if (!TextUtils.isEmpty(message)) {
                    ErrorMessage errorMessage = ResponseUtil.makeErrorMessage(myError.getCode(), myError.getMessage());
                    codeMsg = errorMessage.getMessage();
                }
                onAuthError(codeMsg);

            } else {
                onError(ResponseUtil.makeErrorMessage(myError.getCode(), myError.getMessage()));
            }

        } else {

            try {
                // Any other exception is reported as code 500, built as JSON so it passes through
                // the same ResponseUtil path as server errors.
                onError(ResponseUtil.makeErrorMessage(500, GsonTool.toJsonString(new ErrorMessage(500, "出错啦！"))));
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public boolean validateReponse(Response response, int id) {
        // Returning true sends every HTTP status to parseNetworkResponse, so the JSON code field
        // decides the outcome.
        return true;
    }

    /*
    onError回调方法*/
    public abstract void onError(ErrorMessage errorMessage);

    /*401接口返回的错误信息*/
    public abstract void onAuthError(String message);
}
