/*
 * Runs the third registration step, face verification. On start it marks the three progress steps
 * as done, shows the first character of the applicant's name, and asks for storage and camera
 * permissions. Tapping the commit view either asks for permissions again or initializes face
 * checking and launches the library's interactive capture activity. The captured bitmap comes back
 * through onActivityResult and is compared against the name and ID card number. A passing score
 * saves the bitmap to a file, uploads it, writes the returned URL into the application identified
 * by applyId, and then opens RegisterFourActivity, with one shared progress dialog spanning both
 * network calls.
 */
package com.elvario.taoanwang.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.callbacks.FilesContentCallback;
import com.elvario.taoanwang.callbacks.IdContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.FaceCheckInitCallback;
import com.elvario.taoanwang.interfaces.FaceCompareCallback;
import com.elvario.taoanwang.interfaces.PermissionCallback;
import com.elvario.taoanwang.models.FileInfo;
import com.elvario.taoanwang.models.FilesContent;
import com.elvario.taoanwang.models.IdContent;
import com.elvario.taoanwang.models.RefObject;
import com.elvario.taoanwang.models.UploadApplyModel;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.FaceCheckTool;
import com.elvario.taoanwang.tools.FileTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.PermissionTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.elvario.taoanwang.tools.TakeOrdersTool;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import library.cdpdata.com.cdplibrary.CDPDataApi;
import library.cdpdata.com.cdplibrary.util.IntentUtils;

public class RegisterThreeActivity extends BaseTitleActivity {
    /**
     * Application id from the APPLY_ID extra, or -999 when the extra is absent. It is sent with
     * the application update and forwarded to the next step.
     */
    private int applyId;
    /**
     * Created on the first upload and reused on later attempts, so repeated comparisons don't
     * stack dialogs. Every terminal path of the upload and update chain dismisses it; a successful
     * upload leaves it showing until the update finishes.
     */
    private ProgressDialog progressDialog;
    private String name, idCard;
    /**
     * Outcome of the latest permission request. It stays false until the callback reports success,
     * and it decides whether a tap starts face checking or asks for permissions again.
     */
    private boolean permissionResult = false;
    private View commitView;
    /**
     * The %s receives a single character, the first of the applicant's name, so only that
     * character of the name is displayed.
     */
    private static final String EXTRA_FORMAT = "确认%s**本人操作";

    @Override
    protected int getLayOutId() {
        return R.layout.activity_register_three;
    }

    @Override
    protected String getMyTitle() {
        return "人脸识别";
    }

    @Override
    protected void goBack() {
        finish();
    }

    @Override
    protected void initView() {
        initProgressView();
        initOtherViews();

        requestPermission();
    }

    private void initProgressView() {
        View progressView = findViewById(R.id.progressBarView);
        ImageView stepIv1 = progressView.findViewById(R.id.stepIv1);
        ImageView stepIv2 = progressView.findViewById(R.id.stepIv2);
        ImageView stepIv3 = progressView.findViewById(R.id.stepIv3);
        stepIv1.setBackground(getResources().getDrawable(R.mipmap.step_pass));
        stepIv2.setBackground(getResources().getDrawable(R.mipmap.step_pass));
        stepIv3.setBackground(getResources().getDrawable(R.mipmap.step3_pass));
    }

