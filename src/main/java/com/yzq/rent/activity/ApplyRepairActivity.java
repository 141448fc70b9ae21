/*
 * Collects a repair request and posts it to the service API. Three bottom-sheet pickers and a
 * place-picking activity fill shared fields (serviceType, reservedTime, address, lng, lat) and
 * their labels, and the phone is prefilled from the locally stored user. On submit, the click
 * handler validates those fields in a fixed order and toasts the first gap. submitRepair then
 * serialises them to JSON, and a 200 status opens RepairDetailActivity for the new order's id and
 * closes this screen. The chosen address comes back through onActivityResult and reaches its label
 * through the handler.
 */
package com.yzq.rent.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.picker.DoublePicker;
import cn.qqtheme.framework.picker.SinglePicker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.king.base.util.Logger;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.db.UserDbHelper;
import com.yzq.rent.model.ServiceOrder;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

public class ApplyRepairActivity extends PureActivity {

    private RelativeLayout wayRl;
    private RelativeLayout typeRl;
    private RelativeLayout phoneRl;
    private RelativeLayout addressRl;
    private RelativeLayout timeRl;
    private TextView wayTv;
    private TextView typeTv;
    private EditText phoneEt;
    private EditText descriptionEt;
    private TextView addressTv;
    private TextView timeTv;
    private ImageView backIv;
    private Button submitBtn;
    /**
     * Set from the way picker as the selected index plus one, so the first entry gives 1
     * (immediate rescue) and the second gives 2 (reserved repair). A value of 0 blocks submission.
     */
    private int serviceType = 0;                //服务类型(0:未选择,1:立即救援,2:预约维修）
    /**
     * Held in epoch seconds, not milliseconds. The time picker sets it for reservations, and when
     * serviceType is 1 it is overwritten with the current second at submit time. A value of 0
     * means no time has been picked yet.
     */
    private Long reservedTime = 0L;             //预约时间
    /**
     * Stays null until ChoosePlaceActivity returns a result, and a blank value fails validation.
     */
    private String address = null;              //地址
    /**
     * lng and lat fall back to 0 when the result intent lacks them. They are sent as floats
     * together with the address.
     */
    private float lng = 0;                      //经度
    private float lat = 0;                      //纬度

    @Override
    public int getLayoutId() {
        return R.layout.activity_apply_repair;
    }

    @Override
    public void initViews() {

        backIv=(ImageView) findView(R.id.back_iv);
        wayRl=(RelativeLayout)findView(R.id.apply_repair_way_rl);
        typeRl=(RelativeLayout)findView(R.id.apply_repair_type_rl);
        phoneRl=(RelativeLayout)findView(R.id.apply_repair_phone_rl);
        addressRl=(RelativeLayout)findView(R.id.apply_repair_address_rl);
        timeRl=(RelativeLayout)findView(R.id.apply_repair_time_rl);
        timeTv=(TextView)findView(R.id.apply_repair_time_tv);
        addressTv=(TextView)findView(R.id.apply_repair_address_tv);

        phoneEt=(EditText)findView(R.id.apply_repair_phone_et);
        typeTv=(TextView)findView(R.id.apply_repair_type_tv);
        wayTv=(TextView)findView(R.id.apply_repair_way_tv);
        descriptionEt=(EditText)findView(R.id.apply_repair_description_et);

        submitBtn=(Button)findView(R.id.apply_repair_btn);


    }

    @Override
    public void initData() {

        // Looks up the user by the id saved in preferences under "user_id" so the contact phone is
        // prefilled. The user can still edit it before submitting.
        User user = UserDbHelper.loadUserById(context, com.king.base.util.PrefsUtils.getInt(context, "user_id"));
        phoneEt.setText(user.getPhone());
    }


