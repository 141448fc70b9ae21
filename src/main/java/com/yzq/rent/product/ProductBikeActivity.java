/*
 * Creates a bike record from a required bike number and an optional frame serial. The bike number
 * can be scanned with QrCodeActivity under request code 1000, and onActivityResult copies the
 * result into its field; the frame serial can only be typed. On submit, a non-blank bike number
 * lets createBike post a JSON body to the agent bike endpoint. A BaseResponse status of 200 shows
 * a toast and closes the screen; other statuses show the server message.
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

public class ProductBikeActivity extends PureActivity {
    private ImageView backIv;
    private EditText bikeCodeEt;
    private EditText frameSerialEt;
    private ImageView bikeCodeIv;
    private Button submitBtn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_product_bike;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        submitBtn = (Button) findView(R.id.product_btn);
        bikeCodeEt = (EditText) findView(R.id.bike_code_et);
        frameSerialEt = (EditText) findView(R.id.frame_serial_et);
        bikeCodeIv = (ImageView) findView(R.id.bike_code_iv);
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
                Intent intent = new Intent(ProductBikeActivity.this, QrCodeActivity.class);
                // Only the bike number can be scanned; no scan feeds the frame serial field.
                intent.putExtra("productMode", true);
                startActivityForResult(intent, 1000);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String bikeCode = bikeCodeEt.getText().toString();
                String frameSerial = frameSerialEt.getText().toString();

                // Only the bike number is checked. An empty frame serial still submits, and
                // createBike decides whether to send it.
                if (StringUtils.isBlank(bikeCode)) {
                    showToast("请填写车辆编号");
                } else {
                    createBike(bikeCode, frameSerial);
                }
            }
        });
    }

    private void createBike(String bikeCode, String frameSerial) {
        final Gson gson = new com.google.gson.GsonBuilder().create();
        final Map<String, Object> maps = new HashMap<>();
        maps.put("bike_code", bikeCode);
        // frame_serial is sent only when this call returns true. Otherwise the key is left out of
        // the body entirely.
        if (StringUtils.isNotEmpty(frameSerial)) {
            maps.put("frame_serial", frameSerial);
        }
        // Example: bike "B7" with an empty frame serial gives {"bike_code":"B7"}; with frame
        // serial "F9" both keys are sent.
        String content = gson.toJson(maps);
        OkHttpUtils.postString().url(ApiUrls.AGENT_BIKE_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(content).tag(this).build().execute(new ApiCallback() {
            @Override
            public void onResponse(Object response, int id) {
                // The cast assumes ApiCallback delivers the raw body text; BaseResponse supplies
                // the status and message read below.
                String body = (String) response;
                BaseResponse bResponse = gson.fromJson(body, BaseResponse.class);
                // Status 200 closes the screen after the toast. Any other status shows the
                // server's message and keeps the input for another submit.
                if (bResponse.getStatus() == 200) {
                    showToast("创建成功");
                    finish();
                } else {
                    showToast(bResponse.getMessage());
                }
            }
            @Override
            public void onError(Call call, Exception e, int id) {
                // A failed call shows one generic toast and leaves both fields as typed.
                e.printStackTrace();
                showToast("请求失败！");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed scan returns a result other than RESULT_OK and changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // 1000 is the only request code this screen starts, matching the bike scan icon
                // above.
                case 1000:
                    String bikeCode = data.getStringExtra("code");
                    bikeCodeEt.setText(bikeCode);
                    break;
                default:
                    break;
            }
        }
    }
}
