/*
 * Lists extra fees, each with its name, its amount in yuan and a delete control. Amounts are
 * converted from hundredths when a row is bound. The delete tap passes the row position to
 * DeleteCallback, and that callback owns removing the fee and refreshing the list.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.DeleteCallback;
import com.elvario.taoanwang.models.ExtraFee;
import com.elvario.taoanwang.tools.InfoTool;

import java.util.ArrayList;

public class ExtraFeeItemAdapter extends BaseAdapter {
    private static final String YUAN = "%s元";

    private ArrayList<ExtraFee> beansList;
    private LayoutInflater layoutInflater;

    private DeleteCallback deleteCallback;

    public ExtraFeeItemAdapter(Context context, ArrayList<ExtraFee> beansList, DeleteCallback deleteCallback) {
        this.beansList = beansList;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.deleteCallback = deleteCallback;
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public ExtraFee getItem(int position) {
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
        // Holder pattern: the three child views are found once per inflated row and reused from
        // the tag afterwards.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.extra_fee_item, null);

            holder.delView = convertView.findViewById(R.id.delView);
            holder.nameTv = convertView.findViewById(R.id.nameTv);
            holder.valueTv = convertView.findViewById(R.id.valueTv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ExtraFee bean = beansList.get(position);
        holder.nameTv.setText(bean.getName());

        // getPrice is treated as hundredths of a yuan. For example, 1250 becomes 12.5f, is
        // formatted by InfoTool.getPaymentString, and gets the yuan suffix from YUAN.
        float priceF = ((float) bean.getPrice()) / 100;
        holder.valueTv.setText(String.format(YUAN, InfoTool.getPaymentString(priceF)));

        holder.delView.setOnClickListener(null);

        // The listener is rebuilt on every bind, so a recycled row deletes the item it currently
        // shows.
        holder.delView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCallback.delete(position);
            }
        });

        return convertView;
    }

    class ViewHolder {
        View delView;
        TextView nameTv;
        TextView valueTv;
    }
}
