/*
 * Shows one of four personal lists, chosen by an integer type (90, 190, 40 or 50) taken from the
 * launching intent or from a popup menu opened by tapping the action bar title. Each switch
 * records the type, replaces the whole layout, rebuilds the action bar and list through
 * switchUIStyle, then asks the wants or shares manager to load that list. Results arrive
 * asynchronously as broadcasts, which the inner receiver turns into loading-indicator changes,
 * adapter updates, footer state and the empty-list tip. Pull-to-refresh is also routed through
 * broadcasts to that receiver, so it stays registered from onCreate until onDestroy.
 */
package com.quanotra.mitube;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.quanotra.mitube.components.ActionBarItem;
import com.quanotra.mitube.components.ActionBarMenu;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTListView;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.HttpReturn;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.ui.PopupScreenUtility;
import com.quanotra.mitube.ui.SharesListAdapter;
import com.quanotra.mitube.ui.WantsListAdapter;

public class MyContainsActivity extends BaseActivity {

    /**
     * Intent extra key carrying the list type to open first; onCreate falls back to 90 when it is
     * absent.
     */
    public static String INTENT_TAG_MY_CONTAINS_TYPE = "INTENT_TAG_MY_CONTAINS_TYPE";

    /**
     * Replaced on every layout swap so it points at the action bar of the current content view; it
     * stays null until switchUIStyle first runs for a known type.
     */
    public MTActionBar actionBar = null;
    /**
     * Built once, when a want list is first shown, and reused when switching between 90, 40 and
     * 50; its rows are refilled from the wants manager when BC_REFRESH_WANT_ADAPTER arrives.
     */
    public WantsListAdapter wantsListAdapter = null;
    /**
     * Built once for the 190 list, reused on later switches, and always fed with the shares
     * manager's 190 data.
     */
    public SharesListAdapter sharesListAdapter = null;
    /**
     * Receives the results forwarded by onActivityResult; it is created at the end of onCreate.
     */
    public CallbackManager callbackManager = null;
    /**
     * Both popups are created once in onCreate and dismissed in onDestroy; every rebuilt action
     * bar shows them from its buttons.
     */
    public ActionBarMenu newWantMenu, switchMyContentsMenu;

