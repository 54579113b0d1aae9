/*
 * After each edit, a watcher rewrites the text: it removes every space, inserts a space before
 * every fourth character, and writes the result back only if it differs from the current text.
 * getTextWithoutSpace gives callers the characters without the grouping.
 */
package com.elvario.taoanwang.views;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Card-number field that shows its characters in groups of four, e.g. "6222 0000 1111 2".
 */
public class BankCardNumEditText extends AppCompatEditText {
    public BankCardNumEditText(Context context) {
        super(context);
        init();
    }

    public BankCardNumEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Spaces the user typed are removed as well, so only the watcher's own grouping
                // remains; for example, "62 220" becomes "6222 0".
                String raw = s.toString().replace(" ", "");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < raw.length(); i++) {
                    // The i > 0 check keeps a leading space out; i % 4 == 0 puts a space before
                    // indices 4, 8, 12 and so on.
                    if (i > 0 && i % 4 == 0) {
                        sb.append(' ');
                    }
                    sb.append(raw.charAt(i));
                }
                // The replace calls this watcher again, which then finds nothing to change.
                if (!sb.toString().equals(s.toString())) {
                    // A number input type filters the Editable and would drop the spaces again.
                    InputFilter[] filters = s.getFilters();
                    s.setFilters(new InputFilter[0]);
                    s.replace(0, s.length(), sb.toString());
                    // The original filters are put back so later typing is filtered as before.
                    s.setFilters(filters);
                }
            }
        });
    }

    public String getTextWithoutSpace() {
        return getText().toString().replace(" ", "");
    }
}
