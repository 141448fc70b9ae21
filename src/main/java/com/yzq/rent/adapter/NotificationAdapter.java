/*
 * Binds notifications to rows of title, body and creation date, each shown as the model returns
 * it, with no formatting. The list is held by reference and can be swapped with setItems. Counts,
 * items and rows are all read from the current list, and positions serve as ids.
 */
package com.yzq.rent.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.yzq.rent.R;
import com.yzq.rent.model.Notification;

import java.util.List;

public class NotificationAdapter extends BaseAdapter {

    private List<Notification> items;
    private LayoutInflater inflater;
    private Context context;

    public NotificationAdapter(Context context, List<Notification> items){
        this.inflater   = LayoutInflater.from(context);
        this.items      = items;
        this.context    = context;
    }

    /**
     * Changes only the reference; the list view shows the new entries once it queries the adapter
     * again, such as after notifyDataSetChanged.
     */
    public void setItems(List<Notification> items) {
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

        NotificationHolder holder = null;
        // A row is inflated, and its three text views cached in a tagged holder, only when no
        // reusable row is passed in.
        if(view == null){
            holder = new NotificationHolder();
            view = inflater.inflate(R.layout.item_notification_list, null);
            holder.titleText    = (TextView) view.findViewById(R.id.item_notification_title_tv);
            holder.bodyText     = (TextView) view.findViewById(R.id.item_notification_content_tv);
            holder.dateText     = (TextView) view.findViewById(R.id.item_notification_date_tv);
            view.setTag(holder);
        }else{
            holder = (NotificationHolder) view.getTag();
        }

        Notification notification = items.get(position);
        holder.titleText.setText(notification.getTitle());
        holder.bodyText.setText(notification.getBody());
        holder.dateText.setText(notification.getCreated());

        return view;
    }

    private class NotificationHolder{
        TextView titleText, bodyText, dateText;
    }

}
