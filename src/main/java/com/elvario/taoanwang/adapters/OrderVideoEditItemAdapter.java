/*
 * Backs an editable grid of order videos using the photo edit cell layout. A MediaFile with a null
 * URL shows an add placeholder with no delete icon, while one with a URL shows a fixed video icon
 * and a delete icon. The URL itself is never loaded, only tested for null. Tapping delete passes
 * the row position to deleteVideo, the adapter removes nothing itself, and a state of "finished"
 * hides delete icons on every cell.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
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

public class OrderVideoEditItemAdapter extends BaseAdapter {
    private ArrayList<MediaFile> beansList;
    /**
     * One instance is shared by all cells: itemWidth square, with top and right margins of
     * DisplayUtil.getRawPixel(context, 10).
     */
    private RelativeLayout.LayoutParams layoutParams;
    private LayoutInflater layoutInflater;
    private DeleteCallback deleteVideo;
    private String state;

    public OrderVideoEditItemAdapter(Context context, ArrayList<MediaFile> beansList, int itemWidth, DeleteCallback deleteVideo, String state) {
        int margin = DisplayUtil.getRawPixel(context, 10);
        layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
        layoutParams.topMargin = margin;
        layoutParams.rightMargin = margin;
        this.beansList = beansList;
        this.deleteVideo = deleteVideo;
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

        // Reapplied on each bind so every cell, new or recycled, carries the shared square size
        // and margins.
        holder.picView.setLayoutParams(layoutParams);

        MediaFile mediaFile = beansList.get(position);
        displayImage(holder.picView, holder.delIv, mediaFile, position);

        return view;
    }

    private void displayImage(SimpleDraweeView picView, ImageView delIv, MediaFile mediaFile, final int position) {
        if (mediaFile.getUrl() == null) {
            picView.setImageResource(R.mipmap.add);
            delIv.setVisibility(View.GONE);
            // Dropping the listener keeps a recycled video cell from firing delete through this
            // placeholder.
            delIv.setOnClickListener(null);
        } else {
            picView.setImageResource(R.mipmap.video);
            delIv.setVisibility(View.VISIBLE);
            delIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only reports the position captured at bind time.
                    deleteVideo.delete(position);
                }
            });
        }

        // Runs after the URL branch, so it overrides a delete icon made visible there.
        if (state.equals("finished")) {
            delIv.setVisibility(View.GONE);
        }
    }

    class ViewHolder {
        SimpleDraweeView picView;
        ImageView delIv;
    }

}
