/*
 * Lets the user search places by text. The query goes to a place text search through HttpAccess
 * with tag 3000, and the JSON reply fills a two-line list of names and addresses. Tapping a row
 * opens LocMapActivity in type 0 at that place and finishes this screen. When Play services are
 * unavailable, it instead runs LocMapActivity's reverse geocode (tag 4000) directly. Both replies
 * arrive at MyReceiver as HTTP feedback broadcasts, and the resolved address is reported through
 * LocMapActivity.broadcastSearchedAddress.
 */
package com.quanotra.mitube;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.LocSearch;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.http.HttpAccess;
import com.quanotra.mitube.interfaces.http.HttpParam;
import com.quanotra.mitube.interfaces.http.HttpReturn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationActivity extends BaseActivity {
	
	MTActionBar actionBar;
	/**
	 * Parsed results of the latest search, keyed by position; null until the first reply, and
	 * replaced by each new one.
	 */
	private Map<Integer, LocSearch> locations=null;
	private ListView listSearch;
	private ImageButton buttonSearch;
	private EditText editSearch;
	
	private MyReceiver locSearchReceiver;
	/**
	 * Shared by the search request and the geocode request; each new request dismisses the
	 * previous dialog first.
	 */
	ProgressDialog waitingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_location);
		
		actionBar = (MTActionBar)findViewById(R.id.actionBar);
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LocationActivity.this.back();
			}
		}, getString(R.string.action_name_search_location));
		
		editSearch=(EditText)findViewById(R.id.editSearch);
		buttonSearch=(ImageButton)findViewById(R.id.buttonSearch);
		listSearch=(ListView)findViewById(R.id.listSearchResult);
		
		Intent intent = getIntent();
		if (!intent.hasExtra("PARAM_SEARCH_STRING"))
			finish();
		String searchStr=intent.getStringExtra("PARAM_SEARCH_STRING");	
		editSearch.setText(searchStr);
		// Selecting the passed text means typing replaces it.
		editSearch.selectAll();
		editSearch.requestFocus();
			
		locSearchReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BC_HTTP_DOWNLOAD_FEEDBACK");
		// Search replies arrive only as broadcasts, so the receiver is registered before the
		// search button is wired up.
		Public.registerAppReceiver(this, locSearchReceiver, filter);
		
		setSearchButton();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(locSearchReceiver);
		super.onDestroy();
	}
	
	public static void startLocationActivity(Context context, String searchStr) {
		Intent intent = new Intent(context, LocationActivity.class);
		intent.putExtra("PARAM_SEARCH_STRING", searchStr);
		context.startActivity(intent);
	}
	
	private void back() {
		finish();
	}
	
	private void setSearchButton() {
		buttonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The query is trimmed, so blank or whitespace-only input starts no search.
				String searchStr=editSearch.getText().toString().trim();
				if (!searchStr.equals(""))
					startSearchTask(searchStr);
			}
		});
	}
	
	/**
	 * For the address "coffee shop", URLEncoder gives "query=coffee+shop&sensor=true&key="
	 * followed by the key from the string resource. The searching dialog is then shown, and the
	 * request is sent with tag 3000.
	 */
	private void startSearchTask(String address) {
		String paramStr = "";
		try {
			paramStr = "query=" + URLEncoder.encode(address,"utf-8") + "&sensor=true&key="+getString(R.string.google_static_map_api_key);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		String urlString = "https://maps.googleapis.com/maps/api/place/textsearch/json?{parameters}";
		urlString = urlString.replace("{parameters}", paramStr);
		
		if (waitingDialog != null)
			waitingDialog.dismiss();
		waitingDialog = ProgressDialog.show(this, "", getString(R.string.searching), true);
		
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		param.url = urlString;
		param.cacheName = "";
		HttpParam[] params = {new HttpParam()};
		params[0].params.clear();
		params[0].params.add(param);
		
		HttpAccess ha = new HttpAccess();
		ha.setContext(this);
		final int TASK_TAG = 3000;
		ha.setTag(TASK_TAG);
		ha.execute(params);
	}
	
	private void listResultByJson(String jsonData) {
		if (locations != null)
			locations.clear();
		// A null parse result becomes an empty map, so an unusable reply shows an empty list.
		locations = LocSearch.getPlaceByJson(jsonData);
		if (locations == null) {
			locations = new HashMap<Integer, LocSearch>();
			locations.clear();
		}
			
		List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
		// Holds the LocSearch objects in the same order as the list rows, so a tapped position
		// maps to the right place even when entries were skipped.
		final List<LocSearch> shown = new ArrayList<LocSearch>();
		// Reads keys 0 to size-1 in order; entries with a null or empty name or address are
		// skipped, so the list can have fewer rows than locations.
		for (int i = 0 ; i < locations.size() ; i++) {
			LocSearch location = locations.get(i);
			String placeName = location.placeName;
			if (placeName == null)
				placeName = "";
			
			String address = location.formatAddress;
			if (address == null)
				address = "";

			if (placeName.equals("") || address.equals(""))
				continue;
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("name", placeName);
			map.put("address", address);
			mList.add(map);
			shown.add(location);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, mList, android.R.layout.simple_list_item_2,
			new String[] {"name", "address"},
			new int[] { android.R.id.text1, android.R.id.text2 });
		listSearch.setAdapter(adapter);
		
		listSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (locations == null || position >= locations.size())
						return;
				LocSearch loc = shown.get(position);
				
				// Without Play services the map cannot be shown, so resolve the address directly
				if (!Public.playServiceIsAvailable(LocationActivity.this)) {
					if (waitingDialog != null)
						waitingDialog.dismiss();
					waitingDialog = ProgressDialog.show(LocationActivity.this, "", getString(R.string.loading), true);
					LocMapActivity.startSearchCoordinateTask(LocationActivity.this, loc.coordinate.latitude, loc.coordinate.longitude);
				}
				else {
					// Type 0 shows this point with a selectable marker; the map screen then
					// performs the geocode and broadcast after this activity has finished.
					LocMapActivity.startLocMapActivity(LocationActivity.this, 0, loc.coordinate.latitude, loc.coordinate.longitude);
					finish();
				}
			}
		});
	}
	
	/**
	 * Handles search replies (tag 3000) and direct geocode replies (tag 4000); any other tag is
	 * ignored.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null || !action.equals("BC_HTTP_DOWNLOAD_FEEDBACK"))
				return;

			Bundle bundle = intent.getExtras();
			if (bundle == null || bundle.isEmpty())
				return;
			
			int tag = bundle.getInt("SECTION_HTTP_ACCESS_TAG");
			HttpReturn result = new HttpReturn(false, "");
			result.result = bundle.getBoolean("SECTION_HTT_ACCESS_SUCCESSFUL");
			result.returnString = bundle.getString("SECTION_HTTP_ACCESS_DATA");
			
			if (tag != 3000 && tag != 4000)
				return;
			
			// With Play services, geocoding results are handled by LocMapActivity
			if (Public.playServiceIsAvailable(LocationActivity.this)) {
				if (tag == 4000)
					return;
			}
			
			if (waitingDialog != null)
				waitingDialog.dismiss();
			
			// The dialog is already dismissed, so a failure leaves only the toast and the current
			// list unchanged.
			if (!result.result || result.returnString == null) {
				Public.ToastLong(LocationActivity.this, getString(R.string.error_http_geo_coding));
				return;
			}
		
			switch(tag) {
				case 3000:
					listResultByJson(result.returnString);
					break;
				case 4000:
					// Without Play services, the geocode result is broadcast from here the same
					// way the map screen would do it, and then the search screen closes.
					LocMapActivity.broadcastSearchedAddress(LocationActivity.this, result.returnString);
					finish();
					break;
			}
		}
		
	}
}
