/*
 * Shows a list of PlatformService entries, each row with an icon taken from the entry's drawable
 * resource id, a title and a content line. Rows are recycled through a ViewHolder kept in the view
 * tag, and each getView call rebinds all three fields, so nothing from an earlier entry survives
 * on a reused row.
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
import com.yzq.rent.model.PlatformService;

import java.util.List;

public class PlatformServiceAdapter extends BaseAdapter{
    private List<PlatformService> items;
    private Context context;
    private LayoutInflater inflater;

    public PlatformServiceAdapter(Context _ctx, List<PlatformService> _items) {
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
        // The position doubles as the item id, so ids follow list order rather than the entries
        // themselves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and child lookups happen only for a new row; a recycled row brings its holder
        // back through getTag.
        if(convertView == null){
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_platform_service, null);
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_service_icon_iv);
            holder.titleView = (TextView) convertView.findViewById(R.id.item_service_title_tv);
            holder.contentView = (TextView) convertView.findViewById(R.id.item_service_content_tv);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        PlatformService item = items.get(position);
        // getIconRes must return an existing drawable resource id, because Resources.getDrawable
        // throws Resources.NotFoundException for an unknown id.
        holder.iconView.setImageDrawable(context.getResources().getDrawable(item.getIconRes()));
        holder.titleView.setText(item.getTitle());
        holder.contentView.setText(item.getContent());

        return convertView;
    }

    private class ViewHolder{
        ImageView iconView;
        TextView titleView;
        TextView contentView;
    }
}
