/*
 * Binds a bike number to a Gumi device ID by posting both to the agent Gumi bind endpoint. Each
 * value can be typed or filled from QrCodeActivity. The two scan icons start it with request codes
 * 1000 and 1001, and onActivityResult puts the returned "code" extra into the field that matches
 * the code. On submit, bindGumiEcu builds a JSON body and posts it. A BaseResponse status of 200
 * shows a toast and closes the screen; any other status shows the server's message and keeps the
 * input for another try.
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
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

public class BindGumiEcuActivity extends PureActivity {
    private ImageView backIv;
    /**
     * Each scan icon pairs with the edit text below it; a scan started from the icon fills that
     * field.
     */
    private ImageView bikeCodeIv;
    private ImageView ecuCodeIv;
    private EditText bikeCodeEt;
    private EditText ecuCodeEt;
    private Button submitBtn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_product_gumiecu;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        submitBtn = (Button) findView(R.id.product_btn);
        bikeCodeEt = (EditText) findView(R.id.bike_code_et);
        ecuCodeEt = (EditText) findView(R.id.ecu_code_et);
        bikeCodeIv = (ImageView) findView(R.id.bike_code_iv);
        ecuCodeIv = (ImageView) findView(R.id.ecu_code_iv);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        bikeCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BindGumiEcuActivity.this, QrCodeActivity.class);
                // productMode=true goes with every scan from this screen, and request code 1000
                // tells onActivityResult to treat the result as the bike number.
                intent.putExtra("productMode", true);
                startActivityForResult(intent, 1000);
            }
        });
        ecuCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BindGumiEcuActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                // 1001 sends the scanned value to the Gumi ID field; it must match the case in
                // onActivityResult.
                startActivityForResult(intent, 1001);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String bikeCode = bikeCodeEt.getText().toString();
                String gumiId = ecuCodeEt.getText().toString();
                // Checks run in field order, so only the first rejected field is reported. No
                // request is sent until both values pass StringUtils.isBlank.
                if (StringUtils.isBlank(bikeCode)) {
                    showToast("请填写车辆编号");
                } else if (StringUtils.isBlank(gumiId)) {
                    showToast("请填写谷米IMEI");
                } else {
                    bindGumiEcu(bikeCode, gumiId);
                }
            }
        });
    }

    private void bindGumiEcu(String bikeCode, String gumiId) {
        // The Gson instance is final so the anonymous callback below can reuse it to parse the
        // reply.
        final Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, Object> maps = new HashMap<>();
        maps.put("bike_code", bikeCode);
        maps.put("gumi_id", gumiId);
        // Example: bike "A1" and Gumi ID "8600" give {"bike_code":"A1","gumi_id":"8600"}. HashMap
        // keeps no key order, so the keys may come out in either order.
        String content = gson.toJson(maps);
        OkHttpUtils.postString().url(ApiUrls.AGENT_GUMI_BIND_URL)
            .mediaType(MediaType.parse("application/json; charset=utf-8"))
            .content(content).tag(this).build().execute(new ApiCallback() {
            @Override
            public void onResponse(Object response, int id) {
                // The cast assumes ApiCallback hands over the raw body as a String, which
                // BaseResponse then reads for status and message.
                String body = (String) response;
                BaseResponse bResponse = gson.fromJson(body, BaseResponse.class);
                // Only status 200 counts as success. Finishing here leaves the screen; any other
                // status keeps both fields filled for a retry.
                if (bResponse.getStatus() == 200) {
                    showToast("绑定谷米设备成功");
                    finish();
                } else {
                    showToast(bResponse.getMessage());
                }
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                // Any failure of the call itself ends here with one generic toast, and the typed
                // values stay in place.
                e.printStackTrace();
                showToast("请求失败！");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan that ends with any result other than RESULT_OK is ignored, and both fields keep
        // their text.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    // setText replaces whatever was typed with the scanned value from the "code"
                    // extra.
                    String bikeCode = data.getStringExtra("code");
                    bikeCodeEt.setText(bikeCode);
                    break;
                case 1001:
                    String gumiId = data.getStringExtra("code");
                    ecuCodeEt.setText(gumiId);
                    break;
                default:
                    break;
            }
        }
    }
}
