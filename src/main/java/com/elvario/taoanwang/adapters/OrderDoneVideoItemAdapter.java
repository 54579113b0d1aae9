/*
 * Shows one square cell per MediaFile, but every cell displays the same video drawable loaded once
 * in the constructor. The list only sets how many cells there are. Cells are recycled through a
 * ViewHolder on the view's tag.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.MediaFile;

import java.util.ArrayList;

public class OrderDoneVideoItemAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Drawable drawable;
    private ArrayList<MediaFile> beansList;
    private int itemWidth;

    public OrderDoneVideoItemAdapter(Context context, ArrayList<MediaFile> beansList, int itemWidth) {
        // Loaded once here and set as the background of every cell, rather than fetched per item.
        drawable = context.getResources().getDrawable(R.mipmap.video);
        this.itemWidth = itemWidth;
        this.beansList = beansList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public MediaFile getItem(int position) {
        return position < beansList.size() ? beansList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        ViewHolder holder;
        // The incoming convertView is reused as the returned view instead of being copied into a
        // separate local.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.order_video_item, null);
            holder.picView = convertView.findViewById(R.id.picView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each bind builds a fresh itemWidth by itemWidth LayoutParams, which keeps the cell
        // square.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
        holder.picView.setLayoutParams(layoutParams);

        displayImage(holder.picView);

        return convertView;
    }

    /**
     * Ignores the item entirely; the icon is applied as the view background, not as its image.
     */
    private void displayImage(ImageView picView) {
        picView.setBackground(drawable);
    }

    class ViewHolder {
        ImageView picView;
    }
}
