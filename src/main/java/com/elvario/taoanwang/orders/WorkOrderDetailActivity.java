package com.elvario.taoanwang.orders;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.ZoomActivity;
import com.elvario.taoanwang.adapters.OrderPicEditItemAdapter;
import com.elvario.taoanwang.adapters.OrderPicItemAdapter;
import com.elvario.taoanwang.adapters.OrderVideoEditItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.base.ChoosePayTypeDialogActivity;
import com.elvario.taoanwang.callbacks.FilesContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.callbacks.OrderQrCodeCallBack;
import com.elvario.taoanwang.callbacks.WorkOrderDetailContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.DeleteCallback;
import com.elvario.taoanwang.lockers.LockersActivity;
import com.elvario.taoanwang.models.Attachment;
import com.elvario.taoanwang.models.ExtraFee;
import com.elvario.taoanwang.models.FileInfo;
import com.elvario.taoanwang.models.FilesContent;
import com.elvario.taoanwang.models.GetQRCodeRequestModel;
import com.elvario.taoanwang.models.ImageFile;
import com.elvario.taoanwang.models.MediaFile;
import com.elvario.taoanwang.models.OrderQrCodeResponseContent;
import com.elvario.taoanwang.models.QRPayType;
import com.elvario.taoanwang.models.UploadAttachmentModel;
import com.elvario.taoanwang.models.WorkOrderDetail;
import com.elvario.taoanwang.models.WorkOrderDetailContent;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.CallTool;
import com.elvario.taoanwang.tools.ConstantUtil;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.DisplayUtil;
import com.elvario.taoanwang.tools.ImageVideoTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.MapUtil;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.MyGridView;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;

/**
 * Activity for a single work order; the base class supplies the layout through getLayOutId, the
 * title through getMyTitle, and calls initView and goBack.
 */
public class WorkOrderDetailActivity extends BaseTitleActivity
{
    /**
     * Read from the "ORDER_ID" extra, with -1 when absent; sent with every request and passed to
     * the finish and locker screens.
     */
    private int orderId;
    private LayoutInflater layoutInflater;
    /**
     * One progress dialog shared by every request: the first request to run creates it, later ones
     * show it again, and each callback path dismisses it.
     */
    private ProgressDialog progressDialog;
    /**
     * Request code passed to ImageVideoTool.startTakePhoto and matched in onActivityResult to add
     * the captured photo.
     */
    private final static int TAKE_PHOTO = 9000;
    /**
     * Request code for FinishOrderActivity; whatever result comes back under it is passed on as
     * this activity's result before closing.
     */
    private final static int DO_FINISHED = 9001;
    /**
     * Request code for LockersActivity; an OK result triggers a partial reload of the detail.
     */
    private final static int CHANGE_LOCKER = 9002;
    /**
     * Request code for the pay-type chooser started by payee.
     */
    private final static int PAY_REQUEST = 1000;
    /**
     * Request code for the QR display screen; an OK result closes this activity.
     */
    private final static int PAY_REQUEST_RETURN = 1001;

    /**
     * Takes one amount in yuan, already divided by 100 and formatted by InfoTool.getPaymentString.
     */
    private static final String PRICE_FORMAT = "%s元";
    /**
     * Takes three amounts in order: onsite plus service total, onsite fee, service fee.
     */
    private static final String NORMAL_GUESS_FORMAT = "%s元 (%s上门费+%s维修费)";
    /**
     * Takes two amounts, onsite fee then service fee, and is shown beside the working total.
     */
    private static final String GUESS_FORMAT = " (%s上门费+%s维修费)";

    /**
     * Bound to startLockImages in setPart4 and notified after each local add or delete; it stays
     * null when setPart4 hides the section.
     */
    private OrderPicEditItemAdapter orderPicEditItemAdapter;//开工图片
    /**
     * Bound to lockVideos in setPart5 and notified after each local add or delete.
     */
    private OrderVideoEditItemAdapter orderVideoEditItemAdapter;//破坏视频

    /**
     * Start-of-work photos: replaced by the server's "startWork" files in setPart4, then changed
     * in place by capture and delete so the adapter sees every change.
     */
    private ArrayList<MediaFile> startLockImages;
    /**
     * Lock video list: replaced by the server's "workConfirm" files in setPart5 and edited in
     * place like startLockImages.
     */
    private ArrayList<MediaFile> lockVideos;
    private LinearLayout confirmBtnView;
    private TextView done_tv;
    private Button confirmBtn;
    /**
     * Taken from the "POSITION" extra (-1 when absent) and handed back under "order_done_back"
     * when offline payment is confirmed.
     */
    private int position=-1;

    /**
     * Given to both photo grid adapters; the adapter reports the tapped item's index and
     * deleteImageFile decides between local and server removal.
     */
    private DeleteCallback deleteImage=new DeleteCallback() {
        @Override
        public void delete(int position) {
            deleteImageFile(position);
        }
    };
    /**
     * Given to the video grid adapter; routes the index to deleteVideoFile.
     */
    private DeleteCallback deleteVideo=new DeleteCallback() {
        @Override
        public void delete(int position) {
            deleteVideoFile(position);
        }
    };

    /**
     * The title-bar back action goes through the same unsaved-upload check as the system back key.
     */
    @Override
    protected void goBack() {
        backClicked();
    }

    /**
     * Reads the extras and caches the confirm bar views before the full load, because setPart5
     * uses confirmBtn, done_tv and confirmBtnView when the response arrives.
     */
    @Override
    protected void initView() {
        orderId=getIntent().getIntExtra("ORDER_ID",-1);
        if(getIntent()!=null){
            position=getIntent().getIntExtra("POSITION", -1);
        }
        layoutInflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        confirmBtnView=findViewById(R.id.confirmBtnView);
        done_tv=findViewById(R.id.done_tv);
        confirmBtn=findViewById(R.id.confirmBtn);
        loadDetail(true);
    }

