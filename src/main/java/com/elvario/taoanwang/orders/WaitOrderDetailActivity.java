/*
 * Shows the details of one work order fetched from the API. initView reads the order id from the
 * launching Intent, and loadDetail shows a progress dialog and requests the order with the stored
 * access token. Each callback hops to the UI thread and dismisses the shared progressDialog. It
 * then shows a toast on error, or an alert whose OK button logs out on an auth error, or fills the
 * three page sections through initOrder. Rows are reusable layouts holding titleTv and valueTv.
 * The address row starts navigation, the phone icon dials, and picture grids open ZoomActivity
 * with the tapped image URL.
 */
package com.elvario.taoanwang.orders;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.ZoomActivity;
import com.elvario.taoanwang.adapters.OrderPicItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.WorkOrderDetailContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.ImageFile;
import com.elvario.taoanwang.models.WorkOrderDetail;
import com.elvario.taoanwang.models.WorkOrderDetailContent;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.CallTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.DisplayUtil;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.MapUtil;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.MyGridView;

import java.util.ArrayList;
import java.util.HashMap;

public class WaitOrderDetailActivity extends BaseTitleActivity {
    /**
     * The first placeholder is the onsite fee and the second is the repair fee, the order in which
     * setPart3 passes them.
     */
    private final static String GUESS_FORMAT = "(%s上门费+%s维修费)";
    private final static String PRICE_FORMAT = "%s元";

    /**
     * Created on the first load and reused on later loads. Every callback path dismisses it before
     * touching other views.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // Falls back to -1 when the Intent has no ORDER_ID extra, and that value is still passed
        // to loadDetail and sent in the request.
        final int orderId = getIntent().getIntExtra("ORDER_ID", -1);
        loadDetail(orderId);

    }

    /**
     * Reached only from onResponse, on the UI thread after the dialog is dismissed. order must be
     * non-null because every part dereferences it.
     */
    private void initOrder(final WorkOrderDetail order) {
        setPart1(order);
        setPart2(order);
        setPart3(order);
    }

