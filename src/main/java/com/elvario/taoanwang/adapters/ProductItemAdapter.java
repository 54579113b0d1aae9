/*
 * Binds Product records to list rows showing an image loaded by URI, the name, a sales count and a
 * price. A checkbox appears only when the adapter was built as editable. Prices are divided by 100
 * before display. Ticking the checkbox writes straight back to the Product through setChecked. The
 * caller's list therefore holds the selection state itself, and other code can read it from there.
 */
package com.elvario.taoanwang.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.models.Product;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;

public class ProductItemAdapter extends BaseAdapter{

    /**
     * Filled with the discount price, then the original price, both already divided by 100.
     */
    private static final String CURRENT_PRICE ="%s元 (原价 %s元)";

    private LayoutInflater layoutInflater;
    private ArrayList<Product> beansList;
    /**
     * When false the checkbox is hidden and its checked state is never refreshed from the product.
     */
    private boolean editable;

    /**
     * Filled with the raw value of getVolumeOfBusiness.
     */
    private static final String TOTAL_SALES ="成交量 %s";

    public ProductItemAdapter(Context context, ArrayList<Product> beansList, boolean editable) {
        this.beansList = beansList;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.editable=editable;
    }


    @Override
    public int getCount() {
        return beansList.size();
    }

    @Override
    public Product getItem(int position) {
        return position < beansList.size() ? beansList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder
    {
        SimpleDraweeView product_view;
        TextView product_name_tv;
        TextView product_sales_tv;
        TextView product_current_price_tv;
        CheckBox check_bx;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.product_item, null);

            viewHolder.product_view=convertView.findViewById(R.id.product_view);
            viewHolder.product_name_tv=convertView.findViewById(R.id.product_name_tv);
            viewHolder.product_sales_tv=convertView.findViewById(R.id.product_sales_tv);
            viewHolder.product_current_price_tv=convertView.findViewById(R.id.product_current_price_tv);
            viewHolder.check_bx=convertView.findViewById(R.id.check_bx);

            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
        }


        // Read directly from the list, so unlike getItem a position past the end throws here.
        final Product product=beansList.get(position);
        // The product URL must be a string Uri.parse can handle; the image view loads whatever it
        // names.
        viewHolder.product_view.setImageURI(Uri.parse(product.getUrl()));
        viewHolder.product_name_tv.setText(product.getName());
        viewHolder.product_sales_tv.setText(String.format(TOTAL_SALES,product.getVolumeOfBusiness()));

        if(product.getDiscountPrice()==null)
        {
            // Shows the bare number with no currency text, unlike the discount branch, which adds
            // the unit and the original price.
            viewHolder.product_current_price_tv.setText(""+product.getPrice()/100);
        }
        else
        {
            /**
             * 如果有折扣价格，那么竟显示折扣价格
             */
            viewHolder.product_current_price_tv.setText(String.format(CURRENT_PRICE,product.getDiscountPrice()/100,product.getPrice()/100));

        }


        viewHolder.check_bx.setOnCheckedChangeListener(null);
        // Installed before setChecked below, so the change event that setChecked fires on a
        // recycled row reaches this row's product, with the value it already holds, and not the
        // previous row's product.
        viewHolder.check_bx.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                product.setChecked(isChecked);
            }
        });
        if(editable)
        {
            viewHolder.check_bx.setVisibility(View.VISIBLE);
            viewHolder.check_bx.setChecked(product.isChecked());
        }
        else
        {
            // GONE rather than INVISIBLE, so the hidden box takes no space in the row.
            viewHolder.check_bx.setVisibility(View.GONE);
        }



        return convertView;
    }



}
