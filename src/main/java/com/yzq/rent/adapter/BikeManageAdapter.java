/*
 * Binds rental records to card rows, each showing a code, a time, a bike or battery title with a
 * matching background, and an extend-rent button. The button is enabled only when the record is
 * marked for extended rental. A click passes the record's code to the listener registered with
 * setListener. Rows are read from whatever list was last handed in, without copying it.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.RentalRecord;

import java.util.List;

public class BikeManageAdapter extends BaseAdapter {

    private List<RentalRecord> items;
    private LayoutInflater inflater;
    private Context context;

    /**
     * Receives the code of the record whose extend button was clicked.
     */
    public interface OnExtendClickListener{
        void onExtendClick(String code);
    }

    private OnExtendClickListener listener;

    public BikeManageAdapter(Context context, List<RentalRecord> items){
        this.inflater   = LayoutInflater.from(context);
        this.items      = items;
        this.context    = context;
    }

    public void setListener(OnExtendClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<RentalRecord> items) {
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

        BikeHolder holder = null;
        // The row's four views are inflated and cached in a holder on the first bind; later binds
        // of a reused row take the holder back from its tag.
        if(view == null){
            holder = new BikeHolder();
            view = inflater.inflate(R.layout.item_bike_manage, null);
            holder.cardLayout       = (LinearLayout) view.findViewById(R.id.manage_card_ly);
            holder.serialText       = (TextView) view.findViewById(R.id.item_bike_manage_serial_tv);
            holder.titleText        = (TextView) view.findViewById(R.id.item_bike_manage_title_tv);
            holder.timeText         = (TextView) view.findViewById(R.id.item_bike_manage_time_tv);
            holder.durationText     = (TextView) view.findViewById(R.id.item_bike_manage_duration_tv);
            view.setTag(holder);
        }else{
            holder = (BikeHolder) view.getTag();
        }

        final RentalRecord rental = items.get(position);
        holder.serialText.setText("编号：" + rental.getCode());
        holder.timeText.setText(rental.getTime());
        // Any record that is not a bike is shown as a battery, so a reused row always gets both
        // its title and its background overwritten.
        if(rental.isBike()){
            holder.titleText.setText("我的车辆");
            holder.cardLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_bike_card));
        }else{
            holder.titleText.setText("我的电池");
            holder.cardLayout.setBackground(context.getResources().getDrawable(R.drawable.bg_battery_card));
        }
        // Both branches set the state so that a reused row never keeps the enabled state of the
        // record it showed before.
        if(rental.isExtendRental()){
            holder.durationText.setEnabled(true);
        }else {
            holder.durationText.setEnabled(false);
        }

        // A new listener replaces the previous one on each bind, so a click reports the code of
        // the record now in this row, captured through the final local rental.
        holder.durationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onExtendClick(rental.getCode());
            }
        });

        return view;
    }

    private class BikeHolder{
        LinearLayout cardLayout;
        TextView serialText, titleText, timeText, durationText;
    }

}
