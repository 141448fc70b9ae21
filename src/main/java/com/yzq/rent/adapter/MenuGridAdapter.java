/*
 * Fills a grid with menu cells, each showing an icon taken from the item's drawable resource id
 * and a title. Cells are read from the list passed to the constructor, and this adapter has no
 * method to replace that list later. Ids are positions.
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
import com.yzq.rent.model.MessageItem;

import java.util.List;

public class MenuGridAdapter extends BaseAdapter {

    private List<MessageItem> items;
    private LayoutInflater inflater;
    private Context context;

    public MenuGridAdapter(Context context, List<MessageItem> items){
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

        MenuHolder holder = null;
        // A cell is inflated, and its icon and title views cached in a tagged holder, only when no
        // reusable view is passed in.
        if(view == null){
            holder = new MenuHolder();
            view = inflater.inflate(R.layout.item_menu_grid, null);
            holder.iconView     = (ImageView) view.findViewById(R.id.item_menu_icon_iv);
            holder.titleText    = (TextView) view.findViewById(R.id.item_menu_title_tv);
            view.setTag(holder);
        }else{
            holder = (MenuHolder) view.getTag();
        }

        MessageItem message = items.get(position);
        // getIcon is used as a drawable resource id, so it must name an existing drawable or the
        // resource lookup throws.
        holder.iconView.setImageDrawable(context.getResources().getDrawable(message.getIcon()));
        holder.titleText.setText(message.getTitle());

        return view;
    }

    private class MenuHolder{
        ImageView iconView;
        TextView titleText;
    }

}
