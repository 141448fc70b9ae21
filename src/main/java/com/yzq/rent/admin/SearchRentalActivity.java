/*
 * Lets an agent look up a customer by phone number, list that customer's current bike and battery
 * rentals, return single items and refund deposits. searchUser fetches the user record, refills
 * the shared rentals list that RentalAdapter shows, fills the name and deposit labels, and stores
 * the user's id in userId. The two refund buttons read userId and refuse to act while it is below
 * zero. Item returns come in through the adapter's listener with a code, a user id and a bike
 * flag, and on success they rerun the search with the current phone text. Every search path that
 * gets an answer or an error calls finishRefreshing, so a pull-to-refresh spinner stops.
 */
package com.yzq.rent.admin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.king.base.util.StringUtils;
import com.lcodecore.tkrefreshlayout.TwinklingRefreshLayout;
import com.lcodecore.tkrefreshlayout.header.progresslayout.ProgressLayout;
import com.yzq.rent.R;
import com.yzq.rent.adapter.RentalAdapter;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.db.User;
import com.yzq.rent.model.BatteryInfo;
import com.yzq.rent.model.Bike;
import com.yzq.rent.model.RentalPeriod;
import com.yzq.rent.network.ApiCallback;
import com.yzq.rent.network.ApiUrls;
import com.yzq.rent.network.BaseResponse;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchRentalActivity extends PureActivity {

    private ImageView backIv;
    private ListView listView;
    private TwinklingRefreshLayout refreshLayout;
    /**
     * Backing list shared with the adapter. searchUser clears and refills it in place, so the
     * adapter must keep working on this same instance, and every change has to be followed by
     * notifyDataSetChanged.
     */
    private List<RentalPeriod> rentals;
    private RentalAdapter adapter;
    private EditText phoneEt;
    private ImageView searchIv;
    private TextView nameTv, bikeDepositTv, batteryDepositTv;
    private TextView returnBikeTv, returnBatteryTv;
    /**
     * Id of the user now on screen, or -1 when there is none. It is written only by searchUser's
     * response handler and read by the two refund buttons.
     */
    private int userId = -1;

    @Override
    public int getLayoutId() {
        return R.layout.activity_search_rental;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        listView = (ListView) findView(R.id.listview);
        refreshLayout = (TwinklingRefreshLayout) findView(R.id.refreshLayout);

        // A progress header is installed and load-more is switched off, so only the pull-down
        // gesture starts a search and onLoadMore below has nothing to handle.
        ProgressLayout headerView = new ProgressLayout(context);
        refreshLayout.setHeaderView(headerView);
        refreshLayout.setEnableLoadmore(false);

        phoneEt = (EditText) findView(R.id.user_phone_et);
        searchIv = (ImageView) findView(R.id.search_user_iv);
        nameTv = (TextView) findView(R.id.user_name_tv);
        bikeDepositTv = (TextView) findView(R.id.user_bike_deposit_tv);
        batteryDepositTv = (TextView) findView(R.id.user_battery_deposit_tv);
        returnBatteryTv = (TextView) findView(R.id.activity_return_battery_tv);
        returnBikeTv = (TextView) findView(R.id.activity_return_bike_tv);
    }

    @Override
    public void initData() {
        // Uses listView, so initViews must already have run; the adapter receives this list
        // object, which searchUser later fills.
        rentals = new ArrayList<>();
        adapter = new RentalAdapter(context, rentals);
        listView.setAdapter(adapter);
    }

    @Override
    public void initListeners() {

        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        refreshLayout.setOnRefreshListener(new com.lcodecore.tkrefreshlayout.RefreshListenerAdapter() {
            @Override
            public void onRefresh(final TwinklingRefreshLayout refreshLayout) {

                // A blank phone field ends the refresh at once. Otherwise the spinner keeps
                // turning until searchUser's callback calls finishRefreshing.
                String phone = phoneEt.getText().toString();
                if (StringUtils.isBlank(phone)) {
                    showToast("请输入用户手机号");
                    refreshLayout.finishRefreshing();
                } else {
                    searchUser(phone);
                }
            }

            @Override
            public void onLoadMore(TwinklingRefreshLayout refreshLayout) {

            }
        });

        // The adapter reports a return request with the item's code, the owning user id and
        // whether it is a bike. Nothing is sent until the dialog's positive button is pressed, and
        // the flag then routes the call to returnBike or returnBattery.
        adapter.setListener(new RentalAdapter.OnRentalActionListener() {
            @Override
            public void onUnbind(final String code, final int userId, final boolean isBike) {
                new MaterialDialog.Builder(context)
                        .title("确认归还？")
                        .content("退还前，请检查租赁物品是否完好！")
                        .negativeText("取消")
                        .positiveText("立即归还")
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (isBike) {
                                    returnBike(code, userId);
                                } else {
                                    returnBattery(code, userId);
                                }
                            }
                        }).show();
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

        phoneEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Searches automatically whenever the text is exactly 11 characters long. Typing
                // the eleventh character triggers it, and so does deleting back from 12 to 11; any
                // other length waits for the search icon or a pull.
                if (s.toString().length() == 11) {
                    searchUser(phoneEt.getText().toString());
                    resetSoftInput(phoneEt);
                }
            }
        });

        returnBatteryTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A value below zero means the last answer named no user, because searchUser
                // resets userId to -1 before it reads each response.
                if (userId < 0) {
                    showToast("请输入手机号搜索用户");
                } else {
                    new MaterialDialog.Builder(context)
                            .title("退电池押金？")
                            .content("退押金前，请确保电池都已归还！")
                            .negativeText("取消")
                            .positiveText("立即退押金")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    refundBattery(userId);
                                }
                            }).show();
                }
            }
        });

        returnBikeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same guard as the battery refund: no refund request is sent until a search has
                // set userId.
                if (userId < 0) {
                    showToast("请输入手机号搜索用户");
                } else {
                    new MaterialDialog.Builder(context)
                            .title("退车辆押金？")
                            .content("退押金前，请确保车辆都已归还！")
                            .negativeText("取消")
                            .positiveText("立即退押金")
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    refundBike(userId);
                                }
                            }).show();
                }
            }
        });

    }

    /**
     * Asks the input method to show the keyboard for the view, then at once hides it from the
     * view's window, so after an automatic search the keyboard ends up closed.
     */
    private void resetSoftInput(View viewToBeDisplayed) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(viewToBeDisplayed, InputMethodManager.SHOW_FORCED);
        imm.hideSoftInputFromWindow(viewToBeDisplayed.getWindowToken(), 0);
    }

    /**
     * Sends a GET to the user endpoint with the phone as a query parameter, tagged with this
     * activity. The callback rebuilds the list, the labels and userId from the answer.
     */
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
                        // A failed request leaves the list, the labels and userId as they were,
                        // but it still stops the refresh header.
                        e.printStackTrace();
                        showToast("请求失败！");
                        refreshLayout.finishRefreshing();
                    }

                    public void handleResponse(String json, int id) {
                        Gson gson = new GsonBuilder().create();
                        BaseResponse response = gson.fromJson(json, BaseResponse.class);
                        // Set again only when the answer names a user, so no refund goes to one found before.
                        userId = -1;
                        //成功返回
                        if (response.getStatus() == 200) {
                            try {
                                // The list is cleared before parsing, so if parsing fails part way
                                // only the rows read so far remain, and the catch block still
                                // shows them.
                                rentals.clear();
                                JSONObject jsonObject = new JSONObject(json);

                                JSONArray arrayBike = jsonObject.getJSONArray("bike_list");
                                JSONArray arrayBattery = jsonObject.getJSONArray("battery_list");

                                // Bike rows come first, then battery rows, told apart by the fifth
                                // constructor argument. For example, two bikes and one battery
                                // give three rows, and only the first two are marked as bikes.
                                for (int i = 0; i < arrayBike.length(); i++) {
                                    Bike bike = gson.fromJson(arrayBike.getString(i), Bike.class);
                                    RentalPeriod rental = new RentalPeriod(
                                            bike.getId(),
                                            bike.getBike_code(),
                                            bike.getStartline(),
                                            bike.getDeadline(),
                                            true,
                                            bike.getUser_id());
                                    rentals.add(rental);
                                }

                                for (int i = 0; i < arrayBattery.length(); i++) {
                                    BatteryInfo battery = gson.fromJson(arrayBattery.getString(i), BatteryInfo.class);
                                    RentalPeriod rental = new RentalPeriod(
                                            battery.getId(),
                                            battery.getBattery_code(),
                                            battery.getStartline(),
                                            battery.getDeadline(),
                                            false,
                                            battery.getUser_id());
                                    rentals.add(rental);
                                }

                                // The user arrives as a nested JSON value and is decoded with
                                // Gson. Its deposit fields drive both the labels and whether each
                                // refund button is enabled.
                                User user = gson.fromJson(jsonObject.getString("user"), User.class);
                                nameTv.setText(user.getReal_name());
                                bikeDepositTv.setText("车辆总押金：" + user.getBike_deposit() + "元");
                                batteryDepositTv.setText("电池总押金：" + user.getBattery_deposit() + "元");

                                // A zero deposit disables its refund button. For example, a bike
                                // deposit of 0 and a battery deposit of 300 leave only the battery
                                // refund clickable.
                                returnBatteryTv.setEnabled(user.getBattery_deposit() != 0);
                                returnBikeTv.setEnabled(user.getBike_deposit() != 0);

                                // Set last, after all parsing has succeeded, so a JSONException
                                // above leaves userId at -1 and the refund buttons refuse to act.
                                userId = user.getId();
                                adapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Any status other than 200 empties the list and puts placeholder text
                            // in the labels, then shows the server's message. userId has already
                            // been reset to -1 above.
                            rentals.clear();
                            adapter.notifyDataSetChanged();
                            nameTv.setText("请输入手机号搜索用户");
                            bikeDepositTv.setText("车辆总押金：0元");
                            batteryDepositTv.setText("电池总押金：0元");
                            showToast(response.getMessage());
                        }
                        // Reached on both branches and after a caught JSONException, so once a
                        // response arrives the refresh header always stops.
                        refreshLayout.finishRefreshing();
                    }
                });
    }

    /**
     * Posts a JSON body holding only user_id to the bike refund endpoint. On status 200 it shows a
     * toast and opens ReturnResultActivity; otherwise it shows the server's message. The list here
     * is not reloaded.
     */
    private void refundBike(int userId) {

        Gson gson = new GsonBuilder().create();
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", userId);
        String json = gson.toJson(param);

        String url = ApiUrls.AGENT_BIKE_REFUND_URL;
        OkHttpUtils.postString().url(url)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(json).tag(this).build()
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

                    public void handleResponse(String json, int id) {
                        // Only the status and message are read from the answer, so BaseResponse is
                        // all that is decoded.
                        Gson gson = new Gson();
                        BaseResponse response = gson.fromJson(json, BaseResponse.class);
                        //成功返回
                        if (response.getStatus() == 200) {

                            showToast("车辆押金退还成功！");
                            openActivity(ReturnResultActivity.class);

                        } else {
                            showToast(response.getMessage());
                        }
                    }
                });
    }

    /**
     * Same flow as refundBike, but against the battery refund endpoint and with the battery
     * success toast.
     */
    private void refundBattery(int userId) {

        Gson gson = new GsonBuilder().create();
        Map<String, Object> param = new HashMap<>();
        param.put("user_id", userId);
        String json = gson.toJson(param);

        String url = ApiUrls.AGENT_BATTERY_REFUND_URL;
        OkHttpUtils.postString().url(url)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(json).tag(this).build()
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

                    public void handleResponse(String json, int id) {
                        Gson gson = new Gson();
                        BaseResponse response = gson.fromJson(json, BaseResponse.class);
                        //成功返回
                        if (response.getStatus() == 200) {

                            showToast("电池押金退还成功！");
                            openActivity(ReturnResultActivity.class);

                        } else {
                            showToast(response.getMessage());
                        }
                    }
                });
    }

    /**
     * Posts bike_code and user_id as a JSON object; HashMap does not fix the key order in the
     * output. On status 200 it repeats the search, so the list and deposits are reloaded from the
     * server.
     */
    private void returnBike(String code, int userId) {

        Gson gson = new GsonBuilder().create();
        Map<String, Object> param = new HashMap<>();
        param.put("bike_code", code);
        param.put("user_id", userId);
        String json = gson.toJson(param);

        String url = ApiUrls.AGENT_BIKE_RETURN_URL;
        OkHttpUtils.postString().url(url)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(json).tag(this).build()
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

                    public void handleResponse(String json, int id) {
                        Gson gson = new Gson();
                        BaseResponse response = gson.fromJson(json, BaseResponse.class);
                        //成功返回
                        if (response.getStatus() == 200) {

                            showToast("车辆已成功归还！");

                            // Reads the field's current text rather than the phone searched
                            // before, so if the text was edited in the meantime, the reload shows
                            // whichever user it now names.
                            String phone = phoneEt.getText().toString();
                            if (StringUtils.isBlank(phone)) {
                                showToast("请输入用户手机号");
                            } else {
                                searchUser(phone);
                            }

                        } else {
                            showToast(response.getMessage());
                        }
                    }
                });
    }

    /**
     * Mirror of returnBike that sends battery_code to the battery return endpoint, then reloads
     * the same way on success.
     */
    private void returnBattery(String code, int userId) {

        Gson gson = new GsonBuilder().create();
        Map<String, Object> param = new HashMap<>();
        param.put("battery_code", code);
        param.put("user_id", userId);
        String json = gson.toJson(param);

        String url = ApiUrls.AGENT_BATTERY_RETURN_URL;
        OkHttpUtils.postString().url(url)
                .mediaType(MediaType.parse("application/json; charset=utf-8"))
                .content(json).tag(this).build()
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

                    public void handleResponse(String json, int id) {
                        Gson gson = new Gson();
                        BaseResponse response = gson.fromJson(json, BaseResponse.class);
                        //成功返回
                        if (response.getStatus() == 200) {

                            showToast("电池已成功归还！");

                            // A blank field skips the reload and only asks for a phone number,
                            // leaving the list as it was.
                            String phone = phoneEt.getText().toString();
                            if (StringUtils.isBlank(phone)) {
                                showToast("请输入用户手机号");
                            } else {
                                searchUser(phone);
                            }

                        } else {
                            showToast(response.getMessage());
                        }
                    }
                });
    }
}
