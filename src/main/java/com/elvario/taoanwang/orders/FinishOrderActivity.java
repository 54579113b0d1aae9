/*
 * Lets a worker close out a work order: it loads the order detail, then collects up to five
 * completion photos, optional extra fee items and a service comment, shows the running total, and
 * submits them together. loadDetail fills workOrderDetail, and initOrder then wires the views and
 * listeners, so every handler depends on that first load succeeding. Submitting uploads any local
 * photos first and passes the returned file records to sendBill, which posts the bill. For
 * business type 2 the flow goes on to payment, either a confirmed offline payment or a QR code
 * shown in another activity. Child screens for photos, fees and payment report back through
 * onActivityResult, keyed by the request-code constants.
 */
package com.elvario.taoanwang.orders;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.ZoomActivity;
import com.elvario.taoanwang.adapters.ExtraFeeItemAdapter;
import com.elvario.taoanwang.adapters.OrderPicEditItemAdapter;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.base.ChoosePayTypeDialogActivity;
import com.elvario.taoanwang.callbacks.FilesContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.callbacks.OrderQrCodeCallBack;
import com.elvario.taoanwang.callbacks.WorkOrderDetailContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.DeleteCallback;
import com.elvario.taoanwang.models.BillModel;
import com.elvario.taoanwang.models.ExtraFee;
import com.elvario.taoanwang.models.FileInfo;
import com.elvario.taoanwang.models.FilesContent;
import com.elvario.taoanwang.models.GetQRCodeRequestModel;
import com.elvario.taoanwang.models.MediaFile;
import com.elvario.taoanwang.models.OrderQrCodeResponseContent;
import com.elvario.taoanwang.models.QRPayType;
import com.elvario.taoanwang.models.WorkOrderDetail;
import com.elvario.taoanwang.models.WorkOrderDetailContent;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.ConstantUtil;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.DisplayUtil;
import com.elvario.taoanwang.tools.ImageVideoTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.elvario.taoanwang.views.MyGridView;
import com.elvario.taoanwang.views.MyListView;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class FinishOrderActivity extends BaseTitleActivity {
    private String TAG = "FinishOrderActivity";


    /**
     * Order id read from the ORDER_ID extra; stays -1 when the extra is missing, and
     * outLineOrderDone sends this value rather than the loaded detail's id.
     */
    private int orderId = -1;

    /**
     * Filled only by a successful loadDetail response; most methods below dereference it, so they
     * must run after initOrder.
     */
    private WorkOrderDetail workOrderDetail;

    /**
     * Created lazily and reused by every network step; each callback dismisses it before showing
     * its outcome.
     */
    private ProgressDialog progressDialog;

    /**
     * Grid backing list: real photos followed by a trailing placeholder whose url is null, except
     * when five photos fill it. The adapter holds this same list, so every change must be followed
     * by notifyDataSetChanged.
     */
    private ArrayList<MediaFile> finishedImages;

    /**
     * Request code for AddFeeDialogActivity; its result carries the new ExtraFee under the ITEM
     * extra.
     */
    private final static int ADD_FEE = 9001;

    private MyListView extraItemsLv;

    private ExtraFeeItemAdapter extraFeeItemAdapter;

    /**
     * Replaced with a fresh list in setExtraView, and the adapter is given that list;
     * deleteExtraItem and onActivityResult mutate the same instance.
     */
    private ArrayList<ExtraFee> extraFees = new ArrayList<>();

    private OrderPicEditItemAdapter orderPicEditItemAdapter;

    private EditText commentEt;

    /**
     * Request code for the photo capture started through ImageVideoTool; the result is read with
     * ImagePicker.
     */
    private final static int TAKE_PHOTO = 9000;

    /**
     * Request code for ChoosePayTypeDialogActivity, whose result holds the chosen QRPayType under
     * payType.
     */
    private final static int  PAY_REQUEST = 1000;

    /**
     * Request code for QrCodeShowDialogActivity; RESULT_OK from it closes this screen.
     */
    private final static int  PAY_REQUEST_RETURN = 1001;

    /**
     * Grand total in the same units as the order prices (display divides by 100); set by
     * refreshTotal and sent as the prepay amount in getQrCodeImg.
     */
    private long totalPrice;

    /**
     * Amount label format; PAID_TEXT below marks the on-site fee as already paid.
     */
    private static final String LOCK_TEXT = "%s元";

    private static final String PAID_TEXT = "%s元（已支付）";

    private static final String PAID_TEXT_2 = "%s元";

    /**
     * For orders flagged as changed, refuses to let the confirmation box be ticked until the
     * trimmed comment has at least five characters, unticking it and showing a toast. Unflagged
     * orders get a prefilled comment in setGuessFee, so no check is made for them.
     */
    private View.OnClickListener confirmCbListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CheckBox checkBox = (CheckBox) v;
            if (SharedPreferenceTool.hasChangedOrderId(getApplicationContext(), workOrderDetail.getId())) {
                if (checkBox.isChecked()) {
                    if (TextUtils.isEmpty(commentEt.getText().toString().trim()) || commentEt.getText().toString().trim().length() < 5) {
                        DialogTool.showToast(FinishOrderActivity.this, "请填写服务内容，字数不得少于5，最多500!");
                        checkBox.setChecked(false);
                    }
                }
            }
        }
    };

    /**
     * Called by the fee adapter with a row index; removes that fee, redraws the list and
     * recomputes the total.
     */
    private DeleteCallback deleteExtraItem = new DeleteCallback() {
        @Override
        public void delete(int index) {
            extraFees.remove(index);
            extraFeeItemAdapter.notifyDataSetChanged();
            refreshTotal();
        }
    };

    /**
     * Called by the photo adapter with a grid position.
     */
    private DeleteCallback deleteImage = new DeleteCallback() {
        @Override
        public void delete(int index) {
            deleteImageFile(index);
        }
    };

    /**
     * Submit handler: the trimmed comment must have at least five characters and the confirmation
     * box must be ticked. Photos are uploaded before the bill because the bill carries their
     * server URLs; with no new photos sendBill gets an empty list and fills no image fields.
     */
    private View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(commentEt.getText().toString().trim()) && commentEt.getText().toString().trim().length() >= 5) {
                CheckBox checkBox = findViewById(R.id.confirmCb);
                if (checkBox.isChecked()) {
                    if (progressDialog == null) {
                        progressDialog = DialogTool.showProgress(FinishOrderActivity.this, null, "处理中...", false);
                    } else {
                        progressDialog.show();
                    }
                    // Only locally captured photos qualify; the placeholder has a null url and is
                    // skipped.
                    ArrayList<MediaFile> images = getUploadImages();
                    if (images.size() > 0) {
                        pushImages(images);
                    } else {
                        sendBill(new ArrayList<FileInfo>());
                    }
                } else {
                    DialogTool.showToast(FinishOrderActivity.this, "请对开锁地址及开锁求助人进行信息核对，确认请打勾！");
                }
            } else {
                DialogTool.showToast(FinishOrderActivity.this, "请填写服务内容，字数不得少于5，最多500!");
            }
        }
    };

    /**
     * Both the title-bar back action and the system back key go through backNotice.
     */
    @Override
    protected void goBack() {
        backNotice();

    }

    @Override
    public void onBackPressed() {
        backNotice();
    }

    /**
     * Asks for confirmation before leaving when unsent photos or fees exist, otherwise closes
     * directly. Leaving either way calls finish without setting a result.
     */
    private void backNotice() {
        if (hasNewData()) {
            DialogTool.getAlertDialog(this, "提示", "确定退出当前编辑页面？", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    FinishOrderActivity.this.finish();
                }
            }, "取消", null).show();
        } else {
            finish();
        }

    }

    /**
     * Counts only photos and extra fees; an edited comment alone does not bring up the exit
     * prompt.
     */
    private boolean hasNewData() {
        if (getUploadImages().size() > 0 || extraFees.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Collects entries with id -1 and a non-empty url. Every MediaFile this class creates has id
     * -1, so in practice this is every photo except the null-url placeholder. Returns an empty
     * list, never null, when nothing qualifies.
     */
    private ArrayList<MediaFile> getUploadImages() {
        ArrayList<MediaFile> out = new ArrayList<>();
        if (finishedImages != null && finishedImages.size() > 0) {
            for (int i = 0; i < finishedImages.size(); i++) {
                MediaFile mediaFile = finishedImages.get(i);
                if (mediaFile.getId() == -1 && !TextUtils.isEmpty(mediaFile.getUrl())) {
                    out.add(mediaFile);
                }
            }
        }
        return out;
    }

    @Override
    protected int getLayOutId() {
        return R.layout.activity_finish_order;
    }

    @Override
    protected void initView() {
        orderId = getIntent().getIntExtra("ORDER_ID", -1);
        loadDetail(orderId);
    }

    @Override
    protected String getMyTitle() {
        return "确认完工";
    }

    /**
     * Fetches the order detail with the stored access token in the X-Auth-Token header. Each
     * callback posts its work through MainLooperTool before touching views. On success it stores
     * the detail and calls initOrder; on error only a toast is shown and the screen stays unwired.
     */
    private void loadDetail(int id) {
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            progressDialog.show();
        }

        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getOrderDetail(headerMap, id, new WorkOrderDetailContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(FinishOrderActivity.this, errorMessage.getMessage());

                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                // An auth failure shows a dialog whose OK button logs the user out.
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(FinishOrderActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(FinishOrderActivity.this);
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
                        workOrderDetail = response.getData();
                        initOrder();
                    }
                });
            }
        });
    }

    /**
     * Order matters: setGuessFee binds commentEt and setExtraView creates the fee list and adapter
     * before refreshTotal sums them. The submit and checkbox listeners are attached last, once
     * workOrderDetail and commentEt exist, since both handlers use them.
     */
    private void initOrder() {
        findViewById(R.id.commentView).requestFocus();
        setFinishedImages();

        setGuessFee();

        setExtraView();

        refreshTotal();

        findViewById(R.id.sendTv).setOnClickListener(sendListener);

        findViewById(R.id.confirmCb).setOnClickListener(confirmCbListener);
    }

    /**
     * Binds the comment field and fills the two fixed price rows. A changed order gets an empty
     * comment with a hint asking what changed; otherwise a default comment is prefilled, long
     * enough to pass the five-character rule. Prices are divided by 100 before formatting, and
     * business type 1 shows the on-site fee with the paid suffix.
     */
    private void setGuessFee() {
        commentEt = findViewById(R.id.commentEt);
        if (SharedPreferenceTool.hasChangedOrderId(getApplicationContext(), workOrderDetail.getId())) {
            commentEt.setHint("本次服务内容有变动，请填写变动内容，字数不得少于5，最多500");
        } else {
            commentEt.setText("已完成本次订单所包含服务内容");
            commentEt.setHint("请填写服务内容，字数不得少于5，最多500");
        }
        ((TextView) findViewById(R.id.shangMenTv)).setText(String.format(workOrderDetail.getBusinessType() == 1 ? PAID_TEXT : LOCK_TEXT, InfoTool.getPaymentString((float) workOrderDetail.getOnsiteSetPrice() / 100)));
        ((TextView) findViewById(R.id.kaiSuoTv)).setText(String.format(LOCK_TEXT, InfoTool.getPaymentString((float) workOrderDetail.getServiceSetPrice() / 100)));
    }

    /**
     * Recreates the fee list, dropping any earlier fees, and attaches the adapter that the delete
     * callback and onActivityResult later update.
     */
    private void setExtraView() {
        findViewById(R.id.addView).setOnClickListener(addListener);

        extraFees = new ArrayList<>();
        extraItemsLv = findViewById(R.id.extraItemsLv);
        extraFeeItemAdapter = new ExtraFeeItemAdapter(getApplicationContext(), extraFees, deleteExtraItem);
        extraItemsLv.setAdapter(extraFeeItemAdapter);
    }

    /**
     * Opens the fee picker with the order's product category number; the chosen fee comes back in
     * onActivityResult under ADD_FEE.
     */
    private View.OnClickListener addListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(FinishOrderActivity.this, AddFeeDialogActivity.class);
            intent.putExtra("categoryNo", workOrderDetail.getProductCategoryNo());
            startActivityForResult(intent, ADD_FEE);
        }
    };

    /**
     * Sums the on-site price, the service price and every extra fee. total feeds the label and
     * totalPrice keeps the same sum for payment. Example: on-site 5000, service 12000 and one fee
     * of 3000 give 20000, which is passed to getPaymentString as 200.0.
     */
    private void refreshTotal() {
        TextView totalTv = findViewById(R.id.totalTv);
        long total = workOrderDetail.getOnsiteSetPrice() + workOrderDetail.getServiceSetPrice();
        totalPrice = workOrderDetail.getOnsiteSetPrice() + workOrderDetail.getServiceSetPrice();
        for (ExtraFee extraFee : extraFees) {
            total = total + extraFee.getPrice();
            totalPrice = totalPrice + extraFee.getPrice();
        }
        totalTv.setText(String.format("%s元", InfoTool.getPaymentString((float) total / 100)));
    }

    /**
     * Posts the scroll to the main thread's queue so it runs after the current pass, once the list
     * has been told about the new fee row.
     */
    private void scrollToBottom() {
        final ScrollView sv = findViewById(R.id.scrollView);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    // Appends the add-photo placeholder while fewer than five entries are present
    private void refreshFinishedImages() {
        if (finishedImages == null) {
            finishedImages = new ArrayList<>();
            finishedImages.add(new MediaFile(-1, "image", null));
        } else {
            if (finishedImages.size() == 0) {
                finishedImages.add(new MediaFile(-1, "image", null));
            } else if (finishedImages.size() < 5) {
                // With five entries nothing is added, which caps the grid at five photos. Example:
                // four photos and no placeholder gets one; five photos stays at five.
                finishedImages.add(new MediaFile(-1, "image", null));
            }
        }
    }

    /**
     * Starts from a fresh list holding only the placeholder. Each grid cell is a third of the
     * screen width after subtracting getRawPixel(44), minus getRawPixel(10). Example: a 1080-pixel
     * screen with those calls returning 132 and 30 gives 948 / 3 = 316, then 286.
     */
    private void setFinishedImages() {
        finishedImages = new ArrayList<>();

        refreshFinishedImages();


        int screenWidth = DisplayUtil.getScreenWidthHeight(this)[0];
        screenWidth = screenWidth - DisplayUtil.getRawPixel(this, 44f);
        int width = (int) (screenWidth / 3f) - DisplayUtil.getRawPixel(this, 10f);
        MyGridView gridView = findViewById(R.id.finishGridView);

        orderPicEditItemAdapter = new OrderPicEditItemAdapter(getApplicationContext(), finishedImages, width, deleteImage, "working");
        gridView.setAdapter(orderPicEditItemAdapter);

        // A tap on the placeholder (null url) starts photo capture; a tap on a photo opens it in
        // ZoomActivity.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String url = finishedImages.get(position).getUrl();
                if (url == null) {
                    ImageVideoTool.startTakePhoto(FinishOrderActivity.this, TAKE_PHOTO);
                } else {
                    Intent intent = new Intent(FinishOrderActivity.this, ZoomActivity.class);
                    intent.putExtra("URL", url);
                    startActivity(intent);
                }
            }
        });

    }


    /**
     * Removes the photo, then restores a trailing placeholder when the new last entry is a real
     * photo, which happens only after deleting from a full grid of five. Example: five photos,
     * delete index 2, four remain with a url at the end, so a placeholder is appended.
     */
    private void deleteImageFile(int position) {
        finishedImages.remove(position);
        if (finishedImages.get(finishedImages.size() - 1).getUrl() != null) {
            finishedImages.add(new MediaFile(-1, "image", null));
        }
        orderPicEditItemAdapter.notifyDataSetChanged();
    }

    /**
     * Expects the last entry to be the placeholder, which holds because capture starts only from a
     * placeholder tap. Replaces it with the new photo, then refreshFinishedImages appends a new
     * placeholder unless the list now holds five. Example: two photos plus placeholder (size 3)
     * becomes three photos, then four entries with the new placeholder.
     */
    private void addNewImageFile(MediaFile newMediaFile) {
        finishedImages.remove(finishedImages.size() - 1);
        finishedImages.add(newMediaFile);
        refreshFinishedImages();
        orderPicEditItemAdapter.notifyDataSetChanged();
    }

    /**
     * Turns each stored file URI string back into a File through its path and uploads all of them
     * in one request under the workDone_image type. On success the returned file records go
     * straight to sendBill while the dialog stays up.
     */
    private void pushImages(ArrayList<MediaFile> images) {

        ArrayList<File> uploadFiles = new ArrayList<>();
        for (MediaFile mediaFile : images) {
            Uri uri = Uri.parse(mediaFile.getUrl());
            uploadFiles.add(new File(uri.getPath()));
        }


        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.uploadFiles(headerMap, uploadFiles, "workDone_image", new FilesContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.e("pushImages", errorMessage.getMessage());
                        DialogTool.showToast(FinishOrderActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(FinishOrderActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(FinishOrderActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(FilesContent response, int code) {
                ArrayList<FileInfo> fileInfos = response.getData();
                sendBill(fileInfos);
            }
        });

    }

    /**
     * Maps uploaded URLs into the bill's five image slots by position; a sixth or later record
     * matches no case and is left out. Extra fees are attached only when present, while the
     * location and the trimmed comment are always set.
     */
    private void sendBill(ArrayList<FileInfo> fileInfos) {
        BillModel billModel = new BillModel();

        for (int i = 0; i < fileInfos.size(); i++) {
            String url = fileInfos.get(i).getUrl();
            switch (i) {
                case 0:
                    billModel.setImage1Url(url);
                    break;
                case 1:
                    billModel.setImage2Url(url);
                    break;
                case 2:
                    billModel.setImage3Url(url);
                    break;
                case 3:
                    billModel.setImage4Url(url);
                    break;
                case 4:
                    billModel.setImage5Url(url);
                    break;
            }
        }

        if (extraFees.size() > 0) {
            billModel.setExtraServiceItems(extraFees);
        }
        billModel.setLat(InfoTool.getLocModel().getLat());
        billModel.setLng(InfoTool.getLocModel().getLng());
        billModel.setComments(commentEt.getText().toString().trim());


        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.finishWork(headerMap, workOrderDetail.getId(), billModel, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.e("sendBill", errorMessage.getMessage());
                        DialogTool.showToast(FinishOrderActivity.this, errorMessage.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(FinishOrderActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(FinishOrderActivity.this);
                            }
                        }).show();
                    }
                });
            }

            @Override
            public void onResponse(String response, int code) {
                // Business type 2 continues to payment after the bill is accepted; other types
                // clear the changed-order flag, report RESULT_OK and close.
                if (workOrderDetail.getBusinessType() == 2) {
                    progressDialog.dismiss();

                    payee();
                } else {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            SharedPreferenceTool.deleteChangedOrderId(getApplicationContext(), workOrderDetail.getId());
                            progressDialog.dismiss();
                            setResult(RESULT_OK);
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens the pay-type chooser with ConstantUtil's QR pay types; the choice returns under
     * PAY_REQUEST.
     */
    private void payee() {
        Intent intent = new Intent(this, ChoosePayTypeDialogActivity.class);
        intent.putExtra("payTypeList",ConstantUtil.getQRPayTypeArr());
        startActivityForResult(intent,PAY_REQUEST);
    }

    /**
     * Requests a payment QR code for totalPrice, so refreshTotal must already have run. The pay
     * type field is fixed at 6 and the chosen option is sent as the secondary type. A URL in the
     * response opens QrCodeShowDialogActivity under PAY_REQUEST_RETURN.
     */
    private void getQrCodeImg(QRPayType payType){
        if(progressDialog == null){
            progressDialog = DialogTool.showProgress(this,null,"处理中...",false);
        }else {
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        GetQRCodeRequestModel requestModel = new GetQRCodeRequestModel();
        requestModel.setId(workOrderDetail.getId());
        requestModel.setPayType("6");
        requestModel.setPrePayAmount(totalPrice);
        requestModel.setSecPayType(payType.getType());
        HashMap<String,String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token",SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.getOrderQrCode(headerMap, requestModel, new OrderQrCodeCallBack() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(FinishOrderActivity.this,errorMessage.getMessage());
                    }
                });

            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(FinishOrderActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(FinishOrderActivity.this);
                            }
                        }).show();
                    }
                });

            }

            @Override
            public void onResponse(final OrderQrCodeResponseContent response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // If the response has no QR URL, the progress dialog closes and a message
                        // says so.
                        if(response.getData() != null && response.getData().getSuccess() != null && !TextUtils.isEmpty(response.getData().getSuccess().getQrcodeUrl())){
                            Intent intent = new Intent(FinishOrderActivity.this,QrCodeShowDialogActivity.class);
                            intent.putExtra("qr_code_url",response.getData().getSuccess().getQrcodeUrl());
                            startActivityForResult(intent,PAY_REQUEST_RETURN);
                        } else {
                            DialogTool.showToast(FinishOrderActivity.this, "获取支付信息失败");
                        }

                    }
                });
            }
        });

    }

    /**
     * Dispatches results by request code. Type 0 from the chooser means offline payment and goes
     * to a confirmation dialog; any other type fetches a QR code. The payment and fee branches
     * read data without a null check, relying on the child activity to supply it with RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == PAY_REQUEST && resultCode == RESULT_OK){
            QRPayType payType = (QRPayType) data.getSerializableExtra("payType");
            if("0".equals(payType.getType())){
                showConfirmDialog();
            }else {
                getQrCodeImg(payType);
            }
        }

        if(requestCode == PAY_REQUEST_RETURN && resultCode == RESULT_OK){
            finish();
        }

        if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
            if (data != null) {

                // Only the first picked image is used; when ImagePicker returns null nothing
                // changes.
                Image image = ImagePicker.getFirstImageOrNull(data);
                if (image != null) {

                    // Stored as a file URI string; pushImages parses it back to a path for upload.
                    Uri uri = Uri.fromFile(new File(image.getPath()));

                    String newImageUrl = uri.toString();
                    MediaFile newMediaFile = new MediaFile(-1, "image", newImageUrl);
                    addNewImageFile(newMediaFile);

                }
            }
        } else if (requestCode == ADD_FEE && resultCode == RESULT_OK) {
            // The new fee is appended, the total recalculated and the view scrolled so the new row
            // shows.
            ExtraFee extraFee = data.getParcelableExtra("ITEM");
            extraFees.add(extraFee);
            extraFeeItemAdapter.notifyDataSetChanged();
            refreshTotal();
            scrollToBottom();
        }
    }

    /**
     * The offline payment is reported only after the user confirms; cancelling leaves the screen
     * as it is.
     */
    private void showConfirmDialog(){
        DialogTool.getAlertDialog(this, "提示", "确认已完成线下支付？", "确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                outLineOrderDone();
            }
        }, "取消", null).show();
    }

    /**
     * Reports the offline payment for orderId and closes the screen on success without setting a
     * result; failures leave it open with a toast.
     */
    private void outLineOrderDone(){
        if(progressDialog == null){
            progressDialog = DialogTool.showProgress(this,null,"处理中...",false);
        }else {
            if(!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        HashMap<String,String> headerMap = new HashMap<>();
        headerMap.put("X-Auth-Token",SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.outLineOrderPay(headerMap, orderId, new NoContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(FinishOrderActivity.this,errorMessage.getMessage());
                    }
                });

            }

            @Override
            public void onAuthError(final String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(FinishOrderActivity.this, "提醒", message, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(FinishOrderActivity.this);
                            }
                        }).show();
                    }
                });

            }

            @Override
            public void onResponse(String response, int code) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        finish();
                    }
                });
            }
        });
    }
}
