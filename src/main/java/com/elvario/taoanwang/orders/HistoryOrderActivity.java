/*
 * Finished orders come from ApiTool.getOrderList, sent with the stored access token as the
 * X-Auth-Token header, and are kept in mListItems, which the adapter draws. loadData and
 * loadMoreData share currentIndex and isLast. loadData starts over at page 1 and replaces the
 * list, while loadMoreData asks for the next page and appends it. Both recompute isLast by
 * comparing the list size with the server's total. A refresh flag in shared preferences lets other
 * screens request a reload, which onResume performs; an auth error shows a dialog whose OK button
 * logs out, and any other error shows a toast.
 */
package com.elvario.taoanwang.orders;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.HistoryOrderItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.AssignedOrdersContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.CallNav;
import com.elvario.taoanwang.interfaces.CallPhone;
import com.elvario.taoanwang.models.AssignedOrdersContent;
import com.elvario.taoanwang.models.OrderItem;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.CallTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.MapUtil;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.SwipeRefreshView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Paged list of the finished orders: pull to refresh reloads page 1, scrolling to the end appends
 * the next page; a row opens the finished order's detail.
 */
public class HistoryOrderActivity extends BaseTitleActivity {

    /**
     * Rows asked for on each request; the swipe view also gets this number as its item count.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Order state sent to getOrderList so that only finished orders come back.
     */
    private static final String FINISHED_STATE = "finished";
    private SwipeRefreshView mSwipeRefreshView;
    private TextView emptyView;
    private ArrayList<OrderItem> mListItems;
    private HistoryOrderItemAdapter historyOrderItemAdapter;
    /**
     * Last page loaded, starting at 1; it advances only after a successful load-more, so a failed
     * request is retried for the same page.
     */
    private int currentIndex = 1;
    /**
     * Becomes true once the list holds as many rows as the server's total, for example 40 rows of
     * a total of 40 after page 2; from then on load-more only stops its indicator.
     */
    private boolean isLast = false;

    /**
     * Handed to the adapter; dials the given number through CallTool.
     */
    private CallPhone callPhone = new CallPhone() {
        @Override
        public void call(String phone) {
            CallTool.call(HistoryOrderActivity.this, phone);
        }
    };

