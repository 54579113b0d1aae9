/*
 * Binds a list of Lock entries to rows that show a name, an optional arrow and an optional price.
 * A lock with no children is treated as a leaf: its arrow is hidden and its row shows the onsite
 * and valuation prices, each divided by 100 before formatting. Locks with children show the arrow
 * and no price. Selected locks get a color_3C82FC background with white text, others a white
 * background with color_2D353A text, and rows are recycled through a ViewHolder stored in the view
 * tag.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.Lock;
import com.elvario.taoanwang.tools.InfoTool;

import java.util.ArrayList;

public class LockItemAdapter extends BaseAdapter {
    private ArrayList<Lock> beansList;

    private LayoutInflater layoutInflater;

    private int white;
    private int color_3C82FC;
    private int color_2D353A;
    /**
     * Filled with the onsite price and then the valuation price, in that order, and begins with a
     * space and an opening parenthesis.
     */
    private static final String GUESS_FORMAT = " (%s上门费+%s维修费)";

    public LockItemAdapter(Context context, ArrayList<Lock> beansList) {
        this.beansList = beansList;

        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Resources resources = context.getResources();
        white = resources.getColor(android.R.color.white);
        color_3C82FC = resources.getColor(R.color.color_3C82FC);
        color_2D353A = resources.getColor(R.color.color_2D353A);
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public Lock getItem(int position) {
        // Positions at or past the end return null.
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
            view = layoutInflater.inflate(R.layout.lock_type_arrow_item, null);

            holder.nameTv = view.findViewById(R.id.nameTv);
            holder.rightArrowIv = view.findViewById(R.id.rightArrowIv);
            holder.itemView = view.findViewById(R.id.itemView);
            holder.priceTv = view.findViewById(R.id.priceTv);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        Lock lock = beansList.get(position);
        // 最后一个锁，没有rightArrow
        if (lock.getChildren().size() == 0) {
            holder.rightArrowIv.setVisibility(android.view.View.GONE);
        } else {
            holder.rightArrowIv.setVisibility(android.view.View.VISIBLE);
        }

        // 名称
        holder.nameTv.setText(lock.getName());

        // 背景色字体色
        if (lock.isSelected()) {
            holder.itemView.setBackgroundColor(color_3C82FC);
            holder.nameTv.setTextColor(white);
            holder.priceTv.setTextColor(white);
        } else {
            holder.itemView.setBackgroundColor(white);
            holder.nameTv.setTextColor(color_2D353A);
            holder.priceTv.setTextColor(color_2D353A);
        }

        // price
        if (lock.getChildren().size() == 0) {
            // Example: an onsite price of 3000 and a valuation price of 5000 pass 30.0f and 50.0f
            // to getPaymentString.
            holder.priceTv.setText(String.format(GUESS_FORMAT, InfoTool.getPaymentString(lock.getOnsiteSetPrice() / 100f),
                    InfoTool.getPaymentString(lock.getValuationSetPrice() / 100f)));
        } else {
            // Clearing the text matters for recycled rows, which may still show a leaf's price.
            holder.priceTv.setText(null);
        }

        return view;
    }

    class ViewHolder {
        TextView nameTv;
        ImageView rightArrowIv;
        android.view.View itemView;
        TextView priceTv;
    }

}
