/*
 * Resets the signed-in user's password after SMS verification. The phone number is read from
 * preferences in initData. Tapping the code text calls sendSmsCode, and a successful reply stores
 * the server's nonce in nonceStr and starts a 60-second countdown. A Timer thread ticks once a
 * second and posts message 2000 to timerHandler, which updates the code text on the main thread.
 * The reset button checks the three inputs and requires nonceStr to be set, then sends a PUT to
 * the agent or staff password endpoint chosen by the saved role, and closes the screen on success.
 */
package com.yzq.rent.admin;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.base.util.PrefsUtils;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.util.PasswordEncoder;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class StaffResetPwdActivity extends PureActivity {
    private ImageView backIv;
    private EditText smsCodeEt, newPswEt, pswAgainEt;
    private TextView smsCodeTv;
    private Button resetPswBtn;
    /**
     * Static, so a nonce from an earlier visit stays set for later instances of this activity
     * within the same process; it gates the reset button and is sent with the reset request.
     */
    private static String nonceStr;
    private String phone;
    /**
     * Set true by startCountdown and not cleared anywhere here; the timer task posts ticks only
     * while it is true.
     */
    private boolean counting;
    /**
     * Seconds left before the code can be requested again; timerHandler takes one off per tick.
     */
    private int countdown;
    private Timer timer;

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        smsCodeEt = (EditText) findView(R.id.sms_code_et);
        newPswEt = (EditText) findView(R.id.new_psw_et);
        pswAgainEt = (EditText) findView(R.id.psw_again_et);
        smsCodeTv = (TextView) findView(R.id.sms_code_tv);
        resetPswBtn = (Button) findView(R.id.reset_psw_btn);
    }

    @Override
    public void initData() {
        countdown = 60;
        counting = false;
        // Falls back to "0" when no phone has been saved, and that value is then sent as-is to
        // both the SMS and reset endpoints.
        phone = PrefsUtils.getString(context, "phone", "0");
    }

    @Override
    public void initListeners() {
        //返回
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //获取验证码
        smsCodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendSmsCode(phone);
            }
        });
        //重置密码
        resetPswBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String smsCode = smsCodeEt.getText().toString();
                String newPsw = newPswEt.getText().toString();
                String pswAgain = pswAgainEt.getText().toString();
                // Checks run in order and stop at the first failure, so only one toast appears; a
                // blank nonceStr means no code request has succeeded yet.
                if (StringUtils.isBlank(nonceStr)) {
                    showToast("请获取验证码");
                } else if (StringUtils.isBlank(smsCode)) {
                    showToast("请填写验证码");
                } else if (StringUtils.isBlank(newPsw)) {
                    showToast("请设置新密码");
                } else if (StringUtils.isBlank(pswAgain)) {
                    showToast("请在输入一次新密码");
                } else if (!StringUtils.isEqual(newPsw, pswAgain)) {
                    showToast("两次输入的密码不一致");
                } else {
                    //身份判断
                    int role = PrefsUtils.getInt(context, "role", 1);
                    if (role == 1) {
                        resetAgentPassword(phone, PasswordEncoder.encode(newPsw), smsCode, nonceStr);
                    } else if (role == 2) {
                        resetStaffPassword(phone, PasswordEncoder.encode(newPsw), smsCode, nonceStr);
                    }
                }
            }
        });
    }

    //刷新倒计时显示
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2000://倒计时
                    // Trace from 60: the first tick shows "剩余59s", the sixtieth shows "剩余0s", and
                    // the sixty-first re-enables the text as "重新发送". The timer keeps posting after
                    // that, and each later tick repeats the else branch.
                    if (countdown > 0) {
                        countdown--;
                        smsCodeTv.setEnabled(false);
                        smsCodeTv.setText("剩余" + countdown + "s");
                    } else {
                        smsCodeTv.setEnabled(true);
                        smsCodeTv.setText("重新发送");
                    }
                    break;
            }
        }
    };

    /**
     * Called only after a successful code request; resetting countdown here restarts the full 60
     * seconds even if an earlier countdown was still running.
     */
    private void startCountdown() {
        countdown = 60;
        counting = true;
        //取消上一次的计时器，避免重复计时
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (counting) {
                    timerHandler.sendEmptyMessage(2000);
                }
            }
        };
        // A delay of 0 makes the first tick immediate, so the text is disabled at once rather than
        // one second later.
        timer.schedule(task, 0, 1000);
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer thread, which would otherwise keep posting to timerHandler
        // and touching smsCodeTv after the activity is gone.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Posts the phone as the JSON object {"phone": ...} to the SMS endpoint; the reply's status
     * decides between storing the nonce and showing the server message.
     */
    private void sendSmsCode(String phone) {
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        String content = gson.toJson(map);
        OkHttpUtils.postString()
                .url(ApiUrls.ADMIN_SMS_CODE_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(content)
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
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            showToast("验证码已发送");
                            try {
                                // nonce_str is read from the top level of the reply, not through
                                // BaseResponse. If the key is missing, the exception is only
                                // printed, nonceStr keeps its old value, and the countdown still
                                // starts.
                                nonceStr = new JSONObject(response).getString("nonce_str");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            //计时器计时
                            startCountdown();
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    //重置密码：代理商
    private void resetAgentPassword(String phone, String password, String smsCode, String nonceString) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("nonce_str", nonceString);
        map.put("password", password);
        map.put("code", smsCode);
        String content = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        OkHttpUtils.put()
                .url(ApiUrls.AGENT_PASSWORD_URL)
                .requestBody(body)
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
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            showToast("密码设置成功！");
                            // On any other status the screen stays open with its inputs, so the
                            // user can retry.
                            finish();
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    //重置密码：员工
    private void resetStaffPassword(String phone, String password, String smsCode, String nonceStr) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, String> map = new HashMap<>();
        map.put("phone", phone);
        map.put("nonce_str", nonceStr);
        map.put("password", password);
        map.put("code", smsCode);
        String content = gson.toJson(map);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), content);
        OkHttpUtils.put()
                .url(ApiUrls.STAFF_PASSWORD_URL)
                .requestBody(body)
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
                        BaseResponse baseResponse = gson.fromJson(response, BaseResponse.class);
                        if (baseResponse.getStatus() == 200) {
                            showToast("密码设置成功！");
                            finish();
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }
}
