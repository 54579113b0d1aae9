/*
 * Shows each QRPayType's title as a single text row, in list order, using the choose_pay_item
 * layout. The caller's list is stored, not copied, so later changes to it appear after
 * notifyDataSetChanged.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.QRPayType;

import java.util.List;

public class ChoosePayTypeAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<QRPayType> mList;

    public ChoosePayTypeAdapter(Context context, List<QRPayType> mList) {
        this.context = context;
        this.mList = mList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // There is no bounds guard here, so List.get throws IndexOutOfBoundsException for a
        // position outside the list.
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Holder pattern: the text view is found once per inflated row and reused through the tag
        // when the row is recycled.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.choose_pay_item,
                    null);
            holder.content = (TextView) convertView
                    .findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.content.setText(mList.get(position).getTitle());
        return convertView;
    }

    class ViewHolder {
        TextView content;
    }
}
