/*
 * Runs a face check for a fixed name and ID-card number. onCreate asks for storage and camera
 * permissions, and the callback records the outcome in permissionResult and restyles the start
 * button. A click either initialises FaceCheckTool and then opens the CDPDataApi interactive
 * screen, or sends the user to the settings page. onActivityResult takes the returned face bitmap,
 * compares it against the fixed identity, and saves the image to a file once a score comes back.
 */
package com.elvario.taoanwang.faceidentify;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.FaceCheckInitCallback;
import com.elvario.taoanwang.interfaces.FaceCompareCallback;
import com.elvario.taoanwang.interfaces.PermissionCallback;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.FaceCheckTool;
import com.elvario.taoanwang.tools.FileTool;
import com.elvario.taoanwang.tools.PermissionTool;
import com.elvario.taoanwang.tools.SettingPageTool;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.File;
import java.io.IOException;

import library.cdpdata.com.cdplibrary.CDPDataApi;
import library.cdpdata.com.cdplibrary.util.IntentUtils;

public class FaceIdentifyActivity extends AppCompatActivity implements View.OnClickListener{

    private final static String USER_NAME = "张三";
    private final static String USER_ID_CARD = "11010119900101001X";

    /**
     * Starts false, so a click before the permission callback has run opens the settings page
     * rather than the face check.
     */
    private boolean permissionResult = false;
    /**
     * Kept so the asynchronous compare-success callback saves the same bitmap that was sent for
     * comparison.
     */
    private Bitmap mActiveBitmap;

    private String permissionGo;
    private String startFaceCheck;
    private Button faceStartBtn;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_identify);
        permissionGo = getResources().getString(R.string.permissionGo);
        startFaceCheck = getResources().getString(R.string.startFaceCheck);
        faceStartBtn = findViewById(R.id.face_start);
        faceStartBtn.setOnClickListener(this);
        // The button's text and background are only set inside the permission callback, so its
        // starting look comes from the layout until that callback runs.
        requestPermission();
    }


    @Override
    public void onClick(View view) {
        // Uses the most recent permission outcome; when request code 9999 comes back, the
        // permissions are asked for again and this flag is updated.
        if(permissionResult ){
            initFaceCheck();
        }else{
            SettingPageTool.goIntentSetting(this);
        }
    }

    // 初始化刷脸
    private void initFaceCheck() {
        // The interactive screen is opened only after initialisation succeeds; an initialisation
        // error is shown as a toast and nothing else happens.
        FaceCheckTool.init(getApplicationContext(), new FaceCheckInitCallback(){

            @Override
            public void onError(String errorMessage) {
                DialogTool.showToast(FaceIdentifyActivity.this, errorMessage);
            }

            @Override
            public void onSuccess() {
                startActiveActivity();
            }
        });
    }

    // 启动刷脸页面
    private void startActiveActivity() {
        CDPDataApi.getInstance().startInteractiveActivity(this, getApplicationContext());
    }


    // 请求权限
    private void requestPermission(){
        PermissionTool.askPermissions(FaceIdentifyActivity.this,new PermissionCallback() {
            @Override
            public void callback(boolean succ) {
                // The same callback handles both outcomes, so the button always matches the stored
                // flag.
                permissionResult = succ;
                if (!permissionResult) {
                    DialogTool.showToast(FaceIdentifyActivity.this, R.string.permissionFail);
                    faceStartBtn.setText(permissionGo);
                    faceStartBtn.setBackground(getResources().getDrawable(R.drawable.face_setting));
                }else{
                    faceStartBtn.setText(startFaceCheck);
                    faceStartBtn.setBackground(getResources().getDrawable(R.drawable.face_check));
                }
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);
    }


    private void comparePhoto(Bitmap mActiveBitmap) {
        this.mActiveBitmap=mActiveBitmap;
        FaceCheckTool.startFaceCompare(this, USER_NAME, USER_ID_CARD, mActiveBitmap ,new FaceCompareCallback(){

            @Override
            public void onError(String errorMessage) {
                DialogTool.showToast(FaceIdentifyActivity.this, errorMessage);
            }

            @Override
            public void onSuccess(double score) {
                // The raw score is logged and shown as a toast without any threshold check here.
                Log.e("face", score+"");
                DialogTool.showToast(FaceIdentifyActivity.this, score+"");
                // save the captured face image
                try {
                    // The bitmap is written at quality 100; an IOException is only printed, so the
                    // score toast has already appeared even if the save fails.
                    File faceImageFile = FileTool.bitmapSaveToFile(FaceIdentifyActivity.this.mActiveBitmap,100);
                    Log.e("Face image path", faceImageFile.getAbsolutePath());
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request codes 9999 and 0 are handled; any other code is ignored after the super
        // call.
        if(requestCode == 9999){
            requestPermission();

        } else if (requestCode == 0) {

            if(resultCode == RESULT_OK){

                // The bitmap comes from IntentUtils, not from the data intent.
                Bitmap  faceImage =  IntentUtils.getBimmapFromPath();
                comparePhoto(faceImage);

            }else{
                // A result other than RESULT_OK is handed to FaceCheckTool, which turns the result
                // code into a message.
                FaceCheckTool.showErrorMessage(resultCode, this);
            }

        }
    }



}
