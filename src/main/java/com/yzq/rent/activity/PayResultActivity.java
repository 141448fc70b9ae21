/*
 * Result screen after payment with two exits: one opens bike management and closes this screen,
 * the other returns to the main screen in a new task.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;

public class PayResultActivity extends PureActivity {

    private Button bikeManageBtn;
    private Button backToMainBtn;

    @Override
    public int getLayoutId() {
        return R.layout.activity_pay_result;
    }

    @Override
    public void initViews() {
        bikeManageBtn = (Button) findView(R.id.bike_manage_btn);
        backToMainBtn = (Button) findView(R.id.back_to_main_btn);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {
        bikeManageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivityAndFinish(BikeManageActivity.class);
            }
        });

        backToMainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // NEW_TASK together with CLEAR_TASK clears the current task before MainActivity
                // starts, so pressing back from the main screen cannot return to this or earlier
                // payment screens.
                openActivityWithFlags(MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        });
    }
}
