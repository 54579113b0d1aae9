/*
 * Shows ImageFile pictures as square thumbnails: each row's SimpleDraweeView is sized itemWidth by
 * itemWidth and loaded from the file's URL parsed as a Uri. Rows are reused through a ViewHolder
 * held in the view tag.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.ImageFile;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class OrderPicItemAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private ArrayList<ImageFile> beansList;
    private int itemWidth;
    /**
     * itemWidth is a pixel size used for both dimensions, so every thumbnail is square.
     */
    public OrderPicItemAdapter(Context context, ArrayList<ImageFile> beansList, int itemWidth) {
        this.itemWidth = itemWidth;
        this.beansList = beansList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public ImageFile getItem(int position) {
        // Positions at or past the end yield null rather than an exception.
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
            view = layoutInflater.inflate(R.layout.order_pic_item, null);
            holder.picView = view.findViewById(R.id.picView);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // 缩略图
        String picUrl = beansList.get(position).getUrl();

        // A fresh LayoutParams per bind gives each thumbnail its own instance.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemWidth);
        holder.picView.setLayoutParams(layoutParams);

        displayImage(holder.picView, picUrl);

        return view;
    }

    private void displayImage(SimpleDraweeView picView, String picUrl) {
        // Fetching and showing the image from this Uri is handled by the SimpleDraweeView.
        Uri uri = Uri.parse(picUrl);
        picView.setImageURI(uri);
    }

    class ViewHolder {
        SimpleDraweeView picView;
    }
}
