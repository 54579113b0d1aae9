/*
 * Wraps the CDPData face SDK: init hands the app's membership id to the SDK, startFaceCompare
 * checks its inputs and submits a name, ID number and photo for comparison, and showErrorMessage
 * turns integer error codes into toast messages. Each SDK reply arrives as a JSON string on a
 * CallBackListener. The reply is parsed through the SDK's GsonUtils into a BaseModel whose data
 * field is cast to the expected model, and the outcome goes to the caller's callback. init is the
 * only place here that passes the membership id to the SDK.
 */
package com.elvario.taoanwang.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.interfaces.FaceCheckInitCallback;
import com.elvario.taoanwang.interfaces.FaceCompareCallback;
import com.elvario.taoanwang.models.ImageCompareModel;

import library.cdpdata.com.cdplibrary.CDPDataApi;
import library.cdpdata.com.cdplibrary.bean.BaseModel;
import library.cdpdata.com.cdplibrary.bean.CheckUserModel;
import library.cdpdata.com.cdplibrary.call.CallBackListener;
import library.cdpdata.com.cdplibrary.util.GsonUtils;

public class FaceCheckTool {

    private static ProgressDialog mProgressDialog;
    /**
     * Membership id handed to CDPDataApi.init; nothing else here reads it.
     */
    private static final String memberShip = "YOUR_MEMBERSHIP_ID";

    /**
     * Passed as the fourth argument of callImageCompareGroupApi in every comparison.
     */
    private static final int FACE_LINE_2 = 2;

    public static void init(Context context, final FaceCheckInitCallback faceCheckInitCallback){
        CDPDataApi.getInstance().init(context, memberShip, new CallBackListener() {
            @Override
            public void onSuccess(String res) {
                // The reply is parsed with CheckUserModel as the data type, so baseModel.data must
                // be cast back to CheckUserModel to read the product lists.
                BaseModel baseModel = GsonUtils.getInstance().fromJson(res, CheckUserModel.class);
                if(baseModel != null){
                    if(baseModel.data != null){
                        if(((CheckUserModel)baseModel.data).interfaceProductOne != null && ((CheckUserModel)baseModel.data).interfaceProductOne.size() > 0){
                        }

                        if(((CheckUserModel)baseModel.data).interfaceProductTwo != null && ((CheckUserModel)baseModel.data).interfaceProductTwo.size() > 0){
                        }
                        // Success is reported only when the reply parsed and carried data; in any
                        // other case this handler returns without calling either callback method.
                        faceCheckInitCallback.onSuccess();

                    }
                }
            }

            @Override
            public void onFailure(String msg) {
                // SDK or transport failures pass the SDK's message straight through to the caller.
                faceCheckInitCallback.onError(msg);
            }
        });
    }

    private static void showLoading(Context context) {
        if(mProgressDialog == null){
            mProgressDialog = ProgressDialog.show(context, null,
                    "比对进行中...", true, false);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.show();
    }

    private static void hideLoading() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public static void startFaceCompare(final Context context, String userName, String userIdCard, Bitmap faceImage, final FaceCompareCallback faceCompareCallback) {

        // Inputs are checked in the order name, ID number, photo; the first missing one is
        // reported through onError and the SDK is never called. TextUtils.isEmpty treats null and
        // the empty string alike, but a name made of spaces passes.
        if(TextUtils.isEmpty(userName)){
            faceCompareCallback.onError("姓名为空!");
            return;
        }
        if(TextUtils.isEmpty(userIdCard)){
            faceCompareCallback.onError("身份证号码为空!");
            return;
        }
        if(faceImage == null) {
            faceCompareCallback.onError("比对照片为空!");
            return;
        }
        CDPDataApi.getInstance().callImageCompareGroupApi(userName, userIdCard, faceImage, FACE_LINE_2, new CallBackListener() {
            @Override
            public void onSuccess(String res) {
                //解析model
                BaseModel baseModel = GsonUtils.getInstance().fromJson(res, ImageCompareModel.class);
                // A reply that does not parse, or has no data, is reported with the server's msg
                // text, which may be null.
                if(baseModel != null && baseModel.data != null){
                    // The score of the parsed ImageCompareModel is handed on unchanged; no match
                    // threshold is applied here.
                    faceCompareCallback.onSuccess(((ImageCompareModel)baseModel.data).score);
                }else{
                    faceCompareCallback.onError(baseModel != null ? baseModel.msg : null);
                }
            }

            @Override
            public void onFailure(String msg) {
                faceCompareCallback.onError(msg);
            }
        });
    }

    /**
     * Maps an SDK error code to a string resource and shows it as a toast; codes 8, 17 and 18
     * share one license message. msg starts at -1, so an unlisted code such as 1 or 13 falls to
     * default and shows nothing, while every listed code gets an R.string id, which is positive
     * and passes the check below.
     */
    public static void showErrorMessage(final int error, final Context context) {
        int msg = -1;
        switch (error) {
            case 8:
            case 17:
            case 18:
                msg = R.string.txt_error_license;
                break;
            case 6:
                msg = R.string.txt_error_license_expire;
                break;
            case 7:
                msg = R.string.txt_error_license_package_name;
                break;
            case 4:
                msg = R.string.txt_error_license_not_found;
                break;
            case 9:
                msg = R.string.txt_error_timeout;
                break;
            case 3:
                msg = R.string.txt_error_camera;
                break;
            case 10:
                msg = R.string.txt_error_model;
                break;
            case 11:
                msg = R.string.txt_error_model_not_found;
                break;
            case 2:
                msg = R.string.txt_error_permission;
                break;
            case 16:
                msg = R.string.txt_error_action_over;
                break;
            case 23:
                msg = R.string.txt_error_action_fail;
                break;
            case 20:
                msg = R.string.txt_error_server_timeout;
                break;
            case 0:
                msg = R.string.txt_error_canceled;
                break;
            case 5:
                msg = R.string.txt_error_state;
                break;

            case 22:
                msg = R.string.invalid_arguments;
                break;

            case 19:
                msg = R.string.txt_error_face_cover_detecting;
                break;

            case 12:
                msg = R.string.error_api_key_secret;
                break;
            case 14:
                msg = R.string.error_server;
                break;
            default:
                break;
        }
        if (msg > -1) {
            DialogTool.showToast(context, msg);
        }
    }
}
