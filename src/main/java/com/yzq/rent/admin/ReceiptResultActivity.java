/*
 * Result screen shown after a receipt, offering ways out. The back arrow and the continue button
 * only finish it, returning to the screen beneath. The main button opens MainPartnerActivity with
 * NEW_TASK and CLEAR_TASK, which discards the whole back stack and leaves the partner main screen
 * as the only activity in a new task.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;

public class ReceiptResultActivity extends PureActivity {
    @Override
    public int getLayoutId() {
        return R.layout.activity_receipt_result;
    }

    private ImageView backIv;
    private Button continueRentalBtn;
    private Button backToMainBtn;

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        continueRentalBtn = (Button) findView(R.id.continue_rental_btn);
        backToMainBtn = (Button) findView(R.id.back_to_main_btn);
    }

    /**
     * Static screen; nothing is loaded.
     */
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
        continueRentalBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        backToMainBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the task keeps back from returning to the receipt flow.
                openActivityWithFlags(MainPartnerActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
        });
    }
}
