/*
 * Base list adapter for rows described by string maps. getView binds the keys cover, title,
 * subtitle and createdAt into a recycled packet row. Subclasses share the protected inflater and
 * list: MessageAdapter extends this row, while FindItemAdapter and NewsAdapter replace getView
 * with their own layouts. The list is held by reference rather than copied, so callers and
 * handlers that edit it change what the next bind shows.
 */
package com.pelderix.supercalendar.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderix.supercalendar.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 我的订阅列表
 */
public class SubscriptionAdapter extends BaseAdapter {
    /**
     * Protected so that subclasses inflate their own layouts with the same context.
     */
    protected LayoutInflater inflater;
    protected ArrayList<ArrayMap<String, String>> list;

    public SubscriptionAdapter(Context context, ArrayList<ArrayMap<String, String>> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A convertView passed in must come from this layout, because its tag is cast to this
        // holder. That is why subclasses with other layouts replace getView completely.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.packet_row_item, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.row_item_cover);
            holder.title = (TextView) convertView.findViewById(R.id.row_item_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.row_item_subtitle);
            holder.time = (TextView) convertView.findViewById(R.id.row_item_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ArrayMap<String, String> map = list.get(position);
        ImageLoader.getInstance().displayImage(map.get("cover"), holder.cover);
        holder.title.setText(map.get("title"));
        holder.subtitle.setText(map.get("subtitle"));
        // createdAt is shown exactly as stored, without any formatting.
        holder.time.setText(map.get("createdAt"));
        return convertView;
    }

    static class ViewHolder {
        ImageView cover;
        TextView title, subtitle, time;
    }
}
