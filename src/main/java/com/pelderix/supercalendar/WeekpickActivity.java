/*
 * Lets the user pick weekdays from an eight-row list and returns them to the caller as
 * comma-separated two-letter day codes plus a display label. Each row tap flips that row's
 * checkbox and its slot in the shared selected array. The eighth row copies its state onto the
 * seven weekday rows, and any weekday tap unchecks the eighth row. Save reads selected in weekday
 * order to build rrule and week_selected, then returns both as extras with result code 1002 and
 * finishes.
 */
package com.pelderix.supercalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeekpickActivity extends Activity{
	public String TAG = "WeekpickActivity";
	/**
	 * Eight row labels: indexes 0–6 line up with weeks, and index 7 is the all-days row, so texts
	 * and selected each have one more entry than weeks.
	 */
	String[] texts = {"每周一","每周二","每周三","每周四","每周五","每周六","每周日","每天"};
	String[] weeks = {"MO","TU","WE","TH","FR","SA","SU"};
	/**
	 * Indexed by list position. Slot 7 only records the all-days row's state, because the save
	 * loop reads slots 0–6.
	 */
	boolean[] selected = new boolean[8];
	/**
	 * Built only by the save handler, with a comma after each code; for example Monday plus Friday
	 * gives "MO,FR,".
	 */
	String rrule = "";
	String week_selected = "";
	private TextView save;
	private ImageView back;
	private ListView listView;
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SysApplication.getInstance().addActivity(this);
		
		setContentView(R.layout.activity_weekpick);
		
		// Fills list before the adapter below is created from it.
		initList();
		save = (TextView)findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				// Runs to weeks.length (7), so the all-days row counts only through the weekday
				// slots it set.
				for(int i=0;i<weeks.length;i++){
					if(selected[i])
					{
						rrule += weeks[i]+",";
						week_selected += texts[i]+",";
					}
				}
				Intent intent = new Intent();
				// Drops the trailing comma, so "MO,FR," becomes "MO,FR", and an empty selection
				// sends "".
				intent.putExtra("rrule", rrule.length()>0?rrule.substring(0, rrule.length()-1):"");
				// getWeekText is called before any trimming, because it matches rrule against
				// strings that end in a comma.
				intent.putExtra("week_selected", getWeekText());
				setResult(1002,intent);
				finish();
            }
        });
		back  = (ImageView)findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v){
				finish();
            }
        });
		listView = (ListView) findViewById(R.id.listView);
	    SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.week_item , new String[]{  
                "text" }, new int[] { R.id.weekText });  
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				try {
					TextView item_week = (TextView)v.findViewById(R.id.weekText);
					CheckBox checkBox = (CheckBox)v.findViewById(R.id.checkbox);
	                // Toggle first, then branch on the new checked state.
	                checkBox.setChecked(!checkBox.isChecked());
					if(checkBox.isChecked())
					{
						item_week.setTextColor(getResources().getColor(R.color.appColor));
						selected[position] = true;
					}else{
						item_week.setTextColor(getResources().getColor(R.color.week_item));
						selected[position] = false;
					}
					// The last item ("every day") toggles all weekdays at once
					if(position==7){
						for(int i=0;i<weeks.length;i++)
						{
							selected[i] = selected[position];
							// Child views are the rows on screen only, counted from the first visible one
							v = listView.getChildAt(i - listView.getFirstVisiblePosition());
							// Rows scrolled off screen have no view and are skipped, but their
							// selected slot was already set above.
							if(v == null) continue;
							checkBox = (CheckBox)v.findViewById(R.id.checkbox);
			                checkBox.setChecked(selected[position]);
							item_week = (TextView)v.findViewById(R.id.weekText);
							if(selected[position])
							{
								item_week.setTextColor(getResources().getColor(R.color.appColor));
							}else{
								item_week.setTextColor(getResources().getColor(R.color.week_item));
							};
						}
					}else{
						// Only the all-days checkbox and its colour change here, and selected[7]
						// keeps its value. If that row is off screen, v is null and the catch
						// below absorbs the error.
						v = listView.getChildAt(7 - listView.getFirstVisiblePosition());
						checkBox = (CheckBox)v.findViewById(R.id.checkbox);
		                checkBox.setChecked(false);
						item_week = (TextView)v.findViewById(R.id.weekText);
						item_week.setTextColor(getResources().getColor(R.color.week_item));
					}
					
				} catch (Exception e) {
					// Errors are only printed, so changes made before the failure stay in place.
					e.printStackTrace();
				}
			}
	    });
	}
	
	/**
	 * Adds one map per label under the key "text", which the adapter binds to the weekText view.
	 */
	public void initList()
    {
		for(int i=0;i<texts.length;i++)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("text", texts[i]);
			list.add(map);
		}
    }
	
	/**
	 * Returns "" when nothing was picked. The exact sets Monday–Friday, Saturday–Sunday and all
	 * seven days each get one fixed label. Any other set gets the picked labels joined by commas;
	 * for example Monday plus Wednesday gives both labels with no trailing comma.
	 */
	public String getWeekText(){
		String str = "";
		if(!week_selected.equals("")){
			if(rrule.equals("MO,TU,WE,TH,FR,"))
			{
				str="工作日";
			}else if(rrule.equals("SA,SU,")){
				str="周末";
			}else if(rrule.equals("MO,TU,WE,TH,FR,SA,SU,")){
				str="每天";
			}
			if(str.equals("")){
				str = week_selected.substring(0,week_selected.length()-1);
			}
		}
		return str;
	}

}
