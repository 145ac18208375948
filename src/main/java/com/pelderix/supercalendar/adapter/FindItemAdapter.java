/*
 * Renders rows of the discovery list from the same list of string maps that SubscriptionAdapter
 * uses, but with its own row layout: cover, title, subtitle, subscriber count and a subscribe
 * button. The button does no work itself. It packs the row's id, title, issub flag and position
 * into a message with what 1003 and sends it to the handler supplied by the owning screen, which
 * decides what happens and may edit the shared list.
 */
package com.pelderix.supercalendar.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelderix.supercalendar.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * 发现列表：事件包封面、标题、订阅数和订阅按钮
 */
public class FindItemAdapter extends SubscriptionAdapter {
    /**
     * Receives the subscribe-button messages, so it must be non-null before any button is tapped.
     */
    private Handler handler;

    public FindItemAdapter(Context context, ArrayList<ArrayMap<String, String>> list, Handler handler) {
        super(context, list);
        this.handler = handler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled through a holder kept in the view's tag, so each row view inflates and
        // looks up its children only once.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.find_packet_item, null);
            holder = new ViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.find_item_cover);
            holder.title = (TextView) convertView.findViewById(R.id.find_item_title);
            holder.subtitle = (TextView) convertView.findViewById(R.id.find_item_subtitle);
            holder.subscribe = (TextView) convertView.findViewById(R.id.find_item_subscribe);
            holder.add = (ImageView) convertView.findViewById(R.id.find_item_add);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ArrayMap<String, String> map = list.get(position);
        ImageLoader.getInstance().displayImage(map.get("cover"), holder.cover);
        holder.title.setText(map.get("title"));
        holder.subtitle.setText(map.get("subtitle"));
        holder.subscribe.setText(map.get("subscribe") + "人订阅");
        // Only the exact string "1" counts as subscribed. Any other value, including a missing
        // key, shows the red add icon.
        holder.add.setImageResource("1".equals(map.get("issub")) ? R.drawable.add_right : R.drawable.add_red);
        // 订阅按钮：交给列表所在页面处理（what = 1003）
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("id", map.get("id"));
                data.putString("title", map.get("title"));
                data.putString("issubscribed", map.get("issub"));
                // The position lets the handler find the row in the shared list. The listener is
                // replaced on every bind, so a recycled row always reports its current position.
                data.putInt("position", position);
                // obtainMessage ties the message to this handler, so sendMessage delivers it on
                // that handler's thread.
                Message msg = handler.obtainMessage(1003);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        });
        return convertView;
    }

    static class ViewHolder {
        ImageView cover, add;
        TextView title, subtitle, subscribe;
    }
}
