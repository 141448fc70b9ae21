/*
 * Phone-and-SMS-code sign-in screen. Tapping the code link posts the phone number, stores the
 * returned nonce_str and starts a 60-second countdown. The countdown is driven by a background
 * Timer whose ticks reach the main thread through the Handler. Login needs that nonce, so a code
 * must be requested before logging in. A successful login saves the user, token and role, uploads
 * the push device token when one exists, then routes by identity verification. The two role links
 * store a role number and hand off to AdminLoginActivity instead.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.king.base.util.Logger;
import com.king.base.util.PrefsUtils;
import com.king.base.util.StringUtils;
import com.umeng.message.PushAgent;
import com.yzq.rent.R;
import com.yzq.rent.admin.AdminLoginActivity;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录页
 */
public class LoginActivity extends PureActivity {

  private Button loginButton;
  private TextView agentLoginView;
  private TextView staffLoginView;
  private EditText phoneEdit;
  /**
   * Nonce from the last successful SMS-code response; login sends it back with the code. Being
   * static, it outlives this activity instance and is shared by all of them.
   */
  private static String nonceStr;
  private EditText codeEdit;
  private TextView smsCodeView;
  private TextView protocolView;
  /**
   * Seconds left before the code can be requested again; each Handler tick lowers it by one.
   */
  private int countdown;
  /**
   * Set by startCountdown and checked by each Timer tick before it posts a message.
   */
  private boolean counting;
  /**
   * Created anew by each startCountdown and cancelled when the count runs out or the activity is
   * destroyed.
   */
  private Timer timer;

  @Override
  public int getLayoutId() {
    return R.layout.activity_login;
  }

  @Override
  public void initViews() {
    loginButton = (Button) findView(R.id.login_btn);
    agentLoginView = (TextView) findView(R.id.agent_login_tv);
    staffLoginView = (TextView) findView(R.id.staff_login_tv);
    phoneEdit = (EditText) findView(R.id.login_phone_et);
    codeEdit = (EditText) findView(R.id.login_code_et);
    smsCodeView = (TextView) findView(R.id.sms_code_tv);
    protocolView = (TextView) findView(R.id.user_protocol_tv);
  }

  @Override
  public void initData() {
    // Starts the button state as idle; startCountdown sets these values again for each new
    // request.
    countdown = 60;
    counting = false;
  }

