/*
 * Lists rental records with a checkbox that toggles whether each one is to be extended. Ticking a
 * box writes the new state straight into the record object inside the held list, then reports the
 * row position and the record to the listener. Because of this, getItems hands back the same list
 * with the user's choices already applied. Bikes and batteries differ only in their icon and code
 * label.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.RentalRecord;

import java.util.List;

public class ExtendRentAdapter extends BaseAdapter {

    private List<RentalRecord> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Called after the record's extend flag has already been updated, with the row position and
     * the changed record.
     */
    public interface OnExtendChangeListener {
        void onExtendChanged(int index, RentalRecord rental);
    }

    private OnExtendChangeListener listener;

    public ExtendRentAdapter(Context context, List<RentalRecord> items){
        this.inflater   = LayoutInflater.from(context);
        this.items      = items;
        this.context    = context;
    }

    public void setListener(OnExtendChangeListener listener) {
        this.listener = listener;
    }

    public void setItems(List<RentalRecord> items) {
        this.items = items;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through the checkboxes can be read
     * from it.
     */
    public List<RentalRecord> getItems() {
        return this.items;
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
    public View getView(final int position, View view, ViewGroup parent) {

        ExtendRentHolder holder = null;
        // On the first bind the row is inflated and its five views are cached in a holder; a
        // reused row takes the holder from its tag.
        if(view == null){
            holder = new ExtendRentHolder();
            view = inflater.inflate(R.layout.item_extend_rent_list, null);
            holder.iconView         = (ImageView) view.findViewById(R.id.item_extend_rent_icon_tv);
            holder.codeText         = (TextView) view.findViewById(R.id.item_extend_rent_code_tv);
            holder.rentalText       = (TextView) view.findViewById(R.id.item_battery_rental_tv);
            holder.deadlineText     = (TextView) view.findViewById(R.id.item_extend_rent_deadline_tv);
            holder.extendCheckBox   = (CheckBox) view.findViewById(R.id.item_extend_rent_checkbox);
            view.setTag(holder);
        }else{
            holder = (ExtendRentHolder) view.getTag();
        }

        final RentalRecord rental = items.get(position);
        holder.rentalText.setText("每月租金：" + rental.getRental() + "元/月");
        holder.deadlineText.setText("到期时间：" + rental.getTime());
        // Clearing the listener first stops setChecked from firing the previous record's listener.
        // For example, reusing a ticked row for an unticked record would otherwise set the earlier
        // record's flag to false and report it.
        holder.extendCheckBox.setOnCheckedChangeListener(null);
        holder.extendCheckBox.setChecked(rental.isExtendRental());
        if(rental.isBike()){
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.img_order_bike));
            holder.codeText.setText("车辆编号：" + rental.getCode());
        }else {
            holder.iconView.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_order_battery));
            holder.codeText.setText("电池编号：" + rental.getCode());
        }

        // Set on every bind because the checkbox may come from a recycled row, whose old listener
        // is taken off before its state is set. The closure captures this row's position and record.
        holder.extendCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The record is updated before the listener is told, so the callback sees the new
                // state.
                rental.setExtendRental(isChecked);
                listener.onExtendChanged(position, rental);
            }
        });

        return view;
    }

    private class ExtendRentHolder{
        ImageView iconView;
        TextView codeText, rentalText, deadlineText;
        CheckBox extendCheckBox;
    }

}
