/*
 * Reuses the subscription row built by SubscriptionAdapter, then shows its label and sets it from
 * the item's message field. "1" gives the news label; any other value, including a missing field,
 * gives the packet label.
 */
package com.pelderix.supercalendar.adapter;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelderix.supercalendar.R;

import java.util.ArrayList;

/**
 * 我的消息列表：事件包（message = 0）和资讯（message = 1），行同我的订阅，另加标签
 */
public class MessageAdapter extends SubscriptionAdapter {

    public MessageAdapter(Context context, ArrayList<ArrayMap<String, String>> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView label = (TextView) view.findViewById(R.id.row_item_label);
        // Set on every bind so that a recycled row always shows the label.
        label.setVisibility(View.VISIBLE);
        label.setText("1".equals(list.get(position).get("message")) ? "资讯" : "事件包");
        return view;
    }
}
