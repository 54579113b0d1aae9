/*
 * Shows one logo per string in the list, passing each string unchanged to the image view as a URI
 * to load. Rows are inflated once and recycled through a ViewHolder stored in the view tag.
 * getItem returns null instead of throwing for positions past the end.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elvario.taoanwang.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class TestBankCardLogoAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private ArrayList<String> beansList;

    public TestBankCardLogoAdapter(Context context, ArrayList<String> beansList)
    {
        this.beansList = beansList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public String getItem(int position) {
        return position < beansList.size() ? beansList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder
    {
        SimpleDraweeView logoView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the root's layout_ attributes get no parent to apply
            // them.
            convertView = layoutInflater.inflate(R.layout.bank_card_item, null);

            viewHolder.logoView=convertView.findViewById(R.id.logoView);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }


        // Read directly, so a position past the end throws here even though getItem would return
        // null.
        String item=beansList.get(position);
        // Set on every bind, so a recycled row always switches to its current entry's image.
        viewHolder.logoView.setImageURI(item);

        return convertView;
    }


}
