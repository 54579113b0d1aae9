/*
 * Base for screens with a title bar: it sets the subclass layout, runs initView, then puts
 * getMyTitle() in titleTv and sends taps on backView to goBack. The layout must contain a
 * titleView with titleTv and backView.
 */
package com.elvario.taoanwang.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;

public abstract class BaseTitleActivity extends AppCompatActivity {

    protected abstract int getLayOutId();

    protected abstract String getMyTitle();

    protected abstract void initView();

    protected abstract void goBack();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set before initView and the title setup, because both look up
        // views in it.
        setContentView(getLayOutId());
        initView();

        initTitleView();
    }


    private void initTitleView()
    {
        View titleView =  findViewById(R.id.titleView);

        TextView titleTv = titleView.findViewById(R.id.titleTv);
        titleTv.setText(getMyTitle());

        titleView.findViewById(R.id.backView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The back view does not finish the activity by itself; each subclass decides in
                // goBack.
                goBack();
            }
        });

    }



}
