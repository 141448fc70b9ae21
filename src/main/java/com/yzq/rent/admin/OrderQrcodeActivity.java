/*
 * Shows a payment order passed in the serializable "order" extra, as FillRepairActivity sends it.
 * The screen displays the amount with a yuan sign, the unified order number in brackets, the
 * description, and a 250 by 250 QR code of that same number. The detail link opens
 * PartnerOrderDetailActivity with the unified order number as "order_id" and closes this screen.
 */
package com.yzq.rent.admin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.base.PureActivity;
import com.yzq.rent.model.Payment;
import com.yzq.rent.util.QrCodeUtil;

public class OrderQrcodeActivity extends PureActivity {
    private ImageView backView;

    private TextView totalAmountView;
    private ImageView qrcodeView;
    private TextView serialView;
    private TextView descriptionView;
    private TextView detailView;

    private Payment order;

    @Override
    public int getLayoutId() {
        return R.layout.activity_order_qrcode;
    }

    @Override
    public void initViews() {
        backView = findView(R.id.back_iv);
        qrcodeView = findView(R.id.order_qrcode_iv);
        totalAmountView = findView(R.id.order_total_amount_tv);
        serialView = findView(R.id.order_qrcode_serial_tv);
        detailView = findView(R.id.order_detail_tv);
        descriptionView = findView(R.id.order_description_tv);
    }

    @Override
    public void initData() {
        // The extra is read and used at once, so this screen needs it set by its caller.
        order = (Payment) getIntent().getSerializableExtra("order");
        totalAmountView.setText("¥" + order.getAmount());
        serialView.setText("【" + order.getUnified_order_no() + "】");
        descriptionView.setText(order.getDescription());
        // The QR code encodes the same unified order number shown in the serial text, so the
        // printed number matches the scanned one.
        Bitmap bitmap = QrCodeUtil.createQrCode(order.getUnified_order_no(), 250, 250);
        qrcodeView.setImageBitmap(bitmap);
    }

    @Override
    public void initListeners() {
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderQrcodeActivity.this.finish();
            }
        });

        detailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderQrcodeActivity.this, PartnerOrderDetailActivity.class);
                // The "order_id" extra carries the unified order number, not a separate numeric
                // id.
                intent.putExtra("order_id", order.getUnified_order_no());
                startActivity(intent);
                // Finishing means Back from the detail screen skips this QR screen.
                OrderQrcodeActivity.this.finish();
            }
        });
    }
}
