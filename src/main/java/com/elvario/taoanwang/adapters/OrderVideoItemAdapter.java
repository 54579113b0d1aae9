/*
 * Supplies a list or grid with one square cell per VideoFile, each showing the same video icon
 * rather than anything read from the file itself. The constructor loads the icon once and every
 * cell reuses it. getView recycles cells through a ViewHolder kept in the view tag and resizes the
 * picture to itemWidth by itemWidth on every bind.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.VideoFile;

import java.util.ArrayList;

public class OrderVideoItemAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private ArrayList<VideoFile> beansList;
    private Drawable drawable;
    private int itemWidth;

    public OrderVideoItemAdapter(Context context, ArrayList<VideoFile> beansList,int itemWidth)
    {
        // Loaded once here so each cell shares this one Drawable instead of reading the resource
        // per row.
        drawable=context.getResources().getDrawable(R.mipmap.video);
        this.itemWidth=itemWidth;
        this.beansList = beansList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public VideoFile getItem(int position) {
        // Returns null rather than throwing for a position past the end; a negative position still
        // reaches ArrayList.get and throws.
        return position < beansList.size() ? beansList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder
    {
        ImageView picView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            // Inflated with a null parent, so the layout's root keeps no layout_ attributes from a
            // parent.
            convertView = layoutInflater.inflate(R.layout.order_video_item, null);

            viewHolder.picView = convertView.findViewById(R.id.picView);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Applied on every bind, not only on inflation, so a recycled cell also takes the current
        // itemWidth.
        RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(itemWidth,itemWidth);
        viewHolder.picView.setLayoutParams(lp);

        displayImage(viewHolder.picView);


        return convertView;
    }

    private void displayImage(final ImageView picView)
    {
        picView.setBackground(drawable);
    }

}
