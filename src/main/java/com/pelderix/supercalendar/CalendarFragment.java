/*
 * Shows a paging month calendar, the entries of the day the user clicked, and three columns of
 * news fetched from a server. Five calendar views are built once and pooled, and the page on
 * screen is always addressed as views[currentItem % 5]; those views call back into clickDate,
 * changeDate and onMesureCellHeight. Clicking a day loads that day's rows from the local database
 * into packetsToday, which backs the day list; confirming a long-press deletion removes the row
 * locally, reports it to the server and asks the host activity to refresh all fragments. The root
 * view is inflated once and reused, and news is requested again on resume only when the day number
 * has grown.
 */
package com.pelderix.supercalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelderix.supercalendar.adapter.ListViewAdapter;
import com.pelderix.supercalendar.adapter.NewsAdapter;
import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.entity.Schedule;
import com.pelderix.supercalendar.model.CustomDate;
import com.pelderix.supercalendar.util.CalendarViewBuilder;
import com.pelderix.supercalendar.util.CommonUtil;
import com.pelderix.supercalendar.util.NetApi;
import com.pelderix.supercalendar.util.UserUtil;
import com.pelderix.supercalendar.util.VolleyHandler;
import com.pelderix.supercalendar.view.CustomDatePickerDialog;
import com.pelderix.supercalendar.widget.CalendarView;
import com.pelderix.supercalendar.widget.CalendarViewPagerLisenter;
import com.pelderix.supercalendar.widget.CustomViewPagerAdapter;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the calendar view callbacks so the pooled calendar views can report clicked dates,
 * month changes and their measured cell height back here.
 */
public class CalendarFragment extends Fragment implements CalendarView.CallBack{

    /**
     * Set in onAttach by casting the host activity; used for network checks and to refresh all
     * fragments, so a host of another type leaves it null after the caught cast failure.
     */
    public MainActivity mainActivity;
    public String TAG = "CalendarFragment";
    private ListView listView;
    private ViewPager viewPager;
    private LinearLayout contentPager;  // 填充日历控件用的父层
    private LinearLayout mainLayout;  // 主窗口
    private LinearLayout topLayout; // 顶部今天按钮所在的布局
    private ImageView addImg;
    private ImageView todayImg;
    private LinearLayout newsLayout;  // 填充热点新闻的父层
    private ListView newsListview1;
    private ListView newsListview2;
    private ListView newsListview3;
    private CalendarViewBuilder builder = new CalendarViewBuilder();
    /**
     * Pool of five calendar views created in initView; the visible one is always found as
     * views[viewPager.getCurrentItem() % 5].
     */
    private CalendarView[] views;
    private CustomViewPagerAdapter<CalendarView> viewPagerAdapter;
    public View lineShadow;
    private ListViewAdapter listViewAdapter;
    private CustomDate mClickDate; // 保存点击日期

    private TextView titleText;
    private LinearLayout eventLayout;
    private View rootView;
    /**
     * Set by initView; updateCalendarView does nothing while it is false, because the pager, views
     * and database helper do not exist yet.
     */
    private boolean isCreated;  // 标识fragment是否已经创建
    /**
     * Today as a yyyyMMdd number from the last news request; 0 makes the first onResume fetch
     * news.
     */
    private int dateTag = 0;
    /**
     * Makes sure the calendar container is resized only on the first cell-height report.
     */
    private boolean measured;

    private CommonUtil comUtil;
    private DBManager dbManager;

    /**
     * Entries of the clicked day, type "0" for a single event and any other type for a package;
     * listViewAdapter holds this same list, so it is cleared and refilled in place.
     */
    private List<Packet> packetsToday = new ArrayList<>();
    /**
     * Filled by initNewsList, one list per entry of newsID in order, and each bound to its own
     * NewsAdapter.
     */
    private ArrayList<ArrayMap<String, String>> newsList1 = new ArrayList<>();
    private ArrayList<ArrayMap<String, String>> newsList2 = new ArrayList<>();
    private ArrayList<ArrayMap<String, String>> newsList3 = new ArrayList<>();
    /**
     * Shared query map reused by requestNewsList, the event branch of DelEvent and sendInfo; each
     * of them clears it before filling it.
     */
    private ArrayMap<String, String> param = new ArrayMap<>();
    public String loginFrom = "";
    private NewsAdapter newsAdapter1;
    private NewsAdapter newsAdapter2;
    private NewsAdapter newsAdapter3;
    public Schedule schedule;
    /**
     * Last reported calendar cell height; the container is sized to six of these.
     */
    private int calCellSpace = 0;

