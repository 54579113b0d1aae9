/*
 * Extends the swipe-to-refresh container with pull-up "load more" for a ListView that it finds as
 * its first child after layout. Touch events record the finger's down and current Y, and both
 * touch moves and scroll-state changes run the same three-part test. If it passes, loadData marks
 * the view as loading, adds a footer row and calls the registered listener. The caller must call
 * setLoading(false) when its data arrives, which removes the footer and clears the stored
 * coordinates so the next load needs a fresh drag.
 */
package com.elvario.taoanwang.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvario.taoanwang.R;

public class SwipeRefreshView extends SwipeRefreshLayout {
    private static final String TAG = SwipeRefreshView.class.getSimpleName();

    private ListView mListView;

    /**
     * Smallest finger travel, in pixels, that counts as a drag on this device; the upward pull
     * must reach it.
     */
    private final int mScaledTouchSlop;
    private float mDownY;
    private float mUpY;
    /**
     * Blocks repeated loads between setLoading(true) and setLoading(false).
     */
    private boolean isLoading;
    /**
     * Optional minimum adapter size before loading more is allowed; 0 switches that check off.
     */
    private int mItemCount;


    private final View mFooterView;

    public SwipeRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflated once with no parent so the same footer instance can be added and removed from
        // the list repeatedly.
        mFooterView = View.inflate(context, R.layout.view_footer, null);

        ViewConfiguration conf = ViewConfiguration.get(context);
        mScaledTouchSlop = conf.getScaledTouchSlop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The child is looked up only once, on the first layout that finds a ListView as child 0;
        // later child changes are not picked up.
        if (mListView == null) {
            if (getChildCount() > 0) {
                final View child = getChildAt(0);
                if (child instanceof ListView) {
                    mListView = (ListView) child;

                    setListViewOnScroll();
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Coordinates are recorded here, before super dispatches the event, so they are tracked
        // even when the list or the refresh gesture consumes the touch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger's current position, which canLoadMore compares with the down Y.
                mUpY = event.getY();
                if (canLoadMore()) {
                    loadData();

                }
                break;
            case MotionEvent.ACTION_UP:
                mUpY = event.getY();
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * @return 判断是否满足加载更多的条件
     */
    private boolean canLoadMore() {
        // 到底标志
        // 1. 是上拉状态
        boolean condition1 = (mDownY - mUpY >= mScaledTouchSlop);
        // Example: down at 800, now at 780, slop 16 gives 800 - 780 = 20 >= 16, a pull-up.
        if (condition1) {
            Log.d(TAG,"------->  是上拉状态");
        }
        // 2. 当前页面可见item是最后一个条目
        boolean condition2 = false;
        // Without braces, the inner if-else runs only when the list and its adapter both exist;
        // otherwise condition2 stays false.
        if (mListView != null && mListView.getAdapter() != null)
            if (mItemCount > 0) {
                    // With mItemCount 20, a list holding 12 rows never loads more even when its
                    // last row is visible.
                    condition2 = mListView.getAdapter().getCount() >= mItemCount &&
                           mListView .getLastVisiblePosition() ==
                                   mListView.getAdapter().getCount() - 1;
            } else {
                condition2 = mListView
                        .getLastVisiblePosition() ==
                        mListView.getAdapter().getCount() - 1;

            }



        if (condition2) {
            Log.d(TAG,"------->  是最后一个条目");
        }
        // Both true conditions above would still fail here while a load is running.
        boolean condition3 = !isLoading;
        if (condition3) {
            Log.d(TAG,"------->  不是正在加载状态");
        }
        // 3. 不是正在加载状态
        return condition1 && condition2 && condition3;
    }

    /**
     * Set this to the page size to keep short first pages from triggering a load.
     */
    public void setItemCount(int count) {
        this.mItemCount = count;
    }
    /**
     * 上拉加载数据
     */
    private void loadData() {
        System.out.println("加载数据...");
        // With no listener nothing happens, and isLoading stays false, so the test can pass again
        // on the next move.
        if (mListener != null) {
            // 设置加载状体，显示加载进度条
            setLoading(true);
            mListener.onLoadMore();
        }
    }

    /**
     * 设置加载状态，是否加载传入boolean值进行判断
     *
     * @param loading 是否正在加载
     */
    public void setLoading(boolean loading) {
        // 修改当前的状态
        isLoading = loading;
        // The footer shows progress while loading and is taken off once the caller reports the
        // load finished.
        if (isLoading) {
            // 显示上拉加载
            mListView.addFooterView(mFooterView);
        } else {
            mListView.removeFooterView(mFooterView);
            // 重置滑动的坐标
            mDownY = 0;
            mUpY = 0;
        }

    }

    private void setListViewOnScroll() {
        // Re-runs the test when scrolling starts or stops, for example after a fling ends at the
        // bottom, using the Y values from the last touch.
        this.mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 移动过程中，且移动到了最后，判断是否满足加载更多条件
                if (canLoadMore()) {
                    // 加载数据
                    loadData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    /**
     * Implemented by the screen that owns the list; it must fetch the next page and then call
     * setLoading(false).
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener mListener;

    public void setOnLoadMoreListener(OnLoadMoreListener mListener) {
        this.mListener = mListener;
    }
}
