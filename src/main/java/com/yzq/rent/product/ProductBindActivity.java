/*
 * Binds an ECU number to a bike number. Two scan icons start QrCodeActivity with request codes
 * 1000 and 2000, and onActivityResult copies the returned "code" extra into the bike or ECU field
 * by that code. The bind button needs both fields to be non-blank; bindEcu then posts the pair as
 * JSON to the agent bike bind endpoint. A BaseResponse status of 200 shows a toast and closes the
 * screen. Any other status toasts the server message and keeps the screen open.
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

public class ProductBindActivity extends PureActivity {
    private ImageView backIv;
    private EditText bikeCodeEt;
    private EditText ecuCodeEt;
    private ImageView bikeCodeIv;
    private ImageView ecuCodeIv;
    private Button bindBtn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_product_bind;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        bindBtn = (Button) findView(R.id.bind_btn);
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
                Intent intent = new Intent(ProductBindActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                // Request code 1000 marks the scan result as the bike number in onActivityResult.
                startActivityForResult(intent, 1000);
            }
        });

        ecuCodeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ProductBindActivity.this, QrCodeActivity.class);
                intent.putExtra("productMode", true);
                // 2000 marks the ECU scan. The code only has to match its case in onActivityResult
                // within this activity.
                startActivityForResult(intent, 2000);
            }
        });

        bindBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String bikeCode = bikeCodeEt.getText().toString();
                String ecuCode = ecuCodeEt.getText().toString();

                // The first failing field wins: the ECU message appears only after the bike code
                // passes StringUtils.isBlank. Nothing is sent until both values pass.
                if (StringUtils.isBlank(bikeCode)) {
                    showToast("请填写车辆编号");
                } else if (StringUtils.isBlank(ecuCode)) {
                    showToast("请填写ECU编号");
                } else {
                    bindEcu(bikeCode, ecuCode);
                }
            }
        });
    }

    private void bindEcu(String bikeCode, String ecuCode) {
        final Gson gson = new com.google.gson.GsonBuilder().create();
        final Map<String, Object> maps = new HashMap<>();
        maps.put("bike_code", bikeCode);
        maps.put("ecu_code", ecuCode);
        // Example: bike "A1" and ECU "E5" give {"bike_code":"A1","ecu_code":"E5"}, in no fixed key
        // order since the map is a HashMap.
        String content = gson.toJson(maps);
        OkHttpUtils.postString().url(ApiUrls.AGENT_BIKE_BIND_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(content).tag(this).build().execute(new ApiCallback() {
            @Override
            public void onResponse(Object response, int id) {
                // The cast assumes ApiCallback passes the raw body as a String; BaseResponse
                // exposes its status and message.
                String body = (String) response;
                BaseResponse bResponse = gson.fromJson(body, BaseResponse.class);
                // Only status 200 counts as a bind. Finishing returns from this screen, while
                // other statuses keep both fields for a retry.
                if (bResponse.getStatus() == 200) {
                    showToast("绑定成功");
                    finish();
                } else {
                    showToast(bResponse.getMessage());
                }
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed call shows a generic toast; the entered codes are kept.
                e.printStackTrace();
                showToast("请求失败！");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK, such as a cancelled scan, leave both fields untouched.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1000:
                    String bikeCode = data.getStringExtra("code");
                    bikeCodeEt.setText(bikeCode);
                    break;
                // setText replaces any typed ECU number with the scanned one.
                case 2000:
                    String ecuCode = data.getStringExtra("code");
                    ecuCodeEt.setText(ecuCode);
                    break;
                default:
                    break;
            }
        }
    }
}