    /**
     * Type of the list on screen, read by the new button, load-more and the want refresh handlers;
     * -1 means no list has been chosen yet.
     */
    protected int _currentListType = -1;
    private httpReceiver myReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_my_contains);

        // Both menus must exist before the first switchListType call, because the action bar built
        // there opens them from its title and new buttons.
        newWantMenu = PopupScreenUtility.createNewWantMenu(MyContainsActivity.this);
        switchMyContentsMenu = createSwitchMyContentsMenu();

        // Passing false matters here: actionBar is still null, and false short-circuits the
        // isLoading() check inside showNoContentTips.
        showNoContentTips(false);

        // Registered before the first load below so that feedback broadcasts produced by that load
        // can reach this activity.
        myReceiver = new httpReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("BC_HTTP_DOWNLOAD_FEEDBACK");
        filter.addAction("BC_REQUEST_REFRESH_WANT_DATA");
        filter.addAction("BC_REFRESH_WANT_ADAPTER");
        filter.addAction("BC_HTTP_POST_FEEDBACK");
        filter.addAction("BC_REQUEST_REFRESH_SHARE_DATA");
        filter.addAction("BC_REFRESH_SHARE_ADAPTER");
        Public.registerAppReceiver(this, myReceiver, filter);

        Intent intent = getIntent();
        // Defaults to 90 when the launching intent carries no type.
        int contentType = intent.getIntExtra(INTENT_TAG_MY_CONTAINS_TYPE, 90);
        switchListType(contentType);

        // Refreshes the 190 share data whichever list was opened first.
        Public.getSharesMgr(this).refreshShareData(190, true);

        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results on to the Facebook callback manager so that flows it started can
        // complete.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Detaches the want list's adapter, then closes both popups before the receiver is
        // unregistered and the window goes away.
        clean();
        if (newWantMenu != null) {newWantMenu.dismiss();}
        if (switchMyContentsMenu != null) {switchMyContentsMenu.dismiss();}
        unregisterReceiver(myReceiver);
        super.onDestroy();
    }

    /**
     * The type is stored before switchUIStyle runs because initWantList reads _currentListType to
     * choose adapter data, and switchUIStyle must come before the title update because it replaces
     * actionBar. An unknown type is still stored and detaches the want adapter, but nothing is
     * loaded.
     */
    private void switchListType(int wantType) {
        _currentListType = wantType;
        switchUIStyle(wantType);
        switch (wantType) {
            case 90:
                // Types 90, 40 and 50 make the same wants manager call; only the title differs.
                Public.getWantsMgr(this).loadWantList(wantType, true, true);
                actionBar.updateTitleText(getString(R.string.switch_title_my_wants));
                break;

            case 190:
                actionBar.updateTitleText(getString(R.string.switch_title_my_videos));
                Public.getSharesMgr(this).loadSharesList(190, false, true);

                break;

            case 40:
                Public.getWantsMgr(this).loadWantList(wantType, true, true);
                actionBar.updateTitleText(getString(R.string.switch_title_my_following));
                break;

            case 50:
                Public.getWantsMgr(this).loadWantList(wantType, true, true);
                actionBar.updateTitleText(getString(R.string.switch_title_my_reply_later));
                break;

            default:
                break;
        }
    }

    /**
     * Menu positions follow the title order: position 0 opens 90, 1 opens 190, 2 opens 40 and 3
     * opens 50; any other position does nothing.
     */
    public ActionBarMenu createSwitchMyContentsMenu() {
        String datas[] = new String[]{
                getString(R.string.switch_title_my_wants),
                getString(R.string.switch_title_my_videos),
                getString(R.string.switch_title_my_following),
                getString(R.string.switch_title_my_reply_later)};

        ActionBarMenu.OnItemOnClickListener onItemOnClick =
                new ActionBarMenu.OnItemOnClickListener() {
                    public void onItemClick(ActionBarItem item, int position) {
                        switch (position) {
                            case 0:
                                switchListType(90);
                                break;
                            case 1:
                                switchListType(190);
                                break;
                            case 2:
                                switchListType(40);
                                break;
                            case 3:
                                switchListType(50);
                                break;
                            default:
                                break;
                        }
                    }
                };
        return PopupScreenUtility.createActionBarMenu(this, datas, onItemOnClick);
    }


    /**
     * Unhooks the adapter from listWants before the layout is replaced; it does nothing when the
     * current layout has no listWants.
     */
    private void clean() {
        final int[] listIds = new int[]{R.id.listWants};
        MTListView mtListView;
        for (int id : listIds) {
            mtListView = (MTListView) findViewById(id);
            if (mtListView != null) {
                mtListView.setAdapter(null);
            }
        }
    }

    /**
     * Swaps the whole content view for the given type, rebuilds the action bar from the new layout
     * and wires the matching list; if that list view is missing, the activity finishes. Types 90,
     * 50 and 40 share activity_main_list, 190 uses activity_main_list_shares, and any other value
     * only runs clean.
     */
    public void switchUIStyle(int uiIndex) {
        clean();
        switch (uiIndex) {
            case 90:
            case 50:
            case 40:
                setContentView(R.layout.activity_main_list);

                // Must follow setContentView, since the action bar is looked up in the newly
                // inflated layout.
                actionBar = createMyContentsActionBar();
                if (!initWantList(true)) {
                    finish();
                }
                break;
            case 190:
                setContentView(R.layout.activity_main_list_shares);

                actionBar = createMyContentsActionBar();
                if (!initShareList(190, true)) {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wires the action bar of the current layout: back finishes, the title button opens the
     * list-switch menu, and the new button creates content for the current type. The app name set
     * as title here is overwritten by switchListType right after.
     */
    public MTActionBar createMyContentsActionBar() {
        MTActionBar actionBar = (MTActionBar) findViewById(R.id.actionBar);

        View.OnClickListener centerOnClick = new View.OnClickListener() {
            public void onClick(View v) {
                switchMyContentsMenu.show(v, true);
            }
        };

        actionBar.setButtonsVisible(true, false, false, true);
        actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        }, null);
        actionBar.setRightButton3Action(R.drawable.actionbar_button_style_new, new View.OnClickListener() {
            public void onClick(View v) {
                // The new button acts only for a logged-in user with a network connection; type
                // 190 starts a new share directly, and every other type opens the new-want menu
                // anchored to the button.
                if (Public.getAccount(MyContainsActivity.this).checkLoginAndHint(MyContainsActivity.this)) {
                    if (Utils.isNetworkConnected(MyContainsActivity.this)) {
                        if (_currentListType == 190) {
                            PopupScreenUtility.newShare(MyContainsActivity.this);
                        } else {
                            newWantMenu.show(v, false);
                        }
                    } else {
                        PopupScreenUtility.showToastWithTextOnly(MyContainsActivity.this, getString(R.string.string_no_network));
                    }
                }
            }
        });

        actionBar.setCenterTitleAsButton(getString(R.string.app_name), centerOnClick);
        actionBar.showLoading(false);
        // The actionBar field may still be null or the previous bar at this point, which is why
        // only false is passed.
        showNoContentTips(false);
        return actionBar;
    }

    /**
     * Returns false when the current layout has no listWants, which makes switchUIStyle finish the
     * activity. The adapter is created only on the first call, with the data for _currentListType
     * at that time; later calls reattach the same adapter. A true flag installs a load-more
     * listener, false turns the footer off.
     */
    public boolean initWantList(boolean isFootViewEnabled) {
        boolean result = false;
        MTListView mlt = (MTListView) findViewById(R.id.listWants);
        if (mlt != null) {
            LayoutInflater inflator = LayoutInflater.from(this);
            if (wantsListAdapter == null) {
                wantsListAdapter = new WantsListAdapter(
                        this, Public.getWantsMgr(this).getAdapterData(_currentListType),
                        R.layout.adapter_wants_list);

                wantsListAdapter.setOnLoadedListener(new WantsListAdapter.OnLoadedListener() {
                    public void onLoaded() {
                    }
                });
            }
            mlt.setAdapter(wantsListAdapter);

            android.widget.AdapterView.OnItemClickListener mlci =
                    new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(android.widget.AdapterView<?> parent, View view,
                                                int position, long id) {

                            TextView textWantId = (TextView) view.findViewById(R.id.textWantId);
                            // The want id comes from the tapped row's textWantId text, trimmed;
                            // rows without that view are ignored.
                            if (textWantId != null && position >= 0) {
                                String strWantId = textWantId.getText().toString().trim();
                                Intent intent = new Intent(MyContainsActivity.this, WantDetailActivity.class);
                                // SINGLE_TOP reuses a WantDetailActivity already at the top
                                // instead of stacking another one.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("INTENT_TAG_WANT_ID", strWantId);
                                startActivity(intent);
                            }
                        }
                    };
            mlt.setOnItemClickListener(mlci);

            // Pull-to-refresh does not call the manager directly; it broadcasts a request that the
            // receiver handles, where the network check is made.
            MTListView.OnRefreshListener orl = new MTListView.OnRefreshListener() {
                public void onRefresh() {
                    showNoContentTips(false);
                    Public.broadcastOnlyAction(MyContainsActivity.this, "BC_REQUEST_REFRESH_WANT_DATA");
                }
            };
            mlt.setOnRefreshListener(orl);

            // footer listener
            if (isFootViewEnabled) {
                MTListView.OnLoadMoreDataListener onLoadMoreList =
                        new MTListView.OnLoadMoreDataListener() {
                            public boolean onLoadMoreData() {
                                Log.d("onLoadMoreData", "Click footer bar");
                                // The listener hands loadMoreData's result back to the list, false
                                // when offline.
                                return loadMoreData(true);
                            }
                        };
                mlt.setOnLoadMoreDataListener(onLoadMoreList);
            } else {
                mlt.set_isFooterViewEnabled(false);
            }
            result = true;
        }
        return result;
    }

    /**
     * Same wiring as initWantList for the shares list, except that data always comes from type 190
     * and the loading indicator is switched on right away.
     */
    public boolean initShareList(int tag, boolean isFootViewEnabled) {
        boolean result = false;
        MTListView mlt = (MTListView) findViewById(R.id.listShares);
        if (mlt != null) {
            LayoutInflater inflator = LayoutInflater.from(this);
            if (sharesListAdapter == null) {
                sharesListAdapter = new SharesListAdapter(
                        this, Public.getSharesMgr(this).getAdapterData(190),
                        R.layout.adapter_shares_list);
            }
            mlt.setAdapter(sharesListAdapter);

            android.widget.AdapterView.OnItemClickListener mlci =
                    new android.widget.AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {

                            TextView textShareId = (TextView) view.findViewById(R.id.textShareId);
                            if (textShareId != null && position >= 0) {
                                String strShareId = textShareId.getText().toString().trim();
                                // The detail screen is started through MainListActivity.wla rather
                                // than through this activity.
                                Intent intent = new Intent(MainListActivity.wla, ShareDetailActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("INTENT_TAG_SHARE_ID", strShareId);
                                MainListActivity.wla.startActivity(intent);
                            }
                        }
                    };
            mlt.setOnItemClickListener(mlci);

            MTListView.OnRefreshListener orl = new MTListView.OnRefreshListener() {
                public void onRefresh() {
                    showNoContentTips(false);
                    Public.broadcastOnlyAction(MyContainsActivity.this, "BC_REQUEST_REFRESH_SHARE_DATA");
                }
            };
            mlt.setOnRefreshListener(orl);
            // With loading on, showNoContentTips keeps the tip hidden until
            // BC_REFRESH_SHARE_ADAPTER switches loading off.
            actionBar.showLoading(true);
            showNoContentTips(false);

            // footer listener
            if (isFootViewEnabled) {
                MTListView.OnLoadMoreDataListener onLoadMoreList =
                        new MTListView.OnLoadMoreDataListener() {
                            public boolean onLoadMoreData() {
                                Log.d("onLoadMoreData", "Click share footer bar");
                                return loadMoreData(false);
                            }
                        };
                mlt.setOnLoadMoreDataListener(onLoadMoreList);
            } else {
                mlt.set_isFooterViewEnabled(false);
            }
            result = true;
        }
        return result;
    }

    /**
     * Offline, it shows a no-network toast and returns false. Otherwise it shows loading, asks the
     * wants manager for the next page of _currentListType or the shares manager for the next 190
     * page, and returns true. The loading indicator is cleared later by the matching
     * refresh-adapter broadcast.
     */
    private boolean loadMoreData(boolean isWant) {
        boolean result = true;
        if (!Utils.isNetworkConnected(MyContainsActivity.this)) {
            PopupScreenUtility.showToastWithTextOnly(MyContainsActivity.this,
                    getString(R.string.string_no_network));
            result = false;
        } else {
            actionBar.showLoading(true);
            if (isWant)
                Public.getWantsMgr(MyContainsActivity.this).getNextWantData(_currentListType);
            else
                Public.getSharesMgr(MyContainsActivity.this).getNextSharePage(190);
        }
        return result;
    }

    /**
     * The tip appears only when requested and the action bar is not loading, so an empty list
     * during a refresh shows no tip; actionBar is read only when isShown is true. Does nothing if
     * the layout lacks textNoMyContains.
     */
    private void showNoContentTips(boolean isShown) {
        TextView textTips = (TextView) findViewById(R.id.textNoMyContains);
        if (textTips != null) {
            textTips.setVisibility(isShown && !actionBar.isLoading() ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handle http receive message
     */
    public class httpReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the broadcast action; intents without an action, and actions not listed,
         * are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("BC_HTTP_DOWNLOAD_FEEDBACK")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && !bundle.isEmpty()) {
                        // get http access information
                        int httpRetTag = bundle.getInt("SECTION_HTTP_ACCESS_TAG");
                        // The access tag carries the list type plus 1000: a tag of 1090 gives 90,
                        // which is handled, while 1190 gives 190, which falls outside 90, 40 and
                        // 50 and is ignored here.
                        int wantType = httpRetTag - 1000;
                        HttpReturn result = new HttpReturn(false, "");
                        result.result = bundle.getBoolean("SECTION_HTT_ACCESS_SUCCESSFUL");
                        result.returnString = bundle.getString("SECTION_HTTP_ACCESS_DATA");

                        if (wantType == 90 || wantType == 40
                                || wantType == 50) {
                            // Loading stops and a long toast reports failure, but the adapter
                            // refresh below is requested either way.
                            actionBar.showLoading(false);
                            if (!result.result) {
                                Public.ToastLong(MyContainsActivity.this, getString(R.string.error_http_refresh_data));
                            }
                            switch (wantType) {
                                case 90:
                                    // All three cases make the same call, asking the wants
                                    // manager, through MainListActivity.wla, to broadcast an
                                    // adapter refresh for this type.
                                    Public.getWantsMgr(MainListActivity.wla)
                                            .broadcastRefreshAdapter(MainListActivity.wla, wantType);
                                    break;
                                case 40:
                                    Public.getWantsMgr(MainListActivity.wla)
                                            .broadcastRefreshAdapter(MainListActivity.wla, wantType);
                                    break;

                                case 50:
                                    Public.getWantsMgr(MainListActivity.wla)
                                            .broadcastRefreshAdapter(MainListActivity.wla, wantType);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else if (action.equals("BC_REQUEST_REFRESH_WANT_DATA")) { // ask for refreshing view adapter
                    // Offline, the pending pull-to-refresh is closed at once and a toast shown,
                    // without switching loading on.
                    if (!Utils.isNetworkConnected(MyContainsActivity.this)) {
                        MTListView mlv = (MTListView) findViewById(R.id.listWants);
                        if (mlv != null) {
                            mlv.onRefreshComplete();
                        }
                        PopupScreenUtility.showToastWithTextOnly(MyContainsActivity.this,
                                getString(R.string.string_no_network));
                    } else {
                        actionBar.showLoading(true);
                        // Any exception from the refresh is printed and swallowed, and the
                        // empty-list tip is hidden afterwards either way.
                        try {
                            Public.getWantsMgr(MyContainsActivity.this).refreshWantData(_currentListType, true, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        showNoContentTips(false);
                    }
                } else if (action.equals("BC_REFRESH_WANT_ADAPTER")) {
                    Bundle bundle = intent.getExtras();
                    // -1 stands for no type given and matches none of the accepted types.
                    int wantType = -1;
                    if (bundle != null) {
                        wantType = bundle.getInt("WANT_TYPE", -1);
                    }

                    // A broadcast without extras updates the want list whatever is shown, while
                    // one with extras must name 90, 40 or 50. The adapter is refilled from
                    // _currentListType, not wantType, so a refresh for 40 arriving while 90 is
                    // shown reloads 90's data.
                    if (bundle == null || (bundle != null && wantType == 90) ||
                            (bundle != null && wantType == 40) ||
                            (bundle != null && wantType == 50)) {
                        if (wantsListAdapter != null) {
                            wantsListAdapter.updateAdapterData(_currentListType);
                        }
                        actionBar.showLoading(false);
                        // check if there are more data pages available
                        MTListView mlv = (MTListView) findViewById(R.id.listWants);
                        if (mlv != null) {
                            boolean hasMoreData = Public.getWantsMgr(MyContainsActivity.this).hasMoreData(_currentListType);
                            // An empty list hides the load-more footer even when the manager
                            // reports more pages: hasMoreData true with getCount 0 becomes false.
                            if (hasMoreData && wantsListAdapter != null && wantsListAdapter.getCount() == 0) {
                                hasMoreData = false;
                            }
                            mlv.changeFooterViewState(hasMoreData);
                            mlv.onRefreshComplete();
                        }
                        // Zero rows shows the no-content tip, since loading was just switched off
                        // above; rows present or a null adapter hide it.
                        if (wantsListAdapter != null && wantsListAdapter.getCount() == 0) {
                            showNoContentTips(true);
                        } else {
                            showNoContentTips(false);
                        }
                    }
                }
                // Handle Shares part
                else if (action.equals("BC_REQUEST_REFRESH_SHARE_DATA")) { // ask for refreshing view adapter
                    // Offline, the share list's pull-to-refresh is ended and loading cleared
                    // before the toast.
                    if (!Utils.isNetworkConnected(MyContainsActivity.this)) {
                        MTListView mlv = (MTListView) findViewById(R.id.listShares);
                        if (mlv != null) {
                            mlv.onRefreshComplete();
                        }
                        actionBar.showLoading(false);
                        PopupScreenUtility.showToastWithTextOnly(MyContainsActivity.this,
                                getString(R.string.string_no_network));
                    } else {
                        actionBar.showLoading(true);
                        Public.getSharesMgr(MyContainsActivity.this).refreshShareData(190, true);
                        showNoContentTips(false);
                    }
                } else if (action.equals("BC_REFRESH_SHARE_ADAPTER")) {
                    Bundle bundle = intent.getExtras();
                    int shareType = -1;
                    if (bundle != null) {
                        shareType = bundle.getInt("SHARE_TYPE", -1);
                    }

                    // Same filter as the want branch: no extras, or SHARE_TYPE 190; the data is
                    // always reloaded for 190.
                    if (bundle == null || (bundle != null && shareType == 190)) {
                        if (sharesListAdapter != null) {
                            sharesListAdapter.updateAdapterData(190);
                        }
                        actionBar.showLoading(false);
                        // check if there are more data pages available
                        MTListView mlv = (MTListView) findViewById(R.id.listShares);
                        if (mlv != null) {
                            boolean hasMoreData = Public.getSharesMgr(MyContainsActivity.this).hasMoreData(190);
                            // An empty share list likewise forces the footer off whatever the
                            // manager reports.
                            if (hasMoreData && sharesListAdapter != null && sharesListAdapter.getCount() == 0) {
                                hasMoreData = false;
                            }
                            mlv.changeFooterViewState(hasMoreData);
                            mlv.onRefreshComplete();
                        }
                        if (sharesListAdapter != null && sharesListAdapter.getCount() == 0) {
                            showNoContentTips(true);
                        } else {
                            showNoContentTips(false);
                        }
                    }
                }
                /* BC_HTTP_POST_FEEDBACK */
                else if (action.equals("BC_HTTP_POST_FEEDBACK")) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null && !bundle.isEmpty()) {
                        // get http access information
                        PostData.PostResult result = new PostData.PostResult(0, false, "");
                        result.postType = bundle.getInt("SECTION_HTTP_POST_TYPE");
                        result.returnResult = bundle.getBoolean("SECTION_HTTP_POST_RESULT");
                        result.returnStr = bundle.getString("SECTION_HTTP_POST_DATA");
                        switch (result.postType) {
                            // Only a successful 1400 post deletes the location manager's cache
                            // file; a failure does nothing.
                            case 1400:
                                if (result.returnResult) {
                                    Public.getMyLocMgr(MyContainsActivity.this).deleteCacheFile();
                                }
                                break;

                            // Case 1200 has no break, so after its toast or error log it runs on
                            // into the branch below, and a successful 1200 post also requests a
                            // want data refresh.
                            case 1200:
                                if (result.returnResult) {
                                    PopupScreenUtility.showToastWithTextOnly(MyContainsActivity.this,
                                            getString(R.string.string_add_reply_later_successfully));
                                } else {
                                    Log.e("WantsListAdapter", "Failed to add to reply later list!");
                                }
                            // Successful 500, 1300 and 1500 posts broadcast
                            // BC_REQUEST_REFRESH_WANT_DATA, which this same receiver handles by
                            // reloading _currentListType.
                            case 500:
                            case 1300:
                            case 1500:

                                if (result.returnResult) {
                                    Public.broadcastOnlyAction(MyContainsActivity.this, "BC_REQUEST_REFRESH_WANT_DATA");
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }
}
