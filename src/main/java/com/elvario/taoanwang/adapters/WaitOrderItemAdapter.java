/*
 * Binds pending orders to rows that show order details, offer call and navigation shortcuts, and
 * run a live timer. Clicks go to the CallPhone, CallNav and OrderStatusClicked callbacks given to
 * the constructor, and the last one receives the row position. Timers are CountDownTimer objects
 * kept in a SparseArray keyed by the hash code of the row's timer TextView. When a row view is
 * recycled, getView cancels that view's old timer before starting a new one. Realtime orders count
 * up; booking orders count down to the booking time, then count up and enable the start button.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.CallNav;
import com.elvario.taoanwang.interfaces.CallPhone;
import com.elvario.taoanwang.interfaces.OrderStatusClicked;
import com.elvario.taoanwang.models.OrderItem;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TimeTools;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class WaitOrderItemAdapter extends BaseAdapter {
    private Context context;

    private LayoutInflater layoutInflater;
    private ArrayList<OrderItem> beansList;
    private Drawable real_time_order, book_time_order, startBlueDrawable, startGaryDrawable;
    private static final String PASS_TIME = "已收到派单 %s";
    private static final String GAP_TIME = "距预约时间 %s";
    private static final String ID_NO = "订单号：%s";
    //自定义一个足够大的时间long,用来作为计时的时长
    private static final long ONE_YEAR = 365L * 24 * 60 * 60 * 1000;
    private CallPhone callPhone;
    private CallNav callNav;
    private OrderStatusClicked orderStatusClicked;
    /**
     * Keyed by the timer TextView's hash code, not by position, so each rebind of a view
     * overwrites its entry and one tracked timer per view remains.
     */
    private SparseArray<CountDownTimer> countDownCounters;//倒计时计数器

    /**
     * 取消所有计时任务
     */
    public void cancelAllTimers() {
        if (countDownCounters == null) {
            return;
        }

        int length = countDownCounters.size();

        // Timers are cancelled but left in the map. Timers keep firing until cancelled, so this
        // must run when the rows are no longer shown.
        for (int i = 0; i < length; i++) {
            CountDownTimer cdt = countDownCounters.get(countDownCounters.keyAt(i));
            if (cdt != null) {
                cdt.cancel();
            }
        }

    }


    public WaitOrderItemAdapter(Context context, ArrayList<OrderItem> beansList, CallPhone callPhone, CallNav callNav, OrderStatusClicked orderStatusClicked) {
        this.context = context;
        this.beansList = beansList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        real_time_order = context.getResources().getDrawable(R.mipmap.real_time_order);
        book_time_order = context.getResources().getDrawable(R.mipmap.book_time_order);
        startBlueDrawable = context.getResources().getDrawable(R.drawable.chufa_btn);
        startGaryDrawable = context.getResources().getDrawable(R.drawable.no_chufa_btn);
        this.callPhone = callPhone;
        this.callNav = callNav;
        this.orderStatusClicked = orderStatusClicked;
        countDownCounters = new SparseArray<>();
    }


    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public OrderItem getItem(int position) {
        // Returns null for a position past the end instead of throwing.
        return position < beansList.size() ? beansList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        ImageView typeIv;          //订单类型图标
        TextView orderIdTv;        //订单号
        SimpleDraweeView lockTypeView;          //开锁类型图标
        TextView orderUserNameTv;  //用户名
        ImageView callIv;          //呼叫icon
        TextView callTv;          //电话号码
        TextView orderAddressTv;   //订单输入地址
        ImageView addressIv;       //地址图标
        TextView addressTv;       //地址字眼
        TextView orderTimeTv;         //下单时间
        TextView asignTimeTv;        //流逝时间 / 距预约时间 倒计时
        TextView gaiPaiTv;         //呼派单
        TextView startTv;          //点击出发
        TextView openTypeTv;//开锁类型
        TextView detailTypeTv;//开锁细节
        TextView orderTypeTv;//普通订单or客服订单
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.order_item, null);

            viewHolder.typeIv = convertView.findViewById(R.id.typeIv);
            viewHolder.orderIdTv = convertView.findViewById(R.id.orderIdTv);
            viewHolder.lockTypeView = convertView.findViewById(R.id.lockTypeView);
            viewHolder.orderUserNameTv = convertView.findViewById(R.id.orderUserNameTv);
            viewHolder.callIv = convertView.findViewById(R.id.callIv);
            viewHolder.callTv = convertView.findViewById(R.id.callTv);
            viewHolder.orderAddressTv = convertView.findViewById(R.id.orderAddressTv);
            viewHolder.addressIv = convertView.findViewById(R.id.addressIv);
            viewHolder.addressTv = convertView.findViewById(R.id.addressTv);
            viewHolder.orderTimeTv = convertView.findViewById(R.id.orderTimeTv);
            viewHolder.asignTimeTv = convertView.findViewById(R.id.asignTimeTv);
            viewHolder.gaiPaiTv = convertView.findViewById(R.id.gaiPaiTv);
            viewHolder.startTv = convertView.findViewById(R.id.startTv);
            viewHolder.openTypeTv = convertView.findViewById(R.id.openTypeTv);
            viewHolder.detailTypeTv = convertView.findViewById(R.id.detailTypeTv);
            viewHolder.orderTypeTv = convertView.findViewById(R.id.orderType);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Every listener below captures this orderItem, which is why each one is replaced on every
        // bind.
        final OrderItem orderItem = beansList.get(position);

        // Any type other than realtime gets the booking icon; a null type throws here.
        if (orderItem.getType().equals("realtime")) {
            viewHolder.typeIv.setBackground(real_time_order);
        } else {
            viewHolder.typeIv.setBackground(book_time_order);
        }

        // Business type 1 is labelled as a normal order; every other value is labelled as a
        // customer-service order.
        if (orderItem.getBusinessType() == 1) {
            viewHolder.orderTypeTv.setText("普通");
        } else {
            viewHolder.orderTypeTv.setText("客服单");
        }


        viewHolder.openTypeTv.setText(orderItem.getCategoryType());
        // Parent category first, then the category in parentheses, e.g. parent A with category B
        // shows A(B).
        viewHolder.detailTypeTv.setText(orderItem.getProductParentCategory() + "(" + orderItem.getProductCategory() + ")");

        viewHolder.orderIdTv.setText(String.format(ID_NO, orderItem.getNo()));

        viewHolder.lockTypeView.setImageURI(orderItem.getProductCategoryIconUrl());

        viewHolder.orderUserNameTv.setText(orderItem.getCustomerName());

        //call customer
        viewHolder.callIv.setOnClickListener(null);
        viewHolder.callTv.setOnClickListener(null);
        // The icon and the number text both dial the customer's telephone through the callback.
        viewHolder.callIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone.call(orderItem.getCustomerTelephone());
            }
        });

        viewHolder.callTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone.call(orderItem.getCustomerTelephone());
            }
        });


        viewHolder.orderAddressTv.setText(orderItem.getAddress());


        viewHolder.addressIv.setOnClickListener(null);
        viewHolder.addressTv.setOnClickListener(null);

        //navigate address
        viewHolder.addressIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes latitude, longitude and the address text to the navigation callback.
                callNav.call(orderItem.getLat(), orderItem.getLng(), orderItem.getAddress());
            }
        });

        viewHolder.addressTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNav.call(orderItem.getLat(), orderItem.getLng(), orderItem.getAddress());
            }
        });

        // The creation time is converted by InfoTool to a year-month-day hour-minute string.
        String orderTime = InfoTool.getYearMonthDayHourMinute(orderItem.getCreatedTime());
        viewHolder.orderTimeTv.setText(orderTime);


        //call the stored telephone number
        viewHolder.gaiPaiTv.setOnClickListener(null);
        viewHolder.gaiPaiTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the number saved in shared preferences, read at click time, not the
                // customer's number.
                callPhone.call(SharedPreferenceTool.getTelephone(context));
            }
        });
        //start button text by order state
        switch (orderItem.getState()) {
            // Only assigned and ontheway set the label, to confirm departure and confirm arrival.
            // Any other state leaves the text the recycled row last had, and a null state throws
            // in this string switch.
            case "assigned":
                viewHolder.startTv.setText("确认出发");
                break;
            case "ontheway":
                viewHolder.startTv.setText("确认到达");
                break;
        }

        // Cleared so a booking row recycled from a realtime row does not keep that row's action. A
        // booking row then stays unclickable until its countdown ends, or until the check below
        // finds the booking time already passed.
        viewHolder.startTv.setOnClickListener(null);
        // Types other than realtime and booking keep whatever background the recycled view last
        // had.
        if (orderItem.getType().equals("realtime")) {
            //立即可以出发
            viewHolder.startTv.setBackground(startBlueDrawable);
            //finish and start
            viewHolder.startTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    orderStatusClicked.onClicked(position);
                }
            });
        } else if (orderItem.getType().equals("booking")) {
            //预约单 非预约时间 点击无效

            //负计时,不可点击
            viewHolder.startTv.setOnClickListener(null);
            // The grey background marks the button as inactive until changeToStartBtn turns it
            // blue.
            viewHolder.startTv.setBackground(startGaryDrawable);
        }

        //时间
        CountDownTimer previousTimer = countDownCounters.get(viewHolder.asignTimeTv.hashCode());
        //检查之前是否有该计时器
        if (previousTimer != null) {
            //有，停掉
            previousTimer.cancel();
        }

        //创建新的计时器
        if (orderItem.getType().equals("realtime")) {
            upCount(viewHolder.asignTimeTv, orderItem);
        } else {
            //预设的时间戳
            long onsiteBookingTime = InfoTool.getTimeMillis(orderItem.getOnsiteBookingTime());
            //倒计时时长
            long countDownTime = onsiteBookingTime - System.currentTimeMillis();

            // Example: booking at 10:30 and now 10:00 gives a 30-minute gap and a countdown. If
            // the time has already passed, the row counts up and the start button is enabled at
            // once.
            if (countDownTime > 0) {
                downCount(viewHolder.asignTimeTv, viewHolder.startTv, countDownTime, position, orderItem);
            } else {
                upCount(viewHolder.asignTimeTv, orderItem);
                changeToStartBtn(viewHolder.startTv, position);
            }
        }


        return convertView;
    }

    /**
     * 转变为开始按钮
     */
    private void changeToStartBtn(TextView tv, final int position) {
        // The callback receives the position captured at bind time.
        tv.setBackground(startBlueDrawable);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //finish and start
                orderStatusClicked.onClicked(position);
            }
        });
    }

    /**
     * 负计时
     */
    private void downCount(final TextView tv, final TextView statusTv, long gap, final int position, final OrderItem orderItem) {
        // Ticks once per second for gap milliseconds, showing the time left as formatted by
        // TimeTools.
        CountDownTimer newTimer = new CountDownTimer(gap, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String count = TimeTools.getCountTimeByLong(millisUntilFinished);
                tv.setText(String.format(GAP_TIME, count));
            }

            @Override
            public void onFinish() {
                //切换按钮
                upCount(tv, orderItem);
                // Runs only if no rebind of this view cancelled the timer, so the row still shows
                // this order and position.
                changeToStartBtn(statusTv, position);
            }
        }.start();

        // Stored under the view's hash code so the next bind of this view, or cancelAllTimers, can
        // stop it.
        countDownCounters.put(tv.hashCode(), newTimer);
    }

    /**
     * 正计时
     */
    private void upCount(final TextView tv, final OrderItem orderItem) {
        // ONE_YEAR only bounds the timer's life; each tick recomputes elapsed time from the clock
        // and ignores millisUntilFinished.
        CountDownTimer newTimer = new CountDownTimer(ONE_YEAR, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                String count;
                // Realtime orders measure time since assignment and booking orders time since the
                // booking time, e.g. booking 10:00 read at 10:05 shows five minutes.
                if (orderItem.getType().equals("realtime")) {
                    count = TimeTools.getCountTimeByLong(System.currentTimeMillis() - InfoTool.getTimeMillis(orderItem.getAssignTimestamp()));
                } else {
                    count = TimeTools.getCountTimeByLong(System.currentTimeMillis() - InfoTool.getTimeMillis(orderItem.getOnsiteBookingTime()));
                }


                tv.setText(String.format(PASS_TIME, count));
            }

            @Override
            public void onFinish() {
                // Reached only after a year of ticking without cancellation, and then the text is
                // cleared.
                tv.setText("");
            }
        }.start();

        // Replaces any entry for this view, including the countdown timer whose onFinish called
        // this method.
        countDownCounters.put(tv.hashCode(), newTimer);
    }
}