    /**
     * Index i fills newsList(i + 1); the ids are also joined for the "grp" query value and read
     * back as keys "grp" + id, so -1 becomes "grp-1".
     */
    private int newsID[] = {-1, 6, 4};  // 热点信息栏目所对应的ID

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.e(TAG, "----------------------onCreateView");
        try {
            // Inflating only once keeps the pager, pooled views and loaded lists when the
            // fragment's view is created again.
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.fragment_calendar, null);
                initView(rootView);
            }
            // A reused rootView can still be attached to the old container; detaching it first
            // avoids the IllegalStateException a view with a parent throws when it is added again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void initView(View rootView) {
        // Resetting to 0 makes the next onResume fetch news for this new view.
        dateTag = 0;
        isCreated = true;
        schedule = new Schedule(getActivity());
        comUtil = new CommonUtil(getActivity());
        dbManager = DBManager.getInstance(getActivity());

        mainLayout = (LinearLayout) rootView.findViewById(R.id.mainLayout);
        contentPager = (LinearLayout) rootView.findViewById(R.id.contentPager);
        eventLayout = (LinearLayout) rootView.findViewById(R.id.eventLayout);
        topLayout = (LinearLayout) rootView.findViewById(R.id.topLayout);
        todayImg = (ImageView) rootView.findViewById(R.id.todayImg);
        todayImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the calendar on the visible page, found by modulo 5, to go back to the
                // current day.
                views[viewPager.getCurrentItem()%5].backToday();
            }
        });
        titleText = (TextView) rootView.findViewById(R.id.title);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomDatePickerDialog dialog = new CustomDatePickerDialog(getActivity(), Calendar.getInstance());
                dialog.addDateListener(new CustomDatePickerDialog.onDateListener() {
                    @Override
                    public void dateFinish(Calendar c) {
                        // Calendar.MONTH is zero-based, so January arrives as 0 and is passed on
                        // as 1.
                        views[viewPager.getCurrentItem()%5].updateDate(new CustomDate(
                                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
                    }
                });
                dialog.show();
            }
        });
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        lineShadow = rootView.findViewById(R.id.lineShadow);

        // Passes this fragment as the callback, so every pooled view reports clicks and
        // measurements here.
        views = builder.createMassCalendarViews(getActivity(), 5, this);

        newsLayout = (LinearLayout) rootView.findViewById(R.id.newsLayout);
        newsListview1 = (ListView) rootView.findViewById(R.id.newsListview1);
        newsListview2 = (ListView) rootView.findViewById(R.id.newsListview2);
        newsListview3 = (ListView) rootView.findViewById(R.id.newsListview3);
        addImg = (ImageView) rootView.findViewById(R.id.add);
        addImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), AddActivity.class);
                // Sends the last clicked date as text; mClickDate is assigned only in clickDate.
                // Request code 1004 is handled by onActivityResult together with the event detail
                // page.
                i.putExtra("date", mClickDate.toString());
                startActivityForResult(i, 1004);
            }
        });

        // The adapter is given packetsToday itself, so notifyDataSetChanged after in-place edits
        // is enough to refresh the list.
        listViewAdapter = new ListViewAdapter(getActivity(), packetsToday);
        listView = (ListView) rootView.findViewById(R.id.listView);
        listView.setAdapter(listViewAdapter);
        newsAdapter1 = new NewsAdapter(getActivity(), newsList1);
        newsListview1.setAdapter(newsAdapter1);
        newsAdapter2 = new NewsAdapter(getActivity(), newsList2);
        newsListview2.setAdapter(newsAdapter2);
        newsAdapter3 = new NewsAdapter(getActivity(), newsList3);
        newsListview3.setAdapter(newsAdapter3);
        // 设置viewpager
        setViewPager();
        initListener();
    }

    public void initListener() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning true consumes the long press, so no item click follows it.
                showDelDialog(position);
                return true;
            }
        });
        // 显示包详细信息或事件详细信息
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                try {
                    // A type "0" entry opens its detail page without a network check; any other
                    // type needs the network first.
                    if (packetsToday.get(position).type.equals("0")) {
                        toDetail(position);
                        // The click is logged with code "0" for an event and "1" for a package.
                        sendInfo(packetsToday.get(position).title, "0"); // 发送点击事件信息
                    }
                    else {
                        // 点击时需判断有无网络
                        if(!mainActivity.netUtil.isNetworkConnected()){
                            comUtil.showNetExceptionToast();
                            return;
                        }
                        toPackDetail(position);
                        sendInfo(packetsToday.get(position).title, "1"); // 发送点击事件信息
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 点击新闻条目跳转到新闻详情页
        newsListview1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // 点击时需判断有无网络
                if(!mainActivity.netUtil.isNetworkConnected()){
                    comUtil.showNetExceptionToast();
                    return;
                }
                Intent intent = new Intent(getActivity(), HotnewsDetailActivity.class);
                intent.putExtra("newsid", newsList1.get(position).get("id"));
                intent.putExtra("news_title", newsList1.get(position).get("title"));
                startActivity(intent);
            }
        });
        newsListview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // 点击时需判断有无网络
                if(!mainActivity.netUtil.isNetworkConnected()){
                    comUtil.showNetExceptionToast();
                    return;
                }
                Intent intent = new Intent(getActivity(), HotnewsDetailActivity.class);
                intent.putExtra("newsid", newsList2.get(position).get("id"));
                intent.putExtra("news_title", newsList2.get(position).get("title"));
                startActivity(intent);
            }
        });
        newsListview3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Opens the third column's item by its id and title; no network check is made
                // before it.
                Intent intent = new Intent(getActivity(), HotnewsDetailActivity.class);
                intent.putExtra("newsid", newsList3.get(position).get("id"));
                intent.putExtra("news_title", newsList3.get(position).get("title"));
                startActivity(intent);
            }
        });
    }

    private void setViewPager() {
        try {
            viewPagerAdapter = new CustomViewPagerAdapter<>(views);
            viewPager.setAdapter(viewPagerAdapter);
            // A large start index leaves many pages to scroll back through; 498 % 5 = 3, so
            // views[3] is the first one shown.
            viewPager.setCurrentItem(498);
            // The listener gets the adapter so it can work with the pooled calendar views as pages
            // change.
            viewPager.setOnPageChangeListener(new CalendarViewPagerLisenter(viewPagerAdapter));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 热点信息
    private void requestNewsList() {
        param.clear();
        // The action code is the MD5 of the current milliseconds joined to the phone number, so
        // each request carries a different value.
        param.put("client_action_code", comUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        param.put("kpi_desc", "news_list");
        param.put("limit", "3"); // 限制获取的条数
        // With the current ids this sends "-1,6,4".
        param.put("grp", getRequestIDString()); // news_id
        String requestURL = comUtil.getURL("http://api.service.example:1336/news/list?", param);
        Log.e(TAG + "--requestURL ", requestURL);
        // 向服务器发送请求
        NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
                // The parsed response is turned back into text and parsed again in initNewsList.
                initNewsList(response.toString());
            }

            @Override
            public void reqError(String error) {
            }
        });
    }

    // 获取热点信息的列表
    private void initNewsList(String result) {
        try {
            // The lists are cleared in place rather than replaced, because each adapter holds its
            // own list object.
            if (newsList1 != null) newsList1.clear();
            if (newsList2 != null) newsList2.clear();
            if (newsList3 != null) newsList3.clear();
            JSONObject jsonObject = new JSONObject(result);
            JSONObject contentObject = jsonObject.getJSONObject("content");
            JSONArray jsonArray;
            for (int i = 0; i < newsID.length; i++) {
                // getJSONArray throws when a group key is missing; the catch below then skips the
                // adapter updates and leaves newsLayout as it was.
                jsonArray = contentObject.getJSONArray("grp" + newsID[i]);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject object = jsonArray.getJSONObject(j);
                    ArrayMap<String, String> arrayMap = new ArrayMap<>();
                    arrayMap.put("id", object.getString("id"));
                    arrayMap.put("title", object.getString("title"));
                    arrayMap.put("URL", object.getString("media"));
                    // i picks the column: 0 goes to the first list, 1 to the second, any later
                    // index to the third.
                    if (i == 0) {
                        newsList1.add(arrayMap);
                    } else if (i == 1) {
                        newsList2.add(arrayMap);
                    } else {
                        newsList3.add(arrayMap);
                    }
                }
            }
            Log.e(TAG, "size------------" + String.valueOf(newsList1.size()));
            newsAdapter1.notifyDataSetChanged();
            newsAdapter2.notifyDataSetChanged();
            newsAdapter3.notifyDataSetChanged();
            // The news area is made visible only after every group parsed.
            newsLayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 删除对话框
    private void showDelDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("确定删除吗？");
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 长按时需判断有无网络
                if(!mainActivity.netUtil.isNetworkConnected()){
                    comUtil.showNetExceptionToast();
                    return;
                }
                // Guards against the day list having been emptied while the dialog was open.
                if (packetsToday.size() == 0)
                    return;
                Packet pk = packetsToday.get(position);
                // Events are removed from the local database by id, packages by packetid.
                if (pk.type.equals("0")) {
                    dbManager.deleteEvent(pk.id);
                } else {
                    dbManager.deletePackage(pk.packetid);
                }
                // The server is told only after the local delete, and then all fragments are
                // refreshed from the database.
                DelEvent(pk);
                mainActivity.updateAllFragment();
            }
        });
        builder.show();
    }

    // 发送删除事件或者删除事件包
    private void DelEvent(final Packet pk) {
        // Events are reported with code "1B" and their packetid sent as "eventid"; packages use
        // code "1A".
        if (pk.type.equals("0")) {
            param.clear();
            param.put("eventid", pk.packetid);
            param.put("client_action_code",
                    comUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
            // The one-argument URLEncoder.encode uses the platform default charset.
            param.put("kpi_desc", URLEncoder.encode(pk.title));
            param.put("kpi_event_code", "1B");

            String requestURL = comUtil.getURL("http://api.service.example:1336/event/del?", param);
            Log.e("DEL - URL", requestURL);
            NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
                @Override
                public void reqSuccess(JSONObject response) {
                    Log.e("删除事件", response.toString());
                    comUtil.showToastShort("删除成功");
                }

                @Override
                public void reqError(String error) {
                }
            });
        } else {
            // This branch uses a new local map, so the shared param field is not touched here.
            ArrayMap<String, String> param = new ArrayMap<>();
            param.put("packetid", pk.packetid);
            param.put("kpi_desc", URLEncoder.encode(pk.title));
            param.put("client_action_code",
                    comUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
            param.put("kpi_event_code", "1A");

            String requestURL = comUtil.getURL("http://api.service.example:1336/packet/unsubscribe?", param);
            Log.e("url", requestURL);
            NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
                @Override
                public void reqSuccess(JSONObject response) {
                    Log.e("删除事件包", response.toString());
                    comUtil.showToastShort("删除事件成功");
                }

                @Override
                public void reqError(String error) {
                }
            });
        }
    }

    // 跳转事件详情页
    private void toDetail(int position) {
        Intent intent = new Intent(getActivity(), EventDetailActivity.class);
        // The stored fields go along as extras; a result carrying "update_data" under code 1004
        // redraws the calendar.
        intent.putExtra("id", packetsToday.get(position).id);
        intent.putExtra("packetid", packetsToday.get(position).packetid);
        intent.putExtra("title", packetsToday.get(position).title);
        intent.putExtra("content", packetsToday.get(position).content);
        intent.putExtra("startDate", packetsToday.get(position).start_date);
        intent.putExtra("startTime", packetsToday.get(position).start_time);
        startActivityForResult(intent, 1004);
    }

    // 跳转到事件包详情页
    private void toPackDetail(int position) {
        Intent intent = new Intent(getActivity(), PacketDetailActivity.class);
        String packetid = packetsToday.get(position).packetid;
        System.out.println(packetid);
        intent.putExtra("packetid", packetid);
        intent.putExtra("title", packetsToday.get(position).title);
        intent.putExtra("fromAc", "main");
        // Request code 1005 with the list position; a result carrying "update_data" refreshes
        // every fragment instead of just this one.
        intent.putExtra("position", position);
        startActivityForResult(intent, 1005);
    }

    // 用户对事件的点击行为日志
    private void sendInfo(String content, String code) {
        param.clear();
        // Builds a tracking URL with the encoded title, the click code, the user id and a fresh
        // action code; the response and errors are both ignored.
        param.put("client_action_code", comUtil.md5(System.currentTimeMillis() + comUtil.getPhoneNum()));
        param.put("kpi_desc", URLEncoder.encode(content));
        param.put("kpi_event_code", code);
        param.put("userid", UserUtil.getId(getActivity()));
        param.put("event","click_event");
        String requestURL = comUtil.getURL("http://api.service.example:1336/tunnel/track?", param);
        Log.e(" click_event ", requestURL);
        // 向服务器发送请求
        NetApi.getInstance().jsonObjectRequest(getActivity(), requestURL, new VolleyHandler.OnNetCallback<JSONObject>() {
            @Override
            public void reqSuccess(JSONObject response) {
            }

            @Override
            public void reqError(String error) {
            }
        });
    }

    @Override
    public void onMesureCellHeight(int cellSpace) {
        // Stored on every call, but the resize is posted only on the first one.
        calCellSpace = cellSpace;
        if(!measured){
            // Posting defers the resize until after layout, so viewPager.getWidth() returns a real
            // width; a cell height of 120 gives a container 720 high for six week rows.
            contentPager.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = contentPager.getLayoutParams();
                    lp.width = viewPager.getWidth();
                    lp.height = calCellSpace * 6;
                    contentPager.setLayoutParams(lp);
                }
            });
            measured = true;
        }
    }

    @Override
    public void clickDate(CustomDate date) { // 显示所点击日期的事件列表
        // Kept so the add button and updateCalendarView know which day to use.
        mClickDate = date;
        packetsToday.clear();
        // The day is queried using the text from date.toComString().
        packetsToday.addAll(dbManager.queryCurrentDayEvent(date.toComString()));
        if (listViewAdapter != null)
            listViewAdapter.notifyDataSetChanged();
        // The event panel is hidden when the clicked day has no entries.
        if (packetsToday.size() > 0) {
            eventLayout.setVisibility(View.VISIBLE);
        } else {
            eventLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void changeDate(CustomDate date) {
        // The title shows year and month joined by "-", with the month taken unpadded from the
        // field.
        titleText.setText(date.year + "-" + date.month);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "-------------------" + resultCode + "-----" + data);
        // Both codes act only when data is non-null and carries "update_data", so a cancelled
        // return with no data changes nothing.
        switch (requestCode) {
            case 1004:
                if(data!=null && data.hasExtra("update_data")){
                    // Results from the add and event detail pages redraw only this fragment.
                    updateCalendarView();
                }
                break;
            case 1005:
                if(data!=null && data.hasExtra("update_data")){
                    // A package detail result can affect other fragments, so the host refreshes
                    // all of them.
                    mainActivity.updateAllFragment();
                }
                break;
        }
    }

    /**
     * 更新日历视图
     */
    public void updateCalendarView() {
        if (isCreated) {
            Log.e(TAG, "--------------updateCalendarView");
            // Reinitialises schedule before only the visible pooled view is invalidated.
            schedule.init();
            views[viewPager.getCurrentItem() % 5].invalidate();
            packetsToday.clear();
            // The day list is queried again for the last clicked day so that deleted or added
            // entries show up.
            packetsToday.addAll(dbManager.queryCurrentDayEvent(mClickDate.toComString()));
            if (listViewAdapter != null)
                listViewAdapter.notifyDataSetChanged();
        }
    }

    // 获取请求的news_id所用到的String
    public String getRequestIDString() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < newsID.length; i++) {
            stringBuilder.append(newsID[i] + ",");
        }
        // This drops the trailing comma, so {-1, 6, 4} gives "-1,6,4," minus the last comma, that
        // is "-1,6,4". newsID must not be empty, or substring(0, -1) throws.
        return stringBuilder.substring(0, stringBuilder.length() - 1); // 返回时要去掉最后字符的","
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.e(TAG, "isVisibleToUser---------------" + isVisibleToUser);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "---------------onStart");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that is not MainActivity throws ClassCastException, which is caught and
            // leaves mainActivity null.
            mainActivity = (MainActivity) activity;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A static flag set outside this fragment is used once: the calendar is refreshed and
            // the flag cleared.
            if (MainActivity.isUpdated) {
                updateCalendarView();
                MainActivity.isUpdated = false;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            // yyyyMMdd read as an int runs from year to day, so a later day always gives a larger
            // number.
            int date = Integer.valueOf(simpleDateFormat.format(new Date()));   // 当天日期
            // News is requested at most once per day for each creation of this view, since
            // initView resets dateTag.
            if (date > dateTag) {
                dateTag = date;
                requestNewsList();  // 获取热点
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
