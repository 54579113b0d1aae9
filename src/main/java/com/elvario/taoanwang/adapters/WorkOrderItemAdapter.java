/*
 * Fills a list with work orders, one row per OrderItem from the work_order_item layout. Each row
 * view is reused, with its child views kept in a ViewHolder stored as the view's tag. Taps on the
 * phone and address views pass that row's item data to CallPhone and CallNav. The bottom action
 * bar depends on the order state and business type. The other callbacks get only the row position,
 * so the caller must look it up in the same list it passed in; the list is kept by reference, not
 * copied.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.CallNav;
import com.elvario.taoanwang.interfaces.CallPhone;
import com.elvario.taoanwang.interfaces.CallVideo;
import com.elvario.taoanwang.interfaces.DeleteCallback;
import com.elvario.taoanwang.interfaces.OrderStatusClicked;
import com.elvario.taoanwang.models.OrderItem;
import com.elvario.taoanwang.tools.InfoTool;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class WorkOrderItemAdapter extends BaseAdapter {

    /**
     * Format for the order-number line; String.format puts OrderItem.getNo() in place of %s.
     */
    private static final String ID_NO = "订单号：%s";

    /**
     * The caller's own list, assigned directly; changes the caller makes show up after the adapter
     * is told to refresh.
     */
    private  ArrayList<OrderItem> beansList;
    private LayoutInflater layoutInflater;

    /**
     * Both order-type icons are loaded once in the constructor and shared as the background of
     * every row.
     */
    private Drawable real_time_order;
    private Drawable book_time_order;
    private int color_F6F6F6;
    private CallPhone callPhone;
    private CallNav callNav ;
    private CallVideo callVideo;
    private OrderStatusClicked orderStatusClicked;
    /**
     * Handles the pay action on finished orders whose businessType is not 1, while
     * orderStatusClicked handles the confirm action on unfinished orders.
     */
    private OrderStatusClicked payOrderStatusClicked;
    private DeleteCallback deleteCallback;

    public WorkOrderItemAdapter(Context context, ArrayList<OrderItem> beansList, CallPhone callPhone,CallNav callNav,CallVideo callVideo,
                                OrderStatusClicked orderStatusClicked,OrderStatusClicked payOrderStatusClicked,DeleteCallback deleteCallback)
    {
        this.beansList = beansList;
        layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        real_time_order = context.getResources().getDrawable(R.mipmap.real_time_order);
        book_time_order = context.getResources().getDrawable(R.mipmap.book_time_order);

        color_F6F6F6 = context.getResources().getColor(R.color.color_F6F6F6);
        this.callPhone = callPhone;
        this.callNav  = callNav;
        this.callVideo = callVideo;
        this.orderStatusClicked = orderStatusClicked;
        this.payOrderStatusClicked = payOrderStatusClicked;
        this.deleteCallback = deleteCallback;

    }

    /**
     * The row count comes straight from the list size, so an empty list shows no rows.
     */
    public int getCount() {
        return beansList.size();
    }

    public OrderItem getItem(int position) {
        // A position at or past the end returns null instead of throwing.
        return position < beansList.size() ? beansList.get(position) : null;
    }

    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item when the list is reordered.
        return position;
    }

    public View getView(final int position, View v, ViewGroup parent) {
        final ViewHolder vh;
        // A null view means no row is free for reuse, so a new row is inflated and its child views
        // are looked up once.
        if(null == v){
            vh = new ViewHolder();
            v = layoutInflater.inflate(R.layout.work_order_item,null);
            vh.typeIv = v.findViewById(R.id.typeIv);
            vh.orderIdTv = v.findViewById(R.id.orderIdTv);
            vh.lockTypeView = v.findViewById(R.id.lockTypeView);
            vh.orderUserNameTv = v.findViewById(R.id.orderUserNameTv);
            vh.callIv = v.findViewById(R.id.callIv);
            vh.callTv = v.findViewById(R.id.callTv);
            vh.orderAddressTv = v.findViewById(R.id.orderAddressTv);
            vh.addressIv = v.findViewById(R.id.addressIv);
            vh.addressTv = v.findViewById(R.id.addressTv);
            vh.orderTimeTv = v.findViewById(R.id.orderTimeTv);
            vh.gaiPaiTv = v.findViewById(R.id.gaiPaiTv);
            vh.startTv = v.findViewById(R.id.startTv);
            vh.done_tv = v.findViewById(R.id.done_tv);
            vh.bottomView = v.findViewById(R.id.bottomView);
            vh.bottomIv = v.findViewById(R.id.bottomIv);

            vh.openTypeTv = v.findViewById(R.id.openTypeTv);
            vh.detailTypeTv = v.findViewById(R.id.detailTypeTv);

            vh.orderTypeTv = v.findViewById(R.id.orderType);

            // Storing the holder as the tag lets later calls for a reused row skip every
            // findViewById lookup.
            v.setTag(vh);
        }else
        {
            vh = (ViewHolder)v.getTag();
        }


        OrderItem bean = beansList.get(position);

        // Only the exact string "realtime" gets the real-time icon; any other type gets the
        // booking icon.
        if (bean.getType().equals("realtime")) {
            vh.typeIv.setBackground(real_time_order);
        } else{
            vh.typeIv.setBackground(book_time_order);
        }

        // A businessType of exactly 1 is labelled as a normal order; every other value is labelled
        // as a customer-service order.
        if (bean.getBusinessType()==1){
            vh.orderTypeTv.setText("普通");
        }else{
            vh.orderTypeTv.setText("客服单");
        }

        vh.openTypeTv.setText(bean.getCategoryType());
        // A parent category "A" with category "B" displays as "A(B)".
        vh.detailTypeTv.setText(bean.getProductParentCategory()+"("+bean.getProductCategory()+")");

        vh.orderIdTv.setText(String.format(ID_NO, bean.getNo()));
        // The SimpleDraweeView loads the category icon from the item's URL string.
        vh.lockTypeView.setImageURI(bean.getProductCategoryIconUrl());

        vh.orderUserNameTv.setText(bean.getCustomerName());
        vh.callIv.setOnClickListener(null);
        vh.callTv.setOnClickListener(null);

        // Each listener captures the bean from this bind, so a reused row calls back with the item
        // it currently shows, not the one it showed before.
        vh.callIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callPhone.call(bean.getCustomerTelephone());

            }
        });

        vh.callTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callPhone.call(bean.getCustomerTelephone());

            }
        });


        vh.orderAddressTv.setText(bean.getAddress());

        vh.addressIv.setOnClickListener(null);
        vh.addressTv.setOnClickListener(null);

        vh.addressIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Navigation receives latitude, longitude and the address text together, whether
                // the icon or the text is tapped.
                callNav.call(bean.getLat(),bean.getLng(),bean.getAddress());

            }
        });

        vh.addressTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                callNav.call(bean.getLat(),bean.getLng(),bean.getAddress());

            }
        });

        // The created time is formatted by InfoTool before display.
        String datetime = InfoTool.getYearMonthDayHourMinute(bean.getCreatedTime());

        vh.orderTimeTv.setText(datetime);

        // Both bottom listeners are cleared before the state branch so a reused row keeps no
        // listener from its previous item when a branch below leaves one unset.
        vh.gaiPaiTv.setOnClickListener(null);
        vh.startTv.setOnClickListener(null);


        // Orders in state "finished" take this branch; any other state, including unknown values,
        // gets the confirm-completion actions.
        if(bean.getState().equals("finished")){
            if (bean.getBusinessType()==1){
                // Normal finished orders show no action bar at all.
                vh.bottomView.setVisibility(View.GONE);
                vh.bottomIv.setBackgroundColor(Color.TRANSPARENT);
            }else{
                // Each visibility and text set here is set again in the unfinished branch, because
                // a reused row keeps whatever the previous item left on it.
                vh.bottomView.setVisibility(View.VISIBLE);
                vh.bottomIv.setBackgroundColor(color_F6F6F6);
                vh.startTv.setText("扫码支付");
                vh.gaiPaiTv.setVisibility(View.GONE);
                vh.done_tv.setVisibility(View.VISIBLE);
                // setFlags replaces every paint flag with the underline flag alone, which clears
                // anti-aliasing, so the next line turns it back on.
                vh.done_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
                vh.done_tv.getPaint().setAntiAlias(true);
                vh.done_tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the position goes to DeleteCallback; the caller removes the item
                        // from its list.
                        deleteCallback.delete(position);
                    }
                });
                vh.startTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The pay action reports the row position through the separate pay
                        // callback, not orderStatusClicked.
                        payOrderStatusClicked.onClicked(position);
                    }
                });
            }
        }else {
            vh.bottomView.setVisibility(View.VISIBLE);
            vh.bottomIv.setBackgroundColor(color_F6F6F6);
            vh.startTv.setText("确认完工");
            vh.gaiPaiTv.setVisibility(View.VISIBLE);
            vh.done_tv.setVisibility(View.GONE);
            vh.gaiPaiTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The gaiPai action is shown only for unfinished orders and reports the row
                    // position to CallVideo.
                    callVideo.call(position);
                }
            });

            vh.startTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming completion reports the row position through orderStatusClicked.
                    orderStatusClicked.onClicked(position);
                }
            });
        }



        return v;
    }

    /**
     * Holds one row's child views, filled once when the row is inflated and read back from the tag
     * when the row is reused.
     */
    class ViewHolder{
        ImageView typeIv;
        TextView orderIdTv;
        SimpleDraweeView lockTypeView;
        TextView orderUserNameTv;
        ImageView callIv;
        TextView callTv;
        TextView orderAddressTv;
        ImageView addressIv;
        TextView addressTv;
        TextView orderTimeTv;
        TextView gaiPaiTv;
        TextView startTv;
        LinearLayout bottomView;
        ImageView bottomIv;
        TextView openTypeTv;
        TextView detailTypeTv;
        TextView orderTypeTv;
        TextView done_tv;
    }
}
