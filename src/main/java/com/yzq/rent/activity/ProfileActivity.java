/*
 * Profile screen that loads the signed-in user from the server on every resume, stores the user
 * locally and shows name, phone, verification state, sign-up time and a round portrait. A dialog
 * lets the user take a photo or pick one from the gallery; PickerHelper runs the square crop
 * through this activity's result and picker callbacks. The final image is uploaded, and the user
 * object returned by the server is saved and shown. Other entries open the identity verification
 * and password reset screens.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.king.base.util.Logger;
import com.king.base.util.ToastUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.util.picker.PickerCallback;
import com.yzq.rent.util.picker.PickerConfig;
import com.yzq.rent.util.picker.PickerHelper;
import com.zhy.http.okhttp.OkHttpUtils;
import jp.wasabeef.glide.transformations.CropCircleTransformation;

import java.io.File;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends PureActivity implements PickerCallback {

    private ImageView backIv;
    private TextView identifyTv;
    private ImageView headPortraitIv;
    private TextView changePhotoTv;
    private TextView resetPasswordTv;

    private String imagePath;
    /**
     * Shared picker settings: the dialog callbacks change them, getPickerConfig hands them out.
     */
    private PickerConfig pickerConfig;

    private TextView nicknameTv;
    private TextView phoneTv;
    private TextView authTv;
    private TextView registerTimeTv;

    /**
     * Null until the first successful fetchProfile; the identify click handler treats null as "not
     * verified".
     */
    private User user;
    @Override
    public int getLayoutId() {
        return R.layout.activity_profile;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        identifyTv = (TextView) findView(R.id.identify_tv);
        headPortraitIv = (ImageView) findView(R.id.head_portrait_iv);
        changePhotoTv = (TextView) findView(R.id.change_photo_tv);
        resetPasswordTv = (TextView) findView(R.id.reset_password_tv);
        nicknameTv = (TextView) findView(R.id.profile_nickname_tv);
        phoneTv = (TextView) findView(R.id.profile_phone_tv);
        authTv = (TextView) findView(R.id.profile_auth_tv);
        registerTimeTv = (TextView) findView(R.id.register_time_tv);
    }

    @Override
    public void initData() {


        pickerConfig = new PickerConfig(this);
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        identifyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user not yet loaded, or not verified, opens the verification screen; only a
                // loaded, verified user gets the toast.
                if (user != null && user.getIdentity_verified()){
                    showToast("用户已认证通过");
                    return;
                }
                openActivity(UserAuthActivity.class);

            }
        });

        resetPasswordTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ResetPasswordActivity.class);
            }
        });


        changePhotoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context)
                        .title("上传用户头像")
                        .content("请选择图片或拍照上传头像")
                        .neutralText("取消")
                        .negativeText("拍照")
                        .positiveText("选择图片")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                                // Both dialog actions reset the helper and set a fixed 1:1 crop
                                // (aspectX 1, aspectY 1, freeCrop off), so any portrait ends up
                                // square before upload.
                                PickerHelper.reset();

                                pickerConfig.cropEnabled = true;
                                pickerConfig.freeCrop = false;
                                pickerConfig.aspectX = 1;
                                pickerConfig.aspectY = 1;

                                Intent intent = PickerHelper.createCameraIntent(pickerConfig);
                                // Camera uses PickerHelper.REQUEST_CAMERA and gallery REQUEST_GALLERY;
                                // onActivityResult hands every code to PickerHelper.handleActivityResult
                                // without checking it here.
                                startActivityForResult(intent, PickerHelper.REQUEST_CAMERA);
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                                PickerHelper.reset();

                                pickerConfig.cropEnabled = true;
                                pickerConfig.freeCrop = false;
                                pickerConfig.aspectX = 1;
                                pickerConfig.aspectY = 1;

                                Intent intent = PickerHelper.createGalleryIntent(pickerConfig);
                                startActivityForResult(intent, PickerHelper.REQUEST_GALLERY);
                            }
                        })
                        .show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Fetching on every resume refreshes the screen after returning from verification,
        // password reset or the picker.
        fetchProfile();
    }

    private void showUser(User user){
        nicknameTv.setText(user.getUsername());
        phoneTv.setText(user.getPhone());
        // A verified user also has the identify entry hidden, so it cannot be opened again from
        // here.
        if (user.getIdentity_verified()){
            authTv.setText("已实名");
            identifyTv.setVisibility(View.GONE);
        }else {
            authTv.setText("未实名");
            identifyTv.setVisibility(View.VISIBLE);
        }
        registerTimeTv.setText(user.getCreated());

        // Placeholder while loading and the same image on error; the circle crop reuses Glide's
        // bitmap pool.
        Glide.with(context).load(user.getPortrait_url())
                .placeholder(R.mipmap.img_default_header)
                .error(getResources().getDrawable(R.mipmap.img_default_header))
                .bitmapTransform(new CropCircleTransformation(Glide.get(getContext()).getBitmapPool()))
                .into(headPortraitIv);
    }


    private void fetchProfile(){
        OkHttpUtils.get()
                .url(ApiUrls.API_SELF_URL)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response,id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {

                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    // The body is parsed twice: BaseResponse for status and message, then the
                    // "user" field as JSON text back into a User. Only status 200 counts as
                    // success; a missing "user" key throws JSONException, which is only printed,
                    // so the screen stays unchanged.
                    public void handleResponse(String response,int id){
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200){
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                user =  gson.fromJson(jsonObject.getString("user"),User.class);
                                UserDbHelper.saveUser(context, user);

                                showUser(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });

    }


    private void uploadPortrait(File image){
        OkHttpUtils.post()
                .url(ApiUrls.API_USER_PORTRAIT_URL)
                .addFile("portrait","header.png",image )
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String)response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void handleResponse(String response,int id){
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200){
                            showToast("用户头像上传成功！");
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // This local variable shadows the field, so the upload updates the
                                // views and the database but leaves the field as fetched until the
                                // next fetchProfile.
                                User  user =  gson.fromJson(jsonObject.getString("user"),User.class);
                                UserDbHelper.saveUser(context, user);
                                showUser(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to PickerHelper first; a request code of 1 only adds a log line.
        PickerHelper.handleActivityResult(this,requestCode, resultCode, data);
        if (requestCode == 1) {
            Logger.error("上传头像,回调成功");

        }
    }



    /**
     * Resolves a content URI to a file path through the "_data" column. Any exception, for example
     * when that column is missing or the cursor is empty and getString fails, falls back to the
     * URI's own path part.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String result;
        try {
            Cursor cursor = managedQuery(contentUri, new String[]{"_data"}, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow("_data");
            cursor.moveToFirst();
            result = cursor.getString(column_index);
        } catch (Exception e) {
            result = contentUri.getPath();
        }
        return result;
    }

    /**
     * Both the crop and the compress callbacks resolve the URI and pass the file to
     * uploadPortrait; each one that fires starts its own upload.
     */
    @Override
    public void onCropComplete(Uri uri) {
        imagePath = getRealPathFromUri(uri);
        Logger.debug("图片剪切 Crop Uri in path: " + uri.getPath());
        uploadPortrait(new File(imagePath));

    }

    @Override
    public void onCompressComplete(Uri uri) {
        imagePath = getRealPathFromUri(uri);
        Logger.debug("图片压缩 Compressed Uri in path: " + imagePath);

        uploadPortrait(new File(imagePath));
    }

    @Override
    public void onUploadCancel() {
        ToastUtils.show(context,"取消上传！");
    }

    @Override
    public void onUploadError(String error) {
        ToastUtils.show(context,"上传失败："+ error );
    }

    /**
     * Picker steps started through here run with this activity's startActivityForResult, so their
     * results come back to onActivityResult above.
     */
    @Override
    public void startPickerActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }

    @Override
    public PickerConfig getPickerConfig() {
        return pickerConfig;
    }
}
