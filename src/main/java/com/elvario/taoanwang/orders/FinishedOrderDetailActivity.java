/*
 * Shows a read-only detail screen for a finished work order. initView sizes the grid cells and
 * prepares an inflater, then loadDetail fetches the order whose id came in the launching intent,
 * sending the stored access token as a header. Each callback switches to the main thread,
 * dismisses the shared progress dialog and then shows a toast, shows a logout alert, or hands the
 * order to initOrder, which fills seven layout sections in turn. Media sections without files are
 * hidden, image taps open ZoomActivity with the file URL, and video taps hand the URL to the
 * system with ACTION_VIEW.
 */
package com.elvario.taoanwang.orders;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.ZoomActivity;
import com.elvario.taoanwang.adapters.OrderDonePicItemAdapter;
import com.elvario.taoanwang.adapters.OrderDoneVideoItemAdapter;
import com.elvario.taoanwang.adapters.OrderPicItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.WorkOrderDetailContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.Attachment;
import com.elvario.taoanwang.models.ExtraFee;
import com.elvario.taoanwang.models.ImageFile;
import com.elvario.taoanwang.models.MediaFile;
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

public class FinishedOrderDetailActivity extends BaseTitleActivity {

    /**
     * Appends the yuan sign to an amount already formatted by InfoTool.getPaymentString.
     */
    private static final String PRICE_FORMAT = "%s元";
    /**
     * Takes three amounts in order: the total, the on-site fee and the repair fee.
     */
    private static final String NORMAL_GUESS_FORMAT = "%s元（%s上门费+%s维修费）";

    @Override
    protected void goBack() {
        finish();
    }

    private LayoutInflater layoutInflater;
    private int itemWidth;

    @Override
    protected void initView() {
        // Cell width for the three-column grids: screen width minus the pixel value getRawPixel
        // gives for 60, split into three with integer division. For example, a width of 1080 and
        // an offset of 180 give (1080 - 180) / 3 = 300.
        itemWidth = (DisplayUtil.getScreenWidthHeight(FinishedOrderDetailActivity.this)[0] - DisplayUtil.getRawPixel(FinishedOrderDetailActivity.this, 60)) / 3;
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // If the intent has no ORDER_ID extra, -1 is passed and still sent to the API.
        loadDetail(getIntent().getIntExtra("ORDER_ID", -1));

    }

    private ProgressDialog progressDialog;

