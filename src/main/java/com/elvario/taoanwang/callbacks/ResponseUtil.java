/*
 * Builds ErrorMessage objects for error reporting, either from a live Response or from a code plus
 * body text. It always forces the given code onto the result and falls back to a fixed message
 * when the body cannot be used.
 */
package com.elvario.taoanwang.callbacks;

import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.tools.GsonTool;

import java.io.IOException;

import okhttp3.Response;

public class ResponseUtil {
    public static ErrorMessage makeErrorMessage(Response response) {
        int code = response.code();
        ErrorMessage errorMessage = null;
        try {
            // If reading the body throws IOException, the trace is printed and errorMessage stays
            // null, so the fallback below applies.
            errorMessage = GsonTool.fromJson(response.body().string(), ErrorMessage.class);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (errorMessage == null) {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage("出错啦...");
        }
        // The HTTP status replaces any parsed code, so a 500 reply whose body says 404 yields 500.
        errorMessage.setCode(code);
        return errorMessage;
    }

    public static ErrorMessage makeErrorMessage(int code, String result) {
        ErrorMessage errorMessage;
        // Text that fails the JSON check, such as a plain HTML error page, gets the fixed fallback
        // message.
        if (GsonTool.isGoodJson(result)) {
            errorMessage = GsonTool.fromJson(result, ErrorMessage.class);
        } else {
            errorMessage = new ErrorMessage();
            errorMessage.setMessage("出错啦...");
        }
        errorMessage.setCode(code);
        return errorMessage;
    }
}
