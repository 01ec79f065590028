/*
 * Configuration screen for a home-screen widget: three spinners offer a task list (with an extra
 * "all lists" entry first), a sort order and a style. Pressing save stores the three choices in
 * shared preferences under keys made of a prefix plus the widget id, asks WidgetProvider to redraw
 * that widget, returns RESULT_OK and closes. RESULT_CANCELED is set during onCreate, so leaving
 * any other way reports a cancel, and the activity closes at once when the launching intent
 * carries no widget id.
 */
package com.raltaro.gtasksbeta.view;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.raltaro.gtasksbeta.R;
import com.raltaro.gtasksbeta.data.TaskList;
import com.raltaro.gtasksbeta.widgets.WidgetProvider;

public class ConfigureActivity extends Activity implements View.OnClickListener, 
			RadioGroup.OnCheckedChangeListener {
	public static final String TAG = "ConfigureActivity";
	
	public static final String PREFS_NAME = "widget_pref";		
	/**
	 * Each key is a prefix followed by the widget id; widget 42, for example, keeps its list id
	 * under prefix_list_42.
	 */
	public static final String PREF_PREFIX_KEY_LIST = "prefix_list_";
	public static final String PREF_PREFIX_KEY_ORDER = "prefix_order_";
	public static final String PREF_PREFIX_KEY_STYLE = "prefix_style_";
	public static final String PREF_PREFIX_KEY = "prefix_";

    /**
     * Stays invalid unless the launching intent supplies EXTRA_APPWIDGET_ID.
     */
    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    
    private Spinner mList;
    private Spinner mOrderBy;
    private Spinner mStyle;
    
    private long[] mListIds;
    private String[] mListNames;
    
    private Button mSave;
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);		
		setContentView(R.layout.configure);
		
		mOrderBy = (Spinner) findViewById(R.id.order_spinner);
		mList = (Spinner) findViewById(R.id.list_spinner);
		mStyle = (Spinner) findViewById(R.id.style_spinner);
		
		mSave = (Button) findViewById(R.id.conf_save);
		
		setupOrderSpinner();
		setupListSpinner();
		setupStyleSpinner();
		
		mSave.setOnClickListener(this);
		
		mAppWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                mAppWidgetId);
		
		// Set before anything else can end the activity, so backing out without saving reports a
		// cancel that still carries the widget id.
		setConfigureResult(Activity.RESULT_CANCELED);
		
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }		
	}
	
	private void setupOrderSpinner() {
		ArrayAdapter adapter = new ArrayAdapter(this, 
				android.R.layout.simple_spinner_item, getResources().getTextArray(R.array.sortby));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mOrderBy.setAdapter(adapter);
	}
	
	private void setupStyleSpinner() {
		ArrayAdapter adapter = new ArrayAdapter(this, 
				android.R.layout.simple_spinner_item, getResources().getTextArray(R.array.style));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		mStyle.setAdapter(adapter);
	}
	
	private void setupListSpinner() {
		Cursor listCursor = getContentResolver().query(TaskList.TList.CONTENT_URI, null, null, null, null);
		// One slot more than the cursor's rows for the leading "all lists" entry; with 3 lists the
		// arrays have 4 slots and slot 0 holds id -1.
		int count = listCursor.getCount() + 1;
		
		// first entry stands for all lists
		mListIds = new long[count];
		mListIds[0] = -1;
		mListNames = new String[count];
		mListNames[0] = getResources().getString(R.string.widget_config_lists_all);
		
		for (int i = 1; i < count; i++) {
			// The cursor starts before its first row, so the first moveToNext lands on row 0 and
			// slot i takes row i - 1.
			listCursor.moveToNext();
			mListIds[i] = listCursor.getLong(listCursor.getColumnIndex("_id"));
			mListNames[i] = listCursor.getString(listCursor.getColumnIndex("name"));
		}
		listCursor.close();
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mListNames);		
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		
		mList.setAdapter(adapter);
	}
	
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);		
    }	
	
	/**
	 * Spinner positions line up with indexes into ids; null is returned when nothing is selected.
	 */
	private Long getSpinnerSelectedId(Spinner list, long[] ids) {
		int pos = list.getSelectedItemPosition();
		System.out.println("sele pos " + pos);
		return pos == AdapterView.INVALID_POSITION? null : ids[pos];
	}
	
	@Override
	public void onClick(View v) {
		if (v == null) {
			System.out.println("v null");			
        } else {
        	switch (v.getId()) {
        		case R.id.conf_save: {
        			// The Long is unboxed here; -1 stands for the "all lists" entry.
        			long lid = getSpinnerSelectedId(mList, mListIds);
        			// Order and style are saved as positions in the sortby and style arrays, so
        			// reordering those arrays changes what saved values mean.
        			int order = mOrderBy.getSelectedItemPosition();
        			int style = mStyle.getSelectedItemPosition();
        			
        			SharedPreferences.Editor prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        	        System.out.println("[" + mAppWidgetId + "] " + lid + " / " + order);
        	        prefs.putLong(PREF_PREFIX_KEY_LIST + mAppWidgetId, lid);
        	        prefs.putInt(PREF_PREFIX_KEY_ORDER + mAppWidgetId, order);
        	        prefs.putInt(PREF_PREFIX_KEY_STYLE + mAppWidgetId, style);
        	        // commit writes synchronously, so the values are stored before the widget
        	        // update below is triggered.
        	        prefs.commit();

        	        // It is the responsibility of the configuration activity to update the app widget
        	        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        	        WidgetProvider.updateAppWidget(this, appWidgetManager, 
        	                    mAppWidgetId);
        	                    
        	        // Make sure we pass back the original appWidgetId
        	        setConfigureResult(Activity.RESULT_OK);
        	        finish();
        			
        			break;
        		}        		
        	}
        }
	}
	
	/**
	 * The result intent always carries the widget id, which the widget host reads from the result.
	 */
	public void setConfigureResult(int result) {
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
		setResult(result, resultValue);
	}


	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
	}

}
