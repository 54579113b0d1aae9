/*
 * Backs an editable grid of order photos. A MediaFile with a URL shows its image and a delete
 * icon, while one with a null URL shows an add placeholder without a delete icon. Tapping delete
 * only reports the row position to the DeleteCallback, and the adapter removes nothing itself.
 * When the state is "finished", delete icons stay hidden on every cell, and all cells share one
 * itemWidth-square LayoutParams with top and right margins of DisplayUtil.getRawPixel(context,
 * 10).
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.DeleteCallback;
import com.elvario.taoanwang.models.MediaFile;
import com.elvario.taoanwang.tools.DisplayUtil;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class OrderPicEditItemAdapter extends BaseAdapter {
    private ArrayList<MediaFile> beansList;
    /**
     * Shared by every cell, so a change to it affects all of them at once.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private LayoutInflater layoutInflater;
    private DeleteCallback deleteCallback;
    /**
     * Compared with "finished" on each bind; any other value leaves delete icons to the URL rule.
     */
    private String state;

    public OrderPicEditItemAdapter(Context context, ArrayList<MediaFile> beansList, int itemWidth, DeleteCallback deleteCallback, String state) {
        int margin = DisplayUtil.getRawPixel(context, 10);
        layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
        layoutParams.topMargin = margin;
        layoutParams.rightMargin = margin;

        this.beansList = beansList;
        this.deleteCallback = deleteCallback;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.state = state;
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
        android.view.View view;
        if (convertView == null) {
            holder = new ViewHolder();
            view = layoutInflater.inflate(R.layout.order_pic_edit_item, null);
            holder.picView = view.findViewById(R.id.picView);
            holder.delIv = view.findViewById(R.id.delIv);

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        holder.picView.setLayoutParams(layoutParams);

        MediaFile mediaFile = beansList.get(position);
        displayImage(holder.picView, holder.delIv, mediaFile, position);

        return view;
    }

    private void displayImage(SimpleDraweeView picView, ImageView delIv, MediaFile mediaFile, final int position) {
        if (mediaFile.getUrl() == null) {
            picView.setImageResource(R.mipmap.add);
            delIv.setVisibility(View.GONE);
            // Clearing the listener stops a recycled cell that once held a photo from still firing
            // delete for this placeholder.
            delIv.setOnClickListener(null);
        } else {
            Uri uri = Uri.parse(mediaFile.getUrl());
            picView.setImageURI(uri);
            delIv.setVisibility(View.VISIBLE);
            delIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured per bind, so the callback gets the index this cell
                    // showed when it was last bound.
                    deleteCallback.delete(position);
                }
            });
        }

        // Checked after the URL branch so it overrides the visibility set there; the listener
        // stays attached, but a GONE icon cannot be tapped.
        if (state.equals("finished")) {
            delIv.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        SimpleDraweeView picView;
        ImageView delIv;
    }

}
