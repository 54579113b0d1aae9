/*
 * Shows the signed-in worker's credential card from the stored `WorkerInfo`: photo, name, company,
 * masked ID number, archive number, star rating and years of work. Unless JUST_SHOW is set, it
 * also drives the start-work sequence for the order given by ORDER_ID. The camera view opens a
 * verification screen. On success, `startWork` reports the current location and then opens the
 * camera. The captured photo is uploaded by `uploadImage`, and `bindStartImageToOrder` attaches it
 * to the order as its start-work image. Finally the order detail screen opens, and when it returns
 * this screen sets a refresh flag and finishes with RESULT_OK. One progress dialog is shared
 * across the network calls of this chain.
 */
package com.elvario.taoanwang.orders;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.base.CustomerVerifyDialogActivity;
import com.elvario.taoanwang.callbacks.FilesContentCallback;
import com.elvario.taoanwang.callbacks.NoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.FileInfo;
import com.elvario.taoanwang.models.FilesContent;
import com.elvario.taoanwang.models.LocModel;
import com.elvario.taoanwang.models.UploadAttachmentModel;
import com.elvario.taoanwang.models.WorkerInfo;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.ImageVideoTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class CardTakePhotoActivity extends BaseTitleActivity {
    /**
     * Request codes that let `onActivityResult` tell apart the camera, verification and
     * order-detail results.
     */
    private static final int START_TAKE_IMAGE = 1000;
    private static final int CUSTOMER_VERIFY_REQUEST = 1001;
    private static final int DO_FINISHED = 9001;
    /**
     * Shows the first 6 characters and everything from index 14 on. For an 18-character number,
     * the 8 characters at indices 6 to 13 are replaced by the 8 asterisks.
     */
    private static final String ID_CARD_FORMAT = "身份证：%s********%s";
    private static final String BACK_UP_FORMAT = "备案号：%s";
    private static final String YEAR_FORMAT = "从业年限：%s";
    private ProgressDialog progressDialog;
    /**
     * Set to -1 if the extra is missing. It is sent with the start-work call and the attachment
     * call, and passed to the detail screen.
     */
    private int orderId;

    @Override
    protected int getLayOutId() {
        return R.layout.activity_card_take_photo;
    }

    @Override
    protected String getMyTitle() {
        return "开锁资格证";
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        // When true, the camera view is hidden, so the start-work sequence cannot begin from this
        // screen.
        boolean justShow = getIntent().getBooleanExtra("JUST_SHOW", false);
        orderId = getIntent().getIntExtra("ORDER_ID", -1);

        SimpleDraweeView imgView = findViewById(R.id.lockerView);
        TextView nameTV = findViewById(R.id.lockerNameTv);
        TextView companyTV = findViewById(R.id.companyTv);
        TextView idCardTV = findViewById(R.id.idCardTv);
        TextView backUpTV = findViewById(R.id.backUpTv);

        WorkerInfo workerInfo = SharedPreferenceTool.getWorkerInfo(getApplicationContext());
        String url = workerInfo.getFaceRecongizedResultUrl();
        imgView.setImageURI(url);
        nameTV.setText(workerInfo.getRealName());
        companyTV.setText(workerInfo.getCompanyName());
        String idCard = workerInfo.getIdcardNo();
        // The ID number must have at least 14 characters. A shorter or null value throws here
        // while the view is being built.
        idCardTV.setText(String.format(ID_CARD_FORMAT, idCard.substring(0, 6), idCard.substring(14)));
        backUpTV.setText(String.format(BACK_UP_FORMAT, workerInfo.getArchiveNo()));
        // The score is rounded half up, so 3.5 gives 4 and 4.4 gives 4.
        int star = Math.round(workerInfo.getScore());

        ImageView star1 = findViewById(R.id.star1);
        ImageView star2 = findViewById(R.id.star2);
        ImageView star3 = findViewById(R.id.star3);
        ImageView star4 = findViewById(R.id.star4);
        ImageView star5 = findViewById(R.id.star5);

        // Each case lists every star it shows rather than relying on fall-through. A rounded value
        // outside 1 to 5, such as 0 or 6, changes no star visibility.
        switch (star) {
            case 5:
                star1.setVisibility(View.VISIBLE);
                star2.setVisibility(View.VISIBLE);
                star3.setVisibility(View.VISIBLE);
                star4.setVisibility(View.VISIBLE);
                star5.setVisibility(View.VISIBLE);
                break;
            case 4:
                star1.setVisibility(View.VISIBLE);
                star2.setVisibility(View.VISIBLE);
                star3.setVisibility(View.VISIBLE);
                star4.setVisibility(View.VISIBLE);
                break;
            case 3:
                star1.setVisibility(View.VISIBLE);
                star2.setVisibility(View.VISIBLE);
                star3.setVisibility(View.VISIBLE);
                break;
            case 2:
                star1.setVisibility(View.VISIBLE);
                star2.setVisibility(View.VISIBLE);
                break;
            case 1:
                star1.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }

        TextView yearTV = findViewById(R.id.yearTv);
        yearTV.setText(String.format(YEAR_FORMAT, workerInfo.getWorkingYears()));

        if (justShow) {
            findViewById(R.id.cameraView).setVisibility(View.GONE);
        }

        findViewById(R.id.cameraView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVerifyDialog();
            }
        });
    }

    /**
     * Only a RESULT_OK reply from the verification screen moves on to `startWork`.
     */
    private void showVerifyDialog() {
        Intent intent = new Intent(this, CustomerVerifyDialogActivity.class);
        startActivityForResult(intent, CUSTOMER_VERIFY_REQUEST);
    }

    /**
     * Shows the progress dialog only if it is not already up. On success, `onResponse` calls
     * `bindStartImageToOrder` directly without posting to the UI thread, and the dialog stays
     * visible across both requests.
     */
    private void uploadImage(String path) {
        if (progressDialog == null)
            progressDialog = DialogTool.showProgress(CardTakePhotoActivity.this, null, "处理中...", false);
        else if (!progressDialog.isShowing())
            progressDialog.show();
        ArrayList<File> files = new ArrayList<>();
        files.add(new File(path));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        // The file is uploaded under the "startWork_image" name.
        ApiTool.uploadFiles(headers, files, "startWork_image", new FilesContentCallback() {

            @Override
            public void onError(ErrorMessage msg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(CardTakePhotoActivity.this, msg.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(CardTakePhotoActivity.this, "提醒", message, "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(CardTakePhotoActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(FilesContent response, int code) {
                // Only one file is sent, so only the first returned entry is used. Its URL becomes
                // the attachment.
                FileInfo info = response.getData().get(0);
                bindStartImageToOrder(info);
            }
        });
    }

    /**
     * Attaches the uploaded photo to the order as one attachment with file type "image" and type
     * "startWork", using the URL the upload returned.
     */
    private void bindStartImageToOrder(FileInfo info) {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ArrayList<UploadAttachmentModel> models = new ArrayList<>();
        UploadAttachmentModel model = new UploadAttachmentModel();
        model.setFileType("image");
        model.setType("startWork");
        model.setUrl(info.getUrl());
        models.add(model);
        ApiTool.addAttachments(headers, orderId, models, new NoContentCallback() {


            @Override
            public void onError(ErrorMessage msg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Log.e("addAttachments", msg.getMessage());
                        DialogTool.showToast(CardTakePhotoActivity.this, msg.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(CardTakePhotoActivity.this, "提醒", message, "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(CardTakePhotoActivity.this);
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
                        Intent intent = new Intent(CardTakePhotoActivity.this, WorkOrderDetailActivity.class);
                        intent.putExtra("ORDER_ID", orderId);
                        // The result from the detail screen is handled under DO_FINISHED whatever
                        // its result code.
                        startActivityForResult(intent, DO_FINISHED);
                    }
                });
            }
        });

    }

    /**
     * Reports the start of work with the order id and the location from `InfoTool.getLocModel`.
     * The photo step begins only after the server accepts this call.
     */
    private void startWork() {
        if (progressDialog == null)
            progressDialog = DialogTool.showProgress(CardTakePhotoActivity.this, null, "处理中...", false);
        else
            progressDialog.show();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        LocModel locModel = InfoTool.getLocModel();
        ApiTool.startWork(headers, orderId, locModel, new NoContentCallback() {

            @Override
            public void onError(ErrorMessage msg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(CardTakePhotoActivity.this, msg.getMessage());
                    }
                });
            }

            @Override
            public void onAuthError(String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(CardTakePhotoActivity.this, "提醒", message, "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        TakeOrdersTool.logOut(CardTakePhotoActivity.this);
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
                        // RESULT_OK is set as soon as the server accepts the start, so the caller
                        // still sees OK if the user later leaves this screen without finishing the
                        // photo step.
                        setResult(RESULT_OK);
                        ImageVideoTool.startTakePhoto(CardTakePhotoActivity.this, START_TAKE_IMAGE);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful verification triggers `startWork`, whose success callback later launches
        // the camera under START_TAKE_IMAGE.
        if (requestCode == CUSTOMER_VERIFY_REQUEST && resultCode == RESULT_OK) {
            startWork();
        }
        if (requestCode == START_TAKE_IMAGE && resultCode == RESULT_OK) {
            // If the camera is cancelled or returns no image, nothing happens and the user can tap
            // the camera view again.
            if (data != null) {
                Image image = ImagePicker.getFirstImageOrNull(data);
                if (image != null) {
                    uploadImage(image.getPath());
                }
            }
        } else if (requestCode == DO_FINISHED) {
            SharedPreferenceTool.saveWorkRefresh(getApplicationContext(), true);
            setResult(RESULT_OK);
            finish();
        }
    }

}
