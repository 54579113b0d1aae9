/*
 * Makes a grid that measures itself tall enough to show every item at once instead of scrolling,
 * by swapping the height constraint before the standard grid measurement runs.
 */
package com.elvario.taoanwang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class MyGridView extends GridView {
    public MyGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyGridView(Context context) {
        super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
        // 以最大高度测量，使所有条目全部展开
        int expandSpec= View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE>>2,View.MeasureSpec.AT_MOST);
        // The shift keeps the size within the 30 bits a measure spec has for its size, and AT_MOST
        // lets the grid stop at its content height.
        super.onMeasure(widthMeasureSpec,expandSpec);
    }

}
