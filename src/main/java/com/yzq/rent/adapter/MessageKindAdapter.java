/*
 * Shows one row per message kind, with an icon from the item's drawable resource id, a title and a
 * content line. Rows are read from the list given to the constructor, which this adapter cannot
 * swap later, and positions serve as ids.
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

public class MessageKindAdapter extends BaseAdapter {

    private List<MessageItem> items;
    private LayoutInflater inflater;
    private Context context;

    public MessageKindAdapter(Context context, List<MessageItem> items){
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

        MessageHolder holder = null;
        // New rows are inflated and their three views cached in a holder on the row's tag; reused
        // rows skip the lookups.
        if(view == null){
            holder = new MessageHolder();
            view = inflater.inflate(R.layout.item_message_kind, null);
            holder.iconView     = (ImageView) view.findViewById(R.id.item_message_icon_iv);
            holder.titleText    = (TextView) view.findViewById(R.id.item_message_title_tv);
            holder.contentText  = (TextView) view.findViewById(R.id.item_message_content_tv);
            view.setTag(holder);
        }else{
            holder = (MessageHolder) view.getTag();
        }

        MessageItem message = items.get(position);
        // Every field is set on each bind, so a reused row shows nothing left over from its
        // earlier message. The icon id must be a valid drawable resource.
        holder.iconView.setImageDrawable(context.getResources().getDrawable(message.getIcon()));
        holder.titleText.setText(message.getTitle());
        holder.contentText.setText(message.getContent());

        return view;
    }

    private class MessageHolder{
        ImageView iconView;
        TextView titleText, contentText;
    }

}
