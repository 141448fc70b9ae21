/*
 * A menu screen that sends each tap on a row to one product screen. PureActivity drives the setup:
 * getLayoutId names the layout, initViews looks up the rows, and initListeners attaches one click
 * handler per row that calls openActivity with a target screen. initData is empty, so nothing is
 * loaded. The back arrow only finishes this screen.
 */
package com.yzq.rent.product;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;

public class AdminProductActivity extends PureActivity {
    private ImageView backIv;
    private RelativeLayout syncEcuLayout;
    private RelativeLayout productEcuLayout;
    private RelativeLayout productBikeLayout;
    private RelativeLayout productBindLayout;
    private RelativeLayout productBmsLayout;
    private RelativeLayout productBindGumiLayout;

    @Override
    public int getLayoutId() {
        return R.layout.activity_admin_product;
    }

    @Override
    public void initViews() {
        backIv = (ImageView) findView(R.id.back_iv);
        syncEcuLayout = (RelativeLayout) findView(R.id.sync_ecu_rl);
        productEcuLayout = (RelativeLayout) findView(R.id.product_ecu_rl);
        productBikeLayout = (RelativeLayout) findView(R.id.product_bike_rl);
        productBindLayout = (RelativeLayout) findView(R.id.product_bind_rl);
        productBmsLayout = (RelativeLayout) findView(R.id.product_bms_rl);
        productBindGumiLayout = (RelativeLayout) findView(R.id.product_bind_gumi_rl);
        // The ECU row is hidden right after lookup. Its listener is still attached in
        // initListeners, but a GONE view takes no taps, so ProductEcuActivity can't be reached
        // from here until the row is made visible again.
        productEcuLayout.setVisibility(View.GONE);
    }

    @Override
    public void initData() {

    }

    @Override
    public void initListeners() {
        // Every row used here must have been assigned in initViews first; a row left null would
        // throw on setOnClickListener.
        backIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Each remaining handler maps one row to one screen class, so adding a row means a field,
        // a findView line in initViews and a handler here.
        syncEcuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(SyncEcuActivity.class);
            }
        });

        productEcuLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ProductEcuActivity.class);
            }
        });

        productBikeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ProductBikeActivity.class);
            }
        });

        productBindLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ProductBindActivity.class);
            }
        });

        productBmsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ProductBmsActivity.class);
            }
        });

        productBindGumiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(BindGumiEcuActivity.class);
            }
        });
    }
}
