/*
 * Shows only titles. It inflates its own news row and skips the parent's holder, while inheriting
 * count, item and id handling from SubscriptionAdapter.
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
 * 热点新闻标题列表
 */
public class NewsAdapter extends SubscriptionAdapter {

    public NewsAdapter(Context context, ArrayList<ArrayMap<String, String>> list) {
        super(context, list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows always have this layout because this adapter inflates no other, so the
        // title view can be looked up on every bind.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cal_news_item, null);
        }
        ((TextView) convertView.findViewById(R.id.cal_news_title)).setText(list.get(position).get("title"));
        return convertView;
    }
}
