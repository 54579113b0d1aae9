/*
 * Collects the second registration step for a locksmith account: real name, ID number, company
 * name and number, five document photos, working region and years of experience, and saves them as
 * a work application on the server. Fields are restored from an ApplicationData extra when one is
 * passed. Every edit, photo pick, region choice or year choice re-runs checkInput, which sets the
 * commit button label to "下一步" or "保存" depending on whether everything is filled. Committing first
 * uploads any newly picked photos, maps the returned URLs back onto the matching fields, then
 * creates or updates the application according to state. After a successful save, doNext reads
 * that same button label to decide whether to open RegisterThreeActivity or stay on this screen.
 */
package com.elvario.taoanwang.login;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvario.taoanwang.R;
import com.elvario.taoanwang.base.BaseTitleActivity;
import com.elvario.taoanwang.base.SingleChooseDialogActivity;
import com.elvario.taoanwang.callbacks.FilesContentCallback;
import com.elvario.taoanwang.callbacks.IdContentCallback;
import com.elvario.taoanwang.errors.ErrorMessage;
import com.elvario.taoanwang.interfaces.BackUI;
import com.elvario.taoanwang.models.AddressDetailsEntity;
import com.elvario.taoanwang.models.ApplicationData;
import com.elvario.taoanwang.models.FileInfo;
import com.elvario.taoanwang.models.FilesContent;
import com.elvario.taoanwang.models.IdContent;
import com.elvario.taoanwang.models.ProvinceEntity;
import com.elvario.taoanwang.models.RefObject;
import com.elvario.taoanwang.models.UploadApplyModel;
import com.elvario.taoanwang.mywheelview.weight.wheel.ChooseAddressWheel;
import com.elvario.taoanwang.mywheelview.weight.wheel.OnAddressChangeListener;
import com.elvario.taoanwang.tools.ApiTool;
import com.elvario.taoanwang.tools.DialogTool;
import com.elvario.taoanwang.tools.GsonTool;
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

