/*
 * Signs in an agent (role 1) or a service provider (role 2) with phone and password. initData
 * reads the stored role, defaulting to 1, and that one value picks both the screen title and which
 * login request the button sends. A successful login stores the token, role and phone in
 * preferences. It then uploads the push registration id when one exists and opens
 * MainPartnerActivity. The apply link opens a WebActivity page instead. The two login paths and
 * the two upload paths differ only in their URL and in the role value written back.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.base.util.PrefsUtils;
import com.king.base.util.StringUtils;
import com.umeng.message.PushAgent;
import com.yzq.rent.R;
import com.yzq.rent.activity.LoginActivity;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.base.WebActivity;
import com.yzq.rent.model.StaffInfo;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.util.PasswordEncoder;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class AdminLoginActivity extends PureActivity {

    private Button loginBtn;
    private ImageView backIv;
    private TextView titleTv;
    private EditText phoneEt;
    private EditText passwordEt;
    private TextView applyJoinTv;
    /**
     * Role read from preferences in initData. Only 1 and 2 have behaviour here, so any other
     * stored value keeps the layout's default title and makes the login button do nothing once the
     * blank checks pass.
     */
    private int role;

    @Override
    public int getLayoutId() {
        return R.layout.activity_admin_login;
    }

    @Override
    public void initViews() {
        loginBtn = (Button) findView(R.id.activity_login_btn);
        backIv = (ImageView) findView(R.id.back_iv);
        titleTv = (TextView) findView(R.id.login_title_tv);
        phoneEt = (EditText) findView(R.id.admin_phone_et);
        passwordEt = (EditText) findView(R.id.admin_pwd_et);
        applyJoinTv = (TextView) findView(R.id.apply_join_tv);
    }

    @Override
    public void initData() {
        // A missing "role" key yields 1, so a fresh install shows the agent login. The value is
        // rewritten only after a successful login, so the title matches whichever role last signed
        // in.
        role = PrefsUtils.getInt(context, "role", 1);
        if (role == 1) {
            titleTv.setText("代理商登录");
        } else if (role == 2) {
            titleTv.setText("服务商登录");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed to LoginActivity, the same target as the back icon, rather than only
        // leaving this screen.
        super.onBackPressed();
        openActivityAndFinish(LoginActivity.class);
    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityAndFinish(LoginActivity.class);
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEt.getText().toString();
                String password = passwordEt.getText().toString();
                // The blank checks run in order, so an empty phone is reported before the password
                // is looked at, and no request is sent until both are filled.
                if (StringUtils.isBlank(phone)) {
                    showToast("请填写手机号码");
                } else if (StringUtils.isBlank(password)) {
                    showToast("请填写密码");
                } else {
                    if (role == 1) {
                        // The password goes through PasswordEncoder.encode before it is sent. This
                        // screen has no input for an SMS code or nonce, so both go out as empty
                        // strings.
                        loginAgent(phone, PasswordEncoder.encode(password), "", "");
                    } else if (role == 2) {
                        loginStaff(phone, PasswordEncoder.encode(password), "", "");
                    }
                }
            }
        });
        applyJoinTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", ApiUrls.COOPERATION_INDEX_URL);
                intent.putExtra("title", "合作共赢");
                startActivity(intent);
            }
        });
    }

    /**
     * Posts phone, encoded password, code and nonce as a JSON body to the agent login URL, with
     * the request tagged by this activity. The gson instance is final so the anonymous callback
     * can reuse it for parsing.
     */
    private void loginAgent(String phone, String password, String smsCode, String nonceStr) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("nonce_str", nonceStr);
        params.put("password", password);
        params.put("code", smsCode);
        String parameter = gson.toJson(params);
        OkHttpUtils
                .postString()
                .url(ApiUrls.AGENT_LOGIN_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(parameter)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id) {
                        // The body is read twice. BaseResponse supplies the status and message,
                        // and a raw JSONObject supplies the token and the nested "self" object.
                        BaseResponse res = gson.fromJson(response, BaseResponse.class);
                        if (res.getStatus() == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                String token = json.getString("token");
                                // The "self" field is taken as a string and decoded into
                                // StaffInfo, and only its phone is kept.
                                StaffInfo staffInfo = gson.fromJson(json.getString("self"), StaffInfo.class);
                                PrefsUtils.put(context, "token", token);
                                // Role is written as 1 here, so the next visit to this screen
                                // shows the agent title and sends the agent request.
                                PrefsUtils.put(context, "role", 1);
                                PrefsUtils.put(context, "phone", staffInfo.getPhone());
                                PushAgent mPushAgent = PushAgent.getInstance(context);
                                // The push registration id can be empty. In that case no upload
                                // happens and the login still proceeds.
                                String deviceToken = mPushAgent.getRegistrationId();
                                if (StringUtils.isNotEmpty(deviceToken)) {
                                    uploadAgentDeviceToken(deviceToken);
                                }
                                // Navigation starts right after the upload request is queued,
                                // without waiting for it, so an upload failure never blocks the
                                // login.
                                openActivityAndFinish(MainPartnerActivity.class);
                            } catch (JSONException e) {
                                // A missing "token" or "self" key lands here: the stack trace is
                                // printed and the user stays on this screen with no toast.
                                e.printStackTrace();
                            }
                        } else {
                            // Any status other than 200 shows the server's message and leaves the
                            // entered values in place for another try.
                            showToast(res.getMessage());
                        }
                    }
                });
    }

    /**
     * Same flow as loginAgent, but it uses the staff login URL, stores role 2 and uploads to the
     * staff device-token URL. Both paths land on MainPartnerActivity.
     */
    private void loginStaff(String phone, String password, String smsCode, String nonceStr) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("nonce_str", nonceStr);
        params.put("password", password);
        params.put("code", smsCode);
        String parameter = gson.toJson(params);
        OkHttpUtils
                .postString()
                .url(ApiUrls.STAFF_LOGIN_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(parameter)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    public void handleResponse(String response, int id) {
                        BaseResponse res = gson.fromJson(response, BaseResponse.class);
                        if (res.getStatus() == 200) {
                            try {
                                JSONObject json = new JSONObject(response);
                                String token = json.getString("token");
                                StaffInfo staffInfo = gson.fromJson(json.getString("self"), StaffInfo.class);
                                PrefsUtils.put(context, "token", token);
                                // Role 2 selects the service-provider title and loginStaff on the
                                // next visit.
                                PrefsUtils.put(context, "role", 2);
                                PrefsUtils.put(context, "phone", staffInfo.getPhone());
                                PushAgent mPushAgent = PushAgent.getInstance(context);
                                String deviceToken = mPushAgent.getRegistrationId();
                                if (StringUtils.isNotEmpty(deviceToken)) {
                                    uploadStaffDeviceToken(deviceToken);
                                }
                                openActivityAndFinish(MainPartnerActivity.class);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(res.getMessage());
                        }
                    }
                });
    }

    /**
     * Registers this device's push id for the agent account, with push_enable always true. Results
     * only go to the log, and neither success nor failure reaches the user, because the screen is
     * already being finished.
     */
    private void uploadAgentDeviceToken(final String deviceToken) {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_token", deviceToken);
        params.put("push_enable", true);
        String parameters = gson.toJson(params);
        OkHttpUtils
                .postString()
                .url(ApiUrls.AGENT_DEVICE_TOKEN_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(parameters)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }

                    public void handleResponse(String response, int id) {
                        // A 200 status logs a fixed confirmation and anything else logs the server
                        // message, both through Logger.error.
                        BaseResponse res = new com.google.gson.Gson().fromJson(response, BaseResponse.class);
                        if (res.getStatus() == 200) {
                            com.king.base.util.Logger.error("Device Token已更新");
                        } else {
                            com.king.base.util.Logger.error(res.getMessage());
                        }
                    }
                });
    }

    /**
     * Staff counterpart of uploadAgentDeviceToken, differing only in its STAFF_DEVICE_TOKEN_URL
     * target.
     */
    private void uploadStaffDeviceToken(final String deviceToken) {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_token", deviceToken);
        params.put("push_enable", true);
        String parameters = gson.toJson(params);
        OkHttpUtils
                .postString()
                .url(ApiUrls.STAFF_DEVICE_TOKEN_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(parameters)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String) response, id);
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                    }

                    public void handleResponse(String response, int id) {
                        BaseResponse res = new com.google.gson.Gson().fromJson(response, BaseResponse.class);
                        if (res.getStatus() == 200) {
                            com.king.base.util.Logger.error("Device Token已更新");
                        } else {
                            com.king.base.util.Logger.error(res.getMessage());
                        }
                    }
                });
    }

}
