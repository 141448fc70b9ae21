/*
 * Lets the user type or scan an ECU number and posts it as a JSON object to the agent ECU
 * endpoint. initListeners uses the views that initViews binds, so it must run after it, and it
 * wires the back icon, the scan icon and the submit button. The scan icon starts QrCodeActivity
 * with request code 2000, and onActivityResult copies the returned text into the ECU number field.
 * On submit, syncEcu sends a non-blank number, and a 200 status in the response closes the screen.
 */
package com.yzq.rent.product;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.activity.QrCodeActivity;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.network.BaseResponse;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;

import okhttp3.Call;
import okhttp3.MediaType;

public class SyncEcuActivity extends PureActivity {
    private EditText ecuCodeEt;
    private ImageView ecuCodeIv;

    private Button productBtn;

    private ImageView backIv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_sync_ecu;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        productBtn = (Button) findView(R.id.product_btn);

        ecuCodeEt = (EditText) findView(R.id.ecu_code_et);
        ecuCodeIv = (ImageView) findView(R.id.ecu_code_iv);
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


        // This uses the same request code 2000 as the ECU number scan in ProductEcuActivity, and
        // here it is the only code handled.
        ecuCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SyncEcuActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                startActivityForResult(intent, 2000);
            }
        });

        productBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = ecuCodeEt.getText().toString();

                // A field judged blank by StringUtils.isBlank stops here with a toast, and no
                // request is sent.
                if (StringUtils.isBlank(code)) {
                    showToast("请填写ECU编号");
                } else {
                    syncEcu(code);
                }
            }
        });
    }

    private void syncEcu(String code) {
        final Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, String> params = new HashMap<>();
        // The scanned or typed ECU number is sent under the uuid key and is the only entry in the
        // body.
        params.put("uuid", code);

        String json = gson.toJson(params);
        OkHttpUtils.postString()
                .url(ApiUrls.AGENT_ECU_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(json)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        String body = (String) response;
                        BaseResponse baseResponse = gson.fromJson(body, BaseResponse.class);
                        // Success is read from the status field of the parsed body. Other statuses
                        // show the server's message and leave the screen open.
                        if (baseResponse.getStatus() == 200) {
                            showToast("同步ECU数据成功");
                            finish();
                        } else {
                            showToast(baseResponse.getMessage());
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK scan with request code 2000 changes the field, and other results are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 2000:
                    // 扫码结果为ECU编号
                    String code = data.getStringExtra("code");
                    ecuCodeEt.setText(code);
                    break;
            }
        }
    }
}