    /**
     * Fetches the order; isAll true fills every section through initOrder, false (after a lock
     * change) redraws only lock type and prices and stores this order id as changed in shared
     * preferences.
     */
    private void loadDetail(boolean isAll)
    {
        // The dialog is created on first use and shown again on later calls, since it is kept and
        // dismissed rather than recreated.
        if(progressDialog==null) {
            progressDialog=DialogTool.showProgress(WorkOrderDetailActivity.this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }
        // The access token is read from shared preferences on each call, so a token saved after
        // login is picked up without restarting the screen.
        HashMap<String,String> headParams=new HashMap<String, String>();
        headParams.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getOrderDetail(headParams, orderId, new WorkOrderDetailContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(WorkOrderDetailActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String authErrorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(WorkOrderDetailActivity.this, "提醒", authErrorMessage,
                                "好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(WorkOrderDetailActivity.this);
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
                        // isAll is read inside the callback, which the language allows because the
                        // parameter is never reassigned.
                        if(isAll) {
                            initOrder(response.getData());
                        } else {
                            updateLockerAndPrice(response.getData());
                            SharedPreferenceTool.saveChangedOrderId(getApplicationContext(), orderId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reachable only from the CHANGE_LOCKER result, and setChangeLockerView hides the entry point
     * for finished orders, so setPart3 here runs its working branch; the lock line omits the
     * category-type prefix that setPart2 uses.
     */
    private void updateLockerAndPrice(WorkOrderDetail order)
    {
        setDetailLine(R.id.lockTypeView, "锁类型", order.getProductParentCategory() + "("+order.getProductCategory()+")");
        setPart3(order);
    }

    /**
     * Fills the screen top to bottom; setPart5 runs after setPart4 because its confirm action
     * calls hasNewData, which reads startLockImages as well as lockVideos.
     */
    private void initOrder(WorkOrderDetail order)
    {
        setPart1(order);
        setPart2(order);
        setChangeLockerView(order);
        setPart3(order);
        //设置照片
        setPart4(order);
        setPart5(order);
        setPart6(order);
        setPart7(order);
    }

    //订单信息
    private void setPart1(WorkOrderDetail order)
    {
        // Fills the order-info section; a business type of 1 gets the first label and every other
        // value gets the second.
        setDetailLine(R.id.orderIdView, "订单号", order.getNo());
        setDetailLine(R.id.orderType, "订单类型", order.getBusinessType() == 1 ? "普通" : "客服单");
        setDetailLine(R.id.orderUserNameView, "联系人", order.getCustomerName());
        // The address row starts navigation and the phone row dials the customer, both using the
        // order captured here.
        setDetailArrow(R.id.orderUserAddressView, "下单地址", order);
        setDetailPhone(R.id.orderUserPhoneView, "联系电话", order);
        //用户照片
        setOrderPics(R.id.orderPicTitleView, R.id.userPicGridView, "用户传图", 0, order);
        //用户留言
        setOrderMessage(R.id.userMessageTitleView, R.id.userMessageTv, "用户留言", order);
    }

    //承单信息
    private void setPart2(WorkOrderDetail order)
    {
        // Fills the acceptance section; the creator's name is shown only for business type 1,
        // other types show a fixed label.
        setDetailLine(R.id.orderUserNameView2, "下单人",order.getBusinessType()==1?order.getCreatedByName():"客服");
        setDetailLine(R.id.orderTimeView, "下单时间", InfoTool.getYearMonthDayHourMinute(order.getCreatedTime()));
        // Builds "categoryType - parentCategory(category)"; type 1 in the next call shows the
        // product category icon instead of customer photos.
        setDetailLine(R.id.lockTypeView, "锁类型", order.getCategoryType() + " - " +order.getProductParentCategory() + "(" + order.getProductCategory()+")");
        setOrderPics(R.id.orderLockTitleView, R.id.lockPicGridView, "钥匙类型", 1, order);
    }

    //更换锁具,订单完成就不要显示
    private void setChangeLockerView(WorkOrderDetail order)
    {
        // Finished orders leave the change-locker view untouched; any other state makes it visible
        // and wires it to the confirmation dialog.
        if(order.getState().equals("finished")) {
            return;
        }
        findViewById(R.id.changeLockerView).setVisibility(View.VISIBLE);
        findViewById(R.id.changeLockerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseLocker();
            }
        });
    }

    //金额信息
    private long totalPayPrice;
    /**
     * Fills the price section from the state: finished shows extra fees, total and the open-lock
     * breakdown, working shows total and breakdown, other states change nothing. Amounts arrive in
     * hundredths and are divided by 100f, so 15000 becomes 150.0 before formatting. totalPayPrice
     * is set only in the finished branch and becomes the QR prepay amount; QR payment is offered
     * only for finished orders, so it is set by then.
     */
    private void setPart3(WorkOrderDetail order)
    {
        if(order.getState().equals("finished")) {
            View priceExtraFeeView = findViewById(R.id.priceExtraFeeView);
            priceExtraFeeView.setVisibility(View.VISIBLE);
            ArrayList<ExtraFee> extraServiceItems = order.getExtraServiceItems();
            LinearLayout extraFeeView = priceExtraFeeView.findViewById(R.id.extraFeeView);
            View editExtraFeeView = priceExtraFeeView.findViewById(R.id.editExtraFeeView);
            // With no extra fees the fee list is hidden; editExtraFeeView keeps its layout
            // visibility in this case.
            if(extraServiceItems == null || extraServiceItems.size() <= 0) {
                extraFeeView.setVisibility(View.GONE);
            } else {
                extraFeeView.setVisibility(View.VISIBLE);
                editExtraFeeView.setVisibility(View.GONE);
                // Row height 54 and gap 5 are converted by DisplayUtil.getRawPixel once, outside
                // the loop.
                int itemHeight = DisplayUtil.getRawPixel(getApplicationContext(), 54);
                int bottomMargin = DisplayUtil.getRawPixel(getApplicationContext(), 5);
                for(int i = 0;i < extraServiceItems.size();i++) {
                    LinearLayout.LayoutParams extroFeeItemLayoutParams=new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
                    // Every row but the last gets the gap; with three fees, rows 0 and 1 get a
                    // bottom margin and row 2 does not.
                    if(i != extraServiceItems.size()-1) {
                        extroFeeItemLayoutParams.bottomMargin = bottomMargin;
                    }
                    // Inflated with no parent, so the LayoutParams given to addView set the row's
                    // size.
                    View extraGroup=layoutInflater.inflate(R.layout.extra_group, null);
                    extraFeeView.addView(extraGroup, extroFeeItemLayoutParams);
                    TextView extraGroupName=extraGroup.findViewById(R.id.nameTv);
                    TextView extraGroupValue=extraGroup.findViewById(R.id.valueTv);
                    ExtraFee extraFee = extraServiceItems.get(i);
                    extraGroupName.setText(extraFee.getName());
                    // Each fee price is also in hundredths; 2500 shows as the string for 25.0 plus
                    // the yuan unit.
                    extraGroupValue.setText(InfoTool.getPaymentString(extraFee.getPrice()/100f) + "元");
                }
            }
            TextView totalPriceTv = priceExtraFeeView.findViewById(R.id.totalPriceTv);
            TextView openLockPriceTv = priceExtraFeeView.findViewById(R.id.openLockPriceTv);
            // The total line shows totalSetPrice, which can differ from the open-lock line below,
            // since that one adds only onsite and service fees.
            totalPriceTv.setText(String.format(PRICE_FORMAT, InfoTool.getPaymentString(order.getTotalSetPrice() / 100f)));
            long onsiteSetPrice = order.getOnsiteSetPrice();
            long serviceSetPrice = order.getServiceSetPrice();
            totalPayPrice = order.getTotalSetPrice();
            // Sum first, then parts: onsite 5000 and service 10000 give 150.0, 50.0 and 100.0 to
            // getPaymentString.
            openLockPriceTv.setText(String.format(NORMAL_GUESS_FORMAT,
                    InfoTool.getPaymentString((onsiteSetPrice + serviceSetPrice) / 100f),
                    InfoTool.getPaymentString(onsiteSetPrice / 100f),
                    InfoTool.getPaymentString(serviceSetPrice / 100f)));
        } else if(order.getState().equals("working")) {
            findViewById(R.id.workingPriceView).setVisibility(View.VISIBLE);
            TextView priceTv=findViewById(R.id.priceTv);//工总费用
            TextView yuGuTv=findViewById(R.id.yuGuTv);
            // Working orders show the same total and breakdown but without the summed open-lock
            // amount.
            priceTv.setText(String.format(PRICE_FORMAT, InfoTool.getPaymentString(order.getTotalSetPrice()/100f)));
            yuGuTv.setText(String.format(GUESS_FORMAT, InfoTool.getPaymentString(order.getOnsiteSetPrice()/100f),
                    InfoTool.getPaymentString(order.getServiceSetPrice()/100f)));
        }
    }

    //开工拍照图片

    private void refreshStartLockImages()
    {
        // Appends a capture placeholder when the list is null, empty or holds 1 to 4 items; at 5
        // or more nothing is added, which caps start photos at five. It appends unconditionally in
        // those cases, so callers remove the old placeholder first.
        if(startLockImages == null) {
            startLockImages = new ArrayList<MediaFile>();
            startLockImages.add(new MediaFile(-1, "image", null));
        } else if(startLockImages.size() == 0) {
            startLockImages.add(new MediaFile(-1, "image", null));
        } else if(startLockImages.size() < 5) {
            startLockImages.add(new MediaFile(-1, "image", null));
        }
    }

    /**
     * Swaps the trailing placeholder for the new photo and lets refreshStartLockImages decide on a
     * new slot: [p] becomes [A, p], while [A, B, C, D, p] becomes [A, B, C, D, E] with no slot
     * left. It relies on the last item being the placeholder, which holds because only a
     * placeholder tap starts a capture.
     */
    private void addNewImageFile(MediaFile mediaFile)
    {
        startLockImages.remove(startLockImages.size()-1);
        startLockImages.add(mediaFile);
        refreshStartLockImages();
        orderPicEditItemAdapter.notifyDataSetChanged();
    }

    /**
     * Id -1 marks a photo captured here and not yet stored on the server, so it is removed
     * locally; a stored photo is removed locally only after the server delete succeeds.
     */
    private void deleteImageFile(int position)
    {
        MediaFile mediaFile = startLockImages.get(position);
        if(mediaFile.getId() == -1) {
            deleteImage(position);
        } else {
            //远程删除
            deleteRemoteFile(mediaFile.getId(), position, "image");
        }
    }

    //type image/video
    private void deleteRemoteFile(int id, final int position, final String type)
    {
        // type selects which list to update once the server confirms the delete; the position is
        // the one captured when the request was sent, and a type other than "image" or "video"
        // only dismisses the dialog.
        if(progressDialog==null) {
            progressDialog=DialogTool.showProgress(WorkOrderDetailActivity.this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }
        HashMap<String,String> headParams=new HashMap<String, String>();
        headParams.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.deleteAttach(headParams, orderId, id, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(WorkOrderDetailActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String authErrorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(WorkOrderDetailActivity.this, "提醒", authErrorMessage,
                                "好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(WorkOrderDetailActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if(type.equals("image")) {
                            deleteImage(position);
                        } else {
                            if(type.equals("video")) {
                                deleteVideo(position);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Re-adds a placeholder only when the new last item has a URL: from a full [A, B, C, D, E]
     * removing C leaves four real photos and a slot is added, while from [A, B, p] removing A
     * leaves [B, p] unchanged.
     */
    private void deleteImage(int position)
    {
        //本地删除
        startLockImages.remove(position);
        if(startLockImages.get(startLockImages.size()-1).getUrl() != null) {
            startLockImages.add(new MediaFile(-1, "image", null));
        }
        orderPicEditItemAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the file list of the first attachment whose type matches, or a new empty list when
     * the order has no attachments or none match; later attachments of the same type are ignored.
     */
    private ArrayList<MediaFile> getMediaFiles(WorkOrderDetail order,String type){
        ArrayList<Attachment> attachments = order.getAttachments();
        if(attachments==null||attachments.size()==0){
            return new ArrayList<MediaFile>();
        }
        for (Attachment attachment : attachments) {
            if(attachment.getType().equals(type)){
                return attachment.getFiles();
            }
        }
        return new ArrayList<MediaFile>();
    }

    /**
     * Shows start-of-work photos. Working orders always get a capture slot unless five photos
     * exist, so their section never hides; other states show the section only when the server has
     * photos.
     */
    private void setPart4(WorkOrderDetail order) {
        startLockImages = getMediaFiles(order, "startWork");
        if(order.getState().equals("working")) {
            //开工图片
            refreshStartLockImages();
        }
        if(startLockImages.size() == 0)
        {
            findViewById(R.id.startLockView).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.startLockView).setVisibility(View.VISIBLE);

            View titleView=findViewById(R.id.startLockTitleView);
            TextView titleTv=titleView.findViewById(R.id.titleTv);
            titleTv.setText("开工拍摄锁图");
            titleView.findViewById(R.id.sepView).setVisibility(View.GONE);
            // Three columns from the screen width less 44 converted units, less 10 more per
            // column: a 1080 width with conversions of 132 and 30 gives (1080 − 132) / 3 = 316,
            // then 286.
            int columnWidth=(int) ((DisplayUtil.getScreenWidthHeight(WorkOrderDetailActivity.this)[0]
                    -DisplayUtil.getRawPixel(WorkOrderDetailActivity.this, 44))/3f);
            columnWidth=columnWidth-DisplayUtil.getRawPixel(WorkOrderDetailActivity.this, 10);
            MyGridView startLockGridView=findViewById(R.id.startLockGridView);
            // The adapter receives the order state along with the delete callback.
            orderPicEditItemAdapter=new OrderPicEditItemAdapter(getApplicationContext(), startLockImages,
                    columnWidth, deleteImage, order.getState());
            startLockGridView.setAdapter(orderPicEditItemAdapter);
            startLockGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A null URL marks the placeholder, so the tap starts photo capture; any other
                    // item opens the zoom screen with its URL, local file or remote.
                    MediaFile mediaFile = startLockImages.get(position);
                    String imgUrl = mediaFile.getUrl();
                    if(imgUrl == null) {
                        ImageVideoTool.startTakePhoto(WorkOrderDetailActivity.this, TAKE_PHOTO);
                    } else {
                        Intent it = new Intent(WorkOrderDetailActivity.this, ZoomActivity.class);
                        it.putExtra("URL", imgUrl);
                        startActivity(it);
                    }
                }
            });
        }
    }

    /**
     * Shows "workDone" photos whenever the order has any, whatever the state, and hides the
     * section when it has none; taps always open the zoom screen.
     */
    private void setPart6(WorkOrderDetail order) {

        if(!order.getState().equals("finished")){
            findViewById(R.id.finishPicView).setVisibility(View.GONE);
        }
        final ArrayList<MediaFile> finishedImages = getMediaFiles(order, "workDone");
        if(finishedImages.size() == 0)
        {
            findViewById(R.id.finishPicView).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.finishPicView).setVisibility(View.VISIBLE);

            View titleView=findViewById(R.id.finishPicTitleView);
            TextView titleTv=titleView.findViewById(R.id.titleTv);
            titleTv.setText("服务完成图片");
            titleView.findViewById(R.id.sepView).setVisibility(View.GONE);
            int columnWidth=(int) ((DisplayUtil.getScreenWidthHeight(WorkOrderDetailActivity.this)[0]
                    -DisplayUtil.getRawPixel(WorkOrderDetailActivity.this, 44))/3f);
            columnWidth=columnWidth-DisplayUtil.getRawPixel(WorkOrderDetailActivity.this, 10);
            MyGridView finishPicGridView=findViewById(R.id.finishPicGridView);
            // A local adapter, separate from the field, so later notify calls on the field never
            // refresh this grid.
            OrderPicEditItemAdapter orderPicEditItemAdapter=new OrderPicEditItemAdapter(getApplicationContext(), finishedImages,
                    columnWidth, deleteImage, order.getState());
            finishPicGridView.setAdapter(orderPicEditItemAdapter);
            finishPicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MediaFile mediaFile = finishedImages.get(position);
                    String imgUrl = mediaFile.getUrl();
                    Intent it = new Intent(WorkOrderDetailActivity.this, ZoomActivity.class);
                    it.putExtra("URL", imgUrl);
                    startActivity(it);

                }
            });
        }

    }

    /**
     * Finished orders reveal the comment block with the work-done comments; other states leave it
     * as the layout defines.
     */
    private void setPart7(WorkOrderDetail order) {

        if(order.getState().equals("finished"))
        {
            findViewById(R.id.commentView).setVisibility(View.VISIBLE);
            TextView commentTv=findViewById(R.id.commentTv);
            commentTv.setText(order.getWorkDoneComments());
        }

    }

    //破坏视频

    private void refreshVideoFiles()
    {
        // Adds a placeholder only when the list is null or empty, so one video can be captured
        // locally; the capture slot returns only after that video is deleted. Server videos leave
        // no slot.
        if(lockVideos == null) {
            lockVideos = new ArrayList<MediaFile>();
            lockVideos.add(new MediaFile(-1, "video", null));
        } else if(lockVideos.size() == 0) {
            lockVideos.add(new MediaFile(-1, "video", null));
        }
    }

    /**
     * [p] becomes [V]; refreshVideoFiles then sees one item and adds no new slot.
     */
    private void addNewVideoFile(MediaFile mediaFile)
    {
        lockVideos.remove(lockVideos.size()-1);
        lockVideos.add(mediaFile);
        refreshVideoFiles();
        orderVideoEditItemAdapter.notifyDataSetChanged();
    }

    /**
     * Same split as for photos: id -1 is removed locally, a stored video is removed after the
     * server delete succeeds.
     */
    private void deleteVideoFile(int position)
    {
        MediaFile mediaFile = lockVideos.get(position);
        if(mediaFile.getId() == -1) {
            deleteVideo(position);
        } else {
            //远程删除
            deleteRemoteFile(mediaFile.getId(), position, "video");
        }
    }

    /**
     * Restores the capture slot when the last video goes; with server videos [V1, V2], removing V1
     * leaves [V2] and no slot.
     */
    private void deleteVideo(int position)
    {
        lockVideos.remove(position);
        if(lockVideos.size() == 0)
        {
            lockVideos.add(new MediaFile(-1, "video", null));
        }
        orderVideoEditItemAdapter.notifyDataSetChanged();
    }

    /**
     * The file ImageVideoTool.recordVideo returns, kept so onActivityResult can build the video
     * URI; if recordVideo throws, the previous value stays.
     */
    private File tempVideoFile;

    /**
     * Shows the lock video section much like setPart4, then sets up the bottom confirm button
     * according to state and business type.
     */
    private void setPart5(WorkOrderDetail order) {
        lockVideos = getMediaFiles(order, "workConfirm");
        if(order.getState().equals("working")) {
            //破坏视频
            refreshVideoFiles();
        }
        if(lockVideos.size() == 0)
        {
            findViewById(R.id.destroyLockView).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.destroyLockView).setVisibility(View.VISIBLE);

            View titleView=findViewById(R.id.destroyLockTitleView);
            TextView titleTv=titleView.findViewById(R.id.titleTv);
            titleTv.setText("破坏锁具摄像");
            titleView.findViewById(R.id.sepView).setVisibility(View.GONE);
            int columnWidth=(int) ((DisplayUtil.getScreenWidthHeight(WorkOrderDetailActivity.this)[0]
                    -DisplayUtil.getRawPixel(WorkOrderDetailActivity.this, 44))/3f);
            columnWidth=columnWidth-DisplayUtil.getRawPixel(WorkOrderDetailActivity.this, 10);
            MyGridView destroyLockGridView=findViewById(R.id.destroyLockGridView);
            orderVideoEditItemAdapter=new OrderVideoEditItemAdapter(getApplicationContext(), lockVideos,
                    columnWidth, deleteVideo, order.getState());
            destroyLockGridView.setAdapter(orderVideoEditItemAdapter);
            destroyLockGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    MediaFile mediaFile = lockVideos.get(position);
                    String videoUrl = mediaFile.getUrl();
                    if(videoUrl == null)
                    {
                        try {
                            // An IOException from recordVideo is only printed, so nothing is
                            // captured and no message is shown.
                            tempVideoFile = ImageVideoTool.recordVideo(WorkOrderDetailActivity.this);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Existing videos open in whatever app handles ACTION_VIEW for the URL.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(videoUrl));
                        startActivity(intent);
                    }
                }
            });
        }

        // Working orders: the button uploads pending media first when there is any, then opens the
        // finish screen; the confirm bar keeps its layout visibility here.
        if(order.getState().equals("working")) {
            confirmBtn.setText("确认完工");
            //确认完工
            findViewById(R.id.confirmBtn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishing requires the take-orders switch from shared preferences to be on;
                    // otherwise an alert asks the user to go online.
                    if(SharedPreferenceTool.isTakeOrders(getApplicationContext())) {
                        if(hasNewData()) {
                            saveFiles(false);
                        } else {
                            startFinishOrder();
                        }
                    } else {
                        DialogTool.getOKAlertDialog(WorkOrderDetailActivity.this, "提醒", "开启上线接订单！", "知道了", null).show();
                    }
                }
            });
        } else if(order.getState().equals("finished") && order.getBusinessType() == 2){//线下扫码支付
            confirmBtnView.setVisibility(View.VISIBLE);
            done_tv.setVisibility(View.VISIBLE);
            // Paint.setFlags replaces every paint flag with underline alone, so anti-aliasing is
            // set again right after.
            done_tv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            done_tv.getPaint().setAntiAlias(true);
            done_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showConfirmDialog();
                }
            });
            confirmBtn.setText("扫码支付");
            confirmBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    payee();
                }
            });
        } else {
            // Every other state and type hides the whole confirm bar.
            confirmBtnView.setVisibility(View.GONE);
        }
    }

    /**
     * The chooser receives the QR pay-type list from ConstantUtil, and its pick returns under
     * PAY_REQUEST.
     */
    private void payee() {
        Intent payIntent = new Intent(this, ChoosePayTypeDialogActivity.class);
        payIntent.putExtra("payTypeList", ConstantUtil.getQRPayTypeArr());
        startActivityForResult(payIntent, PAY_REQUEST);

    }

    /**
     * On confirm, returns position under "order_done_back" with ORDER_CLICK_DONE_RESULT_CODE and
     * closes; cancel just dismisses. Reached from the underlined link and from pay type "0".
     */
    private void showConfirmDialog() {
        DialogTool.getAlertDialog(WorkOrderDetailActivity.this,"提示","确认已完成线下支付？","确认", new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                		Intent data = new Intent();
                		data.putExtra("order_done_back", position);
                		setResult(ConstantUtil.ORDER_CLICK_DONE_RESULT_CODE, data);
                		finish();
                	}
                },"取消", null).show();
    }

    /**
     * Result code from the finish screen arrives under DO_FINISHED and is passed straight on.
     */
    private void startFinishOrder()
    {
        Intent it=new Intent(WorkOrderDetailActivity.this, FinishOrderActivity.class);
        it.putExtra("ORDER_ID", orderId);
        startActivityForResult(it, DO_FINISHED);
    }

    //设置单个行
    private void setDetailLine(int layoutId,String title,String value)
    {
        // Every detail row layout holds a titleTv and a valueTv, so this helper serves any row id
        // given to it.
        View lineView=findViewById(layoutId);
        TextView titleTv=lineView.findViewById(R.id.titleTv);
        titleTv.setText(title);
        TextView valueTv=lineView.findViewById(R.id.valueTv);
        valueTv.setText(value);
    }

    /**
     * Asks for confirmation before opening the locker list, whose OK result triggers
     * loadDetail(false).
     */
    private void chooseLocker()
    {
        DialogTool.getAlertDialog(WorkOrderDetailActivity.this,"提醒","确定修改订单类别？","确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent it=new Intent(WorkOrderDetailActivity.this, LockersActivity.class);
                it.putExtra("ORDER_ID", orderId);
                startActivityForResult(it, CHANGE_LOCKER);
            }
        },"取消", null).show();
    }

    /**
     * Shows the address and, on tap, starts navigation to the order's latitude and longitude with
     * the address as label.
     */
    private void setDetailArrow(int layoutId, String title, final WorkOrderDetail order)
    {
        View addressView=findViewById(layoutId);
        TextView titleTv=addressView.findViewById(R.id.titleTv);
        titleTv.setText(title);
        TextView valueTv=addressView.findViewById(R.id.valueTv);
        valueTv.setText(order.getAddress());
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapUtil.startNav(WorkOrderDetailActivity.this, order.getLat(), order.getLng(), order.getAddress());
            }
        });
    }

    /**
     * The click listener sits on the inner phoneView, so only that part of the row dials the
     * customer's number.
     */
    private void setDetailPhone(int layoutId,String title,final WorkOrderDetail order)
    {
        View phoneView=findViewById(layoutId);
        TextView titleTv=phoneView.findViewById(R.id.titleTv);
        titleTv.setText(title);
        TextView valueTv=phoneView.findViewById(R.id.valueTv);
        valueTv.setText(order.getCustomerTelephone());
        phoneView.findViewById(R.id.phoneView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CallTool.call(WorkOrderDetailActivity.this, order.getCustomerTelephone());
            }
        });
    }

    /**
     * Type 0 collects up to five customer photo URLs, skipping empty ones; type 1 takes the
     * product category icon; any other type collects nothing. With no images the title and grid
     * are hidden and the method returns before building an adapter.
     */
    private void setOrderPics(int layoutId, int gridLayoutId, String title,final int type,final WorkOrderDetail order)
    {
        View userPicView=findViewById(layoutId);
        MyGridView userPicGridView=findViewById(gridLayoutId);
        final ArrayList<ImageFile> images=new ArrayList<ImageFile>();
        if(type == 0) {
            if(!TextUtils.isEmpty(order.getImage1Url())) {
                images.add(new ImageFile(order.getImage1Url()));
            }
            if(!TextUtils.isEmpty(order.getImage2Url())) {
                images.add(new ImageFile(order.getImage2Url()));
            }
            if(!TextUtils.isEmpty(order.getImage3Url())) {
                images.add(new ImageFile(order.getImage3Url()));
            }
            if(!TextUtils.isEmpty(order.getImage4Url())) {
                images.add(new ImageFile(order.getImage4Url()));
            }
            if(!TextUtils.isEmpty(order.getImage5Url())) {
                images.add(new ImageFile(order.getImage5Url()));
            }
        } else if(type==1) {
            if(!TextUtils.isEmpty(order.getProductCategoryIconUrl())) {
                images.add(new ImageFile(order.getProductCategoryIconUrl()));
            }
        }
        if(images.size() == 0)
        {
            userPicView.setVisibility(View.GONE);
            userPicGridView.setVisibility(View.GONE);
            // Only the customer-photo case also hides orderLockSepView.
            if(type==0) {
                findViewById(R.id.orderLockSepView).setVisibility(View.GONE);
            }
            return;
        }
        TextView titleTv=userPicView.findViewById(R.id.titleTv);
        titleTv.setText(title);
        userPicView.findViewById(R.id.sepView).setVisibility(View.GONE);
        // Read-only grid columns use a 60-unit margin and no extra subtraction: 1080 wide with a
        // conversion of 180 gives (1080 − 180) / 3 = 300.
        int columnWidth=(int) ((DisplayUtil.getScreenWidthHeight(WorkOrderDetailActivity.this)[0]
                -DisplayUtil.getRawPixel(WorkOrderDetailActivity.this, 60))/3f);
        OrderPicItemAdapter orderPicItemAdapter=new OrderPicItemAdapter(getApplicationContext(), images,columnWidth);
        userPicGridView.setAdapter(orderPicItemAdapter);
        userPicGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemPosition, long id) {
                Intent it=new Intent(WorkOrderDetailActivity.this, ZoomActivity.class);
                it.putExtra("URL", images.get(itemPosition).getUrl());
                startActivity(it);
            }
        });
    }

    /**
     * Fills the customer-comment block; the text view is looked up from the activity, not from
     * inside the title view.
     */
    private void setOrderMessage(int layoutId,int textViewId,String title,WorkOrderDetail order)
    {
        View msgView=findViewById(layoutId);
        TextView titleTv=msgView.findViewById(R.id.titleTv);
        titleTv.setText(title);
        msgView.findViewById(R.id.sepView).setVisibility(View.GONE);
        TextView msgTv=findViewById(textViewId);
        msgTv.setText(order.getCustomerComments());
    }

    /**
     * Capture, finish and lock-change results form one if-else chain; the two payment checks below
     * are separate ifs and are evaluated for every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //开工拍照
        if(requestCode == TAKE_PHOTO && resultCode == RESULT_OK && data != null)
        {
            // ImagePicker returns the first picked image or null; null leaves the list unchanged.
            Image image = ImagePicker.getFirstImageOrNull(data);
            if(image == null) {
                return;
            }
            // The path is stored as a file URI string; pushImages turns it back into a path with
            // Uri.parse(...).getPath().
            String imageUrl=Uri.fromFile(new File(image.getPath())).toString();
            MediaFile mediaFile = new MediaFile(-1, "image", imageUrl);
            addNewImageFile(mediaFile);
        }
        //开工拍照结束
        //拍视频
        else if(requestCode == ImageVideoTool.CAPTURE_VIDEO_CODE && resultCode == RESULT_OK)
        {
            // Unlike the photo branch this does not read data; it uses tempVideoFile set when the
            // recording started.
            MediaFile mediaFile = new MediaFile(-1, "video", Uri.fromFile(tempVideoFile).toString());
            addNewVideoFile(mediaFile);
        }
        //拍视频结束
        //完工
        else if(requestCode == DO_FINISHED)
        {
            // Any result code from the finish screen, cancel included, closes this screen and is
            // handed to the caller.
            setResult(resultCode);
            finish();
        }
        else if(requestCode == CHANGE_LOCKER && resultCode == RESULT_OK)
        {
            // Partial reload: only the lock line and prices are redrawn.
            Log.e("onActivityResult", "需要刷新");
            //需要刷新
            loadDetail(false);
        }

        //扫码支付
        if(requestCode == PAY_REQUEST && resultCode == RESULT_OK) {
            // Pay type "0" goes to the offline confirmation; any other type requests a QR code for
            // that secondary type.
            QRPayType payType = (QRPayType) data.getSerializableExtra("payType");
            if ("0".equals(payType.getType())) {
                showConfirmDialog();
            } else {
                getQrCodeImg(payType);
            }
        }
        //扫码支付二维码展示界面返回, 关闭
        if(requestCode == PAY_REQUEST_RETURN && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Requests a payment QR code; the dialog is shown only if not already showing. The request
     * carries the order id, a fixed pay type "6", the total in hundredths as prepay amount and the
     * chosen type as secondary type; a usable URL opens the QR screen under PAY_REQUEST_RETURN.
     */
    private void getQrCodeImg(QRPayType payType) {
        if(progressDialog == null) {
            progressDialog=DialogTool.showProgress(WorkOrderDetailActivity.this, null, "处理中...", false);
        } else if(!progressDialog.isShowing()){
            progressDialog.show();
        }
        GetQRCodeRequestModel model = new GetQRCodeRequestModel();
        model.setId(orderId);
        model.setPayType("6");
        model.setPrePayAmount(totalPayPrice);
        model.setSecPayType(payType.getType());
        HashMap<String, String> headParams = new HashMap<String, String>();
        headParams.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(this));
        ApiTool.getOrderQrCode(headParams, model, new OrderQrCodeCallBack() {
			@Override
			public void onError(final ErrorMessage errorMessage) {
				MainLooperTool.runOnUI(new BackUI() {
					@Override
					public void run() {
						progressDialog.dismiss();
                        DialogTool.showToast(WorkOrderDetailActivity.this, errorMessage.getMessage());
					}
				});
			}

			@Override
			public void onAuthError(final String authErrorMessage) {
				MainLooperTool.runOnUI(new BackUI() {
					@Override
					public void run() {
						progressDialog.dismiss();
                DialogTool
                        .getOKAlertDialog(WorkOrderDetailActivity.this,
								"提醒", authErrorMessage, "好的",
								new DialogInterface.OnClickListener() {
									@Override
                    public void onClick(DialogInterface dialog, int which) {
                        TakeOrdersTool.logOut(WorkOrderDetailActivity.this);
									}
								}).show();
					}
				});
			}

            @Override
            public void onResponse(final OrderQrCodeResponseContent response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (response.getData() != null && response.getData().getSuccess() != null && !TextUtils.isEmpty(response.getData().getSuccess().getQrcodeUrl())) {
                            // Only a non-empty QR URL opens the display screen. A missing data,
                            // success object or URL dismisses the progress dialog and shows a
                            // message.
                            Intent qrCodeIntent = new Intent(WorkOrderDetailActivity.this, QrCodeShowDialogActivity.class);
                            qrCodeIntent.putExtra("qr_code_url", response.getData().getSuccess().getQrcodeUrl());
                            startActivityForResult(qrCodeIntent, PAY_REQUEST_RETURN);
                        } else {
                            DialogTool.showToast(WorkOrderDetailActivity.this, "获取支付信息失败");
                        }
                    }

                });
            }
        });
    }

