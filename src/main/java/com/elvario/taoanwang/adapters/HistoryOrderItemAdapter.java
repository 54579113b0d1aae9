/*
 * Binds past orders to detailed rows showing a type icon, a business label, categories, order
 * number, category icon, customer name, address, creation time and total. The phone icon and phone
 * text both hand the customer's telephone to CallPhone. The address icon and address text both
 * hand latitude, longitude and address to CallNav. The two type drawables are loaded once in the
 * constructor and reused as the background of every row.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.CallNav;
import com.elvario.taoanwang.interfaces.CallPhone;
import com.elvario.taoanwang.models.OrderItem;
import com.elvario.taoanwang.tools.InfoTool;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class HistoryOrderItemAdapter extends BaseAdapter {
    private static final String YUAN_FORMAT = "%s元";
    private static final String ID_NO = "订单号：%s";

    private ArrayList<OrderItem> beansList;
    private LayoutInflater layoutInflater;

    /**
     * One Drawable instance per order type, set on every row of that type rather than loaded per
     * row.
     */
    private Drawable real_time_order;
    private Drawable book_time_order;

    private CallPhone callPhone;
    private CallNav callNav;

    public HistoryOrderItemAdapter(Context context, ArrayList<OrderItem> beansList, CallPhone callPhone, CallNav callNav) {
        this.beansList = beansList;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        real_time_order = context.getResources().getDrawable(R.mipmap.real_time_order);
        book_time_order = context.getResources().getDrawable(R.mipmap.book_time_order);
        this.callPhone = callPhone;
        this.callNav = callNav;
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public OrderItem getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        return position < beansList.size() ? beansList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        ViewHolder holder;
        // Holder pattern: all fourteen child views are looked up once per inflated row and reused
        // from the tag afterwards.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.history_order_item, null);

            holder.typeIv = convertView.findViewById(R.id.typeIv);
            holder.orderIdTv = convertView.findViewById(R.id.orderIdTv);
            holder.lockTypeView = convertView.findViewById(R.id.lockTypeView);
            holder.orderUserNameTv = convertView.findViewById(R.id.orderUserNameTv);
            holder.callIv = convertView.findViewById(R.id.callIv);
            holder.callTv = convertView.findViewById(R.id.callTv);
            holder.orderAddressTv = convertView.findViewById(R.id.orderAddressTv);
            holder.addressIv = convertView.findViewById(R.id.addressIv);
            holder.addressTv = convertView.findViewById(R.id.addressTv);
            holder.orderTimeTv = convertView.findViewById(R.id.orderTimeTv);
            holder.totalTv = convertView.findViewById(R.id.totalTv);
            holder.openTypeTv = convertView.findViewById(R.id.openTypeTv);
            holder.detailTypeTv = convertView.findViewById(R.id.detailTypeTv);
            holder.orderTypeTv =  convertView.findViewById(R.id.orderType);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // bean is final so the click listeners below capture the order this row shows at bind
        // time.
        final OrderItem bean = beansList.get(position);
        String type = bean.getType();
        // Calling equals on type requires it to be non-null. Any value other than "realtime" gets
        // the booking icon.
        if (type.equals("realtime")) {
            holder.typeIv.setBackground(real_time_order);
        } else {
            holder.typeIv.setBackground(book_time_order);
        }

        int businessType = bean.getBusinessType();
        // Only businessType 1 gets the first label. Every other value, including 0 or an unknown
        // code, gets the second.
        if (businessType == 1) {
            holder.orderTypeTv.setText("普通");
        } else {
            holder.orderTypeTv.setText("客服单");
        }

        holder.openTypeTv.setText(bean.getCategoryType());
        // Parent category followed by the child category in plain parentheses, for example parent
        // P and child C give "P(C)".
        holder.detailTypeTv.setText(bean.getProductParentCategory() + "(" + bean.getProductCategory() + ")");

        holder.orderIdTv.setText(String.format(ID_NO, bean.getNo()));
        holder.lockTypeView.setImageURI(bean.getProductCategoryIconUrl());
        holder.orderUserNameTv.setText(bean.getCustomerName());
        holder.callIv.setOnClickListener(null);
        holder.callTv.setOnClickListener(null);
        // The icon and the text share the same action, and each listener is replaced on every bind
        // so a recycled row calls the current customer.
        holder.callIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone.call(bean.getCustomerTelephone());
            }
        });
        holder.callTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callPhone.call(bean.getCustomerTelephone());
            }
        });

        holder.orderAddressTv.setText(bean.getAddress());

        holder.addressIv.setOnClickListener(null);
        holder.addressTv.setOnClickListener(null);
        // Like the call targets, both address views trigger the same navigation. Latitude,
        // longitude and address come from the order bound now.
        holder.addressIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNav.call(bean.getLat(), bean.getLng(), bean.getAddress());
            }
        });
        holder.addressTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callNav.call(bean.getLat(), bean.getLng(), bean.getAddress());
            }
        });

        // The creation time is formatted by InfoTool.getYearMonthDayHourMinute before display.
        String time = InfoTool.getYearMonthDayHourMinute(bean.getCreatedTime());
        holder.orderTimeTv.setText(time);

        // The total is treated as hundredths of a yuan. For example, 9900 becomes 99.0f, is
        // formatted by InfoTool.getPaymentString, and gets the yuan suffix from YUAN_FORMAT.
        float totalYuan = ((float) bean.getTotalSetPrice()) / 100;
        holder.totalTv.setText(String.format(YUAN_FORMAT, InfoTool.getPaymentString(totalYuan)));

        return convertView;
    }

    class ViewHolder {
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
        TextView totalTv;
        TextView openTypeTv;
        TextView detailTypeTv;
        TextView orderTypeTv;
    }
}
