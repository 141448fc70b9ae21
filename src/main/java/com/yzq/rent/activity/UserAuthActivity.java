/*
 * Collects a real name and an ID number and posts them as JSON to the identity endpoint. The
 * isFirst intent extra decides whether the back button shows, and where both back and a successful
 * submit lead: to MainActivity, closing this screen, or just back by finish. initData uses
 * backButton, so it relies on initViews having run first.
 */
package com.yzq.rent.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;

public class UserAuthActivity extends PureActivity {

    private ImageView backButton;

    private EditText realNameEdit;
    private EditText identifyEdit;
    private Button submitButton;

    /**
     * Read from the intent extra and false when the extra is missing; it drives back-button
     * visibility, the back action and the success path.
     */
    private boolean isFirst;

    @Override
    public int getLayoutId() {
        return R.layout.activity_user_auth;
    }

    @Override
    public void initViews() {
        backButton = (ImageView) findView(R.id.back_iv);
        realNameEdit = (EditText) findView(R.id.real_name_et);
        identifyEdit = (EditText) findView(R.id.identify_et);
        submitButton = (Button) findView(R.id.user_auth_btn);
    }

    @Override
    public void initData() {
        isFirst = getIntent().getBooleanExtra("isFirst",false);

        if(isFirst){
            // On the first pass the back button is hidden, so leaving the screen goes through a
            // submit or the back action below.
            backButton.setVisibility(View.GONE);
        }else{
            backButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isFirst is set, back goes through openActivityAndFinish with MainActivity instead of finish,
                // the same as the success path in parseResponse.
                if(isFirst){
                    UserAuthActivity.this.openActivityAndFinish(MainActivity.class);
                }else{
                    finish();
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String realName = realNameEdit.getText().toString();
                String identity = identifyEdit.getText().toString();

                // Fields are checked in order, name before ID; the first blank one shows a toast
                // and returns without sending any request.
                if(StringUtils.isBlank(realName)){
                    UserAuthActivity.this.showToast("请填写真实姓名");
                    return;
                }

                if(StringUtils.isBlank(identity)){
                    UserAuthActivity.this.showToast("请填写身份证号码");
                    return;
                }

                submitIdentity(realName,identity);
            }
        });

    }

    /**
     * Builds a JSON object with name and identity from a HashMap through Gson and posts it as
     * UTF-8 JSON, tagged with this activity. The reply is checked in parseResponse.
     */
    private void submitIdentity(String realName,String identity){
        final Gson gson = new com.google.gson.GsonBuilder().create();

        String url = ApiUrls.API_USER_IDENTIFY_URL;
        HashMap<String,String> params = new HashMap<String, String>();
        params.put("name",realName);
        params.put("identity",identity);
        String jsonString = gson.toJson(params);

        OkHttpUtils.postString().url(url).mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(jsonString).tag(this).build().execute(new ApiCallback() {
            @Override
            public void onResponse(Object response, int id) {
                parseResponse((String) response,id);
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                // Network failures only print the error and show a generic toast; the form stays
                // as filled in.
                e.printStackTrace();
                UserAuthActivity.this.showToast("请求失败！");
            }

            public void parseResponse(String jsonString, int id) {
                BaseResponse response = gson.fromJson(jsonString, BaseResponse.class);

                // Status 200 in the envelope counts as success. Any other status passes the server
                // message to showToast.
                if (response.getStatus() == 200) {
                    if(isFirst){
                        UserAuthActivity.this.openActivityAndFinish(MainActivity.class);
                    }else{
                        UserAuthActivity.this.finish();
                    }
                } else {
                    UserAuthActivity.this.showToast(response.getMessage());
                }
            }
        });

    }
}
