/*
 * Lists AMap POI search results with a title, a subtitle built from the result's location fields,
 * and a check mark on the selected row. The list starts empty and is replaced whole by setItems,
 * while selectedIndex starts at 0 and changes through setSelectedIndex. Neither setter refreshes
 * the widget, so the owner must call notifyDataSetChanged afterwards for rows to redraw.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.services.core.PoiItem;
import com.yzq.rent.R;

import java.util.ArrayList;
import java.util.List;

//poi 结果列表 适配器
public class PoiResultAdapter extends BaseAdapter {
    /**
     * Starts as an empty list, so getCount returns 0 until setItems supplies results.
     */
    private List<PoiItem> items;
    private Context context;
    private int selectedIndex = 0;

    public PoiResultAdapter(Context context) {
        this.context = context;
        items = new ArrayList<>();
    }

    public void setItems(List<PoiItem> items) {
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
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
        if (convertView == null) {
            // Inflated against the parent with attachToRoot false, so the row gets the parent's
            // layout params without being added to it here.
            convertView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.view_holder_result, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }
        holder.bind(position);
        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView checkView;

        public ViewHolder(View view) {
            titleView = (TextView) view.findViewById(R.id.text_title);
            subtitleView = (TextView) view.findViewById(R.id.text_title_sub);
            checkView = (ImageView) view.findViewById(R.id.image_check);
        }

        public void bind(int position) {
            // A position past the current list size binds nothing, leaving the recycled row's old
            // contents in place.
            if (position < items.size()) {
                PoiItem item = items.get(position);
                titleView.setText(item.getTitle());
                // City name, AdName and snippet are joined with no separator between them.
                subtitleView.setText(item.getCityName() + item.getAdName() + item.getSnippet());
                // INVISIBLE rather than GONE keeps the check mark's space, so titles stay aligned
                // whether a row is selected or not.
                checkView.setVisibility(position == selectedIndex ? View.VISIBLE : View.INVISIBLE);
                // Only the first row hides its subtitle, and only when its POI id is "regeo"; a
                // "regeo" entry at any other position still shows one.
                subtitleView.setVisibility(position == 0 && item.getPoiId().equals("regeo") ? View.GONE : View.VISIBLE);
            }
        }
    }
}
