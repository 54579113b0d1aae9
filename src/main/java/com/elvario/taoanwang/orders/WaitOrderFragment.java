/*
 * Shows a paged, pull-to-refresh list of orders in the "assigned" state, fetched from the server
 * with the stored access token. From each row the user can call, start navigation, or move the
 * order to its next state. loadData resets to page 1 and replaces the list, and loadMoreData
 * appends the next page until the loaded count equals the server's total. A Timer reloads every 60
 * seconds through a main-thread Handler, and onResume reloads when a shared-preference flag asks
 * for it. Confirming a status posts departure (the row becomes "ontheway") or opens the
 * card-and-photo screen, whose OK result removes the row; onDestroy stops all timers.
 */
package com.elvario.taoanwang.orders;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.WaitOrderItemAdapter;
import com.elvario.taoanwang.callbacks.AssignedOrdersContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.CallNav;
import com.elvario.taoanwang.interfaces.CallPhone;
import com.elvario.taoanwang.interfaces.OrderStatusClicked;
import com.elvario.taoanwang.models.AssignedOrdersContent;
import com.elvario.taoanwang.models.LocModel;
import com.elvario.taoanwang.models.OrderItem;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.CallTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.MapUtil;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.SwipeRefreshView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class WaitOrderFragment extends Fragment {

    private String TAG = "WaitOrderFragment";

    private SwipeRefreshView mSwipeRefreshView;
    private ArrayList<OrderItem> mListItems;
    private WaitOrderItemAdapter waitOrderItemAdapter;
    private Handler handler;
    private ProgressDialog progressDialog;
    /**
     * One-based number of the last page merged into mListItems; loadMoreData asks for currentIndex
     * + 1 and raises it only once that page has arrived.
     */
    private int currentIndex = 1;
    private static final String STATE_ASSIGNED="assigned";
    /**
     * Set to true once the number of loaded rows equals the total the server reports; while true,
     * load-more requests are skipped.
     */
    private boolean isLast = false;

    private Timer timer;
    private TimerTask task;
    /**
     * Used as the request page size and also passed to the swipe view as its item count.
     */
    private static final int PAGE_SIZE = 20;
    private TextView emptyView;

    /**
     * Id of the order waiting for the card-and-photo result; -1 means none is pending.
     */
    private int conformOrderId = -1;
    private static final int CARD_TAKE_PHOTO_REQUEST = 1003;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent and attachToRoot false; the fragment manager attaches the
        // returned view.
        View view = inflater.inflate(R.layout.order_fragment, null, false);
        init(view);
        return view;
    }

    private void init(View rootView){
        // Order matters: the list and swipe view must exist before loadData, because its callbacks
        // write to mListItems, the adapter and mSwipeRefreshView.
        initListView(rootView);
        initSwipeRefreshView(rootView);
        initEvent();
        loadData();
        // The timer starts after the first load, and its first tick only comes 60 seconds later,
        // so the two loads do not overlap at start-up.
        initTimerHandler();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared at the start of loadData, so one request to refresh causes one
        // reload, not one on every resume.
        if(SharedPreferenceTool.isWaitRefresh(getContext().getApplicationContext())){
            loadData();
        }
    }

    private void initTimerHandler(){
        timer = new Timer();
        // This Handler binds to the looper of the thread running onCreateView, the main thread, so
        // loadData runs on the UI thread even though the TimerTask fires on the Timer's own
        // background thread.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {

                if (msg.what == 1) {
                    loadData();
                }
                super.handleMessage(msg);
            }
        };

        task = new TimerTask() {
            @Override
            public void run() {
                // Only what == 1 is handled, and it triggers a full reload from page 1.
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        };

        //60sec
        timer.schedule(task, 60 * 1000, 60 * 1000);
    }

    private void initListView(View rootView) {
        emptyView = rootView.findViewById(R.id.emptyView);
        mListItems = new ArrayList<OrderItem>();
        waitOrderItemAdapter = new WaitOrderItemAdapter(
                getActivity().getApplicationContext(),mListItems, callPhone, callNav, orderStatusClicked);

        ListView listView = rootView.findViewById(R.id.lv);
        // The header stub shifts ListView positions by one relative to mListItems, which is why
        // the click handler subtracts one.
        listView.addHeaderView(new ViewStub(getContext()));
        listView.addFooterView(new ViewStub(getContext()));
        listView.setAdapter(waitOrderItemAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, tapping the first order gives position 1, which maps to mListItems
                // index 0.
                OrderItem orderItem = mListItems.get(position - 1);

                Intent intent = new Intent(getContext(), WaitOrderDetailActivity.class);
                intent.putExtra("ORDER_ID", orderItem.getId());
                startActivity(intent);
            }
        });
    }

    private void initSwipeRefreshView(View rootView) {
        mSwipeRefreshView = rootView.findViewById(R.id.srl);
        mSwipeRefreshView.setProgressBackgroundColorSchemeResource(android.R.color.white);
        mSwipeRefreshView.setColorSchemeResources(R.color.color_3C82FC);
        mSwipeRefreshView.setItemCount(PAGE_SIZE);
        mSwipeRefreshView.measure(0, 0);
        // The spinner is shown at once because init calls loadData right after; each loadData
        // callback turns it off again.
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
        // Clears the pending-refresh flag before the request, whether or not the request later
        // succeeds.
        SharedPreferenceTool.saveWaitRefresh(getContext().getApplicationContext(), false);
        // Resetting the page here means a load-more started during this reload still asks for page
        // 2.
        currentIndex = 1;
        HashMap<String, String> headers = new HashMap<>();
        // Every request in this fragment sends the saved access token in this header.
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));
        ApiTool.getOrderList(headers, STATE_ASSIGNED, PAGE_SIZE, currentIndex,  new AssignedOrdersContentCallback() {
                @Override
                public void onResponse(AssignedOrdersContent content,  int id) {
                    // A full reload replaces all rows, so any appended pages are dropped and
                    // paging starts over.
                    mListItems.clear();
                    mListItems.addAll(content.getData().getList());
                    waitOrderItemAdapter.notifyDataSetChanged();
                    if (mSwipeRefreshView.isRefreshing()) {
                        mSwipeRefreshView.setRefreshing(false);
                    }
                    currentIndex = 1;
                    // For example, with a total of 45, the first page of 20 leaves isLast false;
                    // after two more pages, 20 + 20 + 5 = 45, and it becomes true.
                    isLast = mListItems.size() == content.getData().getTotal();
                    // The empty view is shown only when the reload returned no rows.
                    if(mListItems.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    }else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            @Override
            public void onError(ErrorMessage errorMessage) {
                if (mSwipeRefreshView.isRefreshing()) {
                    mSwipeRefreshView.setRefreshing(false);
                }
                DialogTool.showToast(getContext(), errorMessage.getMessage());
            }

            @Override
            public void onAuthError(String error) {
                // Auth errors are moved to the main thread before touching views; pressing OK on
                // the dialog logs the user out.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        if (mSwipeRefreshView.isRefreshing()) {
                            mSwipeRefreshView.setRefreshing(false);
                        }
                        DialogTool.getOKAlertDialog(getContext(), "提醒", error, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(getContext());
                            }
                        }).show();
                    }
                });
            }
        });
    }

    private void loadMoreData() {
        // When isLast is already true, no request is made, but the loading indicator is still
        // reset below.
        if (!isLast) {

            HashMap<String, String> headers = new HashMap<>();
            headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));

            // currentIndex is raised only on success, so after a failed page the next load-more
            // asks for the same page again.
            ApiTool.getOrderList(headers, STATE_ASSIGNED, PAGE_SIZE, currentIndex + 1,  new AssignedOrdersContentCallback() {
                @Override
                public void onResponse(AssignedOrdersContent content,  int id) {
                    // New rows are appended, keeping the earlier pages in place.
                    mListItems.addAll(content.getData().getList());
                    waitOrderItemAdapter.notifyDataSetChanged();
                    mSwipeRefreshView.setLoading(false);
                    currentIndex++;
                    // Compared against the total the server reports on this page, so rows added or
                    // removed on the server since page 1 are reflected here.
                    isLast = mListItems.size() == content.getData().getTotal();
                }
                @Override
                public void onError(ErrorMessage errorMessage) {
                    mSwipeRefreshView.setLoading(false);
                    DialogTool.showToast(getContext(), errorMessage.getMessage());
                }

                @Override
                public void onAuthError(String error) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            mSwipeRefreshView.setLoading(false);
                            DialogTool.getOKAlertDialog(getContext(), "提醒", error, "好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TakeOrdersTool.logOut(getContext());
                                }
                            }).show();
                        }
                    });
                }
            });

        } else {
            mSwipeRefreshView.setLoading(false);
        }
    }

    /**
     * Field initializers run when the fragment is constructed, so these three callbacks exist
     * before initListView hands them to the adapter.
     */
    private CallPhone callPhone = new CallPhone() {
        @Override
        public void call(String phone) {
            CallTool.call(getContext(), phone);
        }
    };

    private CallNav callNav = new CallNav() {
        @Override
        public void call(double lat, double lng, String address) {
            MapUtil.startNav(getContext(), lat, lng, address);
        }
    };

    private OrderStatusClicked orderStatusClicked = new OrderStatusClicked() {
        @Override
        public void onClicked(final int index) {
            // Status changes are allowed only while taking orders is switched on; otherwise the
            // host activity is asked to prompt the user to go online, which requires the host to
            // be an OrderPageActivity.
            if(SharedPreferenceTool.isTakeOrders(getContext().getApplicationContext())) {
                // index is the row's position in mListItems; states other than "assigned" and
                // "ontheway" do nothing.
                String state = mListItems.get(index).getState();
                if(state.equals(STATE_ASSIGNED)){
                    confirmDialog(state, index, "您确认出发了？");
                }else if(state.equals("ontheway")) {
                    confirmDialog(state, index, "您确认到达了？");
                }
            }else {
                ((OrderPageActivity) getActivity()).showOrdersDialog("开启上线接订单！", null, OrderPageActivity.START_TAKE_ORDERS);
            }
        }
    };

    private void confirmDialog(final String state, final int index, String message){
        // The cancel button has no listener and only closes the dialog.
        DialogTool.getAlertDialog(getContext(), "提醒", message, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Departure is sent straight to the server; arrival first needs the card-and-photo
                // screen, and the order id is stored so onActivityResult knows which row to remove.
                if(state.equals(STATE_ASSIGNED)){
                    startGo( index);
                }else if(state.equals("ontheway")) {
                    conformOrderId = mListItems.get(index).getId();
                    showCardAndTakePhoto(conformOrderId);
                }
            }
        }, "取消", null).show();
    }

    private void startGo(final int index) {
        // One progress dialog is created on first use and reused on later calls; startGo and
        // startWork share it.
        if(progressDialog == null){
            progressDialog = DialogTool.showProgress(getContext(), null, "处理中...", false);
        }else {
            progressDialog.show();
        }
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));

        // The device's current location from InfoTool is sent along with the departure request.
        LocModel locModel = InfoTool.getLocModel();
        // The id is captured before the asynchronous call so that the response can find the row by
        // id rather than by a possibly stale index.
        final int orderId = mListItems.get(index).getId();
        ApiTool.startGo(headerMap, orderId, locModel, new NoContentCallback() {
            @Override
            public void onError(ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(getContext(), errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String error) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(getContext(), "提醒", error, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(getContext());
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String body, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        // On success only this row's state is changed locally; no reload is
                        // requested from the server.
                        progressDialog.dismiss();
                        // The row is found by order id, as a reload may have replaced the list.
                        int current = indexOfOrder(orderId);
                        if (current >= 0) {
                            mListItems.get(current).setState("ontheway");
                        }
                        waitOrderItemAdapter.notifyDataSetChanged();
                    }
                });
            }
        });

    }

    /**
     * Reports the start of work for the row's order, using the same token, location and id-capture
     * steps as startGo.
     */
    private void startWork(final int index) {
        if(progressDialog == null){
            progressDialog = DialogTool.showProgress(getContext(), null, "处理中...", false);
        }else {
            progressDialog.show();
        }
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getActivity().getApplicationContext()));

        LocModel locModel = InfoTool.getLocModel();
        final int orderId = mListItems.get(index).getId();
        ApiTool.startWork(headerMap, orderId, locModel, new NoContentCallback() {
            @Override
            public void onError(ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(getContext(), errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String error) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(getContext(), "提醒", error, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(getContext());
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String body, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The row is found by order id, as a reload may have replaced the list.
                        int current = indexOfOrder(orderId);
                        if (current >= 0) {
                            // On success the row leaves this list, and the host activity's
                            // selectChuLi is called, which again requires an OrderPageActivity
                            // host.
                            mListItems.remove(current);
                        }
                        waitOrderItemAdapter.notifyDataSetChanged();
                        ((OrderPageActivity) getActivity()).selectChuLi();
                    }
                });
            }
        });

    }

    /**
     * The order id is passed as the ORDER_ID extra; the result returns through onActivityResult
     * with CARD_TAKE_PHOTO_REQUEST.
     */
    private void showCardAndTakePhoto(int orderid) {
        Intent intent = new Intent(getContext(), CardTakePhotoActivity.class);
        intent.putExtra("ORDER_ID", orderid);
        startActivityForResult(intent, CARD_TAKE_PHOTO_REQUEST);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than RESULT_OK, leaves the list unchanged.
        if(requestCode == CARD_TAKE_PHOTO_REQUEST && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "conformOrderId = " + conformOrderId);
            Log.e(TAG, "mListItems.size = " + mListItems.size());
            // The row is found by order id, as a reload may have replaced the list meanwhile. A
            // recreated fragment has no id; it has loaded its list anew.
            if(conformOrderId != -1) {
                // conformOrderId keeps its value after the row is removed; a later arrival
                // confirmation overwrites it.
                int current = indexOfOrder(conformOrderId);
                if (current >= 0) {
                    mListItems.remove(current);
                }
                waitOrderItemAdapter.notifyDataSetChanged();
                ((OrderPageActivity) getActivity()).selectChuLi();
            }
        }
    }

    /**
     * The row of the order with this id in the list, or -1 when the list no longer holds it.
     */
    private int indexOfOrder(int orderId) {
        // A linear scan that returns the first row with a matching id.
        for (int i = 0; i < mListItems.size(); i++) {
            if (mListItems.get(i).getId() == orderId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's own timers are cancelled first.
        if(waitOrderItemAdapter != null) {
            waitOrderItemAdapter.cancelAllTimers();
        }

        // Cancelling the task and the timer stops new reload messages; purge drops cancelled tasks
        // from the timer's queue, and the fields are nulled so the null checks skip them on a
        // repeated call.
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
