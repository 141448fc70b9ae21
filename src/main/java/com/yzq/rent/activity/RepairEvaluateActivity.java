/*
 * Loads one service order by id, shows its subject, address, two star ratings and appraisal, and
 * lets the viewer post new ratings. initData reads the intent extras and picks the user or staff
 * endpoint. That request's callback stores the order in `service` and calls showService, which
 * fills the views and decides whether the order can still be rated. The rating listeners read
 * `service` and `isStaff` to decide whether a label follows its bar. The submit button posts both
 * star counts and the text, and the screen closes once the server answers with status 200.
 */
package com.yzq.rent.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.king.base.util.Logger;
import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.ServiceOrder;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维修评价
 * <p>
 * Shows one service order's two star ratings and free-text appraisal. It lets a non-staff
 * viewer submit them until both ratings are stored.
 */
public class RepairEvaluateActivity extends PureActivity {

    private ImageView backView;

    private ImageView repairIcon;
    private TextView addressText;
    private TextView titleText;

    private RatingBar serviceRating;
    private RatingBar repairRating;

    private TextView serviceGradeText;
    private TextView repairGradeText;

    private EditText otherEvaluate;
    private Button submitButton;

    /**
     * Null until a load succeeds, then replaced by each successful load; showService and both
     * rating listeners read it.
     */
    private ServiceOrder service;
    /**
     * Taken from the "service_id" extra, or 0 when the extra is absent; the same id is sent by the
     * load call and by the submit call.
     */
    private int serviceId;

    /**
     * Taken from the "staff" extra, default false; it selects the staff endpoint and always leaves
     * the screen read-only in showService.
     */
    private boolean isStaff;

    @Override
    public int getLayoutId() {
        return R.layout.activity_repair_evaluate;
    }

    @Override
    public void initViews() {
        backView = (ImageView) findView(R.id.back_iv);

        repairIcon = (ImageView) findView(R.id.repair_icon_iv);
        addressText = (TextView) findView(R.id.repair_address_tv);
        titleText = (TextView) findView(R.id.repair_title_tv);

        serviceRating = (RatingBar) findView(R.id.service_ratingBar);
        repairRating = (RatingBar) findView(R.id.repair_ratingBar);

        serviceGradeText = (TextView) findView(R.id.service_grade_tv);
        repairGradeText = (TextView) findView(R.id.repair_grade_tv);

        otherEvaluate = (EditText) findView(R.id.other_evaluate_et);
        submitButton = (Button) findView(R.id.repair_evaluate_btn);

        // Stays hidden until showService has a loaded order and decides whether it can still be
        // rated, so nothing can be submitted before the order arrives.
        submitButton.setVisibility(View.GONE);
    }

