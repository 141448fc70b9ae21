/*
 * Lists payment orders, each with a coloured status label and cancel and receipt buttons. The
 * visibility, enabled state and text of these buttons follow the order status code. Each bind
 * attaches fresh click handlers that pass the row's payment to the listener set with setListener,
 * and taps do nothing while no listener is set.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.Payment;

import java.util.List;

public class PartnerOrderAdapter extends BaseAdapter {

    private List<Payment> items;
    private LayoutInflater inflater;
    private Context context;

    private OnOrderActionListener listener;

    /**
     * onCancel and onReceipt each receive the payment bound to the row whose button was tapped.
     */
    public interface OnOrderActionListener{
        void onCancel(Payment order);
        void onReceipt(Payment order);
    }

    public void setListener(OnOrderActionListener listener) {
        this.listener = listener;
    }

    public PartnerOrderAdapter(Context context, List<Payment> items){
        this.inflater   = LayoutInflater.from(context);
        this.items      = items;
        this.context    = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        PartnerOrderHolder holder = null;
        // A fresh row is inflated and its seven text views cached in a holder on the tag; reused
        // rows fetch the holder instead.
        if(view == null){
            holder = new PartnerOrderHolder();
            view = inflater.inflate(R.layout.item_partner_order_list, null);
            holder.statusText     = (TextView) view.findViewById(R.id.item_status_tv);
            holder.orderNoText    = (TextView) view.findViewById(R.id.item_partner_order_title_tv);
            holder.createdText   = (TextView) view.findViewById(R.id.item_partner_order_duration_tv);
            holder.contentText    = (TextView) view.findViewById(R.id.item_partner_order_content_tv);
            holder.cancelText     = (TextView) view.findViewById(R.id.item_cancel_order_tv);
            holder.receiptText    = (TextView) view.findViewById(R.id.item_receipt_order_tv);
            holder.cancelLabel    = (TextView) view.findViewById(R.id.item_cancel_order_label);
            view.setTag(holder);
        }else{
            holder = (PartnerOrderHolder) view.getTag();
        }

        final Payment payment = items.get(position);
        // The order number is wrapped in brackets after a label, while the creation time and
        // description are shown as the model returns them.
        holder.orderNoText.setText("订单编号【" + payment.getUnified_order_no() + "】");
        holder.createdText.setText("创建时间：" + payment.getCreated());
        holder.contentText.setText(payment.getDescription());

        // ==================================== 功能界面控制 ================================
        if(payment.getOrder_status() == 0){
            // Status 0 shows an orange label, both buttons visible and enabled with the receipt
            // button offering to scan for payment, and the cancel label shown. A status outside 0
            // to 2 matches no branch, so a reused row would keep the labels and button states of
            // the order it showed before.
            holder.statusText.setText("待支付");
            holder.statusText.setTextColor(context.getResources().getColor(R.color.orange));
            holder.cancelText.setVisibility(View.VISIBLE);
            holder.receiptText.setVisibility(View.VISIBLE);
            holder.cancelText.setEnabled(true);
            holder.receiptText.setEnabled(true);
            holder.receiptText.setText("扫码收款");
            holder.cancelLabel.setVisibility(View.VISIBLE);
        }else if(payment.getOrder_status() == 1){
            // For status 1, cancel is removed from the layout and its label made invisible while
            // still taking space; receipt stays enabled, so tapping it still reports the paid
            // order.
            holder.statusText.setText("已支付");
            holder.statusText.setTextColor(context.getResources().getColor(R.color.colorBlue));
            holder.cancelText.setVisibility(View.GONE);
            holder.receiptText.setVisibility(View.VISIBLE);
            holder.cancelText.setEnabled(false);
            holder.receiptText.setEnabled(true);
            holder.receiptText.setText("订单已支付");
            holder.cancelLabel.setVisibility(View.INVISIBLE);
        }else if(payment.getOrder_status() == 2){
            // For status 2, receipt stays visible but disabled and cancel is gone, so neither
            // button can reach the listener for a cancelled order.
            holder.statusText.setText("已取消");
            holder.statusText.setTextColor(context.getResources().getColor(R.color.colorDark));
            holder.cancelText.setVisibility(View.GONE);
            holder.receiptText.setVisibility(View.VISIBLE);
            holder.cancelText.setEnabled(false);
            holder.receiptText.setEnabled(false);
            holder.receiptText.setText("扫码收款");
            holder.cancelLabel.setVisibility(View.INVISIBLE);
        }

        // ==================================== 按钮监听 ================================
        holder.cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each bind replaces this handler, so the payment passed is the one the row shows
                // now.
                if(listener != null)
                    listener.onCancel(payment);
            }
        });

        holder.receiptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receipt taps reach the listener for status 0 and 1, since the button is enabled
                // in both cases.
                if(listener != null)
                    listener.onReceipt(payment);
            }
        });

        return view;
    }

    private class PartnerOrderHolder{
        TextView statusText, orderNoText, createdText, contentText, cancelText, receiptText, cancelLabel;
    }
}
