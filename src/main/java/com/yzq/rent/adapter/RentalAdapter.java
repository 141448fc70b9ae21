/*
 * Shows rentals, one row per RentalPeriod with its code, start and deadline, a status telling
 * whether the rental is still running or overdue, a label saying whether the code belongs to a
 * bike or a battery, and an unbind button. The status is decided at bind time by comparing the
 * deadline with the current time, so it changes only when the row is bound again. The unbind
 * button forwards the code, user id and bike flag to the OnRentalActionListener given through
 * setListener.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.RentalPeriod;
import com.yzq.rent.util.DateUtil;

import java.util.Date;
import java.util.List;

public class RentalAdapter extends BaseAdapter{
    private List<RentalPeriod> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Must be set through setListener before the user can tap unbind, because the click handler
     * calls it directly.
     */
    private OnRentalActionListener listener;

    public RentalAdapter(Context _ctx, List<RentalPeriod> _items) {
        inflater = LayoutInflater.from(_ctx);
        items = _items;
        context = _ctx;
    }

    public interface OnRentalActionListener {
        void onUnbind(String serial, int uid, boolean isBike);
    }

    public void setListener(OnRentalActionListener listener) {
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
        if(convertView == null){
            holder = new ViewHolder();
            // Inflation and lookups run only for a new row; a recycled row reuses the holder in
            // its tag.
            convertView = inflater.inflate(R.layout.item_rental_list, null);
            holder.serialView = (TextView) convertView.findViewById(R.id.item_bike_serial_tv);
            holder.startlineView = (TextView) convertView.findViewById(R.id.item_rental_startline_tv);
            holder.deadlineView = (TextView) convertView.findViewById(R.id.item_rental_deadline_tv);
            holder.statusView = (TextView) convertView.findViewById(R.id.item_rental_status_tv);
            holder.serialTypeView = (TextView) convertView.findViewById(R.id.item_rental_serial_type_tv);
            holder.unbindView = (TextView) convertView.findViewById(R.id.item_rental_unbind_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        final RentalPeriod item = items.get(position);
        holder.serialView.setText(item.getCode());
        holder.startlineView.setText(item.getStartline());
        holder.deadlineView.setText(item.getDeadline());
        // The current time is formatted with DateUtil's YYYY_MM_DD_HH_MM pattern so it can be
        // handed to DateUtil.isAfter as a string beside the deadline; it is recomputed for every
        // row bound.
        String now = DateUtil.format(new Date(), DateUtil.DateFormat.YYYY_MM_DD_HH_MM);
        // When isAfter reports the deadline after now the row reads as normally rented in lime
        // green; in every other case it reads as overdue in red.
        if (DateUtil.isAfter(item.getDeadline(), now)) {
            holder.statusView.setText("正常租借中");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.limegreen));
        } else {
            holder.statusView.setText("已逾期");
            holder.statusView.setTextColor(context.getResources().getColor(R.color.red));
        }

        // isBike picks the label: "车辆编号" (vehicle number) for bikes, "电池编号" (battery number) for
        // anything else.
        if (item.isBike()) {
            holder.serialTypeView.setText("车辆编号");
        } else {
            holder.serialTypeView.setText("电池编号");
        }

        // The handler is replaced on each bind and item is final, so a tap sends the code, user id
        // and bike flag of the rental this row shows now.
        holder.unbindView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnbind(item.getCode(), item.getUser_id(), item.isBike());
            }
        });

        return convertView;
    }

    private class ViewHolder{
        TextView serialView;
        TextView statusView;
        TextView startlineView;
        TextView deadlineView;
        TextView serialTypeView;
        TextView unbindView;
    }
}
