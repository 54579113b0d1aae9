// Stand-in for the jungly GridPasswordView library (not served): a six-digit password field that reports each change and the full entry.
package com.jungly.gridpasswordview;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Here this is a single EditText, unlike the library's view, which lays out one box per digit.
 */
public class GridPasswordView extends EditText {

    public interface OnPasswordChangedListener {
        void onTextChanged(String psw);

        void onInputFinish(String psw);
    }

    /**
     * The length is fixed at six here, unlike the library, which reads it from an XML attribute.
     */
    private static final int PASSWORD_LENGTH = 6;

    private OnPasswordChangedListener onPasswordChangedListener;

    public GridPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(PASSWORD_LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onPasswordChangedListener == null) {
                    return;
                }
                String psw = s.toString();
                onPasswordChangedListener.onTextChanged(psw);
                if (psw.length() == PASSWORD_LENGTH) {
                    onPasswordChangedListener.onInputFinish(psw);
                }
            }
        });
    }

    public void setOnPasswordChangedListener(OnPasswordChangedListener listener) {
        onPasswordChangedListener = listener;
    }

    public void clearPassword() {
        setText("");
    }
}