    /**
     * Handed to the adapter; starts map navigation to the given point and address.
     */
    private CallNav callNav = new CallNav() {
        @Override
        public void call(double lat, double lng, String address) {
            MapUtil.startNav(HistoryOrderActivity.this, lat, lng, address);
        }
    };

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // The list and its adapter must exist before loadData runs, because its callback fills
        // mListItems and notifies the adapter.
        initListView();
        initSwipeRefreshView();
        initEvent();
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // loadData clears the flag, so this reloads only when another screen has set it since.
        if (SharedPreferenceTool.isHisRefresh(getApplicationContext())) {
            loadData();
        }
    }

    private void initListView() {
        emptyView = findViewById(R.id.emptyView);
        // The adapter is built on this same list, so the callbacks change mListItems in place and
        // call notifyDataSetChanged rather than replacing it.
        mListItems = new ArrayList<>();
        historyOrderItemAdapter = new HistoryOrderItemAdapter(getApplicationContext(), mListItems, callPhone, callNav);
        ListView listView = findViewById(R.id.lv);
        listView.setAdapter(historyOrderItemAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes mListItems directly, and only the order's id is passed
                // on, as the ORDER_ID extra.
                OrderItem orderItem = mListItems.get(position);
                Intent intent = new Intent(HistoryOrderActivity.this, FinishedOrderDetailActivity.class);
                intent.putExtra("ORDER_ID", orderItem.getId());
                startActivity(intent);
            }
        });
    }

    private void initSwipeRefreshView() {
        mSwipeRefreshView = findViewById(R.id.srl);
        mSwipeRefreshView.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mSwipeRefreshView.setColorSchemeResources(R.color.color_3C82FC);
        mSwipeRefreshView.setItemCount(PAGE_SIZE);
        mSwipeRefreshView.measure(0, 0);
        // Shows the spinner for the first load that initView starts; that load's callback turns it
        // off.
        mSwipeRefreshView.setRefreshing(true);
    }

    private void initEvent() {
        mSwipeRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData();
            }
        });
        mSwipeRefreshView.setOnLoadMoreListener(new SwipeRefreshView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }
        });
    }

    private void loadData() {
        // The flag is cleared before the request, so onResume will not reload again for the same
        // request.
        SharedPreferenceTool.saveHisRefresh(getApplicationContext(), false);
        // Page 1 is set here and again on success, so the next load-more asks for page 2.
        currentIndex = 1;
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getOrderList(headers, FINISHED_STATE, PAGE_SIZE, currentIndex, new AssignedOrdersContentCallback() {
            @Override
            public void onResponse(AssignedOrdersContent response, int code) {
                // The list is replaced, not appended, so a pull to refresh drops rows added by
                // earlier load-more calls.
                mListItems.clear();
                mListItems.addAll(response.getData().getList());
                historyOrderItemAdapter.notifyDataSetChanged();
                // loadData also runs from onResume without the spinner, so the spinner is turned
                // off only when it is showing.
                if (mSwipeRefreshView.isRefreshing()) {
                    mSwipeRefreshView.setRefreshing(false);
                }
                currentIndex = 1;
                // For example, with a total of 45, the first page of 20 gives false; after two
                // load-mores, 20 + 20 + 5 = 45 gives true. An empty result with a total of 0 also
                // gives true.
                isLast = mListItems.size() == response.getData().getTotal();
                // The empty view changes only after a successful load; errors leave it as it was.
                if (mListItems.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAuthError(final String errorMsg) {
                // The UI work of this callback is posted through MainLooperTool, whereas
                // onResponse and onError touch the views directly.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshView.isRefreshing()) {
                            mSwipeRefreshView.setRefreshing(false);
                        }
                        DialogTool.getOKAlertDialog(HistoryOrderActivity.this, "提醒", errorMsg, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(HistoryOrderActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onError(ErrorMessage errorMessage) {
                if (mSwipeRefreshView.isRefreshing()) {
                    mSwipeRefreshView.setRefreshing(false);
                }
                DialogTool.showToast(HistoryOrderActivity.this, errorMessage.getMessage());
            }
        });
    }

    private void loadMoreData() {
        // Once isLast is set, no request is sent and only the loading indicator is stopped.
        if (!isLast) {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
            // Requests the page after currentIndex; with pages 1 and 2 loaded, that is page 3.
            ApiTool.getOrderList(headers, FINISHED_STATE, PAGE_SIZE, currentIndex + 1, new AssignedOrdersContentCallback() {
                @Override
                public void onResponse(AssignedOrdersContent response, int code) {
                    mListItems.addAll(response.getData().getList());
                    historyOrderItemAdapter.notifyDataSetChanged();
                    mSwipeRefreshView.setLoading(false);
                    // Advanced only here, after the new rows have been appended.
                    currentIndex++;
                    isLast = mListItems.size() == response.getData().getTotal();
                }

                @Override
                public void onAuthError(final String errorMsg) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            mSwipeRefreshView.setLoading(false);
                            DialogTool.getOKAlertDialog(HistoryOrderActivity.this, "提醒", errorMsg, "好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TakeOrdersTool.logOut(HistoryOrderActivity.this);
                                }
                            }).show();
                        }
                    });
                }

                @Override
                public void onError(ErrorMessage errorMessage) {
                    // The indicator stops but currentIndex stays the same, so the next load-more
                    // asks for the same page again.
                    mSwipeRefreshView.setLoading(false);
                    DialogTool.showToast(HistoryOrderActivity.this, errorMessage.getMessage());
                }
            });
        } else {
            mSwipeRefreshView.setLoading(false);
        }
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_history_order;
    }

    @Override
    protected String getMyTitle() {
        return "历史订单";
    }
}