    private void loadDetail(int orderId) {
        // The dialog is created once and then reused, so repeated loads do not stack dialogs;
        // every callback path dismisses this same instance.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }

        HashMap<String, String> header = new HashMap<>();
        // The order API authenticates with the token saved in shared preferences.
        header.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));

        ApiTool.getOrderDetail(header, orderId, new WorkOrderDetailContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                // View work from the callback is routed through runOnUI so the dialog and toast
                // are touched on the main thread.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(FinishedOrderDetailActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The only button logs the user out, so an auth failure always ends the
                        // session once it is acknowledged.
                        DialogTool.getOKAlertDialog(FinishedOrderDetailActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(FinishedOrderDetailActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(final WorkOrderDetailContent response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // The data payload goes to initOrder without a null check.
                        WorkOrderDetail order = response.getData();
                        initOrder(order);
                    }
                });
            }
        });
    }


    @Override
    protected int getLayOutId() {
        return R.layout.finished_order_detail;
    }

    @Override
    protected String getMyTitle() {
        return "订单详情";
    }

    /**
     * Each part writes only to its own views, so the order of these calls does not change the
     * result; all seven run on every successful load.
     */
    private void initOrder(final WorkOrderDetail order) {
        setPart1(order);
        setPart2(order);
        setPart3(order);
        setPart4(order);
        setPart5(order);
        setPart6(order);
        setPart7(order);
    }

    private void setPart1(final WorkOrderDetail order) {
        setDetailLine(R.id.orderIdView, "订单号", order.getNo());
        // A business type of 1 shows as a normal order, and any other value shows as a
        // customer-service order.
        setDetailLine(R.id.orderType, "订单类型", order.getBusinessType() == 1 ? "普通" : "客服单");
        setDetailLine(R.id.orderUserNameView, "联系人", order.getCustomerName());
        setDetailArrow(R.id.orderUserAddressView, "下单地址", order);
        setDetailPhone(R.id.orderUserPhoneView, "联系电话", order);
        // Type 0 selects the user's uploaded images, image1 to image5.
        setOrderPics(R.id.orderPicTitleView, R.id.userPicGridView, "用户传图", 0, order);
        setOrderMessage(R.id.userMessageTitleView, R.id.userMessageTv, "用户留言", order);
    }

    private void setPart2(WorkOrderDetail order) {
        // Only normal orders show the creator's name; any other type shows the customer-service
        // label.
        setDetailLine(R.id.orderUserNameView2, "下单人", order.getBusinessType() == 1 ? order.getCreatedByName() : "客服");
        setDetailLine(R.id.orderTimeView, "下单时间", InfoTool.getYearMonthDayHourMinute(order.getCreatedTime()));
        // Builds a label such as "A - B(C)" from category type, parent category and category; a
        // null part is printed as the text "null".
        setDetailLine(R.id.lockTypeView, "锁类型", order.getCategoryType() + " - " + order.getProductParentCategory() + "(" + order.getProductCategory() + ")");
        setOrderPics(R.id.orderLockTitleView, R.id.lockPicGridView, "钥匙类型", 1, order);
    }

    private void setPart3(WorkOrderDetail order) {
        View priceExtraFeeView = findViewById(R.id.priceExtraFeeView);
        // The price block is always shown; the edit view for extra fees is hidden in both branches
        // because this screen is read-only.
        priceExtraFeeView.setVisibility(View.VISIBLE);
        ArrayList<ExtraFee> extraFees = order.getExtraServiceItems();
        final LinearLayout extraFeeView = priceExtraFeeView.findViewById(R.id.extraFeeView);
        View editExtraFeeView = priceExtraFeeView.findViewById(R.id.editExtraFeeView);
        if (extraFees != null && extraFees.size() > 0) {
            extraFeeView.setVisibility(View.VISIBLE);
            editExtraFeeView.setVisibility(View.GONE);
            int height = DisplayUtil.getRawPixel(getApplicationContext(), 54);
            int margin = DisplayUtil.getRawPixel(getApplicationContext(), 5);
            for (int i = 0; i < extraFees.size(); i++) {
                LinearLayout.LayoutParams extraFeeViewParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        height);
                // Every row but the last gets a bottom margin; with three fees, rows 0 and 1 are
                // spaced and row 2 sits flush.
                if (i != extraFees.size() - 1) {
                    extraFeeViewParam.bottomMargin = margin;
                }

                // Inflated with no parent, so the row takes its size from the params passed to
                // addView: full width and the fixed 54-based height.
                View extraFeeItemView = layoutInflater.inflate(R.layout.extra_group, null);
                extraFeeView.addView(extraFeeItemView, extraFeeViewParam);

                TextView nameTv = extraFeeItemView.findViewById(R.id.nameTv);
                TextView valueTv = extraFeeItemView.findViewById(R.id.valueTv);

                ExtraFee extraFee = extraFees.get(i);
                nameTv.setText(extraFee.getName());
                // Prices are stored in hundredths; the cast to float comes before dividing, so
                // 2550 becomes 25.5 rather than being truncated to 25.
                valueTv.setText(String.format(PRICE_FORMAT, InfoTool.getPaymentString((float) extraFee.getPrice() / 100)));
            }
        } else {
            extraFeeView.setVisibility(View.GONE);
            editExtraFeeView.setVisibility(View.GONE);
        }

        TextView totalPriceTv = priceExtraFeeView.findViewById(R.id.totalPriceTv);
        TextView openLockPriceTv = priceExtraFeeView.findViewById(R.id.openLockPriceTv);
        totalPriceTv.setText(String.format(PRICE_FORMAT, InfoTool.getPaymentString((float) order.getTotalSetPrice() / 100)));
        long onsite = order.getOnsiteSetPrice();
        long repair = order.getServiceSetPrice();
        // This total is summed locally from the two parts and is separate from getTotalSetPrice
        // shown above. For example, onsite 3000 and repair 5000 give 8000, and the line receives
        // 80.0, 30.0 and 50.0.
        float total = onsite + repair;

        openLockPriceTv.setText(String.format(NORMAL_GUESS_FORMAT, InfoTool.getPaymentString(total / 100), InfoTool.getPaymentString((float) onsite / 100), InfoTool.getPaymentString((float) repair / 100)));
    }

    /**
     * Returns the getFiles result of the first attachment whose type equals the given string, or a
     * new empty list when there are no attachments or none match. Callers still check for null
     * because getFiles itself may return null.
     */
    private ArrayList<MediaFile> getMediaFiles(WorkOrderDetail order, String type) {
        ArrayList<Attachment> attachments = order.getAttachments();
        if (attachments == null || attachments.size() == 0) {
            return new ArrayList<>();
        }

        for (Attachment attachment : attachments) {
            if (attachment.getType().equals(type)) {
                return attachment.getFiles();
            }
        }

        return new ArrayList<>();
    }

    /**
     * Section for the photos taken when work starts, found under the startWork attachment type.
     */
    private void setPart4(WorkOrderDetail order) {
        final ArrayList<MediaFile> startLockImages = getMediaFiles(order, "startWork");
        // With no files, the whole section is hidden and no adapter or listener is set.
        if (startLockImages == null || startLockImages.size() == 0) {
            findViewById(R.id.startLockView).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.startLockView).setVisibility(View.VISIBLE);

        View startLockTitleView = findViewById(R.id.startLockTitleView);
        TextView startLockTitleTv = startLockTitleView.findViewById(R.id.titleTv);
        startLockTitleTv.setText("开工拍摄锁图");
        // Each section title shares a row layout whose separator is hidden here.
        startLockTitleView.findViewById(R.id.sepView).setVisibility(View.GONE);

        MyGridView startLockGridView = findViewById(R.id.startLockGridView);
        startLockGridView.setAdapter(new OrderDonePicItemAdapter(getApplicationContext(), startLockImages, itemWidth));
        startLockGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent zoomActivity = new Intent(FinishedOrderDetailActivity.this, ZoomActivity.class);
                // The grid position indexes the same list given to the adapter, so the tapped cell
                // maps to its file.
                zoomActivity.putExtra("URL", startLockImages.get(position).getUrl());
                startActivity(zoomActivity);
            }
        });
    }

    private void setPart5(WorkOrderDetail order) {
        // Videos come from the workConfirm attachment and use the video adapter instead of the
        // picture adapter.
        final ArrayList<MediaFile> lockVideos = getMediaFiles(order, "workConfirm");
        if (lockVideos == null || lockVideos.size() == 0) {
            findViewById(R.id.destroyLockView).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.destroyLockView).setVisibility(View.VISIBLE);

        View destroyLockTitleView = findViewById(R.id.destroyLockTitleView);
        TextView destroyLockTitleTv = destroyLockTitleView.findViewById(R.id.titleTv);
        destroyLockTitleTv.setText("破坏锁具摄像");
        destroyLockTitleView.findViewById(R.id.sepView).setVisibility(View.GONE);

        MyGridView destroyLockGridView = findViewById(R.id.destroyLockGridView);
        destroyLockGridView.setAdapter(new OrderDoneVideoItemAdapter(getApplicationContext(), lockVideos, itemWidth));
        destroyLockGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Playback is left to whichever app the system picks for the video URL.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(lockVideos.get(position).getUrl()));
                startActivity(intent);
            }
        });
    }

    private void setPart6(WorkOrderDetail order) {
        // Completion photos come from the workDone attachment and behave like the start-work
        // section.
        final ArrayList<MediaFile> finishedImages = getMediaFiles(order, "workDone");

        if (finishedImages == null || finishedImages.size() == 0) {
            findViewById(R.id.finishPicView).setVisibility(View.GONE);
            return;
        }

        findViewById(R.id.finishPicView).setVisibility(View.VISIBLE);

        View finishPicTitleView = findViewById(R.id.finishPicTitleView);
        TextView finishPicTitleTv = finishPicTitleView.findViewById(R.id.titleTv);
        finishPicTitleTv.setText("服务完成图片");
        finishPicTitleView.findViewById(R.id.sepView).setVisibility(View.GONE);

        MyGridView finishPicGridView = findViewById(R.id.finishPicGridView);
        finishPicGridView.setAdapter(new OrderDonePicItemAdapter(getApplicationContext(), finishedImages, itemWidth));
        finishPicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent zoomActivity = new Intent(FinishedOrderDetailActivity.this, ZoomActivity.class);
                zoomActivity.putExtra("URL", finishedImages.get(position).getUrl());
                startActivity(zoomActivity);
            }
        });
    }

    /**
     * Shows the technician's completion comments with no empty check, so an empty value leaves the
     * view blank.
     */
    private void setPart7(WorkOrderDetail order) {
        ((TextView) findViewById(R.id.commentTv)).setText(order.getWorkDoneComments());
    }

    /**
     * Expects the included row to contain the titleTv and valueTv children; the other detail
     * helpers assume the same row layout.
     */
    private void setDetailLine(int viewId, String title, String value) {
        View view = findViewById(viewId);
        ((TextView) view.findViewById(R.id.titleTv)).setText(title);
        ((TextView) view.findViewById(R.id.valueTv)).setText(value);
    }

    private void setDetailArrow(int viewId, String title, final WorkOrderDetail order) {
        View view = findViewById(viewId);
        ((TextView) view.findViewById(R.id.titleTv)).setText(title);
        ((TextView) view.findViewById(R.id.valueTv)).setText(order.getAddress());
        // The whole address row is clickable and starts navigation to the order's coordinates,
        // passing the address as well.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapUtil.startNav(FinishedOrderDetailActivity.this, order.getLat(), order.getLng(), order.getAddress());
            }
        });
    }

    private void setDetailPhone(int viewId, String title, final WorkOrderDetail order) {
        View view = findViewById(viewId);
        ((TextView) view.findViewById(R.id.titleTv)).setText(title);
        ((TextView) view.findViewById(R.id.valueTv)).setText(order.getCustomerTelephone());
        // Only the phoneView child is clickable, not the whole row, and it dials the same number
        // that is displayed.
        view.findViewById(R.id.phoneView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CallTool.call(FinishedOrderDetailActivity.this, order.getCustomerTelephone());
            }
        });
    }

    /**
     * Builds the image list by type. Type 0 takes the non-empty image URLs in order 1 to 5,
     * skipping blanks, so filled slots 1, 3 and 5 give a three-item grid. Type 1 takes the product
     * category icon alone, and any other type gives an empty list.
     */
    private void setOrderPics(int titleViewId, int gridViewId, String title, int type, WorkOrderDetail order) {
        View orderPicTitleLine = findViewById(titleViewId);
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
        // With no images, the title and grid are hidden and the method returns before any adapter
        // is set.
        if (images.size() == 0) {
            orderPicTitleLine.setVisibility(View.GONE);
            picGridView.setVisibility(View.GONE);
            // The separator below the user-image block is hidden only for type 0; type 1 leaves it
            // alone.
            if (type == 0) {
                findViewById(R.id.orderLockSepView).setVisibility(View.GONE);
            }
            return;
        }

        TextView orderLockPicTitleTv = orderPicTitleLine.findViewById(R.id.titleTv);
        orderLockPicTitleTv.setText(title);
        orderPicTitleLine.findViewById(R.id.sepView).setVisibility(View.GONE);
        picGridView.setAdapter(new OrderPicItemAdapter(getApplicationContext(), images, itemWidth));
        picGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FinishedOrderDetailActivity.this, ZoomActivity.class);
                // The tap position indexes the same filtered list, so skipped empty slots do not
                // shift the URL.
                intent.putExtra("URL", images.get(position).getUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * The title is always shown, even when the customer left no comment.
     */
    private void setOrderMessage(int titleViewId, int messageViewId, String title, WorkOrderDetail order) {
        View messageTitleView = findViewById(titleViewId);
        TextView messageTitleTv = messageTitleView.findViewById(R.id.titleTv);
        messageTitleTv.setText(title);
        messageTitleView.findViewById(R.id.sepView).setVisibility(View.GONE);

        ((TextView) findViewById(messageViewId)).setText(order.getCustomerComments());
    }

}
