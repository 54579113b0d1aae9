/*
 * Shows the image named by the "URL" intent extra in a zoomable view, with loading and gestures
 * delegated to ImageVideoTool.zoomImage. A single tap finishes the screen. A missing extra gives a
 * null url, which is passed on unchanged.
 */
package com.elvario.taoanwang;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.tools.ImageVideoTool;
import com.elvario.taoanwang.zoomable.DoubleTapGestureListener;
import com.elvario.taoanwang.zoomable.ZoomableDraweeView;

public class ZoomActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoom);

        String url = getIntent().getStringExtra("URL");

        ZoomableDraweeView mainImageView = findViewById(R.id.zoomable);
        ImageVideoTool.zoomImage(mainImageView, url, new DoubleTapGestureListener.OnSingleClickListener() {
            @Override
            public void onSingleClick() {
                finish();
            }
        });
    }
}
