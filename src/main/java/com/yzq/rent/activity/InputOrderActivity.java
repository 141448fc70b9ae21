/*
 * Screen for typing an order number by hand. On confirm, a non-blank entry is passed as "order_id"
 * to OrderActivity and this screen closes. There is nothing to load in initData.
 */
package com.yzq.rent.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.base.util.StringUtils;
import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;

/**
 * 手动输入订单编号，打开订单
 */
public class InputOrderActivity extends PureActivity {

    private ImageView backIv;
    private EditText orderNoEt;
    private TextView confirmTv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_input_order;
    }

    @Override
    public void initViews() {
        backIv = findView(R.id.back_iv);
        orderNoEt = findView(R.id.order_no_et);
        confirmTv = findView(R.id.input_order_confirm_tv);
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

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String orderNo = orderNoEt.getText().toString();
                // Only blank input is rejected. The text is passed on exactly as typed, without
                // trimming, so spaces around a number reach OrderActivity.
                if (StringUtils.isBlank(orderNo)) {
                    showToast("请输入订单编号");
                } else {
                    Intent intent = new Intent(InputOrderActivity.this, OrderActivity.class);
                    // This is the same extra key ExtendRentActivity uses for its unified order
                    // number, so OrderActivity gets an order id the same way from both screens.
                    intent.putExtra("order_id", orderNo);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
