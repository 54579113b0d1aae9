/*
 * Main order screen for a worker. It shows a server summary (income, working orders, online
 * state), lets the worker go online or offline, and hosts a two-page ViewPager of order fragments.
 * onCreate builds the views, registers a location-status receiver, sets the order button from the
 * locally stored flag, fetches the summary once, uploads a push token, and then starts a Timer
 * that fetches the summary again every five minutes. Going online or offline is first confirmed in
 * OrderDialogActivity, launched for a result; the request code decides in onActivityResult which
 * action runs. The online flag lives in SharedPreferenceTool: setSummaryData writes the server's
 * state there, and the order button click reads it.
 */
package com.elvario.taoanwang.orders;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.adapters.OrderPagerAdapter;
import com.elvario.taoanwang.base.CheckPermissionsCompatActivity;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.callbacks.SummaryInfoDataCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.GetPushTokenCallback;
import com.elvario.taoanwang.mine.MessagesActivity;
import com.elvario.taoanwang.mine.MineActivity;
import com.elvario.taoanwang.models.PushTokenModel;
import com.elvario.taoanwang.models.SummaryInfo;
import com.elvario.taoanwang.models.SummaryInfoData;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.PushTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class OrderPageActivity extends CheckPermissionsCompatActivity {

    /**
     * Request code for the go-online confirmation; onActivityResult matches it with RESULT_OK to
     * call startTakeOrders.
     */
    public static final int START_TAKE_ORDERS = 9990;//如果是办理上线;

    /**
     * Request code for the go-offline confirmation, used only when handleStopTakeOrders finds
     * unfinished orders.
     */
    private static final int STOP_TAKE_ORDERS = 9999;
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes, used as both the initial delay and the period, so
     * the first timed refresh comes five minutes after the direct call in onCreate.
     */
    private static final long  TIME_GAP = 5 * 60 * 1000;

    private SimpleDraweeView userIconView;
    private TextView liuShuiTv;
    private TextView orderNumTv;
    private TextView statusTv;

    private TextView takeOrderTv;
    private View orderView;

    private View paiDanTv1;
    private View paiDanTv2;
    private View paiDanBar;

    private View chuLiTv1;
    private View chuLiTv2;
    private View chuLiBar;

    private ViewPager viewPager;
    private ArrayList<Fragment> fragmentList;//viewPager中的两个子页面;
    private OrderPagerAdapter viewPagerAdapter;

    private ProgressDialog progressDialog;

    private Timer timer;
    /**
     * Runs on the Timer's background thread, not the UI thread; getSummaryData only sends the
     * request, and its callbacks post UI work through MainLooperTool. A TimerTask can be scheduled
     * only once, so startSummaryTimer must run once per activity instance.
     */
    private TimerTask task = new TimerTask() {

        @Override
        public void run() {
            //重复调用summary;
            getSummaryData();
        }
    };

    /**
     * Shared by both tab headers; it maps the clicked id to a page index and passes true so the
     * pager moves along with the header.
     */
    private View.OnClickListener barListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.paiDan:
                    setBarAndContent(0, true);
                    break;

                case R.id.chuLi:
                    setBarAndContent(1, true);
                    break;
            }
        }
    };

      /**
       * Only logs the LOC_FLAG extra, which reads as false when absent; registered in onCreate and
       * unregistered in onDestroy.
       */
      private BroadcastReceiver locReceiver = new BroadcastReceiver() {
          @Override
          public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              if (action.equals("LOC_ACTION")) {
                  boolean locIsOk = intent.getBooleanExtra("LOC_FLAG", false);
                  Log.e("loc is ok?", "" + locIsOk);
              }
          }
      };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_order_page);
        initView();
        registerLocReceiver();  //注册定位状态回掉方法;

        TakeOrdersTool.autoStartOrStopTakeOrders(getApplicationContext());

        // The local flag gives the button an immediate state; the summary response later
        // overwrites it with the server's state.
        initTakeOrder();  //初始化 我是否是 上线了;

        // Called directly because the timer's first run waits a full TIME_GAP.
        getSummaryData();
        initPush();
        //开启自己模拟timer
        startSummaryTimer();
    }

    private void startSummaryTimer() {
        timer = new Timer();
        // Fixed-delay schedule: each run starts five minutes after the previous one was due, not
        // at wall-clock multiples.
        timer.schedule(task, TIME_GAP, TIME_GAP);
    }

    private void stopSummaryTimer() {
        if (timer != null) {
            // cancel drops future runs, but a request already sent can still answer later, which
            // is why onResponse checks isDestroyed.
            timer.cancel();
        }
    }

    //获取summary;
    private void getSummaryData() {
        //发网络, api:
        HashMap<String, String> headers = new HashMap<>();
        // Every API call in this class sends the stored access token in this header.
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getSummaryInfo(headers, new SummaryInfoDataCallback() {
            @Override
            public void onError(ErrorMessage errorMessage) {
                // Errors from the periodic refresh are only logged, so the screen keeps the last
                // values shown.
                Log.e("setSummaryData", errorMessage.getMessage());
            }

            @Override
            public void onAuthError(final String message) {
                // An auth failure shows a modal alert whose OK button logs out; the same handling
                // repeats for every request in this class.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.getOKAlertDialog(OrderPageActivity.this,
                                "提醒",
                                message,
                                "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //注销到登陆页;
                                        TakeOrdersTool.logOut(OrderPageActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(SummaryInfoData summaryInfoData, int statusCode) {
                // The response can arrive after the activity is gone; skipping it avoids touching
                // destroyed views.
                if (isDestroyed()) {
                    return;
                }

                final SummaryInfo summaryInfo = summaryInfoData.getData();

                //在主线程更新UI界面;
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        setSummaryData(summaryInfo);
                    }
                });

            }
        });
    }

    //点击下线时查询未完成订单数;
    private void getLeftNum() {
        //发网络, api:
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));

        // Same endpoint as getSummaryData, but only leftOrders is used. Errors become a toast
        // because the worker is waiting on this result after tapping the button.
        ApiTool.getSummaryInfo(headers, new SummaryInfoDataCallback() {
            @Override
            public void onError(ErrorMessage errorMessage) {
                //在主线程更新UI界面;
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.showToast(OrderPageActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        DialogTool.getOKAlertDialog(OrderPageActivity.this,
                                "提醒",
                                message,
                                "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //注销并且到登陆页;
                                        TakeOrdersTool.logOut(OrderPageActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(SummaryInfoData summaryInfoData, int statusCode) {
                final SummaryInfo summaryInfo = summaryInfoData.getData();

                //在主线程更新UI界面;
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        handleStopTakeOrders(summaryInfo.getLeftOrders());
                    }
                });
            }
        });
    }

    /**
     * Example: leftNum 3 opens a confirmation whose message contains 3 and whose result returns
     * under STOP_TAKE_ORDERS. A value of 0 or less goes offline at once, with no dialog.
     */
    private void handleStopTakeOrders(int leftNum) {
        if (leftNum > 0)  {
            String message = String.format("您还有%s个未完成的订单，请师傅继续完成订单，否则将影响服务分！", leftNum);
            showOrdersDialog("是否真的要下线，不再接受新的订单信息",
                    message,
                    STOP_TAKE_ORDERS);

        } else {
            stopTakeOrders();
        }
    }


    private void setSummaryData(SummaryInfo summaryInfo) {
        // The income value is divided by 100 before formatting, so 12345 becomes 123.45.
        liuShuiTv.setText(InfoTool.getPaymentString(summaryInfo.getTotalIncomes() / 100.0f));
        orderNumTv.setText(summaryInfo.getWorkingOrders() + "");

        String onlineState = summaryInfo.getOnlineState();
        // Any state other than exactly "online" counts as offline.
        boolean online = onlineState.equals("online");  //不需要考虑 offline的情况，只要不是online就是下线状态;
        //保存状态到 本地;
        SharedPreferenceTool.setTakeOrders(getApplicationContext(), online);
        setTakeOrderBtn(online);
    }

    private void initView() {
        userIconView = findViewById(R.id.userIconView);
        liuShuiTv = findViewById(R.id.liuShuiTv);
        orderNumTv = findViewById(R.id.orderNumTv);
        statusTv = findViewById(R.id.statusTv);
        takeOrderTv = findViewById(R.id.takeOrderTv);
        orderView = findViewById(R.id.orderView);

        //设置师傅头像;
        String url = SharedPreferenceTool.getWorkerInfo(getApplicationContext()).getFaceRecongizedResultUrl();
        userIconView.setImageURI(url);

        userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderPageActivity.this, MineActivity.class);
                startActivity(intent);

            }
        });

        findViewById(R.id.msgView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(OrderPageActivity.this, MessagesActivity.class);
                startActivity(intent);
            }
        });

        // Decides from the local flag: when online, it first asks the server how many orders
        // remain; when offline, it only needs a confirmation, with no message.
        orderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //接单流程;
                if (SharedPreferenceTool.isTakeOrders(getApplicationContext())) {
                    getLeftNum(); //先查询未完成订单数, 再决定是否下线;
                } else {
                    //开始上线
                    showOrdersDialog("确认上线接订单！", null, START_TAKE_ORDERS);
                }
            }
        });

        paiDanTv1 = findViewById(R.id.paiDanTv1);
        paiDanTv2 = findViewById(R.id.paiDanTv2);
        paiDanBar = findViewById(R.id.paiDanBar);

        chuLiTv1 = findViewById(R.id.chuLiTv1);
        chuLiTv2 = findViewById(R.id.chuLiTv2);
        chuLiBar = findViewById(R.id.chuLiBar);

        findViewById(R.id.paiDan).setOnClickListener(barListener);
        findViewById(R.id.chuLi).setOnClickListener(barListener);
        // false is needed here because viewPager is still null until initPages runs on the next
        // line.
        setBarAndContent(0, false);

        initPages();
    }

    /**
     * Passes TITLE and MSG as extras; the request code comes back in onActivityResult, which picks
     * the action.
     */
    public void showOrdersDialog(String title, String message, int requestCode) {
        Intent intent = new Intent(this, OrderDialogActivity.class);
        intent.putExtra("TITLE", title);
        intent.putExtra("MSG", message);
        startActivityForResult(intent, requestCode);
    }

    private void stopTakeOrders() {

        //发网络, api:
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        // The offline request also carries the location model from InfoTool.
        ApiTool.offline(headers, InfoTool.getLocModel(), new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        //下线失败;
                        DialogTool.showToast(OrderPageActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {

                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(OrderPageActivity.this,
                                "提醒",
                                errorMessage,
                                "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //注销并且到登陆页;
                                        TakeOrdersTool.logOut(OrderPageActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        //在主线程操作
                        progressDialog.dismiss();

                        //停止服务
                        TakeOrdersTool.stopTakeOrders(OrderPageActivity.this);
                        setTakeOrderBtn(false);
                    }
                });

            }
        });
    }

    /**
     * Going online sends no request from this class; TakeOrdersTool is started and the button
     * switched at once.
     */
    private void startTakeOrders() {
        TakeOrdersTool.startTakeOrders(this);
        setTakeOrderBtn(true);

    }

    /**
     * Order matters: index 0 is WaitOrderFragment and index 1 is WorkOrderFragment.
     * setBarAndContent and selectChuLi rely on these indices.
     */
    private void initPages() {
        //创建Fragment对象:
        fragmentList = new ArrayList<>();
        fragmentList.add(new WaitOrderFragment());
        fragmentList.add(new WorkOrderFragment());

        // 绑定ViewPager
        viewPager = findViewById(R.id.viewPager);
        // 创建Adapter
        viewPagerAdapter = new OrderPagerAdapter(getSupportFragmentManager(), fragmentList);
        // 绑定Adapter
        viewPager.setAdapter(viewPagerAdapter);
        // 设置当前页
        viewPager.setCurrentItem(0);
        // A swipe reaches onPageSelected, which updates only the headers. It passes false because
        // the pager already shows that page.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setBarAndContent(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Hides all six header views, then shows the bar and first label of the chosen tab plus the
     * second label of the other tab. An index other than 0 or 1 leaves all six hidden.
     */
    private void setBarAndContent(int index, boolean isSet) {
        paiDanTv1.setVisibility(View.GONE);
        paiDanTv2.setVisibility(View.GONE);
        paiDanBar.setVisibility(View.GONE);
        chuLiTv1.setVisibility(View.GONE);
        chuLiTv2.setVisibility(View.GONE);
        chuLiBar.setVisibility(View.GONE);

        switch (index) {
            case 0:
                paiDanBar.setVisibility(View.VISIBLE);
                paiDanTv1.setVisibility(View.VISIBLE);
                chuLiTv2.setVisibility(View.VISIBLE);
                break;

            case 1:
                chuLiBar.setVisibility(View.VISIBLE);
                chuLiTv1.setVisibility(View.VISIBLE);
                paiDanTv2.setVisibility(View.VISIBLE);
                break;
        }

        if (isSet) viewPager.setCurrentItem(index);
    }

    private void initTakeOrder() {
        //根据本地保存的状态设置接单按钮;
        boolean isTakeOrders = SharedPreferenceTool.isTakeOrders(getApplicationContext());
        setTakeOrderBtn(isTakeOrders);
    }

    /**
     * Sets both the label and the background, so the button's look always matches the state passed
     * in.
     */
    private void setTakeOrderBtn(boolean isTakeOrders) {
        if (isTakeOrders) {
            takeOrderTv.setText("停止接单");
            orderView.setBackground(getResources().getDrawable(R.drawable.stop_order_bk));
        } else {
            takeOrderTv.setText("上线接单");
            orderView.setBackground(getResources().getDrawable(R.drawable.login_btn_bk));
        }
    }

    /**
     * Public so other code can jump to the second page; the cast depends on initPages adding
     * WorkOrderFragment at index 1.
     */
    public void selectChuLi() {
        //切换到处理页并加载数据;
        setBarAndContent(1, true);
        WorkOrderFragment fragment =(WorkOrderFragment)fragmentList.get(1);
        fragment.loadData();
    }

    /**
     * Gets a push token and uploads it to the server. Failures are only logged, except auth
     * errors, which lead to logout.
     */
    private void initPush() {
        //获取PushToken;
        PushTool.getPushToken(OrderPageActivity.this, new GetPushTokenCallback() {
            @Override
            public void onError(String errMsg) {
                Log.e("getPushToken", errMsg);
            }

            @Override
            public void onSuccess(String pushToken) {
                Log.e("push token", pushToken);
                //上传API自己的 服务器上, 来保证推送;
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
                PushTokenModel model = new PushTokenModel(pushToken);
                ApiTool.uploadToken(headers, model, new NoContentCallback() {
                    @Override
                    public void onError(final ErrorMessage errorMessage) {
                        Log.e("PushToken失败", errorMessage.getMessage());
                    }

                    @Override
                    public void onAuthError(final String errorMessage) {
                        MainLooperTool.runOnUI(new BackUI() {
                            @Override
                            public void run() {
                                DialogTool.getOKAlertDialog(OrderPageActivity.this,
                                        "提醒", errorMessage, "好的", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //注销, 并到登陆页面
                                                TakeOrdersTool.logOut(OrderPageActivity.this);
                                            }
                                        }).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        Log.e("uploadToken", "uploadPushToken成功");
                    }
                });
            }
        });
    }

    private void registerLocReceiver() {
        //获取定位的状态:
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LOC_ACTION");
        registerReceiver(locReceiver ,intentFilter);
    }

    private void unRegisterLocReceiver() {
        unregisterReceiver(locReceiver);
    }

    /**
     * 重写按键监听事件, 两次返回键退出
     */
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Example: a press at t, then another at t+1500, finishes the activity; a second press
            // at t+2500 shows the toast again and resets the time.
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                DialogTool.showToast(OrderPageActivity.this, "再按一次退出程序");
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Consuming the back press keeps the default handling from closing the screen on a
            // single press.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled dialog, leaves the online state
        // unchanged.
        if (requestCode == STOP_TAKE_ORDERS && resultCode == RESULT_OK) {
            stopTakeOrders();
        } else if (requestCode == START_TAKE_ORDERS && resultCode == RESULT_OK) {
            startTakeOrders();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresh timer and unregisters the receiver that onCreate set up.
        stopSummaryTimer();
        unRegisterLocReceiver();
    }
}
