/*
 * Hosts a sliding-menu screen whose whole content view is swapped among wants and shares lists,
 * nearby maps, notifications, settings, login and profile pages by switchUIStyle, keyed by the
 * UI_INDEX constants. onCreate sets up the shared helpers (image loader, location manager,
 * download receiver, FNSet) and, when MainListUtils.enableSocial() holds, the popup menus and
 * first content. The static wla field lets helper classes and listeners reach the running
 * instance. currentUIIndex and currentMenuIndex record the page on screen and decide which adapter
 * receives each activity result. MainListUtils.layout_list acts as a stack of views whose top tag
 * drives back-key handling in onKeyUp and orientation in onResume.
 */
package com.quanotra.mitube;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLongClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.quanotra.mitube.components.ActionBarMenu;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTListView;
import com.quanotra.mitube.zenlavik.FNSet;
import com.quanotra.mitube.zenlavik.FileListView;
import com.quanotra.mitube.zenlavik.FolderListView;
import com.quanotra.mitube.zenlavik.PhotoPlayView;
import com.quanotra.mitube.zenlavik.TransferView;
import com.quanotra.mitube.zenlavik.VideoPlayView;
import com.quanotra.mitube.interfaces.HttpDataExchangeLite;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.MyLocationManagement;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.objects.Share;
import com.quanotra.mitube.objects.Want;
import com.quanotra.mitube.ui.LoginAdapter;
import com.quanotra.mitube.ui.MainListUtils;
import com.quanotra.mitube.ui.MainListUtils.HttpDownloadReceiver;
import com.quanotra.mitube.ui.NotificationListAdapter;
import com.quanotra.mitube.ui.PopupScreenUtility;
import com.quanotra.mitube.ui.ProfileAdapter;
import com.quanotra.mitube.ui.SMenuListFragment;
import com.quanotra.mitube.ui.SMenuListFragment.MenuItem;
import com.quanotra.mitube.ui.SettingsAdapter;
import com.quanotra.mitube.ui.SharesListAdapter;
import com.quanotra.mitube.ui.WantsListAdapter;

import java.util.ArrayList;

public class MainListActivity extends SlidingFragmentActivity {
	/**
	 * Set to the newest instance in onCreate; helper code and the listeners below reach the
	 * activity through it rather than through a passed reference.
	 */
	public static MainListActivity wla;
	private Bundle savedInstanceState;
	private HttpDownloadReceiver downloadReceiver;
	/**
	 * Both content-type fields start at 10, the same value onCreate passes to
	 * MainListUtils.switchContentType when the network is available.
	 */
	public int oldContentType = 10;
	public int currentContentType = 10;
	/**
	 * switchUIStyle sets 0 for login and profile, 2 for shares, 3 for wants, 4 for notifications
	 * and 5 for settings; onCreate sets 1, the only value for which onResume and onKeyUp consult
	 * layout_list.
	 */
	public int currentMenuIndex = 0;
	/**
	 * Holds the last index passed to switchUIStyle; login-related activity results reach
	 * loginAdapter only while it equals UI_INDEX_LOGIN.
	 */
	public int currentUIIndex = 0;
	/**
	 * Set by loginControl; onPause and onDestroy forward to loginAdapter only while this is true,
	 * whereas onResume forwards whenever loginAdapter exists.
	 */
	public boolean isLoginPage = true;
	public LoginAdapter loginAdapter = null;
	public ProfileAdapter profileAdapter = null;
	public WantsListAdapter wantsListAdapter = null;
	public SharesListAdapter sharesListAdapter = null;
	public NotificationListAdapter notificationListAdapter = null;
	public SettingsAdapter settingsAdapter = null;
	public MTActionBar actionBar;
	public SMenuListFragment menuListFragment;
	public ActionBarMenu newWantMenu, switchWantTypeMenu, switchShareTypeMenu;
	public ArrayList<MenuItem> menuListItems = new ArrayList<MenuItem>();
	/**
	 * Created in onCreate and handed every activity result before the request-code switch runs.
	 */
	public CallbackManager callbackManager = null;
	/**
	 * The marker and long-click listeners are rebuilt each time a map page is readied;
	 * mapClickListener is built once and reused by both maps.
	 */
	private OnMarkerClickListener markerClickListener = null;
	private OnMapClickListener mapClickListener = null;
	private OnMapLongClickListener mapLongClickListener = null;
	/**
	 * Request codes for startActivityForResult, matched again in onActivityResult.
	 */
	public final static int _LOAD_AGREEMENT_PAGE = 100;
	public final static int AR_CALL_REGISTER = 200;
	public final static int _LOAD_WIFI_SETTING = 300;

