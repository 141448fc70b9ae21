/*
 * The user's phone comes from the local user record found by the saved "user_id". Tapping the code
 * label posts that phone to the SMS endpoint. A 200 reply stores the returned nonce and starts a
 * 60-second countdown on the label. The reset button checks the inputs in order, then PUTs the
 * phone, the encoded password, the code and the nonce, and closes on success. A java.util.Timer
 * thread drives the countdown and posts a tick message to a main-thread Handler, which updates the
 * label; onDestroy cancels the timer.
 */
package com.yzq.rent.activity;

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
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.util.PasswordEncoder;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 重置密码
 * <p>
 * Resets the signed-in user's password using an SMS code and the nonce returned with that
 * code.
 */
public class ResetPasswordActivity extends PureActivity {

    private ImageView backView;

    private EditText smsCodeEdit;
    private TextView smsCodeText;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button resetButton;

    private String phone;
    /**
     * Static, so every instance shares it, and it keeps the last nonce received in this process.
     * The blank check in the reset handler only tests that some nonce has been received.
     */
    private static String nonceStr;

    @Override
    public int getLayoutId() {
        return R.layout.activity_reset_password;
    }

    @Override
    public void initViews() {
        backView = (ImageView) findView(R.id.back_iv);

        smsCodeEdit = ((EditText) findView(R.id.sms_code_et));
        newPasswordEdit = ((EditText) findView(R.id.new_psw_et));
        confirmPasswordEdit = ((EditText) findView(R.id.psw_again_et));

        smsCodeText = ((TextView) findView(R.id.sms_code_tv));
        resetButton = (Button) findView(R.id.reset_psw_btn);
    }

    @Override
    public void initData() {
        // Resets the countdown state on each creation, so a new screen starts with the label
        // enabled rather than in a countdown.
        countdown = 60;
        counting = false;

        // This expects a stored user for the saved id, because getPhone is called on the result
        // without a null check.
        User userInfo = UserDbHelper.loadUserById(context, PrefsUtils.getInt(context, "user_id"));
        phone = userInfo.getPhone();
    }

    @Override
    public void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        smsCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every tap sends a request. During a countdown the handler disables the label,
                // which blocks repeat taps until the count reaches 0.
                requestSmsCode(phone);
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String code = smsCodeEdit.getText().toString();
                String newPsw = newPasswordEdit.getText().toString();
                String againPsw = confirmPasswordEdit.getText().toString();

                // The first failing check shows its toast and stops. For example, with a nonce and
                // a code present, the passwords "abc" and "abd" reach the equality check and show
                // 两次输入的密码不一致.
                if (StringUtils.isBlank(nonceStr)) {
                    showToast("请获取验证码");
                } else if (StringUtils.isBlank(code)) {
                    showToast("请填写验证码");
                } else if (StringUtils.isBlank(newPsw)) {
                    showToast("请设置新密码");
                } else if (StringUtils.isBlank(againPsw)) {
                    showToast("请在输入一次新密码");
                } else if (!StringUtils.isEqual(newPsw, againPsw)) {
                    showToast("两次输入的密码不一致");
                } else {
                    // The password is passed through PasswordEncoder before it goes into the
                    // request, so the typed text is not what gets sent.
                    resetPassword(phone, PasswordEncoder.encode(newPsw), code, nonceStr);
                }
            }
        });
    }

    /**
     * These are written from both the UI thread and the timer thread. `timer` is null until the
     * first successful code request.
     */
    private int countdown;
    private boolean counting;
    private Timer timer;

    /**
     * Built during activity construction, so it is bound to the main thread's Looper. That lets
     * handleMessage change the label, which the timer thread could not do directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2000:
                    // With countdown starting at 60, the first tick at delay 0 makes it 59 and
                    // shows 剩余59s. The 60th tick shows 剩余0s. The 61st tick finds 0, re-enables the
                    // label as 重新发送 and cancels the timer.
                    if (countdown > 0) {
                        countdown--;
                        smsCodeText.setEnabled(false);
                        smsCodeText.setText("剩余" + countdown + "s");
                    } else {
                        smsCodeText.setEnabled(true);
                        smsCodeText.setText("重新发送");
                        timer.cancel();
                    }
                    break;
            }
        }

    };

    private void startCountdown() {
        // Each successful code request creates a fresh Timer and resets the count to 60.
        countdown = 60;
        counting = true;
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Ticks are only posted while counting is true, at 1 s intervals until the
                // countdown ends or the screen is destroyed.
                if (counting) {
                    handler.sendEmptyMessage(2000);
                }
            }
        };

        // The first run comes immediately and then every 1000 ms, on the Timer's own background
        // thread.
        timer.schedule(task, 0, 1000);
    }

    /**
     * Only the phone is sent as JSON. The nonce returned here must later be sent back together
     * with the code.
     */
    private void requestSmsCode(String phone) {
        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, Object> postMap = new HashMap<>();
        postMap.put("phone", phone);
        String postJson = gson.toJson(postMap);

        OkHttpUtils.postString()
                .url(ApiUrls.API_SMS_CODE_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(postJson)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    public void parseResponse(String jsonString, int id) {
                        com.google.gson.Gson gson = new com.google.gson.Gson();
                        BaseResponse response = gson.fromJson(jsonString, BaseResponse.class);
                        if (response.getStatus() == 200) {
                            showToast("验证码已发送");

                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                // If the reply has no "nonce_str", the exception below is only
                                // logged. nonceStr then keeps its earlier value, and the countdown
                                // still starts.
                                nonceStr = jsonObject.getString("nonce_str");

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            startCountdown();

                        } else {
                            showToast(response.getMessage());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }
                });
    }

    private void resetPassword(String phone, String password, String code, String nonceStr) {

        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, Object> postMap = new HashMap<>();
        postMap.put("phone", phone);
        postMap.put("nonce_str", nonceStr);
        postMap.put("password", password);
        postMap.put("code", code);
        String postJson = gson.toJson(postMap);

        // The JSON string is wrapped in a RequestBody because this request is sent as a PUT rather
        // than through postString.
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postJson);

        OkHttpUtils.put()
                .url(ApiUrls.API_USER_PASSWORD_URL)
                .requestBody(requestBody)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    public void parseResponse(String jsonString, int id) {
                        BaseResponse response = gson.fromJson(jsonString, BaseResponse.class);
                        if (response.getStatus() == 200) {
                            showToast("密码设置成功！");
                            // The screen closes only on a 200 status. Any other status shows the
                            // server's message and keeps the entered values.
                            finish();
                        } else {
                            showToast(response.getMessage());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null if no code was ever requested. Cancelling it stops the background
        // thread from posting further ticks to the handler after the screen is gone.
        if (timer != null) {
            timer.cancel();
        }
    }
}