//提交文件
    private ArrayList<MediaFile> uploadImages=new ArrayList<MediaFile>();
    /**
     * Both upload lists are refilled by hasNewData and read by the push methods, so hasNewData
     * must run before saveFiles.
     */
    private ArrayList<MediaFile> uploadVideos=new ArrayList<MediaFile>();
    /**
     * Collects items with id -1 and a non-empty URL, which skips placeholders (null URL) and
     * server items (real id); true when either list gets anything. A finished order with server
     * photos only yields false.
     */
    private boolean hasNewData(){
        uploadImages.clear();
        if(startLockImages!=null&&startLockImages.size()>0){
            for (int i = 0; i < startLockImages.size(); i++) {
                MediaFile mediaFile = startLockImages.get(i);
                if(mediaFile.getId()==-1&&!TextUtils.isEmpty(mediaFile.getUrl())){
                    uploadImages.add(mediaFile);
                }
            }
        }
        uploadVideos.clear();
        if(lockVideos!=null&&lockVideos.size()>0){
            for (int i = 0; i < lockVideos.size(); i++) {
                MediaFile mediaFile = lockVideos.get(i);
                if(mediaFile.getId()==-1&&!TextUtils.isEmpty(mediaFile.getUrl())){
                    uploadVideos.add(mediaFile);
                }
            }
        }
        if(uploadImages.size()>0||uploadVideos.size()>0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Pending local media opens a dialog: the first listener uploads and then closes, the second
     * closes and leaves the media unsent; with nothing pending the screen closes at once.
     */
    private void backClicked()
    {
        if(hasNewData()){
            DialogTool.getDefaultAlertDialog(WorkOrderDetailActivity.this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveFiles(true);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
        }else{
            finish();
        }
    }

    /**
     * isBack true ends the chain with finish, false with the finish screen; the dialog stays up
     * until the last step or a failure.
     */
    private void saveFiles(boolean isBack)
    {
        if(progressDialog==null) {
            progressDialog=DialogTool.showProgress(WorkOrderDetailActivity.this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }
        pushImages(isBack);
    }

    /**
     * With no photos the chain jumps to videos; otherwise the files go up under "startWork_image".
     * Any error stops the chain here, so no video is uploaded.
     */
    private void pushImages(final boolean isBack)
    {
        if(uploadImages.size()==0){
            pushVideos(isBack);
        }else{
            ArrayList<File> files=new ArrayList<File>();
            for (MediaFile mediaFile : uploadImages) {
                File file=new File(Uri.parse(mediaFile.getUrl()).getPath());
                files.add(file);
            }
            HashMap<String, String> headParams=new HashMap<String, String>();
            headParams.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
            ApiTool.uploadFiles(headParams, files, "startWork_image", new FilesContentCallback() {
                @Override
                public void onError(final ErrorMessage errorMessage) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Log.e("pushImages", errorMessage.getMessage());
                            DialogTool.showToast(WorkOrderDetailActivity.this, errorMessage.getMessage());
                        }
                    });
                }

                @Override
                public void onAuthError(final String authErrorMessage) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DialogTool.getOKAlertDialog(WorkOrderDetailActivity.this, "提醒", authErrorMessage,
                                    "好的", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            TakeOrdersTool.logOut(WorkOrderDetailActivity.this);
                                        }
                                    }).show();
                        }
                    });
                }

                @Override
                public void onResponse(FilesContent response, int id) {
                    // This success path does not post to the UI thread; the next step makes the
                    // next network call directly.
                    ArrayList<FileInfo> fileInfos = response.getData();
                    bindStartImageToOrder(fileInfos, isBack);
                }
            });

        }
    }

    /**
     * Each uploaded URL becomes an attachment with file type "image" and type "startWork", the
     * same type setPart4 reads back; the binding must succeed before videos are pushed.
     */
    private void bindStartImageToOrder(ArrayList<FileInfo> fileInfos,final boolean isBack){
        final ArrayList<UploadAttachmentModel> params=new ArrayList<UploadAttachmentModel>();
        for (FileInfo fileInfo : fileInfos) {
            UploadAttachmentModel param=new UploadAttachmentModel();
            param.setFileType("image");
            param.setType("startWork");
            param.setUrl(fileInfo.getUrl());
            params.add(param);
        }
        HashMap<String, String> headParams=new HashMap<String, String>();
        headParams.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.addAttachments(headParams, orderId, params, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.e("bindStartImageToOrder", errorMessage.getMessage());
                        DialogTool.showToast(WorkOrderDetailActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String authErrorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(WorkOrderDetailActivity.this, "提醒", authErrorMessage,
                                "好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(WorkOrderDetailActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                pushVideos(isBack);
            }

            // A second failure path with the OkHttp call and exception shows a generic error toast
            // and also ends the chain.
            @Override
            public void onError(Call call, Exception e, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(WorkOrderDetailActivity.this, "出错啦！");
                    }
                });
            }
        });
    }

    /**
     * Final step of the chain: with no videos it dismisses the dialog and finishes or opens the
     * finish screen on the UI thread; otherwise it uploads under "inworking_video".
     */
    private void pushVideos(final boolean isBack)
    {
        if(uploadVideos.size()==0){
            MainLooperTool.runOnUI(new BackUI() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                    if(isBack){
                        finish();
                    }else{
                        startFinishOrder();
                    }
                }
            });
        }else{
            ArrayList<File> files=new ArrayList<File>();
            for (MediaFile mediaFile : uploadVideos) {
                File file=new File(Uri.parse(mediaFile.getUrl()).getPath());
                files.add(file);
            }
            HashMap<String, String> headParams=new HashMap<String, String>();
            headParams.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
            ApiTool.uploadFiles(headParams, files, "inworking_video", new FilesContentCallback() {
                @Override
                public void onError(final ErrorMessage errorMessage) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            Log.e("pushVideos", errorMessage.getMessage());
                            DialogTool.showToast(WorkOrderDetailActivity.this, errorMessage.getMessage());
                        }
                    });
                }

                @Override
                public void onAuthError(final String authErrorMessage) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DialogTool.getOKAlertDialog(WorkOrderDetailActivity.this, "提醒", authErrorMessage,
                                    "好的", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            TakeOrdersTool.logOut(WorkOrderDetailActivity.this);
                                        }
                                    }).show();
                        }
                    });
                }

                @Override
                public void onResponse(FilesContent response, int id) {
                    ArrayList<FileInfo> fileInfos = response.getData();
                    bindVideoToOrder(fileInfos,isBack);
                }
            });
        }
    }

    /**
     * Each uploaded URL becomes a "video" attachment of type "workConfirm", matching what setPart5
     * reads; success ends the chain like pushVideos' empty branch.
     */
    private void bindVideoToOrder(ArrayList<FileInfo> fileInfos,final boolean isBack){
        final ArrayList<UploadAttachmentModel> params=new ArrayList<UploadAttachmentModel>();
        for (FileInfo fileInfo : fileInfos) {
            UploadAttachmentModel param=new UploadAttachmentModel();
            param.setFileType("video");
            param.setType("workConfirm");
            param.setUrl(fileInfo.getUrl());
            params.add(param);
        }
        HashMap<String, String> headParams=new HashMap<String, String>();
        headParams.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.addAttachments(headParams, orderId, params, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.e("bindVideoToOrder", errorMessage.getMessage());
                        DialogTool.showToast(WorkOrderDetailActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String authErrorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(WorkOrderDetailActivity.this, "提醒", authErrorMessage,
                                "好的", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(WorkOrderDetailActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int id) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                       if(isBack){
                           finish();
                       }else{
                           startFinishOrder();
                       }
                    }
                });
            }
        });
    }

    /**
     * Layout given to the base class; every view id looked up here comes from it.
     */
    @Override
    protected int getLayOutId() {
        return R.layout.work_order_detail;
    }

    /**
     * Fixed title shown by the base class.
     */
    @Override
    protected String getMyTitle() {
        return "订单详情";
    }

    /**
     * The system back key goes to backClicked instead of the default handling, so any closing
     * happens there.
     */
    @Override
    public void onBackPressed() {
        backClicked();
    }
}