    private void initOtherViews() {
        applyId = getIntent().getIntExtra("APPLY_ID", -999);
        name = getIntent().getStringExtra("NAME");
        idCard = getIntent().getStringExtra("ID_CARD");

        TextView nameTv = findViewById(R.id.nameTv);
        // name comes from the NAME extra and must be a non-empty string here, because charAt(0)
        // reads its first character.
        String extraInfo = String.format(EXTRA_FORMAT, name.charAt(0));
        nameTv.setText(extraInfo);

        commitView = findViewById(R.id.commitView);
        commitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startFaceCheck();
            }
        });
    }

    /**
     * Requests the storage and camera groups together, and one boolean covers both. On success the
     * commit view gets the login_btn_bk background. On failure a toast is shown and the flag stays
     * false, so the next tap asks again.
     */
    private void requestPermission() {
        PermissionTool.askPermissions(this, new PermissionCallback() {
            @Override
            public void callback(boolean result) {
                permissionResult = result;
                if (!permissionResult) {
                    DialogTool.showToast(RegisterThreeActivity.this, R.string.permissionFail);
                } else {
                    commitView.setBackground(getResources().getDrawable(R.drawable.login_btn_bk));
                }
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);
    }

    /**
     * When permissions are missing, a tap only re-requests them and does not start the check; the
     * user must tap again after granting.
     */
    private void startFaceCheck() {
        if (permissionResult) {
            initFaceCheck();
        } else {
            requestPermission();
        }
    }

    /**
     * Initializes the face check with the application context. Only a successful init launches the
     * capture activity; an init error is shown as a toast.
     */
    private void initFaceCheck() {
        FaceCheckTool.init(getApplicationContext(), new FaceCheckInitCallback() {
            @Override
            public void onError(String errMsg) {
                DialogTool.showToast(RegisterThreeActivity.this, errMsg);
            }

            @Override
            public void onSuccess() {
                startActiveActivity();
            }
        });
    }

    private void startActiveActivity() {
        // Hands control to the capture activity; its outcome arrives in onActivityResult rather
        // than through a callback here.
        CDPDataApi.getInstance().startInteractiveActivity(this, getApplicationContext());
    }

    /**
     * Compares the captured bitmap against the applicant's name and ID card number. The 0.8
     * threshold is inclusive: a score of 0.8 passes and 0.79 shows the retry dialog. A passing
     * bitmap is written to a file with 100 as the quality argument. If writing fails, the same
     * retry dialog as a low score appears, so the user sees no difference between the two
     * failures.
     */
    private void comparePhoto(final Bitmap activeBitmap) {
        FaceCheckTool.startFaceCompare(this, name, idCard, activeBitmap, new FaceCompareCallback() {
            @Override
            public void onError(String errMsg) {
                DialogTool.showToast(RegisterThreeActivity.this, errMsg);
            }

            @Override
            public void onSuccess(double score) {
                Log.e("face", "" + score);
                if (score >= 0.8) {
                    try {
                        File faceImage = FileTool.bitmapSaveToFile(activeBitmap, 100);
                        Log.e("Face image path", faceImage.getAbsolutePath());
                        uploadFaceImage(faceImage);
                    } catch (IOException e) {
                        e.printStackTrace();
                        DialogTool.getOKAlertDialog(RegisterThreeActivity.this,
                                "人脸比对失败,请再次尝试！",
                                "知道了", null).show();
                    }
                } else {
                    DialogTool.getOKAlertDialog(RegisterThreeActivity.this,
                            "人脸比对失败,请再次尝试！",
                            "知道了", null).show();
                }
            }
        });
    }

    /**
     * Uploads the single saved image together with one RefObject that pairs it with
     * WorkApplication and faceRecongizedResult. files and refObjects are parallel lists, so index
     * 0 of each belongs together. The stored access token goes in the X-Auth-Token header.
     */
    private void uploadFaceImage(File faceImage) {
        // Reuse an existing dialog, and show it again only if an earlier attempt dismissed it.
        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
        ArrayList<File> files = new ArrayList<>();
        ArrayList<RefObject> refObjects = new ArrayList<>();
        files.add(faceImage);
        refObjects.add(new RefObject("WorkApplication", "faceRecongizedResult"));
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.uploadFiles(headers, files, refObjects, new FilesContentCallback() {
            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(RegisterThreeActivity.this, errorMessage.getMessage());
                    }
                });
            }

            // On an auth failure, an alert appears whose confirm button logs the user out through
            // TakeOrdersTool.
            @Override
            public void onAuthError(String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(RegisterThreeActivity.this,
                                "提醒",
                                message,
                                "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        TakeOrdersTool.logOut(RegisterThreeActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onResponse(FilesContent response, int responseStatus) {
                // Only the first entry of the returned list is read, which matches the single file
                // sent. The dialog is left showing because the application update follows.
                FileInfo fileInfo = response.getData().get(0);
                uploadModel(fileInfo);
            }
        });
    }

    /**
     * Second call of the chain. It builds an UploadApplyModel that carries only the face image URL
     * and updates the application with applyId. Success dismisses the dialog and moves on; auth
     * errors and other errors are handled the same way as in uploadFaceImage.
     */
    private void uploadModel(FileInfo fileInfo) {
        UploadApplyModel uploadApplyModel = new UploadApplyModel();
        uploadApplyModel.setFaceRecongizedResultUrl(fileInfo.getUrl()); //人脸识别结果照片地址
        HashMap<String, String> headers = new HashMap<>();
        headers.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.updateApply(headers, applyId, uploadApplyModel, new IdContentCallback() {
            @Override
            public void onResponse(IdContent response, int responseStatus) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        doNext();
                    }
                });
            }

            @Override
            public void onAuthError(String message) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(RegisterThreeActivity.this,
                                "提醒",
                                message,
                                "好的",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        TakeOrdersTool.logOut(RegisterThreeActivity.this);
                                    }
                                }).show();
                    }
                });
            }

            @Override
            public void onError(final ErrorMessage errorMessage) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(RegisterThreeActivity.this, errorMessage.getMessage());
                    }
                });
            }
        });
    }

    /**
     * This activity is not finished, so it stays on the back stack under RegisterFourActivity.
     */
    private void doNext() {
        Intent intent = new Intent(this, RegisterFourActivity.class);
        intent.putExtra("APPLY_ID", applyId);
        startActivity(intent);
    }

    /**
     * Only request code 0 is handled. RESULT_OK passes the bitmap returned by
     * IntentUtils.getBimmapFromPath() into the comparison; any other result code goes to
     * FaceCheckTool.showErrorMessage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                comparePhoto(IntentUtils.getBimmapFromPath());
            } else {
                FaceCheckTool.showErrorMessage(resultCode, this);
            }
        }
    }
}