  @Override
  public void initListeners() {
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String phone = phoneEdit.getText().toString();
        String smsCode = codeEdit.getText().toString();
        // Checks run in order (phone, then nonce, then code), so a user who never got a code sees
        // "未发送验证码" even when a code is typed.
        if (StringUtils.isBlank(phone)) {
          showToast("请填写手机号");
        } else if (StringUtils.isBlank(nonceStr)) {
          showToast("未发送验证码");
        } else if (StringUtils.isBlank(smsCode)) {
          showToast("请填写验证码");
        } else {
          login(phone, null, smsCode, nonceStr);
        }
      }
    });

    agentLoginView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Stores role 1 before leaving, so AdminLoginActivity can read which link was tapped; the
        // staff link below stores 2.
        PrefsUtils.put(context, "role", 1);
        openActivityAndFinish(AdminLoginActivity.class);
      }
    });

    staffLoginView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PrefsUtils.put(context, "role", 2);
        openActivityAndFinish(AdminLoginActivity.class);
      }
    });

    smsCodeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String phone = phoneEdit.getText().toString();
        if (StringUtils.isBlank(phone)) {
          showToast("请填写手机号");
        } else {
          // Only a blank check is made here; any further phone validation comes from the server's
          // response status.
          requestSmsCode(phone);
        }
      }
    });

    protocolView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openWeb("注册协议&隐私政策", ApiUrls.GUIDE_REGISTER_URL);
      }
    });
  }

  /**
   * Schedules a tick at once and then every 1000 ms. The first tick shows 59s and the 60th shows
   * 0s. The 61st re-enables the link, shows "重新发送" and cancels the timer, so about 61 seconds pass
   * in all.
   */
  private void startCountdown() {
    countdown = 60;
    counting = true;
    timer = new Timer();
    timer.schedule(new TimerTask() {
      @Override
      public void run() {
        if (counting) {
          // TimerTask runs on the Timer's own thread, so view changes are posted as message 2000
          // to the Handler instead of done here.
          handler.sendEmptyMessage(2000);
        }
      }
    }, 0, 1000);
  }

  /**
   * Created during field initialisation, so it runs handleMessage on the thread that builds the
   * activity, where the views can be touched.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 2000:
          // While the count is above zero, the link stays disabled so a second request cannot be
          // sent mid-countdown.
          if (countdown > 0) {
            countdown--;
            smsCodeView.setEnabled(false);
            smsCodeView.setText("剩余" + countdown + "s");
          } else {
            smsCodeView.setEnabled(true);
            smsCodeView.setText("重新发送");
            timer.cancel();
          }
          break;
      }
    }
  };

  /**
   * Posts {"phone": phone} as JSON; the request is tagged with this activity, like every request
   * in this class.
   */
  private void requestSmsCode(String phone) {
    Gson gson = new GsonBuilder().create();
    Map<String, String> map = new HashMap<>();
    map.put("phone", phone);
    String json = gson.toJson(map);
    OkHttpUtils
      .postString()
      .url(ApiUrls.API_SMS_CODE_URL)
      .mediaType(MediaType.parse("application/json; charset=utf-8"))
      .content(json)
      .tag(this)
      .build()
      .execute(new ApiCallback() {
        @Override
        public void onResponse(Object response, int id) {
          parseResponse((String) response, id);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
          e.printStackTrace();
          showToast("请求失败！");
        }

        public void parseResponse(String response, int id) {
          Gson gson = new Gson();
          BaseResponse resp = gson.fromJson(response, BaseResponse.class);
          // Status is read through BaseResponse; the raw string is parsed again with JSONObject to
          // reach the extra nonce_str field.
          if (resp.getStatus() == 200) {
            showToast("验证码已发送");
            try {
              JSONObject respObj  = new JSONObject(response);
              // If nonce_str is absent, the JSONException is only printed, nonceStr keeps its old
              // value and the countdown still starts.
              nonceStr = respObj.getString("nonce_str");
            } catch (JSONException e) {
              e.printStackTrace();
            }
            startCountdown();
          } else {
            showToast(resp.getMessage());
          }

        }
      });
  }

  /**
   * Posts phone, nonce, password and code to the user endpoint; on status 200 it opens
   * MainActivity and stores nothing locally.
   */
  private void register(String phone, String password, String code, String nonce) {
    Gson gson = new GsonBuilder().create();
    Map<String, String> map = new HashMap<>();
    map.put("phone", phone);
    map.put("nonce_str", nonce);
    map.put("password", password);
    map.put("code", code);
    String json = gson.toJson(map);
    OkHttpUtils
      .postString()
      .url(ApiUrls.API_USER_URL)
      .mediaType(MediaType.parse("application/json; charset=utf-8"))
      .content(json)
      .tag(this)
      .build()
      .execute(new ApiCallback() {
        @Override
        public void onResponse(Object response, int id) {
          parseResponse((String) response, id);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
          e.printStackTrace();
          showToast("请求失败！");
        }

        public void parseResponse(String response, int id) {
          // Reuses the gson built by the enclosing method, captured by this anonymous callback.
          BaseResponse resp = gson.fromJson(response, BaseResponse.class);
          if (resp.getStatus() == 200) {
            try {
              new JSONObject(response);
              openActivityAndFinish(MainActivity.class);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else {
            showToast(resp.getMessage());
          }

        }
      });
  }

  /**
   * Sends phone, nonce_str and code only. The password argument is not put into the request body.
   */
  private void login(String phone, String password, String code, String nonce) {
    Gson gson = new GsonBuilder().create();
    Map<String, String> map = new HashMap<>();
    map.put("phone", phone);
    map.put("nonce_str", nonce);
    map.put("code", code);
    String json = gson.toJson(map);
    OkHttpUtils
      .postString()
      .url(ApiUrls.API_LOGIN_URL)
      .mediaType(MediaType.parse("application/json; charset=utf-8"))
      .content(json)
      .tag(this)
      .build()
      .execute(new ApiCallback() {
        @Override
        public void onResponse(Object response, int id) {
          parseResponse((String) response, id);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
          e.printStackTrace();
          showToast("请求失败！");
        }

        public void parseResponse(String response, int id) {
          BaseResponse resp = gson.fromJson(response, BaseResponse.class);
          // Any non-200 status shows the server's message and leaves the user on this screen.
          if (resp.getStatus() == 200) {
            try {
              JSONObject respObj  = new JSONObject(response);
              // The "user" field is read as a string and then mapped to User with Gson. If it or
              // "token" is missing, the catch block skips every step below, including navigation.
              User user = gson.fromJson(respObj.getString("user"), User.class);
              UserDbHelper.saveUser(context, user);
              String token = respObj.getString("token");
              PrefsUtils.put(context, "token", token);
              // Role 0 marks a phone login, unlike the 1 and 2 stored by the admin links above.
              PrefsUtils.put(context, "role", 0);

              // 更新用户DeviceToken
              String deviceToken = PushAgent.getInstance(context).getRegistrationId();
              // An empty registration id skips the upload; login continues either way.
              if (StringUtils.isNotEmpty(deviceToken)) {
                uploadDeviceToken(deviceToken);
              }

              // Verified users go to MainActivity. Others go to UserAuthActivity with
              // isFirst=true, and this screen is finished so Back does not return to it.
              if (user.getIdentity_verified()) {
                openActivityAndFinish(MainActivity.class);
              } else {
                Intent intent = new Intent(LoginActivity.this, UserAuthActivity.class);
                intent.putExtra("isFirst", true);
                startActivity(intent);
                finish();
              }
            } catch (JSONException e) {
              e.printStackTrace();
            }
          } else {
            showToast(resp.getMessage());
          }

        }
      });
  }

  /**
   * Sends the push registration id; outcome is only logged, and failures never reach the user.
   */
  private void uploadDeviceToken(String deviceToken) {
    Gson gson = new GsonBuilder().create();
    Map<String, String> map = new HashMap<>();
    map.put("device_token", deviceToken);
    String json = gson.toJson(map);
    OkHttpUtils
      .postString()
      .url(ApiUrls.API_DEVICE_TOKEN_URL)
      .mediaType(MediaType.parse("application/json; charset=utf-8"))
      .content(json)
      .tag(this)
      .build()
      .execute(new ApiCallback() {
        @Override
        public void onResponse(Object response, int id) {
          parseResponse((String) response, id);
        }

        @Override
        public void onError(Call call, Exception e, int id) {
          e.printStackTrace();
        }

        public void parseResponse(String response, int id) {
          Gson gson = new Gson();
          BaseResponse resp = gson.fromJson(response, BaseResponse.class);
          if (resp.getStatus() == 200) {
            Logger.error("Device Token已更新");
          } else {
            Logger.error(resp.getMessage());
          }

        }
      });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // timer stays null when no code was requested; cancelling a running one stops ticks that would
    // post to a destroyed screen.
    if (timer != null) {
      timer.cancel();
    }
  }
}
