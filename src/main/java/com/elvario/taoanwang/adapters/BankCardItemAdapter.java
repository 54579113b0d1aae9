/*
 * Binds bank accounts to list rows showing the bank logo, the bank name with the last four account
 * characters, and a delete control. The account whose id equals the bound card id is drawn in the
 * highlight color, and all others in the normal color. The adapter never removes anything itself.
 * A delete tap reports the row position to DeleteCallback, which owns changing the list and
 * refreshing the view.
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
import com.elvario.taoanwang.models.BankAccount;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class BankCardItemAdapter extends BaseAdapter {
    private static final String KUO_HAO = "%s（%s）";

    private ArrayList<BankAccount> beansList;
    private LayoutInflater layoutInflater;

    /**
     * Read once in the constructor, so a later change of the bound card shows only after a new
     * adapter is built.
     */
    private int bindCardId;

    private int color_3C82FC;
    private int color_2D353A;

    private DeleteCallback deleteCallback;

    public BankCardItemAdapter(Context context, ArrayList<BankAccount> beansList, DeleteCallback deleteCallback) {
        this.beansList = beansList;
        bindCardId = SharedPreferenceTool.getBindCardId(context);
        this.deleteCallback = deleteCallback;
        color_3C82FC = context.getResources().getColor(R.color.color_3C82FC);
        color_2D353A = context.getResources().getColor(R.color.color_2D353A);
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public BankAccount getItem(int position) {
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
        // Holder pattern: child views are looked up once, when the row is first inflated, and kept
        // in the tag. Recycled rows reuse them.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.bank_card_item, null);

            holder.delView = convertView.findViewById(R.id.delView);
            holder.logoView = convertView.findViewById(R.id.logoView);
            holder.nameAndCardIdTv = convertView.findViewById(R.id.nameAndCardIdTv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        BankAccount bean = beansList.get(position);
        holder.logoView.setImageURI(bean.getBankLogoUrl());

        // Requires an account of at least four characters. For example, a 16-character account
        // gives substring(12), its last four characters, shown as "name（1234）" using the
        // full-width brackets of KUO_HAO.
        int len = bean.getAccount().length();
        String last4 = bean.getAccount().substring(len - 4);
        holder.nameAndCardIdTv.setText(String.format(KUO_HAO, bean.getBankName(), last4));

        if (bean.getId() == bindCardId) {
            holder.nameAndCardIdTv.setTextColor(color_3C82FC);
        } else {
            holder.nameAndCardIdTv.setTextColor(color_2D353A);
        }

        holder.delView.setOnClickListener(null);

        // The listener is rebuilt on every bind, so a recycled row reports the position it shows
        // now rather than the one it was first created for.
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
        SimpleDraweeView logoView;
        TextView nameAndCardIdTv;
    }
}
