/*
 * Shows a list of MessageModel entries, with each row holding an icon, a title chosen by message
 * type, the creation time and the content text. Rows are reused through a ViewHolder kept in the
 * view tag.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.MessageModel;
import com.elvario.taoanwang.tools.InfoTool;

import java.util.ArrayList;

public class MessageItemAdapter extends BaseAdapter {
    private ArrayList<MessageModel> beansList;
    private LayoutInflater layoutInflater;

    public MessageItemAdapter(Context context, ArrayList<MessageModel> beansList) {
        this.beansList = beansList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public MessageModel getItem(int position) {
        // Positions at or past the list's end give null.
        return position < beansList.size() ? beansList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        ViewHolder holder;
        android.view.View view;
        if (convertView == null) {
            holder = new ViewHolder();
            // On the first use of a row, inflate message_item and cache its four views in the tag.
            view = layoutInflater.inflate(R.layout.message_item, null);
            holder.msgIv = view.findViewById(R.id.msgIv);
            holder.titleTv = view.findViewById(R.id.titleTv);
            holder.timeTv = view.findViewById(R.id.timeTv);
            holder.contentTv = view.findViewById(R.id.contentTv);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        MessageModel messageModel = beansList.get(position);
        // Only the exact type "system" gets the system icon and title. Every other type, including
        // any unknown one, is shown as an order message.
        if (messageModel.getType().equals("system")) {
            holder.msgIv.setBackgroundResource(R.mipmap.sys_msg);
            holder.titleTv.setText("系统消息");
        } else {
            holder.msgIv.setBackgroundResource(R.mipmap.order_msg);
            holder.titleTv.setText("订单消息");
        }
        // Both branches above set the icon and title, so a recycled row is fully overwritten
        // before its time and content are filled in.
        holder.timeTv.setText(InfoTool.getYearMonthDayHourMinute(messageModel.getCreatedTime()));
        holder.contentTv.setText(messageModel.getContent());

        return view;
    }

    class ViewHolder {
        ImageView msgIv;
        TextView titleTv;
        TextView timeTv;
        TextView contentTv;
    }

}
