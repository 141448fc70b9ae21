/*
 * Looks up a customer by phone number and shows their name, username, verification state and
 * combined deposit, so an agent can go on to fill an order for them. searchUser stores the decoded
 * User in the user field and displays it through showUser. The order button reads that field and,
 * once it is set, passes it to FillOrderActivity in the Intent extras and closes this screen. A
 * search starts from the search icon, or automatically when the phone text is 11 characters long.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.util.KeyboardUtils;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchUserActivity extends PureActivity {

    private ImageView backIv;
    private EditText phoneEt;
    private ImageView searchIv;
    private Button orderButton;
    private TextView nameTv, nicknameTv, authStatusTv, depositTv;

    /**
     * The last user that came back with status 200, or null before any such answer. A later
     * non-200 answer, a request error or a JSON failure leaves it unchanged.
     */
    private User user;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_user;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        orderButton = (Button) findView(R.id.fill_order_btn);
        phoneEt = (EditText) findView(R.id.user_phone_et);
        searchIv = (ImageView) findView(R.id.search_user_iv);
        nameTv = (TextView) findView(R.id.user_name_tv);
        nicknameTv = (TextView) findView(R.id.user_nickname_tv);
        authStatusTv = (TextView) findView(R.id.user_auth_status_tv);
        depositTv = (TextView) findView(R.id.user_deposit_tv);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEt.getText().toString();
                if (StringUtils.isBlank(phone)) {
                    showToast("请输入用户手机号");
                } else {
                    searchUser(phone);
                }
            }
        });

        orderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A successful search must come first. putExtra with a User compiles only if User
                // is Serializable or Parcelable, and finish removes this screen, so going back
                // from the order screen skips it.
                if (user == null) {
                    showToast("请先查找用户信息");
                } else {
                    Intent intent = new Intent(SearchUserActivity.this, FillOrderActivity.class);
                    intent.putExtra("user", user);
                    startActivity(intent);
                    finish();
                }
            }
        });

        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches automatically whenever the text is exactly 11 characters long, and then
                // closes the keyboard.
                if (s.toString().length() == 11) {
                    searchUser(phoneEt.getText().toString());
                    KeyboardUtils.hideKeyboard(phoneEt, context);
                }
            }
        });

    }

    private void showUser(User user) {
        nameTv.setText(user.getReal_name());
        nicknameTv.setText(user.getUsername());
        // Verified users get the status text in black, unverified ones in orangered.
        if (user.getIdentity_verified()) {
            authStatusTv.setText("已认证");
            authStatusTv.setTextColor(getResources().getColor(R.color.colorBlack));
        } else {
            authStatusTv.setText("未认证");
            authStatusTv.setTextColor(getResources().getColor(R.color.orangered));
        }
        // The two deposits are added as a double, so for example 300 and 500 display as "800.0元".
        double deposit = user.getBattery_deposit() + user.getBike_deposit();
        depositTv.setText(deposit + "元");
    }

    private void searchUser(String phone) {

        String url = ApiUrls.AGENT_USER_URL;
        OkHttpUtils.get().url(url)
                .addParams("phone", phone)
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

                    // Status 200 decodes the nested user value and shows it. A JSONException is
                    // only logged, which leaves the previous user and labels in place.
                    public void handleResponse(String json, int id) {
                        Gson gson = new GsonBuilder().create();
                        BaseResponse response = gson.fromJson(json, BaseResponse.class);
                        //成功返回
                        if (response.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(json);
                                user = gson.fromJson(jsonObject.getString("user"), User.class);
                                showUser(user);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(response.getMessage());
                        }
                    }
                });
    }
}