	public static final int CODE_TAKE_PHOTO = 600;
	public static final int CODE_CROP_PHOTO = 601;
	public static final int CODE_SELECT_PHOTO = 602;
	public static final int CODE_ACCOUNT_PICKER = 603;

	/**
	 * Values 3 to 5 have no constant; any index without its own case in switchUIStyle falls to the
	 * default branch, which builds the wants list.
	 */
	public final static int UI_INDEX_WANTS_HOT = 0;
	public final static int UI_INDEX_WANTS_LATEST = 1;
	public final static int UI_INDEX_WANTS_NEARBY = 2;
	public final static int UI_INDEX_SHARES_HOT = 6;
	public final static int UI_INDEX_SHARES_LATEST = 7;
	public final static int UI_INDEX_SHARES_NEARBY = 8;
	public final static int UI_INDEX_NOTIFICATION = 9;
	public final static int UI_INDEX_SETTINGS = 10;
	public final static int UI_INDEX_LOGIN = 11;
	public final static int UI_INDEX_PROFILE = 12;

	/**
	 * Static so other classes can read it; written only by checkPermission, and always true below
	 * API 23 where storage access is granted at install.
	 */
	public static boolean hasStoragePermission = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so readyNearbyWantsMap and readyNearbySharesMap can pass the same bundle to
		// MapView.onCreate when a map page is opened later.
		this.savedInstanceState = savedInstanceState;
		wla = this; // set the apk Context to static context

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Window features must be requested before any content is added, so this has to precede
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		callbackManager = CallbackManager.Factory.create();

		// Starts on the settings layout with its action bar; switchUIStyle later replaces both
		// when another page is chosen.
		setContentView(R.layout.activity_settings);
		actionBar = MainListUtils.createStandardSettingsActionBar();

		FNSet.model_name = getString(R.string.string_device_name);
		ImgLoaderMgr.initImageLoader(this);

		// Set before the sliding menu is built and refreshed; value 1 also turns on the
		// layout_list handling in onResume and onKeyUp.
		currentMenuIndex = 1;
		menuListFragment = MainListUtils.initSlidingMenu(savedInstanceState);

		MainListUtils.refreshSlidingMenu();

		Public.setMyLocMgr(this, new MyLocationManagement(this));// start
																	// location
																	// service

		downloadReceiver = new HttpDownloadReceiver();
		// Registered through Public but released in onDestroy with the activity's own
		// unregisterReceiver, so the two must refer to this activity.
		Public.registerAppReceiver(this, downloadReceiver, MainListUtils.wantPageIntentFilter());

		// The popup menus, GPS check and first content load happen only when social features are
		// enabled; otherwise the menus stay null and onDestroy skips them.
		if (MainListUtils.enableSocial()) {
			Public.confirmGpsService(this);
			newWantMenu = PopupScreenUtility.createNewWantMenu(this);
			switchWantTypeMenu = MainListUtils.createSwitchStandardWantMenu();
			switchShareTypeMenu = MainListUtils.createSwitchStandardShareMenu();

			if (Utils.isNetWorkAvailable())
				MainListUtils.switchContentType(10);
			if (Public.getAccount(this).isLogin())
				MainListUtils.checkCountrySetting();
		}

		// A stored first-launch value of 1 opens the tutorial on top of this activity.
		if (Public.getDataMgr(this).loadIsFirstLaunch() == 1) {
			Intent intent = new Intent(this, TutorialActivity.class);
			startActivity(intent);
		}
		// The stack starts empty for each new instance before FNSet is created and begins adding
		// views.
		MainListUtils.layout_list = new ArrayList<Object[]>();
		new FNSet(this);// init
		FNSet.registerReceiver();
		FNSet.clickMediaFolder();

