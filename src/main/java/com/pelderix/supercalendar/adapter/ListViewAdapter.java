/*
 * Lists one day's events from a list of Packet objects, using one recycled row per event that
 * shows title, local start time and content. The list is held by reference, so edits the caller
 * makes to it appear the next time rows are bound.
 */
package com.pelderix.supercalendar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelderix.supercalendar.Packet;
import com.pelderix.supercalendar.R;
import com.pelderix.supercalendar.util.CommonUtil;

import java.util.List;

/**
 * 当天事件列表
 */
public class ListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Packet> list;

    public ListViewAdapter(Context context, List<Packet> list) {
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The holder is stored in the view's tag, so child lookups happen only when a row is first
        // inflated.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.cal_event_item, null);
            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.cal_event_title);
            holder.time = (TextView) convertView.findViewById(R.id.cal_event_time);
            holder.repeat = (TextView) convertView.findViewById(R.id.cal_event_repeat);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Packet packet = list.get(position);
        holder.title.setText(packet.title);
        // 存的是 0 时区的 yyyyMMdd + HHmmss，只显示本地的 HH:mm
        holder.time.setText(CommonUtil.toDateTimeStrForLocal(packet.start_date + packet.start_time).substring(11));
        // The field named repeat shows the packet's content text.
        holder.repeat.setText(packet.content);
        return convertView;
    }

    static class ViewHolder {
        TextView title, time, repeat;
    }
}
