/*
 * Feeds a list view one row per battery record, showing its code, monthly rent and expiry date.
 * The adapter keeps a reference to the caller's list rather than a copy. getCount, getItem and
 * getView all read whichever list was last passed to the constructor or to setItems, and item ids
 * are just the row positions.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.BatteryInfo;

import java.util.List;

public class BatteryListAdapter extends BaseAdapter {

    private List<BatteryInfo> items;
    private LayoutInflater inflater;
    private Context context;

    public BatteryListAdapter(Context context, List<BatteryInfo> items){
        this.inflater   = LayoutInflater.from(context);
        this.items      = items;
        this.context    = context;
    }

    /**
     * Swaps the list reference only; rows on screen change once the list view asks the adapter
     * again, for example after notifyDataSetChanged.
     */
    public void setItems(List<BatteryInfo> items) {
        this.items = items;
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

        BatteryHolder holder = null;
        // A null view means no row is available for reuse, so a new one is inflated and its three
        // text views are looked up once and kept in a holder tagged on the row.
        if(view == null){
            holder = new BatteryHolder();
            view = inflater.inflate(R.layout.item_manage_list, null);
            holder.codeText     = (TextView) view.findViewById(R.id.item_battery_code_tv);
            holder.rentalText   = (TextView) view.findViewById(R.id.item_battery_rental_tv);
            holder.deadlineText = (TextView) view.findViewById(R.id.item_battery_deadline_tv);
            view.setTag(holder);
        }else{
            holder = (BatteryHolder) view.getTag();
        }

        // All three texts are rebuilt from the record at this position on every bind, so a reused
        // row keeps no values from its earlier record.
        BatteryInfo battery = items.get(position);
        holder.codeText.setText("【编号】" + battery.getBattery_code());
        holder.rentalText.setText("【租金】" + battery.getBattery_rent_price() + "元/月");
        holder.deadlineText.setText("到期时间：" + battery.getDeadline());

        return view;
    }

    private class BatteryHolder{
        TextView codeText, rentalText, deadlineText;
    }

}
