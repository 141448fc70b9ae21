/*
 * The stored user and the integer "role" are read from preferences once in initData. They decide
 * the push switch's initial state, whether the profile entry shows, which password screen opens,
 * and which endpoint receives push settings. Rows open other screens, start a Bugly upgrade check,
 * clear the cache after confirmation, or log out by blanking the stored token. Toggling push posts
 * the Umeng registration id and the flag, then sets the switch to match the server's answer.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.kyleduo.switchbutton.SwitchButton;
import com.king.base.util.Logger;
import com.king.base.util.PrefsUtils;
import com.tencent.bugly.beta.Beta;
import com.umeng.message.PushAgent;
import com.yzq.rent.R;
import com.yzq.rent.admin.StaffResetPwdActivity;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.util.CacheUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

/**
 * 设置
 * <p>
 * Account settings. Role 0 is the ordinary user. Non-zero roles lose the profile entry and use
 * the staff password screen.
 */
public class SettingsActivity extends PureActivity {
    private RelativeLayout profileLayout;
    private RelativeLayout accountLayout;
    private RelativeLayout updateLayout;
    private RelativeLayout clearCacheLayout;
    private RelativeLayout exitLayout;
    private ImageView backView;
    private SwitchButton pushSwitch;
    /**
     * Null when no local user matches the stored id. The switch then keeps its layout default, and
     * a successful upload updates only the switch.
     */
    private User userInfo;
    /**
     * Read from the "role" preference, default 0. The push listener sends uploads only for roles
     * 0, 1 and 2.
     */
    private int role;

    @Override
    public int getLayoutId() {
        return R.layout.activity_settings;
    }

    @Override
    public void initViews() {
        backView = (ImageView) findView(R.id.back_iv);

        profileLayout = (RelativeLayout) findView(R.id.my_profile_rl);
        accountLayout = (RelativeLayout) findView(R.id.set_account_rl);
        updateLayout = (RelativeLayout) findView(R.id.app_update_rl);
        clearCacheLayout = (RelativeLayout) findView(R.id.clear_cache_rl);
        exitLayout = (RelativeLayout) findView(R.id.exit_account_rl);

        pushSwitch = (SwitchButton) findView(R.id.switchButton);

    }

    @Override
    public void initData() {
        userInfo = UserDbHelper.loadUserById(context, PrefsUtils.getInt(context, "user_id"));
        if (userInfo != null) {
            pushSwitch.setChecked(userInfo.getPush_enable());
        }

        role = PrefsUtils.getInt(context, "role", 0);
        // Any non-zero role hides the profile row, so the profile click listener is reachable only
        // for role 0.
        if (role != 0) {
            profileLayout.setVisibility(View.GONE);
        } else {
            profileLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ProfileActivity.class);
            }
        });

        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Roles other than 0 go to the staff password screen. Role 0 uses the SMS-code
                // reset flow.
                if (role != 0) {
                    openActivity(StaffResetPwdActivity.class);
                } else {
                    openActivity(ResetPasswordActivity.class);
                }
            }
        });

        updateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The update check is handed to the Bugly Beta module, and this screen does not
                // handle its outcome.
                Beta.checkUpgrade();
            }
        });

        clearCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context)
                        .title("清除缓存？")
                        .content("缓存大小：" + CacheUtils.getInstance().getCacheSize(context))
                        .negativeText("取消")
                        .positiveText("立即清除")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                // The cache is cleared only from the positive button; cancelling
                                // or dismissing the dialog leaves it untouched.
                                CacheUtils.getInstance().clearCache(context);
                            }
                        })
                        .show();
            }
        });

        exitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(context)
                        .title("退出该账户？")
                        .content("退出账户后，不会清除账户的缓存数据。")
                        .negativeText("取消")
                        .positiveText("退出")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                //退出账户
                                //清除token
                                PrefsUtils.put(context, "token", "");
                                //跳转登陆界面
                                openActivityWithFlagsAndFinish(LoginActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            }
                        })
                        .show();
            }
        });

        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each role has its own endpoint. Roles outside 0–2 send nothing, and the switch
                // keeps its new position.
                if (role == 0) {
                    uploadPushSetting(isChecked, ApiUrls.API_DEVICE_TOKEN_URL);
                } else if (role == 1) {
                    uploadPushSetting(isChecked, ApiUrls.AGENT_DEVICE_TOKEN_URL);
                } else if (role == 2) {
                    uploadPushSetting(isChecked, ApiUrls.STAFF_DEVICE_TOKEN_URL);
                }
            }
        });
    }

    /**
     * The device is identified by the Umeng PushAgent registration id read at call time. `enable`
     * is final so the callbacks can use it.
     */
    private void uploadPushSetting(final Boolean enable, String url) {

        Map<String, Object> postMap = new HashMap<>();

        //device_token
        String deviceToken = PushAgent.getInstance(context).getRegistrationId();
        postMap.put("device_token", deviceToken);
        postMap.put("push_enable", enable);

        final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().create();
        String jsonString = gson.toJson(postMap);

        OkHttpUtils.postString()
                .url(url)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(jsonString)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    public void parseResponse(String jsonString, int id) {
                        // A fresh Gson parses the reply, since only the status and message are
                        // needed here.
                        BaseResponse response = new com.google.gson.Gson().fromJson(jsonString, BaseResponse.class);
                        if (response.getStatus() == 200) {
                            // Runs only on status 200 and mirrors the confirmed value into the
                            // switch and the in-memory user (a partner has none). On failure Logger.error
                            // is called with the message, and the switch goes back, sending nothing.
                            pushSwitch.setChecked(enable);
                            if (userInfo != null) {
                                userInfo.setPush_enable(enable);
                            }
                        } else {
                            Logger.error(response.getMessage());
                            // setCheckedNoEvent moves the switch back without calling the change
                            // listener, so reverting does not start another upload.
                            pushSwitch.setCheckedNoEvent(!enable);
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // A transport failure reverts the switch the same way, again without
                        // firing the listener, and no message is shown.
                        pushSwitch.setCheckedNoEvent(!enable);
                    }
                });
    }
}
