/*
 * Shows one calendar event whose fields arrive as extras on the launching Intent, and offers edit
 * and delete actions for it. Edit opens AddActivity with the event id under request code 1004, and
 * delete removes the event through DBManager. Both paths finish with result code 1004, so the
 * screen that opened this one sees a single signal for changed data.
 */
package com.pelderix.supercalendar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelderix.supercalendar.db.DBManager;
import com.pelderix.supercalendar.util.CommonUtil;

public class EventDetailActivity extends BaseActivity {

    /**
     * Stays empty unless the intent carries a "title" extra; both edit and delete use it as the
     * event key.
     */
    private String id = "";
    private LinearLayout editLayout,deleteLayout;
    private ImageView back;
    private InputMethodManager manager;
    private TextView titleText;
    private TextView save,selectedWeeks,selectedTv;
    private CommonUtil comUtil;

    private DBManager dbManager;
    /**
     * 主UI创建
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SysApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_event_detail);
        initView();
    }
    /**
     * 初始化控件
     */
    public void initView(){
        dbManager = DBManager.getInstance(EventDetailActivity.this);
        comUtil = new CommonUtil(getApplicationContext());
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleText = (TextView) findViewById(R.id.title);
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        selectedWeeks = (TextView) findViewById(R.id.selectedWeeks);
        selectedTv = (TextView) findViewById(R.id.selectedTime);

        editLayout = (LinearLayout) findViewById(R.id.editLayout);
        deleteLayout = (LinearLayout) findViewById(R.id.deleteLayout);

        Intent data = getIntent();
        // Only the "title" extra decides whether the views are filled, and id, start date, start
        // time and content are then read without their own checks. Start date and start time are
        // joined with no separator before formatting, so the formatter receives one combined
        // string.
        if(data.hasExtra("title")){
            id = data.getStringExtra("id");
            titleText.setText(data.getStringExtra("title"));
            selectedTv.setText(CommonUtil.toDateTimeStrForLocal(data.getStringExtra("startDate") + data.getStringExtra("startTime")));
            selectedWeeks.setText(data.getStringExtra("content"));
            Log.e(TAG, "content--------------"+ data.getStringExtra("content"));
        }

        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(EventDetailActivity.this,AddActivity.class);
                i.putExtra("id",id);
                startActivityForResult(i, 1004);
            }
        });


        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row is deleted synchronously before the result is set, and update_data=true
                // tells the caller to reload rather than trust its cached list.
                dbManager.deleteEvent(id);
                Intent i = new Intent();
                i.putExtra("update_data",true);
                // Uses 1004 on purpose: it matches the code forwarded by onActivityResult after an
                // edit, so callers handle edit and delete the same way.
                setResult(1004,i);
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 编辑保存后（1004）把结果交给日历页刷新列表，详情页关闭
        if (resultCode == 1004) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Depends on manager from initView and on a window currently holding focus, since the token
     * comes from getCurrentFocus().
     */
    private void hideKeyboard() {
        //隐藏键盘
        manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
    }
}
