/*
 * Binds repair service orders to rows showing subject, address, creation time, a service-type
 * label with an icon, and a status whose text colour and action buttons depend on service_status.
 * getView first hides all five action buttons through hideActions, shows only those that fit the
 * status, and wires each button to the registered OnRepairActionListener with the row's id, phone
 * or whole order. Taps do nothing until setListener has supplied a listener. The mode given to the
 * constructor can be read and replaced through getMode and setMode.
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

public class PartnerRepairAdapter extends BaseAdapter {
    private List<ServiceOrder> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Null until setListener is called; every click handler checks it, so taps before then are
     * ignored.
     */
    private OnRepairActionListener listener;
    private int mode = 0;
    /**
     * Scratch slot shared by all getView calls; each branch of the service-type check assigns it
     * before its bounds are set, so no icon carries over between rows.
     */
    private Drawable serviceIcon = null;

    public PartnerRepairAdapter(Context _ctx, List<ServiceOrder> _items, int mode) {
        inflater = LayoutInflater.from(_ctx);
        items = _items;
        context = _ctx;
        this.mode = mode;
    }

    /**
     * Accept, reject and evaluate receive the order id, contact receives the order's phone string,
     * and receipt receives the whole ServiceOrder object.
     */
    public interface OnRepairActionListener {
        void onAccept(int id);
        void onReject(int id);
        void onContact(String phone);
        void onEvaluate(int id);
        void onReceipt(ServiceOrder serviceOrder);//收款
    }

    public void setListener(OnRepairActionListener _listener) {
        listener = _listener;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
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
        // With no row to recycle, the layout is inflated and all ten children are looked up once;
        // a recycled row reuses the holder stored in its tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_partner_repair_list, null);
            holder.statusView = (TextView) convertView.findViewById(R.id.item_repair_status_tv);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_repair_title_tv);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_repair_address_tv);
            holder.evaluateView = (TextView) convertView.findViewById(R.id.item_repair_evaluate_tv);
            holder.rejectView = (TextView) convertView.findViewById(R.id.item_reject_repair_tv);
            holder.acceptView = (TextView) convertView.findViewById(R.id.item_accept_repair_tv);
            holder.contactView = (TextView) convertView.findViewById(R.id.item_contact_user_tv);
            holder.receiptView = (TextView) convertView.findViewById(R.id.item_receipt_repair_tv);
            holder.typeView = (TextView) convertView.findViewById(R.id.item_repair_type_tv);
            holder.timeView = (TextView) convertView.findViewById(R.id.item_repair_time_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        // Declared final so the click handlers created below capture this row's order; the
        // handlers are replaced on each bind, so a recycled row never reports its previous order.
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
        // setCompoundDrawables draws a drawable only inside bounds that are already set, so the
        // bounds are sized to the icon's minimum width and height first; without this the icon
        // would not appear.
        serviceIcon.setBounds(0, 0, serviceIcon.getMinimumWidth(), serviceIcon.getMinimumHeight());
        holder.typeView.setCompoundDrawables(serviceIcon, null, null, null);

        // A recycled row keeps the button visibility of its last binding, so every action is
        // hidden first and the status branch below shows only its own buttons.
        hideActions(holder);

        // Status 1 shows accept and reject, 2 shows contact and receipt, 3 shows evaluate; 4 and 5
        // only change the label and its colour.
        int _status = item.getService_status();
        if (_status == 1) {//等待受理
            holder.statusView.setText("等待受理");
            holder.rejectView.setVisibility(View.VISIBLE);
            holder.acceptView.setVisibility(View.VISIBLE);
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorOrange));
        } else if (_status == 2) {//待维修
            holder.statusView.setText("待维修");
            holder.contactView.setVisibility(View.VISIBLE);
            holder.receiptView.setVisibility(View.VISIBLE);
            // When service_order_id is 0 the button reads "去收款", otherwise "收款订单"; both labels
            // call onReceipt with the same whole order.
            if (item.getService_order_id() == 0) {
                holder.receiptView.setText("去收款");
            } else {
                holder.receiptView.setText("收款订单");
            }
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorBlue));
        } else if (_status == 3) {
            holder.statusView.setText("已维修");
            holder.evaluateView.setVisibility(View.VISIBLE);
            // Both star ratings at 0 count as not yet rated: the button is shown but disabled, and
            // a disabled view does not deliver clicks, so onEvaluate cannot fire; any non-zero
            // rating enables it.
            if (item.getAttitude_stars() == 0 && item.getSpeed_stars() == 0) {
                holder.evaluateView.setText("暂未评价");
                holder.evaluateView.setEnabled(false);
            } else {
                holder.evaluateView.setText("查看评价");
                holder.evaluateView.setEnabled(true);
            }
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorBlack));
        } else if (_status == 4) {
            holder.statusView.setText("已拒绝");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.orangered));
        } else if (_status == 5) {
            holder.statusView.setText("已取消");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.colorGray));

        }

        // Handlers are set on every button, including hidden ones; a GONE view receives no taps,
        // so only the buttons the status branch showed can reach the listener.
        holder.rejectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReject(item.getId());
                }
            }
        });
        holder.acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccept(item.getId());
                }
            }
        });
        holder.contactView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContact(item.getPhone());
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

        holder.receiptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onReceipt(item);
                }
            }
        });
        return convertView;
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden buttons take no space in the row; its parameter
     * is the private ViewHolder type, which code outside this class cannot name.
     */
    public void hideActions(ViewHolder holder) {
        holder.evaluateView.setVisibility(View.GONE);
        holder.acceptView.setVisibility(View.GONE);
        holder.contactView.setVisibility(View.GONE);
        holder.rejectView.setVisibility(View.GONE);
        holder.receiptView.setVisibility(View.GONE);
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
        TextView rejectView;
        TextView acceptView;
        TextView contactView;
        TextView receiptView;
    }
}
