/*
 * Collects an ECU's UUID, token and ECU number and posts them as one JSON object to the agent ECU
 * endpoint. Each value can be typed in or filled from a QR scan. initListeners dereferences the
 * views that initViews binds, so it must run after initViews. Each scan icon starts QrCodeActivity
 * with its own request code, and onActivityResult uses that code to decide which fields the
 * returned text fills. The submit button validates the input, then submitEcu sends the request and
 * closes the screen when the response status is 200.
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

import org.json.JSONObject;

public class ProductEcuActivity extends PureActivity {
    /**
     * The two scan icons, each of which launches a scan whose result lands in different fields.
     */
    private ImageView ecuTokenIv, ecuCodeIv;
    private EditText ecuUuidEt, ecuTokenEt, ecuCodeEt;

    private ImageView backIv;
    private Button productBtn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_product_ecu;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        productBtn = (Button) findView(R.id.product_btn);

        ecuUuidEt = (EditText) findView(R.id.ecu_uuid_et);
        ecuTokenEt = (EditText) findView(R.id.ecu_token_et);
        ecuCodeEt = (EditText) findView(R.id.ecu_code_et);
        ecuTokenIv = (ImageView) findView(R.id.ecu_token_iv);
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

        // Request code 1000 marks a scan whose result is parsed as JSON for the UUID and token
        // fields.
        ecuTokenIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductEcuActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                startActivityForResult(intent, 1000);
            }
        });

        // Request code 2000 marks a scan whose raw text goes straight into the ECU number field.
        ecuCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProductEcuActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                startActivityForResult(intent, 2000);
            }
        });

        productBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String uuid = ecuUuidEt.getText().toString();
                String token = ecuTokenEt.getText().toString();
                String code = ecuCodeEt.getText().toString();

                // Only the token and the ECU number are required, and the UUID is sent as typed.
                // The checks run in order, so at most one toast appears per tap.
                if (StringUtils.isBlank(token)) {
                    showToast("请填写TOKEN");
                } else if (StringUtils.isBlank(code)) {
                    showToast("请填写ECU编号");
                } else {
                    submitEcu(uuid, token, code);
                }
            }
        });
    }

    private void submitEcu(String uuid, String token, String code) {
        final Gson gson = new com.google.gson.GsonBuilder().create();
        HashMap<String, String> params = new HashMap<>();
        params.put("ecu_uuid", uuid);
        params.put("token", token);
        // The secret is the fixed prefix string followed by the UUID, so it changes whenever the
        // UUID field does.
        params.put("secret", "5359582D" + uuid);
        // The token value is also sent under the bluetooth key.
        params.put("bluetooth", token);
        params.put("ecu_code", code);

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
                        // The body arrives as an Object and is cast to String, so ApiCallback must
                        // deliver the raw response text.
                        String body = (String) response;
                        BaseResponse baseResponse = gson.fromJson(body, BaseResponse.class);
                        // The status field in the parsed body decides success, not the transport
                        // result. Any other status shows the server's message and keeps the form
                        // open for another try.
                        if (baseResponse.getStatus() == 200) {
                            showToast("创建成功");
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
        // A cancelled scan, or any result other than RESULT_OK, leaves every field untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    // 扫码结果为含UUID和TOKEN的JSON
                    String code = data.getStringExtra("code");
                    // A null or non-JSON scan text throws inside this try and is only logged, so
                    // the fields keep their previous values.
                    try {
                        JSONObject jsonObject = new JSONObject(code);
                        // Each key is applied on its own. A scan holding only UUID updates just
                        // the UUID field, and a missing or JSON-null key leaves its field as it
                        // was.
                        if (!jsonObject.isNull("UUID")) {
                            String uuid = jsonObject.getString("UUID");
                            ecuUuidEt.setText(uuid);
                        }

                        if (!jsonObject.isNull("TOKEN")) {
                            String token = jsonObject.getString("TOKEN");
                            ecuTokenEt.setText(token);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // This case reuses the code variable declared under case 1000, which is legal
                // because all cases share the switch block's scope.
                case 2000:
                    // 扫码结果为ECU编号
                    code = data.getStringExtra("code");
                    ecuCodeEt.setText(code);
                    break;
            }
        }
    }
}
