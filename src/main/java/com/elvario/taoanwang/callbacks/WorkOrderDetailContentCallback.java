/*
 * Logs each response body, then parses it into a WorkOrderDetailContent when the body's code field
 * is from 200 to 399. Failures pass from onError(Call, Exception, int) to onAuthError for code 401
 * or to onError(ErrorMessage) for other codes. A subclass implements both of those hooks.
 */
package com.elvario.taoanwang.callbacks;

import android.text.TextUtils;
import android.util.Log;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.errors.MyErrorException;
import com.elvario.taoanwang.models.WorkOrderDetailContent;
import com.elvario.taoanwang.tools.GsonTool;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Response;

public abstract class WorkOrderDetailContentCallback extends Callback<WorkOrderDetailContent> {
    private String TAG = "WorkOrderDetailContentCallback";

    @Override
    public WorkOrderDetailContent parseNetworkResponse(Response response, int id) throws MyErrorException, IOException {
        String result = response.body().string();
        // The entire body is written to the error log before any check.
        Log.e(TAG, "response = " + result);
        ErrorMessage errorMessage = GsonTool.fromJson(result, ErrorMessage.class);
        // Success depends on the body code, not the HTTP status: body code 200 passes even inside
        // an HTTP 500 reply.
        if (errorMessage.getCode() < 200 || errorMessage.getCode() >= 400) {
            throw new MyErrorException(errorMessage.getCode(), result);
        } else {
            return GsonTool.fromJson(result, WorkOrderDetailContent.class);
        }
    }

    @Override
    public void onError(Call call, Exception e, int id) {
        if (e instanceof MyErrorException) {
            MyErrorException myErrorException = (MyErrorException) e;
            if (myErrorException.getCode() == 401) {
                // An empty exception message produces a fixed re-login prompt; otherwise the
                // message comes from the ErrorMessage that ResponseUtil rebuilds.
                onAuthError((TextUtils.isEmpty(myErrorException.getMessage()) ? "您的秘钥已过期，请重新登录！" : ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()).getMessage()));
            } else {
                onError(ResponseUtil.makeErrorMessage(myErrorException.getCode(), myErrorException.getMessage()));
            }
        } else {
            try {
                // Exceptions of other types reach onError as code 500, unless serialization
                // throws, in which case only a trace is printed.
                onError(ResponseUtil.makeErrorMessage(500, GsonTool.toJsonString(new ErrorMessage(500, "出错啦！"))));
            } catch (UnsupportedEncodingException e2) {
                e2.printStackTrace();
            }
        }
    }

    @Override
    public boolean validateReponse(Response response, int id) {
        // Returning true makes every status reach parseNetworkResponse.
        return true;
    }

    public abstract void onError(ErrorMessage errorMessage);

    public abstract void onAuthError(String message);
}