public class RegisterTwoActivity extends BaseTitleActivity {
    /**
     * Options offered by the year picker; the INDEX returned for request 9006 indexes directly
     * into this array, and the chosen string itself is what is stored in workedYear and sent to
     * the server.
     */
    private static final String[] chooseYears = {"1年", "2年", "3年", "4年", "5年", "6年", "7年", "8年", "9年", "10～20年", "20～30年", "30～40年"};
    /**
     * Application state as restored from the extra, or null when none was passed. uploadModel acts
     * only on null, "rejected" and "draft", and sets it to "draft" after creating an application.
     */
    private String state;
    /**
     * Server id of the application, taken from the restored data or from the create response;
     * updateApply uses it, and doNext passes it to the next step.
     */
    private int applyId;
    private EditText nameEt;
    private EditText idCardEt;
    private EditText companyEt;
    private EditText companyIdEt;
    private SimpleDraweeView nameAndIdView;
    private SimpleDraweeView idCardView1;
    private SimpleDraweeView idCardView2;
    private SimpleDraweeView companyView;
    private SimpleDraweeView companyAuthView;
    private TextView yearTv;
    private TextView addressTv;
    private ChooseAddressWheel chooseAddressWheel;
    private TextView commitView;
    private ProgressDialog progressDialog;
    /**
     * Working region, filled either by the wheel listener or by setApplyData; all three parts must
     * be non-empty for the form to count as complete.
     */
    private String workingProvince;
    private String workingCity;
    private String workingArea;
    private String workedYear;
    /**
     * Each File field holds a photo picked in this session that has not been uploaded yet;
     * clearTempFiles nulls all of them after a successful save.
     */
    private File idcardInHandFile;
    private File idcardFrontFile;
    private File idcardBackFile;
    private File companyBusinessLicenseFile;
    private File companyAuthorizationLetterFile;
    /**
     * Each Url field holds the server address of an already stored photo, either restored from the
     * application or assigned by makeUploadApplyModel after an upload; isOkFilled accepts a photo
     * when its File or its Url is non-null.
     */
    private String idcardInHandUrl;
    private String idcardFrontUrl;
    private String idcardBackUrl;
    private String companyBusinessLicenseUrl;
    private String companyAuthorizationLetterUrl;
    /**
     * Re-evaluates completeness after every edit in the four text fields; only afterTextChanged
     * does anything, the other two callbacks are empty.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkInput();
        }
    };

    // Each image view maps to its own request code (9001-9005) for the picker result
    private View.OnClickListener onImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int type = -1;
            switch (v.getId()) {
                case R.id.nameAndIdView:
                    type = 9001;
                    break;
                case R.id.idCardView1:
                    type = 9002;
                    break;
                case R.id.idCardView2:
                    type = 9003;
                    break;
                case R.id.companyView:
                    type = 9004;
                    break;
                case R.id.companyAuthView:
                    type = 9005;
                    break;
            }
            // Views without a mapping leave type at -1 and open no picker; for mapped views an
            // empty image list is handed to ImageVideoTool together with the request code.
            if (type != -1) {
                ArrayList<Image> images = new ArrayList<>();
                ImageVideoTool.startPickImages(RegisterTwoActivity.this, images, type);
            }
        }
    };

    @Override
    protected int getLayOutId() {
        return R.layout.activity_register_two;
    }

    @Override
    protected String getMyTitle() {
        return "锁匠信息";
    }

    @Override
    protected void goBack() {
        backNotice();
    }

    @Override
    public void onBackPressed() {
        backNotice();
    }

    /**
     * Both the title back action and the system back key go through this dialog; the confirm
     * button finishes the activity, while the cancel button has no listener, so the activity is
     * not finished.
     */
    private void backNotice() {
        DialogTool.getAlertDialog(RegisterTwoActivity.this, "提示", "您的账号已生成，请在下次登录时继续完善个人信息！", "确定退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }, "取消退出", null).show();
    }

    /**
     * The listener stores the region chosen on the wheel, shows it as "province city area" in
     * addressTv and re-checks completeness. The province data itself is supplied later by
     * initAddressData.
     */
    private void initWheel() {
        chooseAddressWheel = new ChooseAddressWheel(this);
        chooseAddressWheel.setOnAddressChangeListener(new OnAddressChangeListener() {
            @Override
            public void onAddressChange(String province, String city, String area) {
                workingProvince = province;
                workingCity = city;
                workingArea = area;
                addressTv.setText(workingProvince + " " + workingCity + " " + workingArea);
                checkInput();
            }
        });
    }

    /**
     * Order matters: the wheel must exist before recoverData starts the address load whose result
     * calls setProvince on it, and initInput must bind the views before setApplyData writes into
     * them. The final checkInput sets the button label for the restored or empty form.
     */
    @Override
    protected void initView() {
        initProgressView();
        initWheel();
        initInput();
        recoverData();
        checkInput();
    }

    /**
     * Marks the first two steps of the shared progress bar as passed.
     */
    private void initProgressView() {
        View view = findViewById(R.id.progressBarView);
        ImageView stepIv1 = view.findViewById(R.id.stepIv1);
        ImageView stepIv2 = view.findViewById(R.id.stepIv2);

        stepIv1.setBackground(getResources().getDrawable(R.mipmap.step_pass));
        stepIv2.setBackground(getResources().getDrawable(R.mipmap.step2_pass));
    }

    private void initInput() {
        commitView = findViewById(R.id.commitView);

        nameEt = findViewById(R.id.nameEt);
        idCardEt = findViewById(R.id.idCardEt);
        companyEt = findViewById(R.id.companyEt);
        companyIdEt = findViewById(R.id.companyIdEt);
        nameAndIdView = findViewById(R.id.nameAndIdView);
        idCardView1 = findViewById(R.id.idCardView1);
        idCardView2 = findViewById(R.id.idCardView2);
        companyView = findViewById(R.id.companyView);
        companyAuthView = findViewById(R.id.companyAuthView);
        yearTv = findViewById(R.id.yearTv);
        addressTv = findViewById(R.id.addressTv);

        addressTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAddressWheel.show(v);
            }
        });
        // Opens the list picker with chooseYears; the choice comes back through onActivityResult
        // under request code 9006.
        yearTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RegisterTwoActivity.this, SingleChooseDialogActivity.class);
                intent.putExtra("LIST", chooseYears);
                startActivityForResult(intent, 9006);
            }
        });

        nameEt.addTextChangedListener(textWatcher);
        idCardEt.addTextChangedListener(textWatcher);
        companyEt.addTextChangedListener(textWatcher);
        companyIdEt.addTextChangedListener(textWatcher);
        nameAndIdView.setOnClickListener(onImageClickListener);
        idCardView1.setOnClickListener(onImageClickListener);
        idCardView2.setOnClickListener(onImageClickListener);
        companyView.setOnClickListener(onImageClickListener);
        companyAuthView.setOnClickListener(onImageClickListener);

        // Opens the template address kept by SharedPreferenceTool in whatever app handles
        // ACTION_VIEW for it.
        findViewById(R.id.canKaoTv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SharedPreferenceTool.getTemplate(getApplicationContext())));
                startActivity(intent);
            }
        });

        commitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commit();
            }
        });
    }

    /**
     * Loads the province tree from the bundled address.json off the main thread, then feeds it to
     * the wheel. A missing or unparsable file yields an empty list, and in that case the wheel is
     * given no provinces and no default. isNew chooses between the fixed default region and the
     * restored one.
     */
    private void initAddressData(final boolean isNew) {
        AsyncTask<Void, Void, ArrayList<ProvinceEntity>> asyncTask = new AsyncTask<Void, Void, ArrayList<ProvinceEntity>>() {
            @Override
            protected ArrayList<ProvinceEntity> doInBackground(Void... params) {
                String jsonString = InfoTool.readAssert(getApplicationContext(), "address.json");
                AddressDetailsEntity addressDetailsEntity = GsonTool.fromJson(jsonString, AddressDetailsEntity.class);
                if (addressDetailsEntity == null || addressDetailsEntity.getProvinces() == null) {
                    return new ArrayList<>();
                }
                return addressDetailsEntity.getProvinces();
            }

            @Override
            protected void onPostExecute(ArrayList<ProvinceEntity> provinces) {
                if (provinces.size() > 0) {
                    chooseAddressWheel.setProvince(provinces);

                    // When restoring, the saved region is preselected and shown only if all three
                    // parts are present; otherwise the wheel falls back to the fixed default and
                    // addressTv keeps its layout text.
                    if (!isNew) {
                        if (TextUtils.isEmpty(workingProvince) || TextUtils.isEmpty(workingCity) || TextUtils.isEmpty(workingArea)) {
                            chooseAddressWheel.defaultValue("上海市", "上海市", "杨浦区");
                            return;
                        }
                        chooseAddressWheel.defaultValue(workingProvince, workingCity, workingArea);
                        addressTv.setText(workingProvince + " " + workingCity + " " + workingArea);
                    } else {
                        chooseAddressWheel.defaultValue("上海市", "上海市", "杨浦区");
                    }
                }
            }
        };
        asyncTask.execute();
    }

    /**
     * An APPLY_INFO extra means an application was saved earlier, so its values are restored and
     * its region becomes the wheel's preselection; without it the form starts empty and the region
     * defaults.
     */
    private void recoverData() {
        ApplicationData applicationData = getIntent().getParcelableExtra("APPLY_INFO");

        if (applicationData != null) {
            setApplyData(applicationData);
            initAddressData(false);
        } else {
            initAddressData(true);
        }
    }

    /**
     * Copies the restored application into fields and views. Setting text on the watched EditTexts
     * fires the text watcher, so checkInput already runs during this method. Photos with a stored
     * URL are shown from that URL; the region is only stored here and shown once the address data
     * has loaded.
     */
    private void setApplyData(ApplicationData applicationData) {
        applyId = applicationData.getId();
        state = applicationData.getState();
        nameEt.setText(applicationData.getRealName());
        idCardEt.setText(applicationData.getIdcardNo());

        workedYear = applicationData.getWorkingYears();

        // Without restored years the placeholder prompt is shown and workedYear stays empty, which
        // keeps the form incomplete.
        if (TextUtils.isEmpty(workedYear)) {
            yearTv.setText("请选择已从业年限");
        } else {
            yearTv.setText(workedYear);
        }

        companyEt.setText(applicationData.getCompanyName());
        companyIdEt.setText(applicationData.getCompanyNo());

        idcardInHandUrl = applicationData.getIdcardInHandUrl();

        if (!TextUtils.isEmpty(idcardInHandUrl)) {
            nameAndIdView.setImageURI(idcardInHandUrl);
        }

        idcardFrontUrl = applicationData.getIdcardFrontUrl();

        if (!TextUtils.isEmpty(idcardFrontUrl)) {
            idCardView1.setImageURI(idcardFrontUrl);
        }

        idcardBackUrl = applicationData.getIdcardBackUrl();

        if (!TextUtils.isEmpty(idcardBackUrl)) {
            idCardView2.setImageURI(idcardBackUrl);
        }

        companyBusinessLicenseUrl = applicationData.getCompanyBusinessLicenseUrl();

        if (!TextUtils.isEmpty(companyBusinessLicenseUrl)) {
            companyView.setImageURI(companyBusinessLicenseUrl);
        }

        companyAuthorizationLetterUrl = applicationData.getCompanyAuthorizationLetterUrl();

        if (!TextUtils.isEmpty(companyAuthorizationLetterUrl)) {
            companyAuthView.setImageURI(companyAuthorizationLetterUrl);
        }

        workingProvince = applicationData.getWorkingProvince();
        workingCity = applicationData.getWorkingCity();
        workingArea = applicationData.getWorkingArea();
    }

    /**
     * Codes 9001-9005 return a photo from the image picker, of which only the first image is used.
     * A new pick replaces the File for that slot, while the slot's old Url stays until an upload
     * overwrites it. Code 9006 returns the index chosen in SingleChooseDialogActivity, where -1
     * means no index was passed back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9001:
            case 9002:
            case 9003:
            case 9004:
            case 9005:
                if (resultCode == RESULT_OK && data != null) {
                    Image image = ImagePicker.getFirstImageOrNull(data);
                    if (image != null) {
                        String imagePath = image.getPath();

                        switch (requestCode) {
                            case 9001:
                                idcardInHandFile = new File(imagePath);
                                nameAndIdView.setImageURI(Uri.fromFile(idcardInHandFile));
                                break;
                            case 9002:
                                idcardFrontFile = new File(imagePath);
                                idCardView1.setImageURI(Uri.fromFile(idcardFrontFile));
                                break;
                            case 9003:
                                idcardBackFile = new File(imagePath);
                                idCardView2.setImageURI(Uri.fromFile(idcardBackFile));
                                break;
                            case 9004:
                                companyBusinessLicenseFile = new File(imagePath);
                                companyView.setImageURI(Uri.fromFile(companyBusinessLicenseFile));
                                break;
                            case 9005:
                                companyAuthorizationLetterFile = new File(imagePath);
                                companyAuthView.setImageURI(Uri.fromFile(companyAuthorizationLetterFile));
                                break;
                        }

                        checkInput();
                    }
                }
                break;
            case 9006:
                if (resultCode == RESULT_OK && data != null) {
                    int index = data.getIntExtra("INDEX", -1);
                    if (index != -1) {
                        workedYear = chooseYears[index];
                        yearTv.setText(workedYear);
                        checkInput();
                    }
                }
                break;
        }
    }

    /**
     * The label doubles as the completeness flag that doNext reads after a save, so both texts
     * must stay in step with the comparisons there.
     */
    private void checkInput() {
        if (isOkFilled()) {
            commitView.setText("下一步");
        } else {
            commitView.setText("保存");
        }
    }

    /**
     * Returns true only when all four text fields are non-empty, each of the five photos has a
     * picked File or a non-null stored Url, all three region parts are non-empty and a year is
     * set. Example: restored data with every URL but an empty company number returns false, so the
     * button reads "保存".
     */
    private boolean isOkFilled() {
        String name = nameEt.getText().toString();
        String id = idCardEt.getText().toString();
        String company = companyEt.getText().toString();
        String companyId = companyIdEt.getText().toString();

        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (TextUtils.isEmpty(id)) {
            return false;
        }
        if (TextUtils.isEmpty(company)) {
            return false;
        }
        if (TextUtils.isEmpty(companyId)) {
            return false;
        }
        if (idcardInHandFile == null && idcardInHandUrl == null) {
            return false;
        }
        if (idcardFrontFile == null && idcardFrontUrl == null) {
            return false;
        }
        if (idcardBackFile == null && idcardBackUrl == null) {
            return false;
        }
        if (companyBusinessLicenseFile == null && companyBusinessLicenseUrl == null) {
            return false;
        }
        if (companyAuthorizationLetterFile == null && companyAuthorizationLetterUrl == null) {
            return false;
        }
        if (TextUtils.isEmpty(workingProvince) || TextUtils.isEmpty(workingCity) || TextUtils.isEmpty(workingArea)) {
            return false;
        }

        if (TextUtils.isEmpty(workedYear)) {
            return false;
        }

        return true;
    }

    /**
     * The ID number is checked only when one was typed, so a partial form with an empty ID can
     * still be saved. The progress dialog is created once and reused on later commits.
     */
    private void commit() {
        String id = idCardEt.getText().toString();

        if (!TextUtils.isEmpty(id)) {
            if (!InfoTool.checkIdCard(id)) {
                DialogTool.showToast(RegisterTwoActivity.this, "身份证号错误！");
                return;
            }
        }

        if (progressDialog == null) {
            progressDialog = DialogTool.showProgress(this, null, "处理中...", false);
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }

        // files and ref are filled in the same order, so each file pairs with the entry at the
        // same position, which names the application field it belongs to.
        ArrayList<File> files = new ArrayList<>();
        ArrayList<RefObject> ref = new ArrayList<>();

        if (idcardInHandFile != null) {
            files.add(idcardInHandFile);
            ref.add(new RefObject("WorkApplication", "idcardInHand"));
        }

        if (idcardFrontFile != null) {
            files.add(idcardFrontFile);
            ref.add(new RefObject("WorkApplication", "idcardFront"));
        }

        if (idcardBackFile != null) {
            files.add(idcardBackFile);
            ref.add(new RefObject("WorkApplication", "idcardBack"));
        }

        if (companyBusinessLicenseFile != null) {
            files.add(companyBusinessLicenseFile);
            ref.add(new RefObject("WorkApplication", "companyBusinessLicense"));
        }

        if (companyAuthorizationLetterFile != null) {
            files.add(companyAuthorizationLetterFile);
            ref.add(new RefObject("WorkApplication", "companyAuthorizationLetter"));
        }

        // With no new photos there is nothing to upload, so the application is sent straight away
        // with the stored URLs only.
        if (files.size() == 0) {
            UploadApplyModel uploadApplyModel = makeUploadApplyModel(new ArrayList<FileInfo>());
            uploadModel(uploadApplyModel);
            return;
        }

        // The upload carries the stored access token in the X-Auth-Token header; uploadModel
        // builds the same header for the application request.
        HashMap<String, String> head = new HashMap<>();
        head.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));
        ApiTool.uploadFiles(head, files, ref, new FilesContentCallback() {
            @Override
            public void onError(final ErrorMessage error) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.showToast(RegisterTwoActivity.this, error.getMessage());
                    }
                });
            }

            // An auth error shows a notice whose confirm button logs the user out through
            // TakeOrdersTool.
            @Override
            public void onAuthError(final String msg) {
                MainLooperTool.runOnUI(new BackUI() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        DialogTool.getOKAlertDialog(RegisterTwoActivity.this, "提醒", msg, "好的", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TakeOrdersTool.logOut(RegisterTwoActivity.this);
                            }
                        }).show();
                    }
                });
            }

            // The success path goes straight on to build and send the application; unlike the
            // error paths it is not posted through MainLooperTool here, and uploadModel posts only
            // its own dialog and navigation work.
            @Override
            public void onResponse(FilesContent response, int statusCode) {
                ArrayList<FileInfo> fileInfos = response.getData();
                UploadApplyModel uploadApplyModel = makeUploadApplyModel(fileInfos);
                uploadModel(uploadApplyModel);
            }
        });
    }

    /**
     * Starts from the stored URLs and region, then matches each returned FileInfo to a picked file
     * by file name. A match sets the URL both on the model and on the Url field, so a later save
     * that picks nothing new still sends it. Example: a new front photo "a.jpg" and a returned
     * entry named "a.jpg" with URL u make idcardFrontUrl u. A picked file with no matching entry
     * keeps its slot's previous Url, which may be null.
     */
    private UploadApplyModel makeUploadApplyModel(ArrayList<FileInfo> fileInfos) {
        UploadApplyModel uploadApplyModel = new UploadApplyModel();
        uploadApplyModel.setIdcardInHandUrl(idcardInHandUrl);
        uploadApplyModel.setIdcardFrontUrl(idcardFrontUrl);
        uploadApplyModel.setIdcardBackUrl(idcardBackUrl);
        uploadApplyModel.setCompanyBusinessLicenseUrl(companyBusinessLicenseUrl);
        uploadApplyModel.setCompanyAuthorizationLetterUrl(companyAuthorizationLetterUrl);

        uploadApplyModel.setWorkingProvince(workingProvince);
        uploadApplyModel.setWorkingCity(workingCity);
        uploadApplyModel.setWorkingArea(workingArea);

        for (FileInfo fileInfo : fileInfos) {
            if (idcardInHandFile != null && idcardInHandFile.getName().equals(fileInfo.getName())) {
                uploadApplyModel.setIdcardInHandUrl(fileInfo.getUrl());
                idcardInHandUrl= fileInfo.getUrl();
            }
            if (idcardFrontFile != null && idcardFrontFile.getName().equals(fileInfo.getName())) {
                uploadApplyModel.setIdcardFrontUrl(fileInfo.getUrl());
                idcardFrontUrl= fileInfo.getUrl();
            }
            if (idcardBackFile != null && idcardBackFile.getName().equals(fileInfo.getName())) {
                uploadApplyModel.setIdcardBackUrl(fileInfo.getUrl());
                idcardBackUrl= fileInfo.getUrl();
            }
            if (companyBusinessLicenseFile != null && companyBusinessLicenseFile.getName().equals(fileInfo.getName())) {
                uploadApplyModel.setCompanyBusinessLicenseUrl(fileInfo.getUrl());
                companyBusinessLicenseUrl= fileInfo.getUrl();
            }
            if (companyAuthorizationLetterFile != null && companyAuthorizationLetterFile.getName().equals(fileInfo.getName())) {
                uploadApplyModel.setCompanyAuthorizationLetterUrl(fileInfo.getUrl());
                companyAuthorizationLetterUrl= fileInfo.getUrl();
            }
        }

        return uploadApplyModel;
    }

    /**
     * Adds the typed text fields and, when one is set, the working years to the model, then sends
     * it with the access token.
     */
    private void uploadModel(UploadApplyModel uploadApplyModel) {
        String name = nameEt.getText().toString();
        String id = idCardEt.getText().toString();
        String company = companyEt.getText().toString();
        String companyId = companyIdEt.getText().toString();

        uploadApplyModel.setRealName(name);
        uploadApplyModel.setIdcardNo(id);
        uploadApplyModel.setCompanyName(company);
        uploadApplyModel.setCompanyNo(companyId);

        if (!TextUtils.isEmpty(workedYear)) {
            uploadApplyModel.setWorkingYears(workedYear);
        }

        HashMap<String, String> head = new HashMap<>();
        head.put("X-Auth-Token", SharedPreferenceTool.getAccessToken(getApplicationContext()));

        // A null state means no application exists yet, so one is created, its returned id kept and
        // the state set to "draft"; "rejected" also creates a new one. "draft" updates the existing
        // application by applyId. Any other state sends nothing and leaves the progress dialog
        // showing.
        if (state == null || state.equals("rejected")) {
            // Success stores the returned id and switches state to "draft", so the next commit
            // updates this application instead of creating another.
            ApiTool.uploadApply(head, uploadApplyModel, new IdContentCallback() {
                @Override
                public void onResponse(IdContent idContent, int status) {
                    applyId = idContent.getData().getId();
                    state = "draft";
                    // Picked files are dropped once the application holds their URLs, so the next
                    // commit does not upload them again.
                    clearTempFiles();

                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            doNext();
                        }
                    });
                }

                @Override
                public void onAuthError(final String msg) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DialogTool.getOKAlertDialog(RegisterTwoActivity.this, "提醒", msg, "好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TakeOrdersTool.logOut(RegisterTwoActivity.this);
                                }
                            }).show();
                        }
                    });
                }

                // Upload errors dismiss the dialog and show the server message; the picked files
                // are kept, so a retry uploads them again.
                @Override
                public void onError(final ErrorMessage error) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DialogTool.showToast(RegisterTwoActivity.this, error.getMessage());
                        }
                    });
                }
            });
        } else if (state.equals("draft")) {
            // Updates the existing application; applyId comes from the restored data or from an
            // earlier create in this session.
            ApiTool.updateApply(head, applyId, uploadApplyModel, new IdContentCallback() {
                @Override
                public void onResponse(IdContent idContent, int status) {
                    clearTempFiles();

                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            doNext();
                        }
                    });
                }

                @Override
                public void onAuthError(final String msg) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DialogTool.getOKAlertDialog(RegisterTwoActivity.this, "提醒", msg, "好的", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TakeOrdersTool.logOut(RegisterTwoActivity.this);
                                }
                            }).show();
                        }
                    });
                }

                @Override
                public void onError(final ErrorMessage error) {
                    MainLooperTool.runOnUI(new BackUI() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            DialogTool.showToast(RegisterTwoActivity.this, error.getMessage());
                        }
                    });
                }
            });
        }


    }

    /**
     * Forgets picked photos; the Url fields keep what the server returned, so isOkFilled still
     * counts those photos as present.
     */
    private void clearTempFiles() {
        idcardInHandFile = null;
        idcardFrontFile = null;
        idcardBackFile = null;
        companyBusinessLicenseFile = null;
        companyAuthorizationLetterFile = null;
    }

    /**
     * Decides by the label checkInput last set: "下一步" opens RegisterThreeActivity with the name,
     * ID number and application id, while "保存" leaves the user on this screen after saving.
     */
    private void doNext() {
        String button = commitView.getText().toString();
        if (button.equals("下一步")) {
            String name = nameEt.getText().toString();
            String id = idCardEt.getText().toString();
            Intent intent = new Intent(RegisterTwoActivity.this, RegisterThreeActivity.class);
            intent.putExtra("NAME", name);
            intent.putExtra("ID_CARD", id);
            intent.putExtra("APPLY_ID", applyId);
            startActivity(intent);
        } else if (button.equals("保存")) {

        }
    }
}
