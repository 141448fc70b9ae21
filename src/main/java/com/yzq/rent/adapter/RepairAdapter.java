/*
 * Binds repair service orders to rows showing subject, address, creation time, a service-type
 * label with an icon, and a status-dependent label, text colour and action button. getView first
 * hides the cancel, pay and evaluate buttons through hideActions, shows only the one that fits
 * service_status, and points each button at the OnRepairActionListener. Cancel and evaluate report
 * the order's id, while pay reports its service_order_id instead.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.ServiceOrder;

import java.util.List;

public class RepairAdapter extends BaseAdapter{
    private List<ServiceOrder> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setListener is called; each click handler checks it, so taps before then do
     * nothing.
     */
    private OnRepairActionListener listener;
    /**
     * Scratch slot shared by all getView calls; every branch of the service-type check reassigns
     * it before its bounds are set.
     */
    private Drawable serviceIcon = null;

    public RepairAdapter(Context _ctx, List<ServiceOrder> _items) {
        inflater = LayoutInflater.from(_ctx);
        items = _items;
        context = _ctx;
    }

    /**
     * onCancel and onEvaluate receive the ServiceOrder's id; onPay receives its service_order_id,
     * a separate number.
     */
    public interface OnRepairActionListener {
        void onCancel(int id);
        void onPay(int id);
        void onEvaluate(int id);
    }

    public void setListener(OnRepairActionListener listener) {
        this.listener = listener;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no row to recycle the layout is inflated and eight children are looked up once;
        // otherwise the holder comes back from the tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_repair_list, null);
            holder.typeView = (TextView) convertView.findViewById(R.id.item_repair_type_tv);
            holder.statusView = (TextView) convertView.findViewById(R.id.item_repair_status_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_repair_time_tv);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_repair_title_tv);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_repair_address_tv);
            holder.evaluateView = (TextView) convertView.findViewById(R.id.item_repair_evaluate_tv);
            holder.cancelView = (TextView) convertView.findViewById(R.id.item_cancel_repair_tv);
            holder.payView = (TextView) convertView.findViewById(R.id.item_pay_repairer_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so the click handlers below capture this row's order; they are replaced on each
        // bind, so a recycled row never reports its previous order.
        final ServiceOrder item = items.get(position);

        holder.titleView.setText(item.getSubject());
        holder.addressView.setText(item.getFormatted_address());
        holder.timeView.setText(item.getCreated());

        //根据服务类型设置图标
        if (item.getService_type() == 1) {
            // Type 1 is labelled immediate rescue and type 2 scheduled repair; any other value
            // gets the "未知" label together with the urgent-repair icon.
            holder.typeView.setText("立即救援");
            serviceIcon = context.getResources().getDrawable(R.mipmap.icon_urgent_repair);
        } else if (item.getService_type() == 2) {
            holder.typeView.setText("预约维修");
            serviceIcon = context.getResources().getDrawable(R.mipmap.icon_reserve_repair);
        } else {
            holder.typeView.setText("未知");
            serviceIcon = context.getResources().getDrawable(R.mipmap.icon_urgent_repair);
        }
        // setCompoundDrawables draws only within bounds that are already set, so the icon is sized
        // to its minimum width and height first.
        serviceIcon.setBounds(0, 0, serviceIcon.getMinimumWidth(), serviceIcon.getMinimumHeight());
        holder.typeView.setCompoundDrawables(serviceIcon, null, null, null);

        // A recycled row keeps its last button visibility, so all three actions are hidden before
        // the status branch shows the one it needs.
        hideActions(holder);

        // Status 1 shows only cancel, 2 only pay, 3 only evaluate; 4 and 5 show no button and
        // change only the label and its colour.
        int _status = item.getService_status();
        if (_status == 1) {
            holder.statusView.setText("申请中");
            holder.cancelView.setVisibility(View.VISIBLE);
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorOrange));
        } else if (_status == 2) {
            holder.statusView.setText("待维修");
            holder.payView.setVisibility(View.VISIBLE);
            // A service_order_id of 0 shows the pay button disabled with a not-yet-paid label, so
            // a tap cannot send onPay with id 0; any non-zero id enables it with a go-to-pay
            // label.
            if (item.getService_order_id() == 0) {
                holder.payView.setEnabled(false);
                holder.payView.setText("暂未付款");
            } else {
                holder.payView.setEnabled(true);
                holder.payView.setText("去付款");
            }
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (_status == 3) {
            holder.statusView.setText("已维修");
            holder.evaluateView.setVisibility(View.VISIBLE);
            // Both star counts at 0 count as unrated: the button invites a review on a black
            // outline; otherwise it offers to show the review on a gray outline. Both stay enabled
            // and call onEvaluate with the same id, so the callback alone cannot tell the two
            // cases apart.
            if (item.getAttitude_stars() == 0 && item.getSpeed_stars() == 0) {
                holder.evaluateView.setText("我要评价");
                holder.evaluateView.setBackground(context.getResources().getDrawable(R.drawable.selector_btn_black_stroke));
            } else {
                holder.evaluateView.setText("查看评价");
                holder.evaluateView.setBackground(context.getResources().getDrawable(R.drawable.selector_btn_gray_stroke));
            }
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorBlack));
        } else if (_status == 4) {
            holder.statusView.setText("已拒绝");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.orangered));
        } else if (_status == 5) {
            holder.statusView.setText("已取消");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorGray));
        }

        holder.cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel(item.getId());
                }
            }
        });
        // Sends service_order_id rather than id; it can fire only for status 2 with a non-zero
        // service_order_id, because the button is hidden or disabled in every other case.
        holder.payView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPay(item.getService_order_id());
                }
            }
        });

        holder.evaluateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEvaluate(item.getId());
                }
            }
        });
        return convertView;
    }

    /**
     * GONE removes each button from the layout, so the row does not keep space for actions the
     * status does not offer.
     */
    public void hideActions(ViewHolder holder) {
        holder.evaluateView.setVisibility(View.GONE);
        holder.cancelView.setVisibility(View.GONE);
        holder.payView.setVisibility(View.GONE);
    }

    /**
     * Caches the row's child views after the one-time lookups, so rebinding a recycled row skips
     * findViewById.
     */
    private class ViewHolder{
        TextView typeView;
        TextView statusView;
        TextView timeView;
        TextView titleView;
        TextView addressView;
        TextView evaluateView;
        TextView cancelView;
        TextView payView;
    }
}
