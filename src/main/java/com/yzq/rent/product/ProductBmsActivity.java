/*
 * Registers a battery by linking a numeric BMS ID to a battery shell code. Both values can be
 * scanned: request code 1000 fills the BMS field and 2000 the battery field in onActivityResult.
 * The submit button checks both fields for blanks and converts the BMS value to an int. Only then
 * does createBattery post JSON to the agent battery endpoint. A 200 status shows a toast and
 * closes the screen; any other status shows the server message.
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

public class ProductBmsActivity extends PureActivity {
    private ImageView backIv;
    private EditText bmsCodeEt;
    private EditText batteryCodeEt;
    private ImageView bmsCodeIv;
    private ImageView batteryScanIv;
    private Button submitBtn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_product_bms;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        submitBtn = (Button) findView(R.id.product_btn);
        bmsCodeEt = (EditText) findView(R.id.bms_code_et);
        batteryCodeEt = (EditText) findView(R.id.battery_code_et);
        bmsCodeIv = (ImageView) findView(R.id.bms_code_iv);
        batteryScanIv = (ImageView) findView(R.id.battery_scan_iv);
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
        bmsCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProductBmsActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                // Request code 1000 sends the scanned value to the BMS field in onActivityResult.
                startActivityForResult(intent, 1000);
            }
        });
        batteryScanIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProductBmsActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                // 2000 sends the scanned value to the battery shell field; it must match the case
                // below.
                startActivityForResult(intent, 2000);
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String bmsCode = bmsCodeEt.getText().toString();
                String batteryCode = batteryCodeEt.getText().toString();
                // The BMS field is checked first, so the battery message appears only once the BMS
                // value is non-blank.
                if (StringUtils.isBlank(bmsCode)) {
                    showToast("请填写BMS编号");
                } else if (StringUtils.isBlank(batteryCode)) {
                    showToast("请填写电池外壳编号");
                } else {
                    try {
                        // Integer.valueOf reads only a plain decimal int. "42" and "-5" pass.
                        // "12a", " 12" (valueOf does not trim) and "3000000000" (beyond int range)
                        // throw, so no request is sent.
                        int bmsId = Integer.valueOf(bmsCode);
                        createBattery(bmsId, batteryCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast("电池编号必须为整型数据！");
                    }
                }
            }
        });
    }

    private void createBattery(int bmsId, String batteryCode) {
        final Gson gson = new com.google.gson.GsonBuilder().create();
        Map<String, Object> maps = new HashMap<>();
        // bms_id goes in as an Integer, so Gson writes it as a JSON number: 42 becomes
        // "bms_id":42, not "42".
        maps.put("bms_id", bmsId);
        maps.put("battery_code", batteryCode);
        String content = gson.toJson(maps);
        OkHttpUtils.postString().url(ApiUrls.AGENT_BATTERY_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(content).tag(this).build().execute(new ApiCallback() {
            @Override
            public void onResponse(Object response, int id) {
                // The cast assumes ApiCallback delivers the raw body as a String, which
                // BaseResponse reads for status and message.
                String body = (String) response;
                BaseResponse bResponse = gson.fromJson(body, BaseResponse.class);
                // Status 200 closes the screen after the toast; any other status shows the
                // server's message and leaves both fields filled.
                if (bResponse.getStatus() == 200) {
                    showToast("创建成功");
                    finish();
                } else {
                    showToast(bResponse.getMessage());
                }
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed call shows a generic toast and keeps the entered values.
                e.printStackTrace();
                showToast("请求失败！");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as a cancelled scan, is ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    String bmsCode = data.getStringExtra("code");
                    bmsCodeEt.setText(bmsCode);
                    break;
                // The scanned battery code replaces any typed value; it is sent as a string,
                // unlike the BMS ID.
                case 2000:
                    String batteryCode = data.getStringExtra("code");
                    batteryCodeEt.setText(batteryCode);
                    break;
                default:
                    break;
            }
        }
    }
}
