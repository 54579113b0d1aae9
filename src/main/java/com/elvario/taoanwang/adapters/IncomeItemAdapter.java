/*
 * Renders a list of BillDaySection entries as day rows. Each row shows the formatted date, the
 * day's signed total and a nested vertical list of that day's BillItem lines. getView reuses rows
 * through a ViewHolder kept in the view tag, then addLines clears and rebuilds the nested lines on
 * every bind. Amounts arrive as longs in hundredths and are divided by 100 before formatting.
 * Non-negative values get a leading plus and color_3C82FC; negative ones get color_FF854B.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.BillDaySection;
import com.elvario.taoanwang.models.BillItem;
import com.elvario.taoanwang.tools.DisplayUtil;
import com.elvario.taoanwang.tools.InfoTool;

import java.util.ArrayList;

public class IncomeItemAdapter extends BaseAdapter {
    private ArrayList<BillDaySection> beansList;
    private int color_3C82FC;
    private int color_FF854B;
    private int color_EE3134;

    /**
     * One LayoutParams instance, full width with a height of DisplayUtil.getRawPixel(context, 26),
     * is handed to every nested line view added in addLines.
     */
    private LinearLayout.LayoutParams layoutParams;
    private LayoutInflater layoutInflater;

    private static final String PLUS_YUAN = "+%s元";
    private static final String MINUS_YUAN = "%s元";

    public IncomeItemAdapter(Context context, ArrayList<BillDaySection> beansList) {
        this.beansList = beansList;

        color_3C82FC = context.getResources().getColor(R.color.color_3C82FC);
        color_FF854B = context.getResources().getColor(R.color.color_FF854B);
        color_EE3134 = context.getResources().getColor(R.color.color_EE3134);
        layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.getRawPixel(context, 26));
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public BillDaySection getItem(int position) {
        // Positions at or past the end give null instead of throwing; a negative position still
        // reaches ArrayList.get.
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
        // When there is no recycled row, inflate income_item and cache its three views in a
        // ViewHolder on the tag, so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.income_item, null);
            holder.dateTv = view.findViewById(R.id.dateTv);
            holder.dateTotalTv = view.findViewById(R.id.dateTotalTv);
            holder.contentView = view.findViewById(R.id.contentView);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        BillDaySection billDaySection = beansList.get(position);
        holder.dateTv.setText(InfoTool.getYearMonthDay(billDaySection.getTitle()));

        long money = billDaySection.getAmount();
        // Example: an amount of 12345 becomes 123.45f before it reaches getPaymentString, and a
        // zero amount takes the plus branch.
        String yuan = InfoTool.getPaymentString(money / 100f);
        int totalMoneyColor;
        String totalMoney;
        if (money >= 0) {
            totalMoneyColor = color_3C82FC;
            totalMoney = String.format(PLUS_YUAN, yuan);
        } else {
            // MINUS_YUAN adds no sign of its own, unlike PLUS_YUAN, so any minus shown comes from
            // the formatted number.
            totalMoneyColor = color_FF854B;
            totalMoney = String.format(MINUS_YUAN, yuan);
        }
        holder.dateTotalTv.setTextColor(totalMoneyColor);
        holder.dateTotalTv.setText(totalMoney);

        ArrayList<BillItem> billItems = billDaySection.getBills();

        addLines(holder.contentView, billItems);

        return view;
    }

    private void addLines(LinearLayout contentView, ArrayList<BillItem> lines) {
        // A recycled row still holds the previous day's lines, so clearing first keeps them from
        // showing next to the new ones.
        contentView.removeAllViews();
        for (BillItem line : lines) {
            // Each bill line is inflated fresh on every bind; none are reused across calls.
            android.view.View lineView = layoutInflater.inflate(R.layout.income_sub_item, null);
            TextView subTimeTv = lineView.findViewById(R.id.subTimeTv);
            TextView typeTv = lineView.findViewById(R.id.typeTv);
            TextView subPriceTv = lineView.findViewById(R.id.subPriceTv);

            subTimeTv.setText(InfoTool.getHourMinute(line.getCreatedTime()));
            typeTv.setText(line.getBody());
            // 显示value
            long money = line.getAmount();
            String yuan = InfoTool.getPaymentString(money / 100f);
            if (money >= 0) {
                subPriceTv.setText(String.format(PLUS_YUAN, yuan));
            } else {
                subPriceTv.setText(String.format(MINUS_YUAN, yuan));
            }
            // 驳回、退款、取消的记录变色
            if (line.getState().equals("rejected") || line.getState().equals("withdraw_rejected")
                    || line.getState().equals("refund") || line.getState().equals("withdraw_cancelled")) {
                // Only the four listed states change this color; other lines keep the text color
                // from the freshly inflated income_sub_item layout.
                subPriceTv.setTextColor(color_EE3134);
            }
            contentView.addView(lineView, layoutParams);
        }

    }

    /**
     * Caches a day row's views so a recycled row can be rebound without looking them up again.
     */
    class ViewHolder {
        TextView dateTv;
        TextView dateTotalTv;
        LinearLayout contentView;
    }
}
