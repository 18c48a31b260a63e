/*
 * Shows a map for picking or viewing a location, with the mode chosen by an int type in the
 * launching intent. When the user presses next, the point selected on the map is sent as a reverse
 * geocode request through HttpAccess with tag 4000. The reply comes back as an HTTP feedback
 * broadcast, which MyReceiver handles. On success, broadcastSearchedAddress turns the first result
 * into a bundle sent on ACTION_MAP_SELECTED_FEEDBACK, and then the activity finishes. The two
 * static helpers are also called by LocationActivity, so it can run the same lookup without
 * opening the map.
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
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.quanotra.mitube.components.GMapView;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.interfaces.LocSearch;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.http.HttpAccess;
import com.quanotra.mitube.interfaces.http.HttpParam;
import com.quanotra.mitube.interfaces.http.HttpReturn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LocMapActivity extends BaseActivity {

	/**
	 * Bundle keys for the feedback broadcast built in broadcastSearchedAddress; receivers read the
	 * city, country, address and coordinates under these names.
	 */
	public static final String SECTION_SELECTED_CITY	= "SECTION_SELECTED_CITY";
	public static final String SECTION_SELECTED_COUNTRY	= "SECTION_SELECTED_COUNTRY";
	public static final String SECTION_SELECTED_ADDRESS	= "SECTION_SELECTED_ADDRESS";
	public static final String SECTION_SELECTED_LONGITUDE	= "SECTION_SELECTED_LONGITUDE";
	public static final String SECTION_SELECTED_LATITUDE	= "SECTION_SELECTED_LATITUDE";
	/**
	 * True only when the geocode JSON yielded at least one result; when false, the other keys hold
	 * empty strings and zero coordinates.
	 */
	public static final String SECTION_HAVE_SELECTED_DATA	= "SECTION_HAVE_SELECTED_DATA";
	
	public static final String ACTION_MAP_SELECTED_FEEDBACK = "com.quanotra.mitube.mapselectedfeedback";
	
	MTActionBar actionBar;
	private GMapView mapView;
	private MyReceiver myReceiver;
	/**
	 * Shown while a geocode request runs and dismissed by the receiver; next() dismisses any
	 * earlier one first, so only one dialog is open at a time.
	 */
	ProgressDialog waitingDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_loc_map);
		
		Intent intent = getIntent();
		// The screen finishes only when all three extras are missing; if any one is present, the
		// others fall back to the defaults below (type 1, coordinates 0).
		if (!intent.hasExtra("PARAM_TYPE") && !intent.hasExtra("PARAM_LOC_LONG") && !intent.hasExtra("PARAM_LOC_LAT"))
			finish();
		int pType=intent.getIntExtra("PARAM_TYPE", 1);
		double selectLong=intent.getDoubleExtra("PARAM_LOC_LONG", 0);
		double selectLat=intent.getDoubleExtra("PARAM_LOC_LAT", 0);
				
		actionBar = (MTActionBar)findViewById(R.id.actionBar);
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BC_HTTP_DOWNLOAD_FEEDBACK");
		// HttpAccess results come back as this broadcast rather than by callback, so the receiver
		// must be registered before next() can start a request.
		Public.registerAppReceiver(this, myReceiver, filter);
		
		mapView = (GMapView)findViewById(R.id.viewMap);
		
		// When the stored GPS service setting reads 0, the map's my-location layer is turned off.
		if (Public.getDataMgr(this).loadGPSServiceSetting(0)==0) {
			mapView.setMyLocationEnabled(false);
		}
		
		// Types 0 and 1 show a next button (fourth visibility flag true) that starts the reverse
		// geocode; type 2 hides it, so no lookup can start from that mode.
		switch(pType) {
		case 0:
			// Show the given location with a selectable marker
			actionBar.setButtonsVisible(true, false, false, true);
			actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocMapActivity.this.back();
				}
			}, getString(R.string.action_name_search_location));
			actionBar.setRightButton3Action(R.drawable.actionbar_button_style_next, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocMapActivity.this.next();
				}
			});
			// Centres on the passed point at zoom level 16 and marks it, so next() works at once
			// without the user tapping the map.
			mapView.setCamera(selectLat, selectLong, 16);
			mapView.setSelectMark(selectLat, selectLong, "");
			break;
		case 1:
			// Start at the user's current location
			actionBar.setButtonsVisible(true, false, false, true);
			actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocMapActivity.this.back();
				}
			}, getString(R.string.action_name_search_location));
			actionBar.setRightButton3Action(R.drawable.actionbar_button_style_next, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocMapActivity.this.next();
				}
			});
			mapView.setAutoMyLocation(16);
			break;
		case 2:
			// View only: the location cannot be changed
			actionBar.setButtonsVisible(true, false, false, false);
			actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					LocMapActivity.this.back();
				}
			}, getString(R.string.action_name_search_location));
			
			mapView.setCamera(selectLat, selectLong, 16);
			mapView.setSelectMark(selectLat, selectLong, "");
			// With selection disabled, the hint about choosing a point is hidden as well.
			mapView.disableMapSelect();
			
			TextView textHint=(TextView)findViewById(R.id.textHint);
			if (textHint!=null)
				textHint.setVisibility(View.GONE);
			
			break;
		default:
			finish();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; after this, a reply to a request still running
		// is not delivered to this screen.
		unregisterReceiver(myReceiver);
		super.onDestroy();
	}
	
	/**
	 * Launch helper; pType must be 0, 1 or 2 as handled in onCreate, and any other value closes
	 * the screen at once.
	 */
	public static void startLocMapActivity(Context context, int pType, double selectLat, double selectLong) {
		Intent intent = new Intent(context, LocMapActivity.class);
		intent.putExtra("PARAM_TYPE", pType);
		intent.putExtra("PARAM_LOC_LAT", selectLat);
		intent.putExtra("PARAM_LOC_LONG", selectLong);
		context.startActivity(intent);
	}
	
	private void back() {
		finish();
	}
	
	private void next() {
		// selectPoint is null until a point is chosen, and then pressing next does nothing.
		LatLng latlng = mapView.selectPoint;
		if (latlng != null) {
			if (waitingDialog != null)
				waitingDialog.dismiss();
			waitingDialog = ProgressDialog.show(this, "", getString(R.string.loading), true);
			startSearchCoordinateTask(this, latlng.latitude, latlng.longitude);
		}
	}

	/**
	 * Parses the geocode reply and reports only the entry at key 0. A null parse result is
	 * replaced by an empty map, so even an unusable reply still broadcasts, with
	 * SECTION_HAVE_SELECTED_DATA false.
	 */
	public static void broadcastSearchedAddress(Context context, String jsonData) {
		Map<Integer, LocSearch> locations = LocSearch.getResultByJson(jsonData);
		if (locations == null) {
			locations = new HashMap<Integer, LocSearch>();
			locations.clear();
		}
		
		Bundle bundle = new Bundle();
		bundle.putBoolean(SECTION_HAVE_SELECTED_DATA, locations.size() > 0);
		
		if (locations.size() <= 0) {
			bundle.putString(SECTION_SELECTED_CITY, "");
			bundle.putString(SECTION_SELECTED_COUNTRY, "");
			bundle.putString(SECTION_SELECTED_ADDRESS, "");
			bundle.putDouble(SECTION_SELECTED_LONGITUDE, 0);
			bundle.putDouble(SECTION_SELECTED_LATITUDE, 0);
		}
		else {
			// Key 0 is taken as the match, and any further results are dropped.
			bundle.putString(SECTION_SELECTED_CITY, locations.get(0).cityName);
			bundle.putString(SECTION_SELECTED_COUNTRY, locations.get(0).countryName);
			bundle.putString(SECTION_SELECTED_ADDRESS, locations.get(0).formatAddress);
			bundle.putDouble(SECTION_SELECTED_LONGITUDE, locations.get(0).coordinate.longitude);
			bundle.putDouble(SECTION_SELECTED_LATITUDE, locations.get(0).coordinate.latitude);
		}
		
		Intent intent = new Intent(ACTION_MAP_SELECTED_FEEDBACK);
		intent.putExtras(bundle);
		context.sendBroadcast(intent);
	}

	/**
	 * Static so that LocationActivity can reuse it. For lat 22.5 and lng 114.1, the query becomes
	 * "latlng=22.5,114.1&sensor=true", which replaces {parameters}. Each number is encoded
	 * separately, so the comma between them stays literal.
	 */
	public static void startSearchCoordinateTask(Context context, Double dLat, Double dLng) {
		String strLat = Double.toString(dLat);
		String strLng = Double.toString(dLng);
		String paramStr = "";
		try {
			// Every Java platform must support UTF-8, so this catch is not expected to run; if it
			// did, no request would be sent.
			paramStr = "latlng=" + URLEncoder.encode(strLat,"utf-8") + "," + URLEncoder.encode(strLng,"utf-8") + "&sensor=true";
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		String urlString = "https://maps.googleapis.com/maps/api/geocode/json?{parameters}";
		urlString = urlString.replace("{parameters}", paramStr);
		
		
		HttpParam.HttpSubParam param = new HttpParam.HttpSubParam();
		param.url = urlString;
		param.cacheName = "";
		// A single HttpParam carrying one sub-request; its list is cleared first so it holds
		// exactly this URL.
		HttpParam[] params = {new HttpParam()};
		params[0].params.clear();
		params[0].params.add(param);
		
		HttpAccess ha = new HttpAccess();
		ha.setContext(context);
		// The tag is how the receivers pick this request's reply out of all HTTP feedback
		// broadcasts.
		final int TASK_TAG = 4000;
		ha.setTag(TASK_TAG);
		ha.execute(params);
		
	}
	
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null || !action.equals("BC_HTTP_DOWNLOAD_FEEDBACK"))
				return;

			Bundle bundle = intent.getExtras();
			if (bundle == null || bundle.isEmpty())
				return;
			
			// The tag and outcome are read from the extras that HttpAccess broadcasts, using these
			// exact key names.
			int tag = bundle.getInt("SECTION_HTTP_ACCESS_TAG");
			HttpReturn result = new HttpReturn(false, "");
			result.result = bundle.getBoolean("SECTION_HTT_ACCESS_SUCCESSFUL");
			result.returnString = bundle.getString("SECTION_HTTP_ACCESS_DATA");
			
			// Replies to other requests are ignored without touching the waiting dialog.
			if (tag != 4000)
				return;
			
			if (waitingDialog != null)
				waitingDialog.dismiss();
			
			// On failure or missing data, a toast is shown and the map stays open, so the user can
			// press next again.
			if (!result.result || result.returnString == null) {
				Public.ToastLong(LocMapActivity.this, getString(R.string.error_http_de_geo_coding));
				return;
			}
		
			switch(tag) {
				case 4000:
					// After broadcasting the address, the map screen closes, and whoever listens
					// on ACTION_MAP_SELECTED_FEEDBACK takes the result from there.
					broadcastSearchedAddress(LocMapActivity.this, result.returnString);
					finish();
					break;
			}
		}
		
	}
}