    @Override
    public void initData() {
        serviceId = getIntent().getIntExtra("service_id", 0);
        isStaff = getIntent().getBooleanExtra("staff", false);

        // Both branches send the same id and end in showService; they differ only in the endpoint
        // they call.
        if (isStaff) {
            loadStaffService(serviceId);
        } else {
            loadService(serviceId);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        serviceRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // && binds tighter than ||. When StringUtils.isNotEmpty(service) is false the label always follows
                // the bar. Otherwise it only updates while both stored star counts are 0 and the
                // viewer is not staff, so a stored rating keeps its label.
                if (!StringUtils.isNotEmpty(service) || service.getAttitude_stars() == 0 && service.getSpeed_stars() == 0 && !isStaff) {
                    // The rating maps to a label this way: 0 gives 未评价, anything above 0 and below
                    // 3 gives 差评, and anything above 3 gives 好评. Exactly 3 matches neither range
                    // and falls to 中评, so 2.5 gives 差评, 3 gives 中评 and 3.5 gives 好评.
                    if (rating == 0) {
                        serviceGradeText.setText("未评价");
                    } else if (rating > 0 && rating < 3) {
                        serviceGradeText.setText("差评");
                    } else if (rating > 3) {
                        serviceGradeText.setText("好评");
                    } else {
                        serviceGradeText.setText("中评");
                    }
                }
            }
        });

        repairRating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // This uses the same gate as the service bar's listener, so both labels stop
                // following their bars together once the order holds stored ratings or the viewer
                // is staff.
                if (!StringUtils.isNotEmpty(service) || service.getAttitude_stars() == 0 && service.getSpeed_stars() == 0 && !isStaff) {
                    if (rating == 0) {
                        repairGradeText.setText("未评价");
                    } else if (rating > 0 && rating < 3) {
                        repairGradeText.setText("差评");
                    } else if (rating > 3) {
                        repairGradeText.setText("好评");
                    } else {
                        repairGradeText.setText("中评");
                    }
                }
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cast truncates any fractional rating, so 4.5 stars are sent as 4 and 0.5
                // stars become 0.
                int attitudeStars = (int) serviceRating.getRating();
                int speedStars = (int) repairRating.getRating();
                String appraisal = otherEvaluate.getText().toString();
                // Both counts must be at least 1 after truncation, otherwise only a toast is
                // shown. The appraisal text may be empty and is sent as typed.
                if (attitudeStars>0 && speedStars>0){
                    submitAppraisal(serviceId, attitudeStars, speedStars, appraisal);
                }else {
                    showToast("请点击星评价");
                }

            }
        });
    }

    /**
     * This must run only after `service` has been set, since every line dereferences it; only the
     * two load callbacks call it.
     */
    private void showService() {
        titleText.setText(service.getSubject());
        addressText.setText(service.getFormatted_address());

        int attitudeStars = service.getAttitude_stars();
        int speedStars = service.getSpeed_stars();

        otherEvaluate.setText(service.getAppraisal());
        // Setting the bars from code can also reach the change listeners. The explicit label
        // assignments below set both labels whatever the listeners' gate decided.
        serviceRating.setRating(attitudeStars);
        repairRating.setRating(speedStars);

        // The stored integer counts use the same mapping as the listeners: 1 or 2 gives 差评, 3
        // gives 中评, 4 or more gives 好评, and 0 shows 未评价.
        if (attitudeStars == 0) {
            serviceGradeText.setText("未评价");
        } else if (attitudeStars > 0 && attitudeStars < 3) {
            serviceGradeText.setText("差评");
        } else if (attitudeStars > 3) {
            serviceGradeText.setText("好评");
        } else {
            serviceGradeText.setText("中评");
        }

        if (speedStars == 0) {
            repairGradeText.setText("未评价");
        } else if (speedStars > 0 && speedStars < 3) {
            repairGradeText.setText("差评");
        } else if (speedStars > 3) {
            repairGradeText.setText("好评");
        } else {
            repairGradeText.setText("中评");
        }

        // The screen becomes read-only only when both stored counts are positive or the viewer is
        // staff. For example, a non-staff viewer of an order with attitude 4 and speed 0 can still
        // submit.
        if (service.getAttitude_stars() > 0 && service.getSpeed_stars() > 0 || isStaff) {
            submitButton.setEnabled(false);
            submitButton.setVisibility(View.GONE);
            otherEvaluate.setEnabled(false);
        } else {
            submitButton.setEnabled(true);
            submitButton.setVisibility(View.VISIBLE);
            otherEvaluate.setEnabled(true);
        }

    }

    /**
     * This sends a GET request with service_id as a query parameter. Tagging the request with the
     * activity groups it under this screen.
     */
    private void loadService(int serviceId) {
        OkHttpUtils.get()
                .url(ApiUrls.API_SERVICE_DETAIL_URL)
                .addParams("service_id", "" + serviceId)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    public void parseResponse(String jsonString, int id) {
                        Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse response = gson.fromJson(jsonString, BaseResponse.class);
                        // Any status other than 200 only shows the server's message. In that case
                        // `service` keeps its previous value and the submit button keeps its
                        // previous visibility.
                        if (response.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                // getString throws if the "service" key is absent. The catch below
                                // then only logs the stack trace, and showService is not reached.
                                String serviceString = jsonObject.getString("service");
                                service = gson.fromJson(serviceString, ServiceOrder.class);

                                showService();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(response.getMessage());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }
                });

    }

    /**
     * This follows the same flow as loadService, parsing the same response shape, but calls the
     * staff endpoint. showService then always renders the order read-only because isStaff is true.
     */
    private void loadStaffService(int serviceId) {
        OkHttpUtils.get()
                .url(ApiUrls.STAFF_SERVICE_URL)
                .addParams("service_id", "" + serviceId)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    public void parseResponse(String jsonString, int id) {
                        Gson gson = new com.google.gson.GsonBuilder().create();
                        BaseResponse response = gson.fromJson(jsonString, BaseResponse.class);
                        if (response.getStatus() == 200) {
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                String serviceString = jsonObject.getString("service");
                                service = gson.fromJson(serviceString, ServiceOrder.class);

                                showService();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showToast(response.getMessage());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        showToast("请求失败！");
                    }
                });
    }

    /**
     * The four values go into a map, which Gson serialises into a JSON body posted as
     * application/json. Numbers stay JSON numbers and the appraisal stays a string.
     */
    private void submitAppraisal(int service_id, int attitude_stars, int speed_stars, String appraisal) {
        Map<String, Object> postMap = new HashMap<>();
        postMap.put("service_id", service_id);
        postMap.put("attitude_stars", attitude_stars);
        postMap.put("speed_stars", speed_stars);
        postMap.put("appraisal", appraisal);

        final Gson gson = new com.google.gson.GsonBuilder().create();
        final String postJson = gson.toJson(postMap);
        // The full request body is written through Logger.error before sending.
        Logger.error(postJson);
        OkHttpUtils.postString()
                .url(ApiUrls.API_SERVICE_APPRAISAL_URL)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(postJson)
                .tag(this)
                .build()
                .execute(new ApiCallback() {
                    @Override
                    public void onResponse(Object response, int id) {
                        parseResponse((String) response, id);
                    }

                    public void parseResponse(String jsonString, int id) {
                        BaseResponse response = gson.fromJson(jsonString, BaseResponse.class);
                        if (response.getStatus() == 200) {
                            showToast("评价成功!");
                            // The screen closes only after a 200 status. Other statuses and
                            // network errors leave it open, so the user can change the ratings and
                            // tap submit again.
                            finish();
                        } else {
                            showToast(response.getMessage());
                        }
                    }

                    @Override
                    public void onError(Call call, Exception e, int id) {
                        e.printStackTrace();
                        // A transport failure only shows a generic toast, and the entered ratings
                        // and text stay on screen.
                        showToast("请求失败！");
                    }
                });

    }
}
