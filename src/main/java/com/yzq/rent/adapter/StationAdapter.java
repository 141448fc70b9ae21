/*
 * Lists stations with name, address, remaining bikes and batteries, a location marker that is
 * highlighted on the selected row, and a phone icon that dials the station's agent.
 * setSelectedPosition stores the index and immediately calls notifyDataSetChanged, whereas
 * setItems only swaps the list reference, so its caller must trigger the refresh. Each getView
 * recomputes stock as totals minus rented counts and rebinds every field along with the phone
 * click handler.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.base.util.StringUtils;
import com.king.base.util.SystemUtils;
import com.yzq.rent.R;
import com.yzq.rent.model.StaffInfo;
import com.yzq.rent.model.Station;

import java.util.List;

public class StationAdapter extends BaseAdapter {
    private List<Station> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedPosition is called.
     */
    private int selectedPosition = 0;

    public StationAdapter(Context _ctx, List<Station> _items) {
        inflater = LayoutInflater.from(_ctx);
        items = _items;
        context = _ctx;
    }

    /**
     * Refreshes the list itself, so the previously selected row and the newly selected one repaint
     * together.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    /**
     * selectedPosition is left as it was, so the same index stays highlighted in the new list.
     */
    public void setItems(List<Station> items) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and lookups run only for a new row; a recycled row reuses the holder stored in
        // its tag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_station_list, null);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.item_station_check_iv);
            holder.nameView = (TextView) convertView.findViewById(R.id.item_station_name_tv);
            holder.addressView = (TextView) convertView.findViewById(R.id.item_station_address_tv);
            holder.phoneIcon = (ImageView) convertView.findViewById(R.id.item_station_phone_iv);
            holder.countView = (TextView) convertView.findViewById(R.id.item_station_count_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        final Station station = items.get(position);
        // Remaining stock is total minus rented, e.g. 10 bikes with 3 rented and 5 batteries with
        // all 5 rented gives "剩余7台车，0块电池".
        int bikes = station.getBike_total() - station.getBike_rented();
        int batteries = station.getBattery_total() - station.getBattery_rented();
        holder.nameView.setText(station.getDescription());
        holder.addressView.setText(station.getAddress());
        holder.countView.setText("剩余" + bikes + "台车，" + batteries + "块电池");
        // The count is grayed only when both remaining counts are 0; stock of either kind keeps it
        // black.
        if (batteries == 0 && bikes == 0) {
            holder.countView.setTextColor(context.getResources().getColor(R.color.colorGray));
        } else {
            holder.countView.setTextColor(context.getResources().getColor(R.color.colorBlack));
        }

        // Both branches set the icon, so a recycled row never keeps the highlight from the row it
        // showed before.
        if (position == selectedPosition) {
            holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_current_location));
        } else {
            holder.checkIcon.setImageDrawable(context.getResources().getDrawable(R.mipmap.icon_current_location_gray));
        }

        // Both the icon's visibility and its click go through StringUtils.isNotEmpty(agent). INVISIBLE keeps the
        // icon's space, so the row layout does not shift.
        final StaffInfo agent = station.getAgent();

        if (StringUtils.isNotEmpty(agent)) {
            holder.phoneIcon.setVisibility(View.VISIBLE);
        } else {
            holder.phoneIcon.setVisibility(View.INVISIBLE);
        }

        // agent is final so this handler, replaced on each bind, dials the agent of the station
        // the row currently shows.
        holder.phoneIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (StringUtils.isNotEmpty(agent)) {
                    SystemUtils.call(context, agent.getPhone());
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views after the one-time lookups, so rebinding a recycled row skips
     * findViewById.
     */
    private class ViewHolder{
        ImageView checkIcon;
        TextView nameView;
        TextView addressView;
        ImageView phoneIcon;
        TextView countView;
    }
}
