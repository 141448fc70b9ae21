/*
 * Feeds a list widget with one row per Order, showing its identity code, monthly rent, lease
 * length in months and a bike or battery icon. getView inflates item_order_list only when there is
 * no row to recycle, caches the child views in a ViewHolder stored as the row's tag, and then
 * rebinds text and icon from the entry at the given position. The list is held by reference, so
 * changes to it show up only after the owner calls notifyDataSetChanged.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.Order;

import java.util.List;

public class OrderAdapter extends BaseAdapter{
    private List<Order> items;
    private Context context;
    private LayoutInflater inflater;

    public OrderAdapter(Context _ctx, List<Order> _items) {
        inflater = LayoutInflater.from(_ctx);
        items = _items;
        context = _ctx;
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
        // The position doubles as the item id, so ids shift whenever entries are inserted or
        // removed before a row.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means there is no row to recycle, so the layout is inflated and its
        // children looked up once; a recycled row gets its holder back from the tag set below.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_order_list, null);
            holder.statusView = (TextView) convertView.findViewById(R.id.item_status_tv);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_order_title_tv);
            holder.contentView = (TextView) convertView.findViewById(R.id.item_order_content_tv);
            holder.durationView = (TextView) convertView.findViewById(R.id.item_order_duration_tv);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_order_icon_iv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        Order item = items.get(position);
        holder.titleView.setText("编号：" + item.getIdentity_code());
        // Rent is formatted with two decimals, e.g. 120.5 becomes "120.50元/月"; the lease uses %d,
        // so getLease must yield an integer type or String.format throws.
        holder.contentView.setText(String.format("%.2f元/月", item.getIdentity_rent()));
        holder.durationView.setText(String.format("%d个月", item.getLease()));

        // Type 1 sets the bike image and type 2 the battery image; any other type sets no image
        // here.
        if (item.getOrder_identity_type() == 1) {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.img_order_bike));
        } else if (item.getOrder_identity_type() == 2) {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_order_battery));
        }
        return convertView;
    }

    private class ViewHolder{
        TextView statusView;
        TextView titleView;
        TextView contentView;
        TextView durationView;
        ImageView iconView;
    }
}