		// set the start-up page
		if (getIntent() != null)
			if (getIntent().getBooleanExtra("INTENT_TAG_LAUNCH_NEW_NOTIFICATION_PAGE", false)) {
				MainListUtils.switchContentType(210);
			}
	}

	/**
	 * Checks each listed permission, showing a toast for any missing one and asking for it only
	 * when bRequestPermission is true; the static flag ends up reflecting the last permission in
	 * the array, which here holds a single entry.
	 */
	public void checkPermission(boolean bRequestPermission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// API 23 later.
			final int REQUEST_CODE_CONTACT = 101;
			String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };

			for (String str : permissions) {
				if (MainListActivity.this.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
					Toast.makeText(this, "Please accept permission!", Toast.LENGTH_SHORT).show();
					if (bRequestPermission)
						requestPermissions(permissions, REQUEST_CODE_CONTACT);
					hasStoragePermission = false;
				} else {
					hasStoragePermission = true;
				}
			}
		} else {// API 23 previous is granted by default.
			hasStoragePermission = true;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {// API 23
			for (int i = 0, len = permissions.length; i < len; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					if (!shouldShowRequestPermissionRationale(permissions[i])) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						Uri uri = Uri.fromParts("package", getPackageName(), null);
						intent.setData(uri);
						startActivity(intent);
					}
				} else {
					checkPermission(false);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Disconnecting and unregistering FNSet run on a background thread so that teardown does
		// not wait for them.
		new Thread(new Runnable() {
			public void run() {
				FNSet.DeviceDisconnect();
				FNSet.unregisterReceiver(); 
			}
		}).start();

		// Location updates stop first; the MapView exists only on the nearby pages, so the null
		// check covers every other layout.
		Public.getMyLocMgr(this).disableLocationService();
		MapView mapView = (MapView) findViewById(R.id.map);
		if (mapView != null) {
			mapView.onDestroy();
		}
		// Detaches the list adapter and clears menu items before the menus are dismissed and the
		// receiver released.
		clean();

		if (newWantMenu != null)
			newWantMenu.dismiss();
		if (switchWantTypeMenu != null)
			switchWantTypeMenu.dismiss();
		if (switchShareTypeMenu != null)
			switchShareTypeMenu.dismiss();

		unregisterReceiver(downloadReceiver);

		Public.getDataMgr(this).close();
		ImgLoaderMgr.dismissLoader();

		// loginControlDestroy runs only if the login page was the last one chosen by loginControl.
		if (isLoginPage && loginAdapter != null)
			loginAdapter.loginControlDestroy();

		super.onDestroy();
	}

	@Override
	public void onResume() {
		// The map is resumed before super.onResume, mirroring how readyNearby*Map resumes it right
		// after creation.
		MapView mapView = (MapView) findViewById(R.id.map);
		if (mapView != null) {
			mapView.onResume();
		}

		super.onResume();

		if (loginAdapter != null)
			loginAdapter.loginControlResume();


		FNSet.onResume();

		// nListPos becomes the top index of layout_list only in menu state 1 with a non-empty
		// stack; for a stack of 3 it is 2, but a single entry gives 0, so the bottom view never
		// triggers the orientation change below.
		int nListPos = 0;
		if (wla.currentMenuIndex == 1 
			&& MainListUtils.layout_list != null && MainListUtils.layout_list.size() != 0) {

			nListPos =  MainListUtils.layout_list.size() - 1;

		}

		if (nListPos != 0) {
			int nPage = 0;

			// Each stack entry is an Object array whose element 0 holds the view's tag string.
			String strTag = (String)MainListUtils.layout_list.get(nListPos)[nPage];

			// Video and photo views follow the sensor for rotation and lock the sliding menu while
			// they are on top.
			if (strTag.equals("VideoPlayView") || strTag.equals("PhotoPlayView")) {
				wla.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);//enable accelerometer
				wla.getSlidingMenu().setSlidingEnabled(false);//disable sliding menu
			}
		}

		// Tells the location service the activity is visible; onPause clears the same flag.
		MyLocationManagement locationService = Public.getMyLocMgr(this);
		if (locationService != null) {
			locationService.setActivityOnForeground(true);
		}

	}

	@Override
	public void onPause() {
		// Login controls pause before super.onPause, only while the login page is the current one.
		if (isLoginPage && loginAdapter != null)
			loginAdapter.loginControlPause();

		super.onPause();
		MyLocationManagement locationService = Public.getMyLocMgr(this);
		if (locationService != null) {
			locationService.setActivityOnForeground(false);
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onLowMemory() {
		MapView mapView = (MapView) findViewById(R.id.map);
		if (mapView != null) {
			mapView.onLowMemory();
		}

		super.onLowMemory();
	}

	// Start-U--------------------------------------use for memory clean
	private void clean() {
		// Runs on destroy and at the start of every page switch; the list view exists only on
		// layouts that contain listWants, so other pages skip the adapter reset.
		View uiList = (View) findViewById(R.id.listWants);
		if (uiList != null)
			((MTListView) uiList).setAdapter(null);
		if (menuListItems != null)
			menuListItems.clear();
	}

	// End-U----------------------------------------use for memory clean

	@Override
	public void onBackPressed() {
		int pageIndex = currentUIIndex;

		// Every back press that reaches here asks to confirm exit; the dialog cannot be cancelled,
		// so only yes (finish) or no (stay) closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setMessage(getString(R.string.confirm_exit));
		builder.setTitle(null);
		builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The callback manager sees every result, including ones the switch below ignores.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case _LOAD_AGREEMENT_PAGE: {
				// Returning from the agreement page always shows the login page, whatever
				// resultCode was.
				switchUIStyle(MainListActivity.UI_INDEX_LOGIN);//UI_INDEX_LOGIN
			}
			break;

			case AR_CALL_REGISTER: {
				// Registration results are forwarded only while the login page is on screen.
				if (loginAdapter != null && currentUIIndex == MainListActivity.UI_INDEX_LOGIN) {
					loginAdapter.loginArCallRegister(resultCode, data);
				}
			}
			break;

			case _LOAD_WIFI_SETTING: {
				MainListUtils.resultFromWiFiSetting();
			}
			break;

			case CODE_TAKE_PHOTO: {
				// Photo results go to settingsAdapter only while the settings page (menu index 5)
				// is current; the take-photo case checks neither resultCode nor data.
				if (settingsAdapter != null && currentMenuIndex == 5) {
					settingsAdapter.resultFromTakePhoto(data);
				}
			}
			break;

			case CODE_CROP_PHOTO: {
				// A cancelled or empty crop result is logged and skipped; the break leaves the
				// switch before settingsAdapter is called.
				if (resultCode != RESULT_OK || data == null) {
					Log.e("MainListActivity", "result Code is" + resultCode);
					break;
				}

				if (settingsAdapter != null && currentMenuIndex == 5) {
					settingsAdapter.resultFromCropPhoto();
				}
			}
			break;

			case CODE_SELECT_PHOTO: {
				if (resultCode != RESULT_OK || data == null) {
					Log.e("MainListActivity", "result Code is" + resultCode);
					break;
				}
				// The picked image arrives as the intent's data Uri.
				Uri uriSelectPhoto = data.getData();
				if (settingsAdapter != null && currentMenuIndex == 5) {
					settingsAdapter.resultFromSelectPhoto(uriSelectPhoto);
				}
			}
			break;

			case CODE_ACCOUNT_PICKER: {
				if (resultCode != RESULT_OK || data == null) {
					Log.e("MainListActivity", "Get google account fail : " + resultCode);
					break;
				}

				if (settingsAdapter != null && currentMenuIndex == 5) {
					// The chosen account name is read from the result extras under
					// AccountManager.KEY_ACCOUNT_NAME.
					String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
					settingsAdapter.resultFromAccountPicker(accountName);
				}
			}
			break;

			case 1002: {
				// Shows the action bar's loading indicator, then asks the account to fetch the
				// profile again.
				actionBar.showLoading(true);
				Public.getAccount(this).getMyProfile(this);
			}
			break;

			case 1300: {
				// Refreshes the location service so the list reloads, only when social features
				// are enabled.
				if (MainListUtils.enableSocial())
					Public.requestRefreshLocationService(wla);// Auto refresh
																// list after
																// open location
			}
			break;

			case 1400: {
				if (resultCode == RESULT_OK && data != null) {
					String countryCode = data.getStringExtra("INTENT_TAG_COUNTRY_CODE");
					// A non-empty country code from a successful result is sent to the server
					// through HttpDataExchangeLite.
					if (countryCode != null && !countryCode.isEmpty()) {
						HttpDataExchangeLite.updateUserCountryCode(this, countryCode);
					}
				}
			}
			break;

			case 1500: {
				if (resultCode == RESULT_OK && data != null) {
					String shareId = data.getStringExtra("INTENT_TAG_SHARE_ID");
					// A non-empty share id opens ShareDetailActivity as single-top, with
					// INTENT_TAG_NEW_QUERY set to true.
					if (shareId != null && !shareId.isEmpty()) {
						Intent intent = new Intent(MainListActivity.this, ShareDetailActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("INTENT_TAG_SHARE_ID", shareId);
						intent.putExtra("INTENT_TAG_NEW_QUERY", true);
						startActivity(intent);
					}
				}
			}
			break;

			case 9000: {
				// The resultCode is forwarded to the login adapter only while the login page is on
				// screen.
				if (loginAdapter != null && currentUIIndex == MainListActivity.UI_INDEX_LOGIN) {
					loginAdapter.googleLoginRequestResolveError(resultCode);
				}
			}
			break;

			default:
				break;
		}
	}

	/**
	 * Logged-in users see the profile page; others see the login page unless no first-login value
	 * is stored (the -1 default), in which case the agreement page opens first and its result
	 * leads to the login page.
	 */
	public void loginControl() {
		if (Public.getAccount(this).isLogin()) {
			isLoginPage = false;
			switchUIStyle(UI_INDEX_PROFILE);
		} else {
			isLoginPage = true;
			int nIsFirstLogin = Public.getDataMgr(this).loadIsFirstLogin(-1);
			if (-1 != nIsFirstLogin)
				switchUIStyle(UI_INDEX_LOGIN);
			else {
				Intent intent = new Intent(this, AgreementActivity.class);
				startActivityForResult(intent, _LOAD_AGREEMENT_PAGE);
			}
		}
	}

	/**
	 * Clears the old list, records the index and re-enables sliding, then each branch sets its
	 * layout, action bar and content; any init helper returning false finishes the activity.
	 */
	public void switchUIStyle(int uiIndex) {
		clean();
		currentUIIndex = uiIndex;

		SlidingMenu sm = wla.getSlidingMenu();
		if (sm != null)
			sm.setSlidingEnabled(true);

		switch (uiIndex) {
			case UI_INDEX_WANTS_NEARBY: {
				currentMenuIndex = 3;
				setContentView(R.layout.activity_main_list_nearby_wants);
				showNoContentTips(false);
				actionBar = MainListUtils.createStandardWantsActionBar(false);
				if (sm != null)
					sm.setSlidingEnabled(false);
				// the map has to be set up before any of its listeners are attached
				readyNearbyWantsMap();
				break;
			}

				case UI_INDEX_WANTS_LATEST:
				case UI_INDEX_WANTS_HOT: {
					// UI_INDEX_WANTS_LATEST (1) gives isLatest true; UI_INDEX_WANTS_HOT (0) gives
					// false, and both share one layout.
					boolean isLatest = uiIndex == UI_INDEX_WANTS_LATEST;
					currentMenuIndex = 3;
					setContentView(R.layout.activity_main_list);
					showNoContentTips(false);
					actionBar = MainListUtils.createStandardWantsActionBar(isLatest);
					if (!MainListUtils.initWantList(isLatest))
						finish();
					break;
				}

				case UI_INDEX_SHARES_NEARBY: {
					currentMenuIndex = 2;
					setContentView(R.layout.activity_main_list_nearby_shares);
					showNoContentTips(false);
					actionBar = MainListUtils.createStandardSharesActionBar(false);
					// The nearby shares page, like the nearby wants page, keeps the sliding menu
					// locked while its map is shown.
					if (sm != null)
						sm.setSlidingEnabled(false);
					readyNearbySharesMap();
					break;
				}

				case UI_INDEX_SHARES_LATEST:
				case UI_INDEX_SHARES_HOT: {
					boolean isLatest = uiIndex == UI_INDEX_SHARES_LATEST;
					currentMenuIndex = 2;
					setContentView(R.layout.activity_main_list_shares);
					showNoContentTips(false);
					actionBar = MainListUtils.createStandardSharesActionBar(isLatest);
					// The hot list uses 110; the latest list uses the stored range, falling back
					// to 120 when none is stored.
					int listRange = isLatest ? 120 : 110;
					if (isLatest) {
						listRange = Public.getDataMgr(this).loadLatestShareRange(120);
					}
					if (!MainListUtils.initShareList(listRange, isLatest))
						finish();
					break;
				}

				case UI_INDEX_NOTIFICATION: {
					currentMenuIndex = 4;
					setContentView(R.layout.activity_notification);
					showNoContentTips(false);
					actionBar = MainListUtils.createStandardNotificationActionBar();
					if (!MainListUtils.initNotificationList())
						finish();
					break;
				}

				case UI_INDEX_SETTINGS: {
					currentMenuIndex = 5;
					setContentView(R.layout.activity_settings);
					actionBar = MainListUtils.createStandardSettingsActionBar();
					if (!MainListUtils.initSettings())
						finish();
					// The storage-mount listener is turned on only for the settings page; any
					// other page turns it off below.
					settingsAdapter.setOnStorageMountChangedListener(true);
					break;
				}

				case UI_INDEX_LOGIN: {
					currentMenuIndex = 0;
					setContentView(R.layout.activity_login);
					actionBar = MainListUtils.createStandardLoginActionBar();
					if (!MainListUtils.initLogin())
						finish();
					break;
				}

				case UI_INDEX_PROFILE: {
					currentMenuIndex = 0;
					setContentView(R.layout.activity_profile);
					actionBar = MainListUtils.createStandardProfileActionBar();
					if (!MainListUtils.initProfile())
						finish();
					break;
				}

				default: {
					currentMenuIndex = 3;
					setContentView(R.layout.activity_main_list);
					showNoContentTips(false);
					actionBar = MainListUtils.createStandardWantsActionBar(uiIndex == 1);
					if (!MainListUtils.initWantList(uiIndex == 1))
						finish();
					break;
				}
			}

			if (uiIndex != UI_INDEX_SETTINGS && settingsAdapter != null) {
				settingsAdapter.setOnStorageMountChangedListener(false);
			}
		// Refreshed after currentMenuIndex is updated so the menu reflects the new page.
		MainListUtils.refreshSlidingMenu();
	}

	private void readyNearbyWantsMap() {
		// MapView needs the saved-state bundle and a lifecycle resume before its map is used.
		MapView mapView = (MapView) findViewById(R.id.map);
		if (mapView != null) {
			mapView.onCreate(savedInstanceState);
			mapView.onResume();// needed to get the map to display immediately
			MapsInitializer.initialize(this);

			// getMap can return null, in which case no listeners are attached and the map is left
			// uninitialised.
			GoogleMap map = mapView.getMap();
			if (map != null) {
				map.getUiSettings().setMyLocationButtonEnabled(true);
				map.setMyLocationEnabled(true);

				// Looks up the want behind the tapped marker by map marker id; returning true only
				// when a detail page opens consumes the tap, otherwise the map's default marker
				// behaviour runs.
				markerClickListener = new OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						boolean ret = false;

						String sId = marker.getId();// google map id
						String wantId = MainListUtils.getWantIdByMarkerId(sId);

						if (wantId != null && !wantId.isEmpty()) {
							Want want = Public.getWantsMgr(MainListActivity.this).data(wantId);
							if (want != null) {
								String strWantId = want._id;

								Intent intent = new Intent(wla, WantDetailActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("INTENT_TAG_WANT_ID", strWantId);
								wla.startActivity(intent);

								ret = true;
							}
						}

						return ret;
					}
				};
				map.setOnMarkerClickListener(markerClickListener);

				// Built once and reused by both map pages, since closing an open sliding menu on a
				// map tap is the same for wants and shares.
				if (mapClickListener == null) {
					mapClickListener = new OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							SlidingMenu sm = wla.getSlidingMenu();
							if (sm != null && sm.isMenuShowing()) {
								toggle();
							}
						}
					};
				}
				map.setOnMapClickListener(mapClickListener);

				// A long press recentres the map on the pressed point, then reloads the wants list
				// with range 30, clearing the old list.
				mapLongClickListener = new OnMapLongClickListener() {
					@Override
					public void onMapLongClick(LatLng latLng) {
						MainListUtils.initNearbyWantsMap(latLng, false);

						int listUiRange = 30;
						boolean bClearList = true;
						boolean bUseCurrentLocation = true;
						Public.getWantsMgr(MainListActivity.this).loadWantList(listUiRange, bClearList, bUseCurrentLocation);
					}
				};
				map.setOnMapLongClickListener(mapLongClickListener);

				// Called with no location and true for the first setup once all listeners are
				// attached.
				MainListUtils.initNearbyWantsMap(null, true);
			}
		}
	}

	private void readyNearbySharesMap() {
		MapView mapView = (MapView) findViewById(R.id.map);
		if (mapView != null) {
			mapView.onCreate(savedInstanceState);
			mapView.onResume();// needed to get the map to display immediately
			MapsInitializer.initialize(this);

			GoogleMap map = mapView.getMap();
			if (map != null) {
				map.getUiSettings().setMyLocationButtonEnabled(true);
				map.setMyLocationEnabled(true);

				// Same lookup as the wants map, but through the shares manager and opening
				// ShareDetailActivity.
				markerClickListener = new OnMarkerClickListener() {
					@Override
					public boolean onMarkerClick(Marker marker) {
						boolean ret = false;

						String sId = marker.getId();// google map id
						String shareId = MainListUtils.getShareIdByMarkerId(sId);

						if (shareId != null && !shareId.isEmpty()) {
							Share share = Public.getSharesMgr(MainListActivity.this).data(shareId);
							if (share != null) {
								Intent intent = new Intent(wla, ShareDetailActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("INTENT_TAG_SHARE_ID", share._id);
								wla.startActivity(intent);

								ret = true;
							}
						}

						return ret;
					}
				};
				map.setOnMarkerClickListener(markerClickListener);

				if (mapClickListener == null) {
					mapClickListener = new OnMapClickListener() {
						@Override
						public void onMapClick(LatLng latLng) {
							SlidingMenu sm = wla.getSlidingMenu();
							if (sm != null && sm.isMenuShowing()) {
								toggle();
							}
						}
					};
				}
				map.setOnMapClickListener(mapClickListener);

				// Unlike the wants map, a long press shows the loading indicator and passes the
				// pressed point to loadSharesList with range 130.
				mapLongClickListener = new OnMapLongClickListener() {
					@Override
					public void onMapLongClick(LatLng latLng) {
						MainListUtils.initNearbySharesMap(latLng, false);

						actionBar.showLoading(true);
						int listUiRange = 130;
						boolean bClearList = true;
						boolean bUseCurrentLocation = true;
						Public.getSharesMgr(MainListActivity.this).loadSharesList(listUiRange, bClearList, bUseCurrentLocation, latLng);
					}
				};
				map.setOnMapLongClickListener(mapLongClickListener);

				MainListUtils.initNearbySharesMap(null, true);
			}
		}
	}

	private void showNoContentTips(boolean isShown) {
		// The tips view exists only on some layouts, so a missing view is skipped.
		TextView textTips = (TextView) findViewById(R.id.textNoMyContains);
		if (textTips != null) {
			textTips.setVisibility(isShown ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void toggle() {
		super.toggle();
		hideKeyboard();
	}

	public void hideKeyboard() {
		// Without a focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		View view = getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Stack-based back handling applies only in menu state 1 with more than one view stacked;
		// otherwise the platform's normal key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK &&
			wla.currentMenuIndex == 1) {

			int nListSize = MainListUtils.layout_list.size();
			if (nListSize > 1) {
				// An open sliding menu is closed first, and the key press ends there.
				if (wla.getSlidingMenu().isMenuShowing()) {
					wla.toggle();
					return false;
				}

				// hand the back key to the view on top of the layout stack
				String strTag = (String)MainListUtils.layout_list.get(nListSize - 1)[0];
				if (strTag.equals("FolderListView")) {
					FolderListView.folderlistview.get(1).sendHandlerMessage(2, null);
				} else if (strTag.equals("FileListView")) {
					FileListView.filelistview.get(0).sendHandlerMessage(4, null);
				} else if (strTag.equals("TransferView")) {
					TransferView.transferview.get(0).sendHandlerMessage(2, null);
				} else if (strTag.equals("VideoPlayView")) {
					VideoPlayView.videoplayview.get(0).sendHandlerMessage(0, null);
				} else if (strTag.equals("PhotoPlayView")) {
					PhotoPlayView.photoplayview.get(0).sendHandlerMessage(0, null);
				}

				// Returning false without calling super keeps the platform's back handling, and
				// with it the exit dialog in onBackPressed, from running.
				return false;
			}
		}

		return super.onKeyUp(keyCode, event);
	}
}