    @Override
    public void initListeners() {

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        wayRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waySinglePicker(wayRl);
            }
        });
        typeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeSinglePicker(typeRl);
            }
        });
        timeRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoublePicker(timeRl);
            }
        });

        addressRl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(ApplyRepairActivity.this,ChoosePlaceActivity.class);
                // Request code 3000 must match the case in onActivityResult, otherwise the picked
                // place is ignored.
                startActivityForResult(intent,3000);
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = typeTv.getText().toString();
                String phone = phoneEt.getText().toString();
                String description = descriptionEt.getText().toString();
                // Immediate rescue has no time row, so its time becomes now. This runs before
                // validation, so any earlier reservation choice is replaced.
                if (serviceType == 1) {
                    reservedTime = System.currentTimeMillis()/1000L;
                }
                // Checks run in this order and only the first failure is toasted: way, fault type,
                // phone, address, and then, for reservations only, a picked time.
                if (serviceType == 0) {
                    showToast("请选择维修方式");
                } else if (com.king.base.util.StringUtils.isBlank(type)) {
                    showToast("请选择故障类型");
                } else if (com.king.base.util.StringUtils.isBlank(phone)) {
                    showToast("请填写联系方式");
                }  else if (com.king.base.util.StringUtils.isBlank(address)) {
                    showToast("请选择维修地址");
                } else if (serviceType == 2 && reservedTime == 0L) {
                    showToast("请选择预约时间");
                } else {
                    // Passes the current field values as arguments. The fault label text is sent
                    // as the subject.
                    submitRepair(serviceType, reservedTime, type, phone, description, address, lng, lat);
                }
            }
        });

    }

    /**
     * 获取地址返回值
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, or a place pick that does not return RESULT_OK, leave the address
        // and coordinates unchanged.
        switch (requestCode) {
            case 3000:
                if (resultCode == Activity.RESULT_OK) {
                    address = data.getStringExtra("address");
                    lng = data.getFloatExtra("lng", 0);
                    lat = data.getFloatExtra("lat", 0);
                    Logger.error("lng:" + lng + ",lat:" + lat);
                    // Updates the label through the handler's message 2000 instead of directly.
                    // The message is queued, so the update runs after this callback returns.
                    handler.sendEmptyMessage(2000);
                }
                break;
            default:
                break;
        }
    }

    //提交维修申请
    private void submitRepair(int serviceType, long reservedTime, String subject, String phone, String description, String address, float lng, float lat) {
        // The same Gson instance serialises the request and later parses the response inside the
        // callback, which is why it is final.
        final Gson gson = new GsonBuilder().create();
        // Keys are the API field names, and with a HashMap the order of keys in the JSON is not
        // fixed. Values come from the method parameters, which shadow the fields of the same
        // names.
        Map<String, Object> params = new HashMap<>();
        params.put("service_type", serviceType);
        params.put("subject", subject);
        params.put("reserved_time", reservedTime);
        params.put("description", description);
        params.put("address", address);
        params.put("lat", lat);
        params.put("lng", lng);
        params.put("phone", phone);
        String json = gson.toJson(params);
        Logger.error(json);

        // Posts the JSON as the raw body with a UTF-8 JSON content type, and tags the request with
        // this activity.
        OkHttpUtils.postString()
                .url(ApiUrls.API_SERVICE_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(json)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // A network or callback failure only logs and toasts. The form keeps its
                        // values, so the user can submit again.
                        showToast("请求失败！");
                    }

                    @Override
                    public void onResponse(Object response, int id) {
                        handleResponse((String)response, id);
                    }

                    // Parses the body twice. It is first read as BaseResponse for status and
                    // message; on 200, the "service" field is read as text and mapped to
                    // ServiceOrder to obtain the new order id.
                    public void handleResponse(String response, int id) {
                        BaseResponse responseBean = gson.fromJson(response, BaseResponse.class);
                        if (responseBean.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                ServiceOrder serviceOrder = gson.fromJson(jsonObject.getString("service"), ServiceOrder.class);
                                Intent intent = new Intent(ApplyRepairActivity.this, RepairDetailActivity.class);
                                intent.putExtra("service_id", serviceOrder.getId());
                                startActivity(intent);
                                // Finishing removes the submitted form from the back stack, so
                                // Back from the detail screen does not return to it.
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(responseBean.getMessage());
                        }
                    }
                });
    }


    /**
     * 服务选择(立即救援,预约维修)
     */
    public void waySinglePicker(View view) {
        List<String> wayList = new ArrayList<>();
        wayList.add("立即救援");
        wayList.add("预约维修");
        final SinglePicker<String> picker = new SinglePicker<String>(this, wayList);
        picker.setCanceledOnTouchOutside(true);
        // Preselects the first entry. Only a confirmed pick through the listener changes
        // serviceType.
        picker.setSelectedIndex(0);
        picker.setDividerVisible(true);
        picker.setTopLineColor(getResources().getColor(R.color.line_bg));
        picker.setLineHeight(1.0F);
        picker.setDividerColor(getResources().getColor(R.color.line_bg));
        picker.setTextSize(18);
        picker.setTextColorNormal(getResources().getColor(R.color.colorDark));
        picker.setTextColor(getResources().getColor(R.color.colorBlack));
        picker.setTopLineVisible(false);
        picker.setButtonTextColor(getResources().getColor(R.color.colorAccent));
        picker.setAnimationStyle(R.style.BottomDialog_Animation);
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                serviceType = index + 1;
                wayTv.setText(item);
                // Hides the time row for immediate rescue because its time is filled at submit.
                // Choosing a reservation shows the row again but keeps any earlier reservedTime.
                if (serviceType == 1) {
                    timeRl.setVisibility(View.GONE);
                } else {
                    timeRl.setVisibility(View.VISIBLE);
                }
            }
        });
        picker.show();
    }


    /**
     * 故障选择
     */
    public void typeSinglePicker(View view) {
        List<String> typeList = new ArrayList<>();
        typeList.add("轮胎漏气");
        typeList.add("电池没电");
        typeList.add("电机不转");
        typeList.add("充电异常");
        typeList.add("ECU故障");
        typeList.add("外壳损坏");
        typeList.add("大灯故障");
        typeList.add("刹车失灵");
        final SinglePicker<String> picker = new SinglePicker<String>(this, typeList);
        picker.setCanceledOnTouchOutside(true);
        picker.setSelectedIndex(0);
        picker.setDividerVisible(true);
        picker.setTopLineColor(getResources().getColor(R.color.line_bg));
        picker.setLineHeight(1.0F);
        picker.setDividerColor(getResources().getColor(R.color.line_bg));
        picker.setTextSize(18);
        picker.setTextColorNormal(getResources().getColor(R.color.colorDark));
        picker.setTextColor(getResources().getColor(R.color.colorBlack));
        picker.setTopLineVisible(false);
        picker.setButtonTextColor(getResources().getColor(R.color.colorAccent));
        picker.setAnimationStyle(R.style.BottomDialog_Animation);
        picker.setOnItemPickListener(new SinglePicker.OnItemPickListener<String>() {
            @Override
            public void onItemPicked(int index, String item) {
                // Only the label changes. Its text is what submit validates and sends as the
                // subject, so no separate field holds the fault type.
                typeTv.setText(item);
            }
        });
        picker.show();
    }

    /**
     * 时间选项选择
     */
    public void onDoublePicker(View view) {
        // The position in this list doubles as a day offset from today: 0 is today, 1 is tomorrow
        // and 2 is the day after.
        final ArrayList<String> dates = new ArrayList<>();
        dates.add("今天");
        dates.add("明天");
        dates.add("后天");

        // Half-hour slots from 8:00 to 19:00, 23 entries in all. Hours before 10 are written with
        // a single digit.
        final ArrayList<String> times = new ArrayList<>();
        times.add("8:00");
        times.add("8:30");
        times.add("9:00");
        times.add("9:30");
        times.add("10:00");
        times.add("10:30");
        times.add("11:00");
        times.add("11:30");
        times.add("12:00");
        times.add("12:30");
        times.add("13:00");
        times.add("13:30");
        times.add("14:00");
        times.add("14:30");
        times.add("15:00");
        times.add("15:30");
        times.add("16:00");
        times.add("16:30");
        times.add("17:00");
        times.add("17:30");
        times.add("18:00");
        times.add("18:30");
        times.add("19:00");
        DoublePicker picker=new DoublePicker(this, dates, times);
        picker.setUseWeight(true);
        picker.setDividerVisible(false);
        picker.setSelectedIndex(0, 0);
        picker.setTextSize(15);
        picker.setContentPadding(15, 10);
        picker.setCanceledOnTouchOutside(true);
        picker.setDividerVisible(true);
        picker.setTopLineColor(getResources().getColor(R.color.line_bg));
        picker.setLineHeight(1f);
        picker.setDividerColor(getResources().getColor(R.color.line_bg));
        picker.setTextSize(18);
        picker.setTextColorNormal(getResources().getColor(R.color.colorDark));
        picker.setTextColor(getResources().getColor(R.color.colorBlack));
        picker.setTopLineVisible(false);
        picker.setButtonTextColor(getResources().getColor(R.color.colorAccent));
        picker.setAnimationStyle(R.style.BottomDialog_Animation);
        picker.setOnPickListener(new DoublePicker.OnPickListener() {
            @Override
            public void onPicked(int dateIndex, int timeIndex) {
                try {
                    // Shows the chosen pair as the day label plus the slot, so dateIndex 1 and
                    // timeIndex 3 give the tomorrow label followed by 9:30.
                    timeTv.setText(dates.get(dateIndex) +" "+ times.get(timeIndex));
                    Calendar currentDate = new GregorianCalendar();
                    currentDate.setTime(new Date());
                    // Adds dateIndex days to the current moment in the default time zone. Only the
                    // date part is kept when it is formatted below.
                    currentDate.add(Calendar.DATE, dateIndex);
                    String dateString = com.king.base.util.TimeUtils.formatDate(currentDate.getTime(), "yyyy-MM-dd") + " " + times.get(timeIndex);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    // Example: picking the day after at 9:30 builds that date plus " 9:30".
                    // Parsing with HH accepts the single-digit hour and yields local 09:30, and
                    // dividing by 1000 stores epoch seconds, the same unit the immediate-rescue
                    // path uses.
                    reservedTime = sdf.parse(dateString).getTime() / 1000;
                    Logger.error("预约时间：" + dateString + "，时间戳：" + reservedTime);
                } catch (Exception e) {
                    // A parse error is only logged.
                    e.printStackTrace();
                }
            }
        });
        picker.show();
    }


    /**
     * Created in a field initializer while the activity is constructed, so it is bound to that
     * thread's looper. Message 2000 copies the address field into its label, and any other message
     * is ignored.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2000:
                    addressTv.setText(address);
                    break;
                default:
                    break;
            }
        }
    };
}