    private void loadDetail(int orderId) {
        // Later calls show the existing dialog again instead of stacking a new one.
        if (progressDialog == null)
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        else
            progressDialog.show();
        HashMap<String, String> headers = new HashMap<>();
        // The token is read from shared preferences on each load and sent as the X-Auth-Token
        // request header.
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getOrderDetail(headers, orderId, new WorkOrderDetailContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                // The callback may arrive off the main thread, so dialog and toast work is posted
                // through MainLooperTool.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(WaitOrderDetailActivity.this,errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The alert's only button logs the user out through TakeOrdersTool, ending
                        // this session rather than retrying.
                        DialogTool.getOKAlertDialog(WaitOrderDetailActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TakeOrdersTool.logOut(WaitOrderDetailActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(final WorkOrderDetailContent response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // response.getData() supplies the WorkOrderDetail that all three sections
                        // read.
                        initOrder(response.getData());
                    }
                });
            }
        });

    }

    private void setPart1(final WorkOrderDetail order) {
        setDetailLine(R.id.orderIdView, "订单号", order.getNo());
        // businessType 1 shows 普通, and every other value, including 0, shows 客服单.
        setDetailLine(R.id.orderType, "订单类型", order.getBusinessType() == 1 ? "普通" : "客服单");
        setDetailLine(R.id.orderUserNameView, "联系人", order.getCustomerName());
        setDetailArrow(R.id.orderUserAddressView, "下单地址", order);
        setDetailPhone(R.id.orderUserPhoneView, "联系电话", order);
        setOrderPics(R.id.orderPicTitleView, R.id.userPicGridView, "用户传图", 0, order);
        setOrderMessage(R.id.userMessageTitleView, R.id.userMessageTv, "用户留言", order);
    }

    private void setPart2(final WorkOrderDetail order) {
        // Only businessType 1 shows the creator's name; other orders show the fixed label 客服.
        setDetailLine(R.id.orderUserNameView2, "下单人", order.getBusinessType() == 1 ? order.getCreatedByName() : "客服");
        setDetailLine(R.id.orderTimeView, "下单时间", InfoTool.getYearMonthDayHourMinute(order.getCreatedTime()));
        // Builds "categoryType - parentCategory(category)"; for example, parts A, B and C give "A
        // - B(C)".
        setDetailLine(R.id.lockTypeView, "锁类型", order.getCategoryType() + " - " + order.getProductParentCategory() + "(" + order.getProductCategory() + ")");
        setOrderPics(R.id.orderLockTitleView, R.id.lockPicGridView, "钥匙类型", 1, order);
    }

    private void setPart3(final WorkOrderDetail order) {
        TextView price = findViewById(R.id.priceTv);
        TextView yuGu = findViewById(R.id.yuGuTv);
        // Prices arrive in cents and are divided by 100.0f before formatting. For example, 12500
        // becomes 125.0, is formatted by getPaymentString, then has 元 appended.
        price.setText(String.format(PRICE_FORMAT, InfoTool.getPaymentString(order.getTotalSetPrice() / 100.0f)));
        // The onsite and service prices are converted the same way. The total above is read from
        // its own field, not summed from these two.
        yuGu.setText(String.format(GUESS_FORMAT, InfoTool.getPaymentString(order.getOnsiteSetPrice() / 100.0f), InfoTool.getPaymentString(order.getServiceSetPrice() / 100.0f)));
    }

    @Override
    protected int getLayOutId() {
        return R.layout.wait_order_detail;
    }

    @Override
    protected String getMyTitle() {
        return "订单详情";
    }

    /**
     * The row at resId must contain titleTv and valueTv. Searching inside the row keeps rows that
     * share these child ids apart.
     */
    private void setDetailLine(int resId, String title, String value) {
        View line = findViewById(resId);
        ((TextView) line.findViewById(R.id.titleTv)).setText(title);
        ((TextView) line.findViewById(R.id.valueTv)).setText(value);
    }

    private void setDetailArrow(int resId, String title, final WorkOrderDetail order) {
        View line = findViewById(resId);
        ((TextView) line.findViewById(R.id.titleTv)).setText(title);
        ((TextView) line.findViewById(R.id.valueTv)).setText(order.getAddress());
        // A tap anywhere on the row starts navigation to the order's latitude, longitude and
        // address.
        line.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapUtil.startNav(WaitOrderDetailActivity.this, order.getLat(), order.getLng(), order.getAddress());
            }
        });
    }

    private void setDetailPhone(int resId, String title, final WorkOrderDetail order) {
        View line = findViewById(resId);
        ((TextView) line.findViewById(R.id.titleTv)).setText(title);
        ((TextView) line.findViewById(R.id.valueTv)).setText(order.getCustomerTelephone());
        // Only the phoneView child dials, so tapping the rest of the row does nothing.
        line.findViewById(R.id.phoneView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallTool.call(WaitOrderDetailActivity.this, order.getCustomerTelephone());
            }
        });
    }

    /**
     * type 0 collects up to five user image URLs in order 1 to 5, skipping empty ones. type 1
     * collects the single category icon. Any other type leaves the list empty, which hides the
     * title and grid.
     */
    private void setOrderPics(int resId, int gridViewId, String title, int type, final WorkOrderDetail order) {
        View line = findViewById(resId);
        final MyGridView picGridView = findViewById(gridViewId);
        final ArrayList<ImageFile> images = new ArrayList<>();
        if (type == 0) {
            if (!TextUtils.isEmpty(order.getImage1Url())) {
                images.add(new ImageFile(order.getImage1Url()));
            }
            if (!TextUtils.isEmpty(order.getImage2Url())) {
                images.add(new ImageFile(order.getImage2Url()));
            }
            if (!TextUtils.isEmpty(order.getImage3Url())) {
                images.add(new ImageFile(order.getImage3Url()));
            }
            if (!TextUtils.isEmpty(order.getImage4Url())) {
                images.add(new ImageFile(order.getImage4Url()));
            }
            if (!TextUtils.isEmpty(order.getImage5Url())) {
                images.add(new ImageFile(order.getImage5Url()));
            }
        } else if (type == 1) {
            if (!TextUtils.isEmpty(order.getProductCategoryIconUrl())) {
                images.add(new ImageFile(order.getProductCategoryIconUrl()));
            }
        }

        // if no order pics , hide.
        if (images.size() == 0) {
            line.setVisibility(View.GONE);
            picGridView.setVisibility(View.GONE);
            // For user pictures, the separator before the lock section is hidden too.
            if (type == 0)
                findViewById(R.id.orderLockSepView).setVisibility(View.GONE);
            return;
        }
        ((TextView) line.findViewById(R.id.titleTv)).setText(title);
        // The row's own separator is hidden once a grid follows it.
        line.findViewById(R.id.sepView).setVisibility(View.GONE);

// calculate GridView item size
        int itemSize = (int) ((DisplayUtil.getScreenWidthHeight(this)[0] - DisplayUtil.getRawPixel(this, 60.0f)) / 3.0f);

        // The item size divides the screen width, less getRawPixel(60), over three columns. For
        // example, a width of 1080 and a margin of 180 give items of 300.
        OrderPicItemAdapter adapter = new OrderPicItemAdapter(getApplicationContext(), images, itemSize);
        picGridView.setAdapter(adapter);
        picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WaitOrderDetailActivity.this, ZoomActivity.class);
                // position indexes the same images list given to the adapter, so the tapped cell
                // maps to its URL.
                intent.putExtra("URL", images.get(position).getUrl());
                startActivity(intent);
            }
        });
    }

    private void setOrderMessage(int resId, int textViewId, String title, final WorkOrderDetail order) {
        View line = findViewById(resId);
        ((TextView) line.findViewById(R.id.titleTv)).setText(title);
        // Unlike the picture rows, this section is never hidden. The text view shows the customer
        // comments even when there are none.
        line.findViewById(R.id.sepView).setVisibility(View.GONE);
        ((TextView) findViewById(textViewId)).setText(order.getCustomerComments());

    }


}
