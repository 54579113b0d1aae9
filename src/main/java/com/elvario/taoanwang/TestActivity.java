/*
 * A test screen that exercises several app features from one layout. It records video after asking
 * for storage and camera permissions, and it picks images. It also fills an address wheel from a
 * bundled JSON asset and lists bank logos fetched with the stored access token. The images list,
 * chooseAddressWheel and address are shared between onCreate, the callbacks and onActivityResult.
 * initWheel must run before initData, because the background task hands its parsed provinces to
 * the wheel when it finishes.
 */
package com.elvario.taoanwang;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elvario.taoanwang.adapters.TestBankCardLogoAdapter;
import com.elvario.taoanwang.callbacks.BankInfoContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.interfaces.PermissionCallback;
import com.elvario.taoanwang.models.AddressDetailsEntity;
import com.elvario.taoanwang.models.BankInfoItem;
import com.elvario.taoanwang.models.BankInfoItemContent;
import com.elvario.taoanwang.models.ProvinceEntity;
import com.elvario.taoanwang.mywheelview.weight.wheel.ChooseAddressWheel;
import com.elvario.taoanwang.mywheelview.weight.wheel.OnAddressChangeListener;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.GsonTool;
import com.elvario.taoanwang.tools.ImageVideoTool;
import com.elvario.taoanwang.tools.InfoTool;
import com.elvario.taoanwang.tools.MainLooperTool;
import com.elvario.taoanwang.tools.PermissionTool;
import com.elvario.taoanwang.tools.SharedPreferenceTool;
import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.model.Image;
import com.yanzhenjie.permission.runtime.Permission;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class TestActivity extends AppCompatActivity {

    /**
     * The current picker selection. It is handed to ImageVideoTool.startPickImages and replaced as
     * a whole in onActivityResult, so the next pick sees the last result.
     */
    private ArrayList<Image> images = new ArrayList<>();

    /**
     * Set only by the wheel's change listener, as province, city and county joined by single
     * spaces.
     */
    private String address;
    private TextView mTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        findViewById(R.id.pickVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeVideo();
            }
        });

        findViewById(R.id.pickImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageVideoTool.startPickImages(TestActivity.this, images, 0);
            }
        });

        findViewById(R.id.address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // chooseAddressWheel is assigned in initWheel during onCreate, so it already
                // exists when any click arrives.
                chooseAddressWheel.show(v);
            }
        });

        mTextView = findViewById(R.id.mTextView);

        // This order matters: initData's onPostExecute writes into chooseAddressWheel, which would
        // still be null if initWheel ran later.
        initWheel();

        initData();

        testBankLogos();
    }

    /**
     * Sends the access token from SharedPreferenceTool as the X-Auth-Token header. On success it
     * gathers each item's logo URL in list order and binds them to the list view. Auth and other
     * errors are ignored, so the list stays empty on failure.
     */
    private void testBankLogos() {
        HashMap<String, String> heads = new HashMap<>();
        String token = SharedPreferenceTool.getAccessToken(getApplicationContext());
        heads.put("X-Auth-Token", token);
        ApiTool.getBankChoseList(heads, new BankInfoContentCallback() {
            @Override
            public void onAuthError(String message) {

            }

            @Override
            public void onError(ErrorMessage error) {

            }

            @Override
            public void onResponse(BankInfoItemContent response, int responseCode) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        ArrayList<String> logos = new ArrayList<>();
                        for (BankInfoItem item : response.getData().getList()) {
                            logos.add(item.getLogoUrl());
                        }
                        ListView lv = findViewById(R.id.lv);
                        TestBankCardLogoAdapter adapter = new TestBankCardLogoAdapter(getApplicationContext(), logos);
                        lv.setAdapter(adapter);
                    }
                });
            }
        });
    }

    private ChooseAddressWheel chooseAddressWheel;

    private void initWheel() {
        // The listener rebuilds the label on every change, for example province P, city C and
        // county D give "P C D". The result is kept in address and shown in mTextView.
        chooseAddressWheel = new ChooseAddressWheel(this);
        chooseAddressWheel.setOnAddressChangeListener(new OnAddressChangeListener() {
            @Override
            public void onAddressChange(String province, String city, String county) {
                address = province + " " + city + " " + county;
                mTextView.setText(address);
            }
        });
    }

    private void initData() {
        // The asset is read and parsed in doInBackground, off the main thread, and onPostExecute
        // runs on the main thread. When parsing yields null or no provinces, an empty list is
        // returned, so onPostExecute never receives null.
        AsyncTask<Void, Void, ArrayList<ProvinceEntity>> task = new AsyncTask<Void, Void, ArrayList<ProvinceEntity>>() {
            @Override
            protected ArrayList<ProvinceEntity> doInBackground(Void... params) {
                String json = InfoTool.readAssert(getApplicationContext(), "address.json");
                AddressDetailsEntity data = GsonTool.fromJson(json, AddressDetailsEntity.class);
                if (data != null && data.getProvinces() != null) {
                    return data.getProvinces();
                }
                return new ArrayList<>();
            }

            @Override
            protected void onPostExecute(ArrayList<ProvinceEntity> list) {
                // Only a non-empty list is installed. With an empty list the wheel gets no
                // provinces and the default selection is skipped.
                if (list.size() > 0) {
                    chooseAddressWheel.setProvince(list);
                    // The fixed default province, city and district is applied after setProvince,
                    // so the wheel already holds the loaded data when the default is set.
                    chooseAddressWheel.defaultValue("上海市", "上海市", "杨浦区");
                }
            }
        };
        task.execute();
    }

    private void takeVideo() {
        // Both permission groups are requested in one call. Recording starts only when the
        // callback reports success, and a denial only shows a toast. An IOException from
        // recordVideo is printed and otherwise swallowed.
        PermissionTool.askPermissions(this, new PermissionCallback() {
            @Override
            public void callback(boolean success) {
                if (!success) {
                    DialogTool.showToast(TestActivity.this, "您功能将受限！");
                } else {
                    try {
                        ImageVideoTool.recordVideo(TestActivity.this);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, Permission.Group.STORAGE, Permission.Group.CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1982: result of the video recording started in takeVideo()
        if (requestCode == ImageVideoTool.CAPTURE_VIDEO_CODE && resultCode == RESULT_OK) {
            // This block runs only for an OK result with the capture request code. The returned
            // URI's path is only logged.
            Uri uri = data.getData();
            Log.e("uri", uri.getPath());
        }

        // This check is independent of the video check, not an else branch, so both are evaluated
        // for every result. When the image picker claims the result, images is replaced by the
        // picked list and each path is logged.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            images = (ArrayList<Image>) ImagePicker.getImages(data);
            for (Image image : images) {
                Log.e("image", image.getPath());
            }
        }
    }
}
