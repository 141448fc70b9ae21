/*
 * Screen with a back arrow and a return-bike text button. Tapping the text opens
 * ReturnResultActivity through openActivityAndFinish. No request is made here; the tap only
 * navigates.
 */
package com.yzq.rent.admin;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;

public class ReturnBikeActivity extends PureActivity {
    // 组件
    private ImageView backIv;
    private TextView returnBikeTv;

    @Override
    public int getLayoutId() {
        return R.layout.activity_return_bike;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        returnBikeTv = (TextView) findView(R.id.activity_return_bike_tv);
    }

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
        returnBikeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes straight to the result screen without checking anything first.
                openActivityAndFinish(ReturnResultActivity.class);
            }
        });
    }

}
