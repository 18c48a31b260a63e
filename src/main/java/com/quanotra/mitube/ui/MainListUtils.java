/*
 * Static helpers that build and drive the main list screen held in MainListActivity.wla. They set
 * up the action bar and sliding menu for each page, switch between want, share and notification
 * content types, bind list adapters with their refresh and load-more listeners, and place map
 * markers for the nearby views. A content-type code picked from a menu goes through
 * switchContentType into fSwitchWantType or fSwitchShareType, which store it on the activity, pick
 * a UI style and ask the managers from Public to load data. Results come back as broadcasts to
 * HttpDownloadReceiver, which updates adapters, footers, badges and markers. Marker lists,
 * marker-to-id maps, pending auto-share ids and the menu index waiting on the Wi-Fi result are
 * static state shared by these calls, and every method reads MainListActivity.wla, so it must be
 * set first.
 */
package com.quanotra.mitube.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.quanotra.mitube.CountryListActivity;
import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.ShareDetailActivity;
import com.quanotra.mitube.WantDetailActivity;
import com.quanotra.mitube.components.ActionBarItem;
import com.quanotra.mitube.components.ActionBarMenu;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTListView;
import com.quanotra.mitube.data.FacebookMessage;
import com.quanotra.mitube.data.SettingsUtil;
import com.quanotra.mitube.zenlavik.FNSet;
import com.quanotra.mitube.interfaces.FeaturesConfig;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.GcmSubscribe;
import com.quanotra.mitube.interfaces.http.GcmUnSubscribe;
import com.quanotra.mitube.interfaces.http.HttpReturn;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.interfaces.json.MTJsonObject;
import com.quanotra.mitube.objects.FacebookUtils;
import com.quanotra.mitube.objects.Share;
import com.quanotra.mitube.objects.Want;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class MainListUtils
{
    /**
     * Follow-count threshold for refreshNearbyWants. A want with _followCount 4 gets
     * location_pin_circle; one with 5 or more gets location_pin_0.
     */
    private static final int _DEFAULT_HOT_MIN_COUNT = 5;

    /**
     * Want markers now on the map. refreshNearbyWants reuses the entry at loop index i for want i
     * and appends a new marker only when the list is shorter. initNearbyWantsMap removes and
     * clears them all when it recentres on the current position.
     */
    private static final ArrayList<Marker> _wantMarkerArray = new ArrayList<Marker>();
    /**
     * The single centre-position marker of the wants map. It is created once and then moved. The
     * BC_REQUEST_REFRESH_WANT_DATA branch reads its position as the search point when the current
     * type is 30.
     */
    private static Marker _wantCurrentPosMarker = null;
    /**
     * Share markers, used the same way as _wantMarkerArray but filled by refreshNearbyShares. That
     * method skips some shares without adding a marker, so an entry's position can differ from the
     * share's loop index.
     */
    private static final ArrayList<Marker> _shareMarkerArray = new ArrayList<Marker>();
    /**
     * Centre-position marker of the shares map. initNearbySharesMap creates, moves or removes it,
     * just as the want version does.
     */
    private static Marker _shareCurrentPosMarker = null;
    /**
     * Maps a Google Maps marker id to the want id it shows, so a marker tap can be resolved
     * through getWantIdByMarkerId. It is cleared and rebuilt on every refreshNearbyWants and
     * cleared when the want markers are removed.
     */
    private static final Map<String, String> _wantMarkerMap = new HashMap<String, String>();
    /**
     * Share counterpart of _wantMarkerMap, rebuilt by refreshNearbyShares and read by
     * getShareIdByMarkerId.
     */
    private static final Map<String, String> _shareMarkerMap = new HashMap<String, String>();

    /**
     * Shared list of Object arrays. Every sliding-menu navigation branch in this class clears it
     * after switching pages, including the deferred branches in isMivueDeviceConnected.
     */
    public static ArrayList<Object[]> layout_list = new ArrayList<Object[]>();

    // Auto share Facebook message
    private static String autoShareWantId = null;
    /**
     * This field and autoShareWantId above hold the id of an item just posted while automatic
     * Facebook sharing is on (post types 1600 and 400). The matching share or want adapter
     * broadcast then posts that item's link and sets the field back to null, so each recorded id
     * is shared at most once.
     */
    private static String autoShareShareId = null;

    /**
     * switch want type menu
     * 
     * <pre>
     * Will show when switch string pressed
     * 
     */
    public static ActionBarMenu createSwitchStandardWantMenu()
    {
        // Title order must match the switch positions below: 0 is hot (type 10), 1 is latest (the
        // stored range, 20 or 21), and 2 is nearby (type 30).
        String[] titles = { MainListActivity.wla.getString(R.string.wants_list_switch_title_hot), MainListActivity.wla.getString(R.string.wants_list_switch_title_latest), MainListActivity.wla.getString(R.string.wants_list_switch_title_nearby) };
        ActionBarMenu.OnItemOnClickListener listener = new ActionBarMenu.OnItemOnClickListener( )
        {
            @Override
            public void onItemClick(ActionBarItem item, int position )
            {
                // Each choice goes through switchContentType, so the new-notification count is
                // reloaded before the want page changes. Positions past the three titles do
                // nothing.
                switch( position )
                {
                case 0:
                    switchContentType( 10 );
                    break;
                case 1:
                {
                    // The latest entry reopens whichever latest range fSwitchWantType last saved
                    // with saveLatestWantRange, so a user who switched to 21 with the range button
                    // comes back to 21 rather than 20.
                    int range = Public.getDataMgr( MainListActivity.wla ).loadLatestWantRange( 20 );
                    switchContentType( range );
                }
                    break;
                case 2:
                    switchContentType( 30 );
                    break;
                default:
                    break;
                }
            }
        };
        // PopupScreenUtility builds the popup from the titles array and this listener. The action
        // bar's title button later shows it as MainListActivity.wla.switchWantTypeMenu.
        return PopupScreenUtility.createActionBarMenu( MainListActivity.wla, titles, listener );
    }

    /**
     * switch share type menu
     * 
     * <pre>
     * Will show when switch string pressed
     * 
     */
    public static ActionBarMenu createSwitchStandardShareMenu()
    {
        // Same layout as the want menu, but with share codes: 0 maps to 110, 1 to the stored
        // latest share range (120 or 121), and 2 to 130.
        String[] titles = { MainListActivity.wla.getString(R.string.wants_list_switch_title_hot), MainListActivity.wla.getString(R.string.wants_list_switch_title_latest), MainListActivity.wla.getString(R.string.wants_list_switch_title_nearby) };
        ActionBarMenu.OnItemOnClickListener listener = new ActionBarMenu.OnItemOnClickListener( )
        {
            @Override
            public void onItemClick(ActionBarItem item, int position )
            {
                switch( position )
                {
                case 0:
                    switchContentType( 110 );
                    break;
                case 1:
                {
                    // Reads the range stored by fSwitchShareType through saveLatestShareRange, so
                    // the latest entry keeps the global or region choice the user made last.
                    int range = Public.getDataMgr( MainListActivity.wla ).loadLatestShareRange( 120 );
                    switchContentType( range );
                }
                    break;
                case 2:
                    switchContentType( 130 );
                    break;
                default:
                    break;
                }
            }
        };
        return PopupScreenUtility.createActionBarMenu( MainListActivity.wla, titles, listener );
    }

    /**
     * create intent filter of main list activity
     * 
     * @return intent filter instance
     */
    public static IntentFilter wantPageIntentFilter()
    {
        // Only the device-connection action is registered when enableSocial is false, so in that
        // mode HttpDownloadReceiver handles only sliding-menu device-state updates. With social
        // features on, all the want, share, notification, profile, post and login actions below
        // are added too.
        IntentFilter myFilter = new IntentFilter( );
        myFilter.addAction( "BC_REFRESH_DEVICE_CONNECTION" );
        if( enableSocial( ) )
        {
            myFilter.addAction( "BC_HTTP_DOWNLOAD_FEEDBACK" );
            myFilter.addAction( "BC_REQUEST_REFRESH_WANT_DATA" );
            myFilter.addAction( "BC_REFRESH_WANT_ADAPTER" );
            myFilter.addAction( "BC_LOGIN_GET_PROFILE_SUCCESSFUL" );
            myFilter.addAction( "BC_HTTP_POST_FEEDBACK" );
            myFilter.addAction( "BC_REQUEST_REFRESH_SHARE_DATA" );
            myFilter.addAction( "BC_REFRESH_SHARE_ADAPTER" );
            myFilter.addAction( "com.google.android.c2dm.intent.REGISTRATION" );
            myFilter.addAction( "com.google.android.c2dm.intent.UNREGISTRATION" );
            myFilter.addAction( "BC_REFRESH_NOTIFICATION_DATA" );
            myFilter.addAction( "BC_REFRESH_NOTIFICATION_MORE" );
            myFilter.addAction( "BC_REFRESH_NOTIFICATION_ADAPTER" );
            myFilter.addAction( "BC_REFRESH_PROFILE_INFO" );
            myFilter.addAction( "BC_HTTP_UPLOAD_PERCENT" );
            myFilter.addAction( "BC_SHOW_LOGIN_DIALOG" );
        }
        return myFilter;
    }

    /**
     * create standard action bar for login page
     * 
     * @return MTActionBar instance
     */
    public static MTActionBar createStandardLoginActionBar()
    {
        // Login page bar. Only the sliding-menu toggle on the left shows, and the centre holds the
        // sign-in title as plain text, not as a menu button.
        MTActionBar actionBar = (MTActionBar) MainListActivity.wla.findViewById( R.id.actionBar );
        // left , center, right
        actionBar.setButtonsVisible( true, false, false, false );
        // set left button
        actionBar.setLeftButton( R.drawable.actionbar_style_sliding_menu, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.toggle( );
            }
        }, null );
        // set title
        actionBar.setCenterTitleAsText( MainListActivity.wla.getString( R.string.action_name_sign_in ) );
        return actionBar;
    }

    /**
     * create standard action bar for profile page
     * 
     * @return MTActionBar instance
     */
    public static MTActionBar createStandardProfileActionBar()
    {
        // Profile page bar. Unlike the login bar, its fourth visibility flag is on and a sign-out
        // button is added on the right.
        MTActionBar actionBar = (MTActionBar) MainListActivity.wla.findViewById( R.id.actionBar );
        // left , center, right
        actionBar.setButtonsVisible( true, false, false, true );
        // set left button
        actionBar.setLeftButton( R.drawable.actionbar_style_sliding_menu, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.toggle( );
            }
        }, null );
        // set title
        actionBar.setCenterTitleAsText( MainListActivity.wla.getString( R.string.title_activity_profile ) );
        // set right button 1
        actionBar.setRightButton( R.drawable.btn_logout, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                // profileAdapter is set only by initProfile after it finds layoutUserInfo, so a
                // tap before the profile layout exists does nothing instead of failing.
                if( MainListActivity.wla.profileAdapter != null )
                {
                    MainListActivity.wla.profileAdapter.logout( );
                }
            }
        }, MainListActivity.wla.getString(R.string.action_name_sign_out) );
        return actionBar;
    }

    /**
     * create standard action bar for wants list page
     * 
     * @param isLatest
     *            is the current type is latest
     * @return MTActionBar instance
     */
    public static MTActionBar createStandardWantsActionBar(boolean isLatest )
    {
        // Wants page bar. The centre title is a button that opens the want-type popup. isLatest
        // controls the third visibility flag and whether the range button is set up at all, so hot
        // and nearby pages have no range toggle.
        MTActionBar actionBar = (MTActionBar) MainListActivity.wla.findViewById( R.id.actionBar );
        View.OnClickListener titleClickListener = new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.switchWantTypeMenu.show( v, true );
            }
        };

        // left , center, right
        actionBar.setButtonsVisible( true, false, isLatest, true );

        // set left button
        actionBar.setLeftButton( R.drawable.actionbar_style_sliding_menu, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.toggle( );
            }
        }, null );
        // set new want button
        actionBar.setRightButton3Action( R.drawable.actionbar_button_style_new, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                // The new-want popup needs two gates in order: login (checkLoginAndHint must
                // return true), then network. A logged-out user never reaches the network check,
                // and a logged-in user with no connection gets the no-network toast.
                if( Public.getAccount( MainListActivity.wla ).checkLoginAndHint( MainListActivity.wla ) )
                {
                    if( Utils.isNetworkConnected( MainListActivity.wla ) )
                    {
                        MainListActivity.wla.newWantMenu.show( v, false );
                    }
                    else
                    {
                        PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                    }
                }
            }
        } );
        // set range button
        if( isLatest )
        {
            // The icon shows the stored range: 20 shows the global drawable and any other value
            // shows region. This matches the icon fSwitchWantType sets after a switch.
            int t = Public.getDataMgr( MainListActivity.wla ).loadLatestWantRange( 20 );
            actionBar.setRightButton2Action( 20 == t ? R.drawable.global : R.drawable.region, new View.OnClickListener( )
            {
                @Override
                public void onClick(View v )
                {
                    if( !Utils.isNetworkConnected( MainListActivity.wla ) )
                    {
                        PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                    }
                    else
                    {
                        // Reads the range again on each tap instead of using the t captured when
                        // the bar was built, so taps alternate 20 to 21 to 20. If a switch to 21
                        // stops at the GPS check, nothing is saved and the next tap tries 21
                        // again.
                        int t = Public.getDataMgr( MainListActivity.wla ).loadLatestWantRange( 20 );
                        t = 20 == t ? 21 : 20;
                        fSwitchWantType( t );
                    }
                }
            } );
        }
        actionBar.setCenterTitleAsButton( MainListActivity.wla.getString( R.string.app_name ), titleClickListener );
        // The loading indicator starts hidden here. fSwitchWantType and the list listeners turn it
        // on when a request is actually sent.
        actionBar.showLoading( false );
        return actionBar;
    }

    /**
     * create standard action bar for shares list page
     * 
     * @param isLatest
     *            is the current type is latest
     * @return MTActionBar instance
     */
    public static MTActionBar createStandardSharesActionBar(boolean isLatest )
    {
        // Shares page bar, built like the wants bar. The new button opens
        // PopupScreenUtility.newShare instead of a popup menu, and the range codes are 120 and
        // 121.
        MTActionBar actionBar = (MTActionBar) MainListActivity.wla.findViewById( R.id.actionBar );
        View.OnClickListener titleClickListener = new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.switchShareTypeMenu.show( v, true );
            }
        };

        // left , center, right
        actionBar.setButtonsVisible( true, false, isLatest, true );

        // set left button
        actionBar.setLeftButton( R.drawable.actionbar_style_sliding_menu, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.toggle( );
            }
        }, null );
        // set new share button
        actionBar.setRightButton3Action( R.drawable.actionbar_button_style_new, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                // Same login-then-network gate as the new-want button. The share editor opens only
                // when both pass.
                if( Public.getAccount( MainListActivity.wla ).checkLoginAndHint( MainListActivity.wla ) )
                {
                    if( Utils.isNetworkConnected( MainListActivity.wla ) )
                    {
                        PopupScreenUtility.newShare( MainListActivity.wla );
                    }
                    else
                    {
                        PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                    }
                }
            }
        } );
        // set range button
        if( isLatest )
        {
            // 120 shows the global icon and anything else shows region, matching the icon
            // fSwitchShareType sets for 120 and 121.
            int t = Public.getDataMgr( MainListActivity.wla ).loadLatestShareRange( 120 );
            actionBar.setRightButton2Action( 120 == t ? R.drawable.global : R.drawable.region, new View.OnClickListener( )
            {
                @Override
                public void onClick(View v )
                {
                    if( !Utils.isNetworkConnected( MainListActivity.wla ) )
                    {
                        PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                    }
                    else
                    {
                        // Toggles between 120 and 121 using the value stored at tap time, not the
                        // one read when the bar was built. fSwitchShareType saves the new range
                        // only if the GPS check for 121 passes.
                        int t = Public.getDataMgr( MainListActivity.wla ).loadLatestShareRange( 120 );
                        t = 120 == t ? 121 : 120;
                        fSwitchShareType( t );
                    }
                }
            } );
        }
        actionBar.setCenterTitleAsButton( MainListActivity.wla.getString( R.string.switch_title_shares ), titleClickListener );
        actionBar.showLoading( false );
        return actionBar;
    }

    /**
     * create standard action bar for notification page
     * 
     * @return MTActionBar instance
     */
    public static MTActionBar createStandardNotificationActionBar()
    {
        // Notification page bar, with only the menu toggle and a text title.
        MTActionBar actionBar = (MTActionBar) MainListActivity.wla.findViewById( R.id.actionBar );

        // left , center, right
        actionBar.setButtonsVisible( true, false, false, false );

        // set left button
        actionBar.setLeftButton( R.drawable.actionbar_style_sliding_menu, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.toggle( );
            }
        }, null );
        // set title
        actionBar.setCenterTitleAsText( MainListActivity.wla.getString( R.string.title_activity_notification ) );

        // Loading shows from the start because the notification list fills only after a request
        // made elsewhere. refreshNotificationListAdapter hides it when data arrives.
        actionBar.showLoading( true );
        return actionBar;
    }

    /**
     * create standard action bar for settings page
     * 
     * @return MTActionBar instance
     */
    public static MTActionBar createStandardSettingsActionBar()
    {
        // Settings page bar, with the menu toggle and a text title.
        MTActionBar actionBar = (MTActionBar) MainListActivity.wla.findViewById( R.id.actionBar );

        // left , center, right
        actionBar.setButtonsVisible( true, false, false, false );

        // set left button
        actionBar.setLeftButton( R.drawable.actionbar_style_sliding_menu, new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                MainListActivity.wla.toggle( );
            }
        }, null );
        // set title
        actionBar.setCenterTitleAsText( MainListActivity.wla.getString( R.string.action_name_settings ) );
        // The prompt badge shows the notification manager's total count, the same value the
        // receiver pushes through setPrompt when notification or device counts change.
        actionBar.setPrompt( Public.getNotificationMgr( MainListActivity.wla ).getTotalNotificationCount( ) );
        return actionBar;
    }

    /**
     * initial sliding menu
     * 
     * @param savedInstanceState
     *            instance state
     * @return sliding menu list fragment object
     */
    public static SMenuListFragment initSlidingMenu(Bundle savedInstanceState )
    {
        // Puts a new SMenuListFragment into menu_frame behind the main content and sets shadow,
        // offset and fade on the sliding menu. refreshSlidingMenu later fills the list through
        // MainListActivity.wla.menuListFragment.
        SMenuListFragment menuListFragment = new SMenuListFragment( );
        MainListActivity.wla.setBehindContentView( R.layout.smenu_frame );
        MainListActivity.wla.getSupportFragmentManager( ).beginTransaction( ).replace( R.id.menu_frame, menuListFragment ).commit( );
        SlidingMenu sm = MainListActivity.wla.getSlidingMenu( );
        sm.setShadowWidthRes( R.dimen.smenu_shadow_width );
        sm.setShadowDrawable( R.drawable.shadow );
        sm.setBehindOffsetRes( R.dimen.smenu_behind_offset );
        sm.setFadeDegree( 0.35f );
        sm.setTouchModeAbove( 1 );
        sm.setSlidingEnabled( true );
        return menuListFragment;
    }

    /**
     * refresh sliding menu UI
     */
    public static void refreshSlidingMenu()
    {
        // Rebuilds every menu row from scratch. The add order fixes which row each index constant
        // names. With social features on: 0 login/profile, 1 device, 2 shares, 3 wants, 4
        // notifications, 5 settings. With them off: 0 device, 1 settings. HttpDownloadReceiver
        // fetches rows by these indexes with menuListItems.get, so reordering the calls changes
        // which row it updates.
        MainListActivity.wla.menuListItems.clear( );
        View.OnClickListener listener = new View.OnClickListener( )
        {
            @Override
            public void onClick(View v )
            {
                // The listener expects an Integer tag on the clicked view and ignores views with
                // no tag. The tag value is passed to selectedMenuItem as the menu index.
                Object tagObject = v.getTag( );
                if( tagObject != null )
                {
                    int tag = (Integer) tagObject;
                    // The selection runs at once, and the toggle of the sliding menu is posted 500
                    // ms later on a Handler bound to the current thread's looper.
                    int delay = 500;
                    selectedMenuItem( tag );
                    new Handler( ).postDelayed( new Runnable( )
                    {
                        @Override
                        public void run()
                        {
                            MainListActivity.wla.toggle( );
                        }
                    }, delay );
                }
            }
        };

        // Index numbers mean different rows in the two modes, so selectedMenuItem checks
        // enableSocial again to read index 0 and 1 correctly.
        if( enableSocial( ) )
        {
            addLoginMenuItem( listener, SLIDING_MENU_INDEX_0 );
            addMiVueDeviceMenuItem( listener, SLIDING_MENU_INDEX_1 );
            addShareMenuItem( listener, SLIDING_MENU_INDEX_2 );
            addWantMenuItem( listener, SLIDING_MENU_INDEX_3 );
            addNotificationMenuItem( listener, SLIDING_MENU_INDEX_4 );
            addSettingsMenuItem( listener, SLIDING_MENU_INDEX_5 );
        }
        else
        {
            addMiVueDeviceMenuItem( listener, SLIDING_MENU_INDEX_0 );
            addSettingsMenuItem( listener, SLIDING_MENU_INDEX_1 );
        }
        MainListActivity.wla.menuListFragment.updateAdapter( MainListActivity.wla, MainListActivity.wla.menuListItems );
    }

    /**
     * handle the selected event of the menu item
     * 
     * @param selectedMenuIndex
     *            the selected index of the menu
     */
    private static void selectedMenuItem(int selectedMenuIndex )
    {
        // Turns a menu index into a page change. Most branches clear layout_list after switching.
        // Where isMivueDeviceConnected returns true, the switch waits for its dialog, and this
        // method does nothing more.
        switch( selectedMenuIndex )
        {
        case SLIDING_MENU_INDEX_0:
            if( enableSocial( ) )
            {
                // Social index 0 is the login/profile row. With no network only a toast shows.
                // With the phone on the device's network a dialog defers loginControl. Otherwise
                // loginControl runs at once.
                if( !Utils.isNetworkConnected( MainListActivity.wla ) )
                {
                    //here is the login button
                    //need to check the MiVue device network
                    //if everything isn't ready, should show dialog first
                    PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                }
                else if( !isMivueDeviceConnected( selectedMenuIndex ) )
                {
                    MainListActivity.wla.loginControl( );
                    layout_list.clear( );
                }
            }
            else
            {
                //here is the vdv list button
                layout_list.clear( );
                // Without social features index 0 is the device row, so it opens the media folder
                // through FNSet and never checks the device network.
                FNSet.clickMediaFolder( );
            }
            break;
        case SLIDING_MENU_INDEX_1:
            // With social features index 1 is the device row. Without them, index 1 is settings
            // and switches to UI style 10, the same as social index 5.
            if( enableSocial( ) )
            {
                //here is the vdv list button
                layout_list.clear( );
                FNSet.clickMediaFolder( );
            }
            else
            {
                //here is the setting button
                MainListActivity.wla.switchUIStyle( 10 );
                layout_list.clear( );
            }          
            break;
        case SLIDING_MENU_INDEX_2:
            // Indexes 2 to 5 only exist in social mode. Shares open on the hot type 110 and wants
            // on the hot type 10, unless the device dialog takes over.
            if( !isMivueDeviceConnected( selectedMenuIndex ) )
            {
                switchContentType( 110 );
                layout_list.clear( );
            }
            break;
        case SLIDING_MENU_INDEX_3:
            if( !isMivueDeviceConnected( selectedMenuIndex ) )
            {
                switchContentType( 10 );
                layout_list.clear( );
            }
            break;
        case SLIDING_MENU_INDEX_4:
            // Notifications check three things in order: network, then login (toast
            // need_sign_in_firstly), then the device network. Only when all pass does it switch to
            // content type 210.
            if( !Utils.isNetworkConnected( MainListActivity.wla ) )
            {
                PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
            }
            else if( !Public.getAccount( MainListActivity.wla ).isLogin( ) )
            {
                PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.need_sign_in_firstly) );
            }
            else if( !isMivueDeviceConnected( selectedMenuIndex ) )
            {
                switchContentType( 210 );
                layout_list.clear( );
            }
            break;
        case SLIDING_MENU_INDEX_5:
            MainListActivity.wla.switchUIStyle( 10 );
            layout_list.clear( );
            break;
        }
    }

    /**
     * add login menu item to the sliding menu
     * 
     * @param listener
     *            OnClickListener instance for handling action
     * @param index
     *            index of menu list item
     */
    private static void addLoginMenuItem(View.OnClickListener listener, int index )
    {
        // When logged in, the row shows the account's name and photo with a default profile
        // picture. When logged out, it shows the sign-in text and icon. The row is highlighted
        // only while currentMenuIndex equals index 0.
        if( Public.getAccount( MainListActivity.wla ).isLogin( ) )
        {
            MainListActivity.wla.menuListItems.add( new SMenuListFragment.MenuItem( Public.getAccount( MainListActivity.wla ).getAccountInfo( ).userName, Public.getAccount( MainListActivity.wla ).getAccountInfo( ).userPhoto, R.drawable.default_profile_picture, index, listener, MainListActivity.wla.currentMenuIndex != SLIDING_MENU_INDEX_0 ? false : true ) );
        }
        else
        {
            MainListActivity.wla.menuListItems.add( new SMenuListFragment.MenuItem( MainListActivity.wla.getString(R.string.action_name_sign_in), null, R.drawable.button_sign_in, index, listener, MainListActivity.wla.currentMenuIndex != SLIDING_MENU_INDEX_0 ? false : true ) );
        }
    }

    /**
     * add device menu item to the sliding menu
     * 
     * @param listener
     *            OnClickListener instance for handling action
     * @param index
     *            index of menu list item
     */
    private static void addMiVueDeviceMenuItem(View.OnClickListener listener, int index )
    {
        // FNSet.state_now equal to 1 selects the connected text; any other value shows
        // disconnected. The row title is FNSet.model_name, and its badge is the notification
        // manager's device connection count.
        String state;
        if( FNSet.state_now == 1 )
        {
            state = MainListActivity.wla.getString( R.string.string_device_connected );
        }
        else
        {
            state = MainListActivity.wla.getString( R.string.string_device_disconnected );
        }

        // The highlight flag compares currentMenuIndex with SLIDING_MENU_INDEX_1 no matter which
        // index this row is given.
        MainListActivity.wla.menuListItems.add( new SMenuListFragment.MenuItem( FNSet.model_name, null, state, Public.getNotificationMgr( MainListActivity.wla ).getDeviceConnectionCount( ), 0, index, listener, MainListActivity.wla.currentMenuIndex != SLIDING_MENU_INDEX_1 ? false : true ) );
    }

    /**
     * add share menu item to the sliding menu
     * 
     * @param listener
     *            OnClickListener instance for handling action
     * @param index
     *            index of menu list item
     */
    private static void addShareMenuItem(View.OnClickListener listener, int index )
    {
        // Shares row, with a text title, no image and a zero icon resource. It is highlighted when
        // currentMenuIndex is 2.
        MainListActivity.wla.menuListItems.add( new SMenuListFragment.MenuItem( MainListActivity.wla.getString( R.string.switch_title_shares ), null, 0, index, listener, MainListActivity.wla.currentMenuIndex != SLIDING_MENU_INDEX_2 ? false : true ) );
    }

    /**
     * add want menu item to the sliding menu
     * 
     * @param listener
     *            OnClickListener instance for handling action
     * @param index
     *            index of menu list item
     */
    private static void addWantMenuItem(View.OnClickListener listener, int index )
    {
        // Wants row, built like the shares row and highlighted when currentMenuIndex is 3.
        MainListActivity.wla.menuListItems.add( new SMenuListFragment.MenuItem( MainListActivity.wla.getString( R.string.switch_title_wants ), null, 0, index, listener, MainListActivity.wla.currentMenuIndex != SLIDING_MENU_INDEX_3 ? false : true ) );
    }

    /**
     * add notification item to the sliding menu
     * 
     * @param listener
     *            OnClickListener instance for handling action
     * @param index
     *            index of menu item
     */
    private static void addNotificationMenuItem(View.OnClickListener listener, int index )
    {
        // Notifications row. Its badge starts at the manager's new-notification count, and the
        // BC_REFRESH_NOTIFICATION_ADAPTER branch later updates it with setPromptCount.
        MainListActivity.wla.menuListItems.add( new SMenuListFragment.MenuItem( MainListActivity.wla.getString( R.string.title_activity_notification ), null, null, Public.getNotificationMgr( MainListActivity.wla ).getNewCount( ), 0, index, listener, MainListActivity.wla.currentMenuIndex != SLIDING_MENU_INDEX_4 ? false : true ) );
    }

    /**
     * add settings item to the sliding menu
     * 
     * @param listener
     *            OnClickListener instance for handling action
     * @param index
     *            index of menu item
     */
    private static void addSettingsMenuItem(View.OnClickListener listener, int index )
    {
        // Settings row. It is highlighted when currentMenuIndex is 5, the index that
        // settings-related receiver branches also check.
        String title = MainListActivity.wla.getString( R.string.action_name_settings );
        MainListActivity.wla.menuListItems.add( new SMenuListFragment.MenuItem( title, null, 0, index, listener, MainListActivity.wla.currentMenuIndex != SLIDING_MENU_INDEX_5 ? false : true ) );
    }

    /**
     * switch to specified content type
     * 
     * @param contentType
     *            content type
     */
    public static void switchContentType(int contentType )
    {
        // Every type except 210 first reloads the new-notification count, so badges stay current
        // while browsing wants or shares. The notification page has its own refresh path.
        if( contentType != 210 )
        {
            Public.getNotificationMgr( MainListActivity.wla ).loadNewNotificationCount( );
        }
        // Dispatch table: 10, 20, 21, 30 are want types, 110, 120, 121, 130 are share types, and
        // 210 is the notification page. Any other code is logged and leaves the screen as it is.
        switch( contentType )
        {
        case 10:
        case 20:
        case 21:
        case 30:
            fSwitchWantType( contentType );
            break;
        case 110:
        case 120:
        case 121:
        case 130:
            fSwitchShareType( contentType );
            break;
        case 210:
            // The notification page sets oldContentType and currentContentType directly, uses UI
            // style 9 and puts the notification manager in new-data mode. The receiver refreshes
            // the notification list only while currentUIIndex is 9.
            MainListActivity.wla.oldContentType = 210;
            MainListActivity.wla.currentContentType = 210;
            MainListActivity.wla.switchUIStyle( 9 );
            Public.getNotificationMgr( MainListActivity.wla ).switchDataModeToNew( );
            break;
        default:
            Log.e( "switchContentType", "Unknown content type " + contentType );
            break;
        }
    }

    /**
     * switch to specified want type
     * 
     * @param wantType
     *            want type value
     */
    private static void fSwitchWantType(int wantType )
    {
        // For see if need the GPS/GSM location
        switch( wantType )
        {
        // Only range 21 and nearby 30 need a position. If the stored GPS setting reads 0, a
        // message dialog shows and the method returns before any content type changes.
        case 21:
        case 30:
        {
            if( Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
            {
                new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );
                return;
            }
            else
            {
                // The saved coordinates are read into this array as a fallback to the last known
                // location.
                double[] latLong =
                { 0.0, 0.0 };
                Public.getMyLocMgr( MainListActivity.wla ).getSetLastSaveLatLong( latLong, false );
                Location myLocation = Public.getMyLocMgr( MainListActivity.wla ).optLastLocation( null, false );
                // A position counts as missing when either saved coordinate is exactly 0 and there
                // is no last location. For example, saved (0.0, 121.5) with no fix still opens the
                // location-settings dialog and aborts the switch.
                if( (latLong[0] == 0 || latLong[1] == 0) && myLocation == null )
                {
                    new AlertDialog.Builder( MainListActivity.wla ).setMessage( MainListActivity.wla.getString(R.string.failed_get_data_for_no_position) ).setTitle( null ).setPositiveButton( MainListActivity.wla.getString(R.string.comm_load_loc_setting), new DialogInterface.OnClickListener( )
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int btn )
                        {
                            dialog.dismiss( );
                            // The positive button opens the system location settings through
                            // Public. The switch is not retried, so the user must choose the page
                            // again.
                            Public.loadSysLocSetting( MainListActivity.wla );
                        }
                    } ).setNegativeButton( MainListActivity.wla.getString(R.string.cancel), new DialogInterface.OnClickListener( )
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which )
                        {
                            dialog.dismiss( );
                        }
                    } ).create( ).show( );
                    return;
                }
            }
        }
            break;
        default:
            break;
        }

        // oldContentType is written only for these four codes, the same ones the switch below
        // handles. currentContentType is set next, before switchUIStyle runs, so list code run
        // during the style change sees the new type.
        if( wantType == 10
                || wantType == 20
                || wantType == 21
                || wantType == 30 )
        {
            MainListActivity.wla.oldContentType = wantType;
        }

        MainListActivity.wla.currentContentType = wantType;

        switch( wantType )
        {
        // Hot uses UI style 0 and passes false as the second loadWantList flag, while latest and
        // nearby pass true.
        case 10: // Hot Switch
            MainListActivity.wla.switchUIStyle( 0 );
            Public.getWantsMgr( MainListActivity.wla ).loadWantList( wantType, false, true );
            MainListActivity.wla.actionBar.updateTitleText( MainListActivity.wla.getString( R.string.wants_list_switch_title_hot ) );
            break;
        case 20:
        case 21:
            // Saving the range first lets the title menu and the range button reopen the same
            // latest variant.
            Public.getDataMgr( MainListActivity.wla ).saveLatestWantRange( wantType );
            // Latest Switch
            MainListActivity.wla.switchUIStyle( 1 );
            Public.getWantsMgr( MainListActivity.wla ).loadWantList( wantType, true, true );
            MainListActivity.wla.actionBar.updateTitleText( MainListActivity.wla.getString( R.string.wants_list_switch_title_latest ) );
            // The icon is set from the type just chosen (21 shows region, 20 shows global),
            // matching the drawables picked in createStandardWantsActionBar.
            MainListActivity.wla.actionBar.setRightButton2ImageResource( 21 == wantType ? R.drawable.region : R.drawable.global );
            break;
        case 30:
            // Nearby Switch
            MainListActivity.wla.switchUIStyle( 2 );
            Public.getWantsMgr( MainListActivity.wla ).loadWantList( wantType, true, true );
            MainListActivity.wla.actionBar.updateTitleText( MainListActivity.wla.getString( R.string.wants_list_switch_title_nearby ) );
            break;
        default:
            Log.e( "fSwitchWantType", "Unknown content type " + wantType );
            break;
        }
    }

    /**
     * switch to specified share type
     * 
     * @param shareType
     *            share type value
     */
    private static void fSwitchShareType(int shareType )
    {
        // For see if need the GPS/GSM location
        switch( shareType )
        {
        // Share range 121 and nearby 130 go through the same GPS-setting and position checks as
        // the want types, with the same early returns.
        case 121:
        case 130:
        {
            if( Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
            {
                new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );
                return;
            }
            else
            {
                double[] latLong =
                { 0.0, 0.0 };
                Public.getMyLocMgr( MainListActivity.wla ).getSetLastSaveLatLong( latLong, false );
                Location myLocation = Public.getMyLocMgr( MainListActivity.wla ).optLastLocation( null, false );
                // Same missing-position rule as for wants: a zero in either saved coordinate
                // counts as missing unless a last location exists.
                if( (latLong[0] == 0 || latLong[1] == 0) && myLocation == null )
                {
                    new AlertDialog.Builder( MainListActivity.wla ).setMessage( MainListActivity.wla.getString(R.string.failed_get_data_for_no_position) ).setTitle( null ).setPositiveButton( MainListActivity.wla.getString(R.string.comm_load_loc_setting), new DialogInterface.OnClickListener( )
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int btn )
                        {
                            dialog.dismiss( );
                            Public.loadSysLocSetting( MainListActivity.wla );
                        }
                    } ).setNegativeButton( MainListActivity.wla.getString(R.string.cancel), new DialogInterface.OnClickListener( )
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which )
                        {
                            dialog.dismiss( );
                        }
                    } ).create( ).show( );
                    return;
                }
            }
        }
            break;
        default:
            break;
        }

        // The share types are stored in oldContentType and currentContentType before the UI style
        // changes.
        if( shareType == 110
                || shareType == 120
                || shareType == 121
                || shareType == 130 )
        {
            MainListActivity.wla.oldContentType = shareType;
        }

        MainListActivity.wla.currentContentType = shareType;

        switch( shareType )
        {
        // Share hot uses UI style 6, latest 7 and nearby 8. getContentTag turns these UI indexes
        // back into share types, so the two mappings must change together.
        case 110: // Hot Switch
            MainListActivity.wla.switchUIStyle( 6 );
            MainListActivity.wla.actionBar.updateTitleText( MainListActivity.wla.getString( R.string.wants_list_switch_title_hot ) );
            Public.getSharesMgr( MainListActivity.wla ).loadSharesList( 110, false, true );
            break;
        case 120:
        case 121:
            // Stores 120 or 121 so getContentTag and the title menu later read the same range.
            Public.getDataMgr( MainListActivity.wla ).saveLatestShareRange( shareType );
            // Latest Switch
            MainListActivity.wla.switchUIStyle( 7 );
            MainListActivity.wla.actionBar.updateTitleText( MainListActivity.wla.getString( R.string.wants_list_switch_title_latest ) );
            MainListActivity.wla.actionBar.setRightButton2ImageResource( 121 == shareType ? R.drawable.region : R.drawable.global );
            Public.getSharesMgr( MainListActivity.wla ).loadSharesList( shareType, true, true );
            break;
        case 130:
            // Nearby Switch
            MainListActivity.wla.switchUIStyle( 8 );
            MainListActivity.wla.actionBar.updateTitleText( MainListActivity.wla.getString( R.string.wants_list_switch_title_nearby ) );
            Public.getSharesMgr( MainListActivity.wla ).loadSharesList( 130, true, true );
            // Only the nearby share page turns loading on here, after the request is sent. The
            // share adapter broadcast turns it off.
            MainListActivity.wla.actionBar.showLoading( true );
            break;
        default:
            Log.e( "fSwitchShareType", "Unknown share type" + shareType );
            break;
        }
    }

    /**
     * initial the login page UI
     * 
     * @return true for success, false for failed
     */
    public static boolean initLogin()
    {
        // Returns false when the login layout is not in the current view hierarchy. Otherwise it
        // makes a new LoginAdapter every time; it does not reuse an existing one like the list
        // adapters do.
        LinearLayout layout = (LinearLayout) MainListActivity.wla.findViewById( R.id.layoutLogin );
        if( layout == null )
        {
            return false;
        }
        else
        {
            MainListActivity.wla.loginAdapter = new LoginAdapter( MainListActivity.wla );
            return true;
        }
    }

    /**
     * initial the profile page UI
     * 
     * @return true for success, false for failed
     */
    public static boolean initProfile()
    {
        // The profile adapter is recreated each time the user-info layout is present, and loading
        // shows until the profile post result (type 300) arrives and postMyProfile gets it.
        View layout = MainListActivity.wla.findViewById( R.id.layoutUserInfo );
        if( layout == null )
        {
            return false;
        }
        else
        {
            MainListActivity.wla.profileAdapter = new ProfileAdapter( MainListActivity.wla );
            MainListActivity.wla.actionBar.showLoading( true );
            return true;
        }
    }

    /**
     * initial the wants list page UI
     * 
     * @param isFootViewEnabled
     *            is show loading view
     * @return true for success, false for failed
     */
    public static boolean initWantList(boolean isFootViewEnabled )
    {
        // False means the current layout has no listWants, so the caller can tell the wants page
        // is not showing.
        MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listWants );
        if( list == null )
        {
            return false;
        }
        else
        {
            LayoutInflater.from( MainListActivity.wla );
            // The adapter is created once and reused. Its data is taken from the wants manager for
            // currentContentType when it is built, and the receiver later calls updateAdapterData
            // with the current type.
            if( MainListActivity.wla.wantsListAdapter == null )
            {
                MainListActivity.wla.wantsListAdapter = new WantsListAdapter( MainListActivity.wla, Public.getWantsMgr( MainListActivity.wla ).getAdapterData( MainListActivity.wla.currentContentType ), R.layout.adapter_wants_list );
                MainListActivity.wla.wantsListAdapter.setOnLoadedListener( new WantsListAdapter.OnLoadedListener( )
                {
                    @Override
                    public void onLoaded()
                    {
                    }
                } );
            }
            list.setAdapter( MainListActivity.wla.wantsListAdapter );

            AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener( )
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id )
                {
                    // The want id comes from each row's textWantId view. Rows without that view,
                    // or with a negative position, are ignored. The id text is trimmed before
                    // being sent to the detail screen.
                    TextView textWantId = (TextView) view.findViewById( R.id.textWantId );
                    if( textWantId != null )
                    {
                        if( position >= 0 )
                        {
                            String strWantId = textWantId.getText( ).toString( ).trim( );
                            Intent intent = new Intent( MainListActivity.wla, WantDetailActivity.class );
                            // With FLAG_ACTIVITY_SINGLE_TOP, an existing WantDetailActivity on top
                            // of the task is reused instead of stacking a second one.
                            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            intent.putExtra( "INTENT_TAG_WANT_ID", strWantId );
                            MainListActivity.wla.startActivity( intent );
                        }
                    }
                }
            };
            list.setOnItemClickListener( itemListener );

            // Want list refresh
            list.setOnRefreshListener( new MTListView.OnRefreshListener( )
            {
                @Override
                public void onRefresh()
                {
                    // Pull-to-refresh on range 21 with GPS off shows the GPS dialog and ends the
                    // refresh at once so the list does not wait. Every other case broadcasts
                    // BC_REQUEST_REFRESH_WANT_DATA, and HttpDownloadReceiver checks the network
                    // there.
                    if( MainListActivity.wla.currentContentType == 21
                            && Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
                    {
                        new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );

                        MTListView listView = (MTListView) MainListActivity.wla.findViewById( R.id.listWants );
                        if( listView != null )
                        {
                            listView.onRefreshComplete( );
                        }
                    }
                    else
                    {
                        Public.broadcastOnlyAction( MainListActivity.wla, "BC_REQUEST_REFRESH_WANT_DATA" );
                    }
                }
            } );

            if( isFootViewEnabled )
            {
                list.setOnLoadMoreDataListener( new MTListView.OnLoadMoreDataListener( )
                {
                    @Override
                    public boolean onLoadMoreData()
                    {
                        // The return value tells MTListView whether a page request started. It is
                        // false when the GPS check or the network check fails, and true only after
                        // getNextWantData is called for the current type.
                        boolean loading = false;
                        Log.d( "onLoadMoreData", "Click footer bar" );
                        if( MainListActivity.wla.currentContentType == 21
                                && Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
                        {
                            new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );
                        }
                        else if( !Utils.isNetworkConnected( MainListActivity.wla ) )
                        {
                            PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                        }
                        else
                        {
                            MainListActivity.wla.actionBar.showLoading( true );
                            // next page data requested
                            Public.getWantsMgr( MainListActivity.wla ).getNextWantData( MainListActivity.wla.currentContentType );
                            loading = true;
                        }
                        return loading;
                    }
                } );
            }
            else
            {
                // set it disable
                list.set_isFooterViewEnabled( false );
            }
            return true;
        }
    }

    /**
     * initial the shares list page UI
     * 
     * @param tag
     *            share type
     * @param isFootViewEnabled
     *            is show loading view
     * @return true for success, false for failed
     */
    public static boolean initShareList(int tag, boolean isFootViewEnabled )
    {
        // Shares version of initWantList. It returns false when listShares is not in the layout.
        MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listShares );
        if( list == null )
        {
            return false;
        }
        else
        {
            LayoutInflater.from( MainListActivity.wla );
            if( MainListActivity.wla.sharesListAdapter == null )
            {
                // Adapter data is chosen with getContentTag, which reads currentUIIndex. So this
                // must run after switchUIStyle has set a share UI index (6, 7 or 8). Any other
                // index gives -1.
                MainListActivity.wla.sharesListAdapter = new SharesListAdapter( MainListActivity.wla, Public.getSharesMgr( MainListActivity.wla ).getAdapterData( getContentTag( ) ), R.layout.adapter_shares_list );
            }

            list.setAdapter( MainListActivity.wla.sharesListAdapter );

            AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener( )
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id )
                {
                    // Share rows carry their id in textShareId. It is trimmed and sent to
                    // ShareDetailActivity with the same single-top flag as wants.
                    TextView textShareId = (TextView) view.findViewById( R.id.textShareId );
                    if( textShareId != null )
                    {
                        if( position >= 0 )
                        {
                            String strShareId = textShareId.getText( ).toString( ).trim( );
                            Intent intent = new Intent( MainListActivity.wla, ShareDetailActivity.class );
                            intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                            intent.putExtra( "INTENT_TAG_SHARE_ID", strShareId );
                            MainListActivity.wla.startActivity( intent );
                        }
                    }
                }
            };
            list.setOnItemClickListener( itemListener );

            // Share list refresh
            list.setOnRefreshListener( new MTListView.OnRefreshListener( )
            {
                @Override
                public void onRefresh()
                {
                    // Only range 121 with GPS off blocks a share refresh. The list's refresh state
                    // ends at once, and otherwise BC_REQUEST_REFRESH_SHARE_DATA is broadcast.
                    if( MainListActivity.wla.currentContentType == 121
                            && Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
                    {
                        new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );

                        MTListView listView = (MTListView) MainListActivity.wla.findViewById( R.id.listShares );
                        if( listView != null )
                        {
                            listView.onRefreshComplete( );
                        }
                    }
                    else
                    {
                        Public.broadcastOnlyAction( MainListActivity.wla, "BC_REQUEST_REFRESH_SHARE_DATA" );
                    }
                }
            } );

            // Loading is switched on every time the share list is bound. The share adapter
            // broadcast or a network failure switches it off.
            MainListActivity.wla.actionBar.showLoading( true );
            if( isFootViewEnabled )
            {
                list.setOnLoadMoreDataListener( new MTListView.OnLoadMoreDataListener( )
                {
                    @Override
                    public boolean onLoadMoreData()
                    {
                        boolean loading = false;
                        Log.d( "onLoadMoreData", "Click share footer bar" );
                        if( MainListActivity.wla.currentContentType == 121
                                && Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
                        {
                            new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );
                        }
                        else if( !Utils.isNetworkConnected( MainListActivity.wla ) )
                        {
                            PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                        }
                        else
                        {
                            MainListActivity.wla.actionBar.showLoading( true );
                            // next page data requested
                            Public.getSharesMgr( MainListActivity.wla ).getNextSharePage( tag );
                            loading = true;
                        }
                        return loading;
                    }
                } );
            }
            else
            {
                // set it disable
                list.set_isFooterViewEnabled( false );
            }
            return true;
        }
    }

    /**
     * initial the notification list page UI
     * 
     * @return true for success, false for failed
     */
    public static boolean initNotificationList()
    {
        // Binds the notification list, creating its adapter only once from the notification
        // manager's data. It returns false when listNotifications is not in the layout.
        MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listNotifications );
        if( list == null )
        {
            return false;
        }
        else
        {

            if( MainListActivity.wla.notificationListAdapter == null )
            {
                MainListActivity.wla.notificationListAdapter = new NotificationListAdapter( MainListActivity.wla, Public.getNotificationMgr( MainListActivity.wla ).getAdapterData( ), R.layout.adapter_notification_list );
            }

            list.setAdapter( MainListActivity.wla.notificationListAdapter );

            list.setOnRefreshListener( new MTListView.OnRefreshListener( )
            {
                @Override
                public void onRefresh()
                {
                    // We will be refreshing. Hide the empty tip
                    TextView textTips = (TextView) MainListActivity.wla.findViewById( R.id.textNoContains );
                    if( textTips != null )
                    {
                        textTips.setVisibility( View.GONE );
                    }
                    Public.broadcastOnlyAction( MainListActivity.wla, "BC_REFRESH_NOTIFICATION_DATA" );
                }
            } );

            list.setOnLoadMoreDataListener( new MTListView.OnLoadMoreDataListener( )
            {
                @Override
                public boolean onLoadMoreData()
                {
                    // Load more always reports true. The network check happens later in
                    // refreshNotificationMore, which ends the list's refresh state when the
                    // network is down.
                    boolean loading = false;

                    // We will be refreshing. Hide the empty tip
                    TextView textTips = (TextView) MainListActivity.wla.findViewById( R.id.textNoContains );
                    if( textTips != null )
                    {
                        textTips.setVisibility( View.GONE );
                    }
                    // next page data requested
                    Public.broadcastOnlyAction( MainListActivity.wla, "BC_REFRESH_NOTIFICATION_MORE" );
                    loading = true;
                    return loading;
                }
            } );

            // The history button hides itself and the empty tip, turns loading on and puts the
            // notification manager in history mode. If the layout has no such button, nothing is
            // bound.
            Button buttonHistory = (Button) MainListActivity.wla.findViewById( R.id.buttonViewHistory );
            if( buttonHistory != null )
            {
                buttonHistory.setOnClickListener( new View.OnClickListener( )
                {
                    @Override
                    public void onClick(View v )
                    {
                        MainListActivity.wla.actionBar.showLoading( true );
                        TextView textTips = (TextView) MainListActivity.wla.findViewById( R.id.textNoContains );
                        if( textTips != null )
                        {
                            textTips.setVisibility( View.GONE );
                        }
                        buttonHistory.setVisibility( View.GONE );
                        Public.getNotificationMgr( MainListActivity.wla ).switchDataModeToHistory( );
                    }
                } );
            }
            return true;
        }
    }

    /**
     * Binds the settings ListView to a SettingsAdapter created once and kept on the activity. It
     * returns false when listSettings is not in the layout.
     */
    public static boolean initSettings()
    {
        ListView list = (ListView) MainListActivity.wla.findViewById( R.id.listSettings );
        if( list == null )
        {
            return false;
        }
        else
        {
            if( MainListActivity.wla.settingsAdapter == null )
            {
                MainListActivity.wla.settingsAdapter = new SettingsAdapter( MainListActivity.wla );
            }
            list.setAdapter( MainListActivity.wla.settingsAdapter );
            return true;
        }
    }

    /**
     * get the content tag of the share list page
     * 
     * @return content tag
     */
    private static int getContentTag()
    {
        // Maps currentUIIndex to a share type: 6 to 110, 7 to the stored latest range (120 or
        // 121), 8 to 130, and anything else to -1 with an error log. The BC_HTTP_POST_FEEDBACK
        // type 1600 branch uses -1 to tell that no share list is showing.
        int tag = -1;
        switch( MainListActivity.wla.currentUIIndex )
        {
        case 6: // Share Hot
            tag = 110;
            break;
        case 7:
            tag = Public.getDataMgr( MainListActivity.wla ).loadLatestShareRange( 120 );
            break;
        case 8:
            tag = 130;
            break;
        default:
            Log.e( "getContentTag", "Wrong content tag for share " + MainListActivity.wla.currentUIIndex );
            break;
        }
        return tag;
    }

    /**
     * 設置求物履歷的地圖
     * 
     * @param latLng
     *            位置資訊
     * @param bCurrent
     *            是否到當前位置
     */
    public static void initNearbyWantsMap(LatLng latLng, boolean bCurrent )
    {
        // With bCurrent true, the latLng argument is replaced by the device position: the last
        // location if there is one, else the saved coordinates. If there is no last location and
        // either saved coordinate is 0, the method returns and leaves the map as it is.
        if( bCurrent )
        {
            // Set Current Behavior
            Location myLocation = Public.getMyLocMgr( MainListActivity.wla ).optLastLocation( null, false );
            double[] latLong =
            { 0.0, 0.0 };
            Public.getMyLocMgr( MainListActivity.wla ).getSetLastSaveLatLong( latLong, false );
            if( myLocation != null )
            {
                latLng = new LatLng( myLocation.getLatitude( ), myLocation.getLongitude( ) );
            }
            else
            {
                if( latLong[0] == 0 || latLong[1] == 0 )
                {
                    return;
                }
                else
                {
                    latLng = new LatLng( latLong[0], latLong[1] );
                }
            }

            // Clear old markers (New)
            if( _wantMarkerArray.size( ) > 0 )
            {
                // Recentring on the current position removes every want marker from the map and
                // clears both the marker list and the id map. refreshNearbyWants then creates
                // markers from scratch.
                for( int i = 0; i < _wantMarkerArray.size( ); i++ )
                {
                    Marker marker = _wantMarkerArray.get( i );
                    marker.remove( );
                }
                _wantMarkerArray.clear( );
                _wantMarkerMap.clear( );
            }

            // Clear old current position marker
            if( _wantCurrentPosMarker != null )
            {
                _wantCurrentPosMarker.remove( );
                _wantCurrentPosMarker = null;
            }
        }

        // With bCurrent false, a null latLng does nothing. Otherwise the map view must be in the
        // layout, and getMap may return null, in which case only the marker cleanup above has
        // happened.
        if( latLng != null )
        {
            MapView mapView = (MapView) MainListActivity.wla.findViewById( R.id.map );
            GoogleMap map = mapView.getMap( );
            // Old markers are only hidden, not removed, so refreshNearbyWants can move them and
            // show them again by index on the next data load.
            if( map != null )
            {
                // Hide old markers
                for( int i = 0; i < _wantMarkerArray.size( ); i++ )
                {
                    Marker marker = _wantMarkerArray.get( i );
                    if( marker != null )
                    {
                        marker.setVisible( false );
                    }
                }

                // Create Current Position Marker
                if( _wantCurrentPosMarker == null )
                {
                    // The centre marker is added once and later moved with setPosition, so
                    // repeated calls leave one centre marker on the map.
                    _wantCurrentPosMarker = map.addMarker( new MarkerOptions( ).position( latLng ).icon( BitmapDescriptorFactory.fromResource( R.drawable.location_center ) ) );
                }
                else
                {
                    _wantCurrentPosMarker.setPosition( latLng );
                }

                // Zoom level 16 is animated around the centre. refreshNearbyWants later jumps to
                // the bounds of the loaded wants.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom( latLng, 16 );
                map.animateCamera( cameraUpdate );

                // Detect My-Location Click Event
                map.setOnMyLocationButtonClickListener( new GoogleMap.OnMyLocationButtonClickListener( )
                {
                    // Returning true consumes the my-location tap, so the map does not move to the
                    // device location while the stored GPS setting is 0. It returns false to keep
                    // the default behaviour.
                    @Override
                    public boolean onMyLocationButtonClick()
                    {
                        boolean bRet = false;
                        if( Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
                        {
                            new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );
                            bRet = true;
                        }
                        return bRet;
                    }
                } );
            }
        }
    }

    /**
     * 設置分享的地圖
     * 
     * @param latLng
     *            位置資訊
     * @param bCurrent
     *            是否到當前位置
     */
    public static void initNearbySharesMap(LatLng latLng, boolean bCurrent )
    {
        // Shares version of initNearbyWantsMap with the same position fallback, marker cleanup and
        // camera handling, using the share marker fields.
        if( bCurrent )
        {
            // Set Current Behavior
            Location myLocation = Public.getMyLocMgr( MainListActivity.wla ).optLastLocation( null, false );
            double[] latLong =
            { 0.0, 0.0 };
            Public.getMyLocMgr( MainListActivity.wla ).getSetLastSaveLatLong( latLong, false );
            if( myLocation != null )
            {
                latLng = new LatLng( myLocation.getLatitude( ), myLocation.getLongitude( ) );
            }
            else
            {
                if( latLong[0] == 0 || latLong[1] == 0 )
                {
                    return;
                }
                else
                {
                    latLng = new LatLng( latLong[0], latLong[1] );
                }
            }

            // Clear old markers (New)
            if( _shareMarkerArray.size( ) > 0 )
            {
                // Removes all share markers and clears their list and id map before the centre
                // marker is reset.
                for( int i = 0; i < _shareMarkerArray.size( ); i++ )
                {
                    Marker marker = _shareMarkerArray.get( i );
                    marker.remove( );
                }
                _shareMarkerArray.clear( );
                _shareMarkerMap.clear( );
            }

            // Clear old current position marker
            if( _shareCurrentPosMarker != null )
            {
                _shareCurrentPosMarker.remove( );
                _shareCurrentPosMarker = null;
            }
        }

        if( latLng != null )
        {
            MapView mapView = (MapView) MainListActivity.wla.findViewById( R.id.map );
            GoogleMap map = mapView.getMap( );
            // When the map exists, share markers are hidden but kept for refreshNearbyShares to
            // reuse by index.
            if( map != null )
            {
                // Hide old markers
                for( int i = 0; i < _shareMarkerArray.size( ); i++ )
                {
                    Marker marker = _shareMarkerArray.get( i );
                    if( marker != null )
                    {
                        marker.setVisible( false );
                    }
                }

                // Create Current Position Marker
                if( _shareCurrentPosMarker == null )
                {
                    _shareCurrentPosMarker = map.addMarker( new MarkerOptions( ).position( latLng ).icon( BitmapDescriptorFactory.fromResource( R.drawable.location_center ) ) );
                }
                else
                {
                    _shareCurrentPosMarker.setPosition( latLng );
                }

                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom( latLng, 16 );
                map.animateCamera( cameraUpdate );

                // Detect My-Location Click Event
                map.setOnMyLocationButtonClickListener( new GoogleMap.OnMyLocationButtonClickListener( )
                {
                    @Override
                    public boolean onMyLocationButtonClick()
                    {
                        boolean bRet = false;
                        // Same GPS-setting guard on the my-location button as the wants map.
                        if( Public.getDataMgr( MainListActivity.wla ).loadGPSServiceSetting( 0 ) == 0 )
                        {
                            new AlertDialog.Builder( MainListActivity.wla ).setTitle( null ).setMessage( MainListActivity.wla.getString(R.string.string_open_gps_information) ).setNegativeButton( null, null ).setPositiveButton( MainListActivity.wla.getString(R.string.ok), null ).show( );
                            bRet = true;
                        }
                        return bRet;
                    }
                } );
            }
        }
    }

    /**
     * 重新整理"鄰近的求物"資訊
     */
    public static void refreshNearbyWants()
    {
        // Lays out one marker per want of the current content type. A want without both coordinate
        // strings still gets a marker, but it is invisible and placed at (0, 0), so marker i
        // always belongs to want i.
        MapView mapView = (MapView) MainListActivity.wla.findViewById( R.id.map );
        GoogleMap map = null;
        if( mapView != null )
        {
            map = mapView.getMap( );
        }
        if( map == null ) return;

        // Only the id map is cleared; markers stay and are moved. Every marker handled below gets
        // its want id again.
        _wantMarkerMap.clear( );
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder( );

        // Wants Markers
        try
        {
            for( int i = 0; i < Public.getWantsMgr( MainListActivity.wla ).getWantsSize( MainListActivity.wla.currentContentType ); i++ )
            {
                Want want = Public.getWantsMgr( MainListActivity.wla ).data( MainListActivity.wla.currentContentType, i );

                // Visible
                boolean visible = false;
                if( want._address != null )
                {
                    if( want._address._latitude != null && !want._address._latitude.equals( "" ) && want._address._longitude != null && !want._address._longitude.equals( "" ) )
                    {
                        visible = true;
                    }
                }

                // Icon drawable
                int pidId = R.drawable.location_pin_circle;
                // Icon choice: a want with 3 follows gets the circle pin, and one with 5 or more
                // gets location_pin_0.
                if( want._followCount < _DEFAULT_HOT_MIN_COUNT )
                {
                    pidId = R.drawable.location_pin_circle;
                }
                else
                {
                    pidId = R.drawable.location_pin_0;
                }
                BitmapDescriptor bmDescript = BitmapDescriptorFactory.fromResource( pidId );

                // Position
                LatLng latLng;
                if( visible )
                {
                    // Coordinates are stored as integer strings in millionths of a degree. For
                    // example, "25033964" divided by 1E6 gives 25.033964. Only visible wants add
                    // their point to the camera bounds.
                    Double lat = Double.parseDouble( want._address._latitude ) / 1E6;
                    Double lng = Double.parseDouble( want._address._longitude ) / 1E6;
                    latLng = new LatLng( lat, lng );
                    boundsBuilder.include( latLng );
                }
                else
                {
                    latLng = new LatLng( 0, 0 );
                }

                Marker marker = null;
                boolean bCreate = true;
                // An existing marker at this index is moved, re-iconed and made visible or hidden.
                // A new marker is added only when the list is shorter than i+1 or holds null.
                if( _wantMarkerArray.size( ) > i )
                {
                    marker = _wantMarkerArray.get( i );
                    if( marker != null )
                    {
                        marker.setPosition( latLng );
                        if( bmDescript != null )
                        {
                            marker.setIcon( bmDescript );
                        }
                        marker.setVisible( visible );
                        bCreate = false;
                    }
                }

                if( bCreate )
                {
                    MarkerOptions markerOptions = new MarkerOptions( ).position( latLng ).visible( visible ).icon( bmDescript );
                    marker = map.addMarker( markerOptions );
                    _wantMarkerArray.add( marker );
                }

                if( marker != null )
                {
                    // Keyed by marker id, so a reused marker now points to its new want. Extra
                    // markers left from a longer earlier list keep their visibility and get no id
                    // entry.
                    if( _wantMarkerMap.containsKey( marker.getId( ) ) )
                    {
                        _wantMarkerMap.remove( marker.getId( ) );
                    }
                    _wantMarkerMap.put( marker.getId( ), want._id );
                }
            }

            // Change the camera zoom by using LatLngBounds
            LatLngBounds bounds = boundsBuilder.build( );
            if( bounds != null )
            {
                // Moves the camera without animation to fit every visible want, with 82 pixels of
                // padding.
                map.moveCamera( CameraUpdateFactory.newLatLngBounds( bounds, 82 ) );
            }
        }
        catch( Exception e )
        {
            // Also reached when no want had coordinates, because LatLngBounds.Builder.build throws
            // with no points, and when a coordinate string fails to parse. Markers updated before
            // the failure stay as they are.
            e.printStackTrace( );
        }
    }

    /**
     * 重新整理"鄰近的分享"資訊
     */
    public static void refreshNearbyShares()
    {
        // Always reads the share list for type 130, whatever page is current. Null shares, shares
        // missing either coordinate and shares with no _attachment are skipped and get no marker.
        MapView mapView = (MapView) MainListActivity.wla.findViewById( R.id.map );
        if( mapView == null ) return;
        GoogleMap map = mapView.getMap( );
        if( map == null ) return;

        _shareMarkerMap.clear( );
        try
        {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder( );
            for( int i = 0; i < Public.getSharesMgr( MainListActivity.wla ).getSharesSize( 130 ); i++ )
            {
                Share share = Public.getSharesMgr( MainListActivity.wla ).data( 130, i );
                if( share == null ) continue;

                // Visible
                boolean visible = false;
                if( share._address != null )
                {
                    if( share._address._latitude != null && !share._address._latitude.equals( "" ) && share._address._longitude != null && !share._address._longitude.equals( "" ) )
                    {
                        visible = true;
                    }
                }

                // Position
                if( !visible || share._attachment == null ) continue;
                // Same millionths-of-a-degree scaling as for wants. For example, "121565000"
                // becomes 121.565.
                Double lat = Double.parseDouble( share._address._latitude ) / 1E6;
                Double lng = Double.parseDouble( share._address._longitude ) / 1E6;
                LatLng latLng = new LatLng( lat, lng );
                boundsBuilder.include( latLng );

                Marker marker = null;
                boolean bCreate = true;
                // Reuses the marker at the loop index if it exists, otherwise appends. Because
                // skipped shares add nothing, later markers can be appended at a lower position
                // than their loop index.
                if( _shareMarkerArray.size( ) > i )
                {
                    marker = _shareMarkerArray.get( i );
                    if( marker != null )
                    {
                        marker.setPosition( latLng );
                        marker.setVisible( visible );
                        bCreate = false;
                    }
                }

                if( bCreate )
                {
                    // New share markers use the default pin with hue 0.0, which is red in the Maps
                    // API.
                    MarkerOptions markerOptions = new MarkerOptions( ).position( latLng ).visible( visible ).icon( BitmapDescriptorFactory.defaultMarker( 0.0F ) );
                    marker = map.addMarker( markerOptions );
                    _shareMarkerArray.add( marker );
                }

                if( marker != null )
                {
                    if( _shareMarkerMap.containsKey( marker.getId( ) ) )
                    {
                        _shareMarkerMap.remove( marker.getId( ) );
                    }
                    _shareMarkerMap.put( marker.getId( ), share._id );
                }
            }
            // Change the camera zoom by using LatLngBounds
            LatLngBounds bounds = boundsBuilder.build( );
            if( bounds != null )
            {
                // Fits all drawn shares with 82 pixels of padding. If no share was drawn, build
                // throws and the catch below logs it.
                map.moveCamera( CameraUpdateFactory.newLatLngBounds( bounds, 82 ) );
            }
        }
        catch( Exception e )
        {
            e.printStackTrace( );
        }

    }

    /**
     * 取得對應的 Want ID
     * 
     * @param strMarkId
     *            Marker ID
     * @return Want ID
     */
    public static String getWantIdByMarkerId(String strMarkId )
    {
        // Returns an empty string, not null, for a marker id that is not in the map, such as the
        // centre marker.
        String strId = "";

        // Get the want id
        if( _wantMarkerMap.containsKey( strMarkId ) )
        {
            strId = _wantMarkerMap.get( strMarkId );
        }

        return strId;
    }

    /**
     * 取得對應的 Share ID
     * 
     * @param strMarkId
     *            Marker ID
     * @return Share ID
     */
    public static String getShareIdByMarkerId(String strMarkId )
    {
        String strId = "";

        // Get the share id
        if( _shareMarkerMap.containsKey( strMarkId ) )
        {
            // Share ids come from the latest refreshNearbyShares. Unknown markers give an empty
            // string.
            strId = _shareMarkerMap.get( strMarkId );
        }

        return strId;
    }

    /**
     * Reload/Refresh notification items
     */
    private static void refreshNotificationData()
    {
        // Runs for BC_REFRESH_NOTIFICATION_DATA. Without network it ends the list's refresh, hides
        // loading and shows a toast. Otherwise it asks the notification manager to reload, passing
        // true, and the adapter broadcast finishes the list state.
        if( !Utils.isNetworkConnected( MainListActivity.wla ) )
        {
            MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listNotifications );
            if( list != null )
            {
                list.onRefreshComplete( );
            }
            MainListActivity.wla.actionBar.showLoading( false );
            PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
        }
        else
        {
            MainListActivity.wla.actionBar.showLoading( true );
            Public.getNotificationMgr( MainListActivity.wla ).loadNotificationsList( true );
        }
    }

    /**
     * Load more notification items by page
     */
    private static void refreshNotificationMore()
    {
        // Same network handling as refreshNotificationData, but asks for the next notification
        // page.
        if( !Utils.isNetworkConnected( MainListActivity.wla ) )
        {
            MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listNotifications );
            if( list != null )
            {
                list.onRefreshComplete( );
            }
            MainListActivity.wla.actionBar.showLoading( false );
            PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
        }
        else
        {
            MainListActivity.wla.actionBar.showLoading( true );
            Public.getNotificationMgr( MainListActivity.wla ).getNextNotificationPage( );
        }
    }

    /**
     * 更新通知的Adapter
     */
    private static void refreshNotificationListAdapter()
    {
        // Does nothing unless the notification page (type 210) is current. The footer's more state
        // is forced to false when the adapter is empty, so an empty list shows no load-more footer
        // even if the manager reports more data.
        if( MainListActivity.wla.currentContentType == 210 )
        {
            if( MainListActivity.wla.notificationListAdapter != null )
            {
                MainListActivity.wla.notificationListAdapter.updateAdapterData( );
            }
            MainListActivity.wla.actionBar.showLoading( false );
            MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listNotifications );
            if( list != null && MainListActivity.wla.notificationListAdapter != null )
            {
                boolean bMore = Public.getNotificationMgr( MainListActivity.wla ).hasMoreData( );
                if( bMore && (MainListActivity.wla.notificationListAdapter.getCount( ) == 0) )
                {
                    bMore = false;
                }
                list.changeFooterViewState( bMore );
                list.onRefreshComplete( );
            }

            TextView textTips = (TextView) MainListActivity.wla.findViewById( R.id.textNoContains );
            // The empty tip shows only when the adapter exists and has 0 rows. In every other case
            // it is hidden.
            if( MainListActivity.wla.notificationListAdapter != null && (MainListActivity.wla.notificationListAdapter.getCount( ) == 0) )
            {
                if( textTips != null )
                {
                    textTips.setVisibility( View.VISIBLE );
                }
            }
            else
            {
                if( textTips != null )
                {
                    textTips.setVisibility( View.GONE );
                }
            }
        }
    }

    /**
     * 檢查是否有連接MiVue設備<br>
     * @param selectedMenuIndex
     *          slide menu的index
     * @return true表示有,false表示沒有
     */
    private static boolean isMivueDeviceConnected(final int selectedMenuIndex )
    {
        // When the phone is on the device's network, shows a non-cancelable dialog and returns
        // true so the caller skips its own action. The positive button then runs the deferred page
        // switch for selectedMenuIndex. The Wi-Fi button stores the index and opens Wi-Fi settings
        // with request code 300.
        if( Utils.isConnectedToMivueDevice( MainListActivity.wla ) )
        {
            selectedSlidingMenuIndex = selectedMenuIndex;
            AlertDialog.Builder d = new AlertDialog.Builder( MainListActivity.wla );
            d.setCancelable( false );
            d.setMessage( MainListActivity.wla.getString(R.string.string_dialog_msg_no_internet) );
            d.setTitle( null );
            d.setPositiveButton( MainListActivity.wla.getString(R.string.string_dialog_btn_got_it), new DialogInterface.OnClickListener( )
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss( );
                    // Mirrors the actions selectedMenuItem would have taken for indexes 0, 2, 3
                    // and 4. Any other index only closes the dialog.
                    switch( selectedMenuIndex )
                    {
                    case SLIDING_MENU_INDEX_0:
                        MainListActivity.wla.loginControl( );
                        layout_list.clear( );
                        break;
                    case SLIDING_MENU_INDEX_2:
                        switchContentType( 110 );
                        layout_list.clear( );
                        break;
                    case SLIDING_MENU_INDEX_3:
                        switchContentType( 10 );
                        layout_list.clear( );
                        break;
                    case SLIDING_MENU_INDEX_4:
                        switchContentType( 210 );
                        layout_list.clear( );
                        break;
                    default:
                        break;
                    }
                }
            } );
            d.setNegativeButton( MainListActivity.wla.getString(R.string.string_device_btn_wifi_setting), new DialogInterface.OnClickListener( )
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss( );
                    // 開啟WiFi設定, 返回後由resultFromWiFiSetting處理
                    MainListActivity.wla.startActivityForResult( new Intent( "android.settings.WIFI_SETTINGS" ), 300 );
                }
            } );
            d.create( ).show( );
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 從MiVue設備返回的WiFi列表
     */
    public static void resultFromWiFiSetting()
    {
        // Runs the action deferred by the Wi-Fi button, then resets the stored index to -1 so a
        // second call does nothing. For example, a stored 3 switches to content type 10. Unlike
        // the dialog path, layout_list is not cleared here.
        switch( selectedSlidingMenuIndex )
        {
        case SLIDING_MENU_INDEX_0:
            // here is the login button
            MainListActivity.wla.loginControl( );
            break;
        case SLIDING_MENU_INDEX_2:
            switchContentType( 110 );
            break;
        case SLIDING_MENU_INDEX_3:
            switchContentType( 10 );
            break;
        case SLIDING_MENU_INDEX_4:
            switchContentType( 210 );
            break;
        default:
            break;
        }
        selectedSlidingMenuIndex = -1;
    }

    /**
     * 判斷語系, 給予是否啟動Facebook, Google服務
     * 
     * @return true的話啟動Facebook, Google服務
     */
    public static boolean enableSocial()
    {
        // True only when FeaturesConfig.HAS_SOCIAL_FUNCTIONS is set and the default locale's
        // language code equals Locale.CHINESE's. Any other language, whatever the country, turns
        // the social menu, receiver actions and login off.
        if( FeaturesConfig.HAS_SOCIAL_FUNCTIONS )
        {
            String localeLanguage = Locale.getDefault( ).getLanguage( );
            boolean sameLanguage = false;
            if( localeLanguage.equals( Locale.CHINESE.getLanguage( ) ) )
            {
                sameLanguage = true;
            }
            return sameLanguage;
        }
        else
        {
            return false;
        }
    }

    /**
     * 檢查國家設定
     */
    public static void checkCountrySetting()
    {
        // A missing or empty country code in the app's private preferences triggers a dialog. Its
        // settings button opens CountryListActivity for result with request code 1400, and "not
        // now" only closes it.
        SharedPreferences pref = MainListActivity.wla.getSharedPreferences( "com.quanotra.mitube.sharedpreference", Context.MODE_PRIVATE );
        String code = pref.getString( "com.quanotra.mitube.sharedpreference.country.code", null );
        boolean isNil = true;
        if( code == null || code.isEmpty( ) )
        {
            isNil = true;
        }
        else
        {
            isNil = false;
        }
        if( isNil )
        {
            AlertDialog.Builder builder = new AlertDialog.Builder( MainListActivity.wla );
            builder.setMessage( MainListActivity.wla.getString(R.string.string_dialog_set_country_message) );
            builder.setTitle( MainListActivity.wla.getString(R.string.string_dialog_set_country_title) );
            builder.setNegativeButton( MainListActivity.wla.getString(R.string.string_not_now), new DialogInterface.OnClickListener( )
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss( );
                }
            } );
            builder.setPositiveButton( MainListActivity.wla.getString(R.string.action_name_settings), new DialogInterface.OnClickListener( )
            {
                @Override
                public void onClick(DialogInterface dialog, int which )
                {
                    dialog.dismiss( );
                    Intent intent = new Intent( MainListActivity.wla, CountryListActivity.class );
                    MainListActivity.wla.startActivityForResult( intent, 1400 );
                }
            } );
            builder.create( ).show( );
        }
    }

    // Sliding menu indexes
    private static final int SLIDING_MENU_INDEX_0 = 0;
    /**
     * Row indexes of the sliding menu. Their meaning depends on enableSocial as set by
     * refreshSlidingMenu. selectedSlidingMenuIndex below keeps one of them, or -1 when none is
     * pending, between the device dialog and resultFromWiFiSetting.
     */
    private static final int SLIDING_MENU_INDEX_1 = 1;
    private static final int SLIDING_MENU_INDEX_2 = 2;
    private static final int SLIDING_MENU_INDEX_3 = 3;
    private static final int SLIDING_MENU_INDEX_4 = 4;
    private static final int SLIDING_MENU_INDEX_5 = 5;
    // sliding slide menu index
    private static int selectedSlidingMenuIndex = -1;

    /**
     * Receives the broadcasts listed in wantPageIntentFilter and handles each action in one branch
     * of an else-if chain. A null action is ignored. Most branches update adapters, list footers,
     * loading state and badges on MainListActivity.wla.
     */
    public static class HttpDownloadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent )
        {
            String actionMesg = intent.getAction( );
            if( actionMesg == null ) return;

            // Register to server
            if( actionMesg.equals( "BC_LOGIN_GET_PROFILE_SUCCESSFUL" ) )
            {
                // A successful profile fetch after login starts GCM subscription or
                // unsubscription, depending on the alert setting and login state.
                this.startSubscribeTask( );
            }
            else

            // Want Request Refresh
            if( actionMesg.equals( "BC_REQUEST_REFRESH_WANT_DATA" ) )
            {
                // Skip some type of the UI
                switch( MainListActivity.wla.currentContentType )
                {
                // Want refresh requests are ignored while the current content type is 40, 50 or
                // 90.
                case 40:
                case 50:
                case 90:
                    return;
                default:
                    break;
                }

                // Without network the list's refresh state ends and a toast shows, but loading is
                // not changed here, unlike the share branch.
                if( !Utils.isNetworkConnected( MainListActivity.wla ) )
                {
                    MTListView listView = (MTListView) MainListActivity.wla.findViewById( R.id.listWants );
                    if( listView != null )
                    {
                        listView.onRefreshComplete( );
                    }
                    PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                }
                else
                {
                    MainListActivity.wla.actionBar.showLoading( true );

                    try
                    {
                        LatLng latLng = null;
                        // Only the nearby type sends a position, the current centre marker's, and
                        // then only if that marker exists. Other types pass null.
                        if( MainListActivity.wla.currentContentType == 30 )
                        {
                            if( _wantCurrentPosMarker != null )
                            {
                                latLng = _wantCurrentPosMarker.getPosition( );
                            }
                        }
                        Public.getWantsMgr( MainListActivity.wla ).refreshWantData( MainListActivity.wla.currentContentType, true, latLng );

                        // Open the want detail if a want id is given
                        Bundle bundle = intent.getExtras( );
                        // A broadcast carrying a non-empty INTENT_TAG_WANT_ID also opens that
                        // want's detail screen right after the refresh request, with the
                        // single-top flag.
                        if( bundle != null )
                        {
                            String wantId = bundle.getString( "INTENT_TAG_WANT_ID" );
                            if( wantId != null && !wantId.isEmpty( ) )
                            {
                                Intent toWant = new Intent( MainListActivity.wla, WantDetailActivity.class );
                                toWant.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP );
                                toWant.putExtra( "INTENT_TAG_WANT_ID", wantId );
                                MainListActivity.wla.startActivity( toWant );
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace( );
                    }
                }
            }
            else

            // Want Refresh Adapter
            if( actionMesg.equals( "BC_REFRESH_WANT_ADAPTER" ) )
            {
                boolean bCurrentWant = false;
                Bundle bundle = intent.getExtras( );
                int type = -1;
                if( bundle != null )
                {
                    type = bundle.getInt( "WANT_TYPE", -1 );
                }

                // The update applies when there are no extras or WANT_TYPE is 10, 20 or 21. For
                // example, WANT_TYPE 30 is skipped here because nearby data is drawn on the map by
                // the download-feedback branch instead.
                if( bundle == null || (bundle != null && type == 10) || (bundle != null && type == 21) || (bundle != null && type == 20) )
                {
                    bCurrentWant = true;
                }
                if( bCurrentWant )
                {
                    if( MainListActivity.wla.wantsListAdapter != null )
                    {
                        MainListActivity.wla.wantsListAdapter.updateAdapterData( MainListActivity.wla.currentContentType );
                    }
                    MainListActivity.wla.actionBar.showLoading( false );
                    MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listWants );
                    if( list != null )
                    {
                        // Same empty-adapter rule as notifications: hasMoreData is overridden to
                        // false when the adapter has 0 rows, so the footer hides on an empty list.
                        boolean bMore = Public.getWantsMgr( MainListActivity.wla ).hasMoreData( MainListActivity.wla.currentContentType );
                        if( bMore && MainListActivity.wla.wantsListAdapter != null && (MainListActivity.wla.wantsListAdapter.getCount( ) == 0) )
                        {
                            bMore = false;
                        }
                        list.changeFooterViewState( bMore );
                        list.onRefreshComplete( );
                    }
                    // A pending auto-share want id is consumed on the first matching want adapter
                    // refresh. Its _followUrl is sent as a Facebook link and the id is cleared
                    // even if the want is not found.
                    if( MainListUtils.autoShareWantId != null )
                    {
                        Want want = Public.getDataMgr( MainListActivity.wla ).loadWant( MainListUtils.autoShareWantId );
                        if( want != null )
                        {
                            String wantUrl = want._followUrl;
                            FacebookUtils.sendMessage( new FacebookMessage.Builder( ).linkUrl( wantUrl ).build( ) );
                        }
                        MainListUtils.autoShareWantId = null;
                    }
                }
            }
            else

            // Share Request Refresh
            if( actionMesg.equals( "BC_REQUEST_REFRESH_SHARE_DATA" ) )
            {
                if( !Utils.isNetworkConnected( MainListActivity.wla ) )
                {
                    MTListView listView = (MTListView) MainListActivity.wla.findViewById( R.id.listShares );
                    if( listView != null )
                    {
                        listView.onRefreshComplete( );
                    }
                    MainListActivity.wla.actionBar.showLoading( false );
                    PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_no_network) );
                }
                else
                {
                    MainListActivity.wla.actionBar.showLoading( true );
                    // getContentTag gives the share type from the current UI index, or -1 when no
                    // share page is shown.
                    Public.getSharesMgr( MainListActivity.wla ).refreshShareData( MainListUtils.getContentTag( ), true );
                }
            }
            else

            // Share Refresh Adapter
            if( actionMesg.equals( "BC_REFRESH_SHARE_ADAPTER" ) )
            {
                boolean bCurrentShare = false;
                Bundle bundle = intent.getExtras( );
                int type = -1;
                if( bundle != null )
                {
                    type = bundle.getInt( "SHARE_TYPE", -1 );
                }
                // Accepts missing extras or any of the four share types. The map markers are
                // refreshed only when the share adapter exists.
                if( bundle == null || (bundle != null && type == 110) || (bundle != null && type == 120) || (bundle != null && type == 121) || (bundle != null && type == 130) )
                {
                    bCurrentShare = true;
                }

                if( bCurrentShare )
                {
                    if( MainListActivity.wla.sharesListAdapter != null )
                    {
                        MainListActivity.wla.sharesListAdapter.updateAdapterData( MainListUtils.getContentTag( ) );
                        MainListUtils.refreshNearbyShares( );
                    }
                    MainListActivity.wla.actionBar.showLoading( false );
                    MTListView list = (MTListView) MainListActivity.wla.findViewById( R.id.listShares );
                    if( list != null )
                    {
                        boolean bMore = Public.getSharesMgr( MainListActivity.wla ).hasMoreData( MainListUtils.getContentTag( ) );
                        if( bMore && MainListActivity.wla.sharesListAdapter != null && (MainListActivity.wla.sharesListAdapter.getCount( ) == 0) )
                        {
                            bMore = false;
                        }
                        list.changeFooterViewState( bMore );
                        list.onRefreshComplete( );
                    }
                }
                // Unlike the want branch, the pending share id is consumed even when the
                // broadcast's type did not match, and it is cleared whether or not the share
                // loads.
                if( MainListUtils.autoShareShareId != null )
                {
                    Share share = Public.getDataMgr( MainListActivity.wla ).loadShare( MainListUtils.autoShareShareId );
                    if( share != null )
                    {
                        String shareUrl = share._url;
                        FacebookUtils.sendMessage( new FacebookMessage.Builder( ).linkUrl( shareUrl ).build( ) );
                    }
                    MainListUtils.autoShareShareId = null;
                }
            }
            else

            // Part HTTP access service action
            if( actionMesg.equals( "BC_HTTP_DOWNLOAD_FEEDBACK" ) )
            {
                Bundle bundle = intent.getExtras( );
                if( bundle != null && !bundle.isEmpty( ) )
                {
                    // The tag is the content type plus 1000. For example, 1021 gives type 21,
                    // which refreshes the latest adapter only while currentUIIndex is 1. Type 30
                    // redraws the map while the index is 2. Other types are ignored apart from the
                    // failure toast.
                    int iVal = bundle.getInt( "SECTION_HTTP_ACCESS_TAG" );
                    int type = iVal - 1000;
                    HttpReturn result = new HttpReturn( false, "" );
                    result.result = bundle.getBoolean( "SECTION_HTT_ACCESS_SUCCESSFUL" );
                    result.returnString = bundle.getString( "SECTION_HTTP_ACCESS_DATA" );
                    if( type == 10 || type == 20 || type == 21
                            || type == 30 )
                    {
                        MainListActivity.wla.actionBar.showLoading( false );
                        if( !result.result )
                        {
                            Public.ToastLong( MainListActivity.wla, MainListActivity.wla.getString(R.string.error_http_refresh_data) );
                        }

                        switch( type )
                        {
                        case 10:
                            if( MainListActivity.wla.currentUIIndex == 0 )
                            {
                                Public.getWantsMgr( MainListActivity.wla ).broadcastRefreshAdapter( MainListActivity.wla, type );
                            }
                            break;
                        case 20:
                        case 21:
                            if( MainListActivity.wla.currentUIIndex == 1 )
                            {
                                Public.getWantsMgr( MainListActivity.wla ).broadcastRefreshAdapter( MainListActivity.wla, type );
                            }
                            break;
                        case 30:
                            if( MainListActivity.wla.currentUIIndex == 2 )
                            {
                                MainListUtils.refreshNearbyWants( );
                            }
                            break;
                        }
                    }
                }
            }
            else

            // Part HTTP access service action
            if( actionMesg.equals( "BC_HTTP_POST_FEEDBACK" ) )
            {
                Bundle bundle = intent.getExtras( );
                if( bundle != null && !bundle.isEmpty( ) )
                {
                    PostData.PostResult result = new PostData.PostResult( 0, false, "" );
                    result.postType = bundle.getInt( "SECTION_HTTP_POST_TYPE" );
                    result.returnResult = bundle.getBoolean( "SECTION_HTTP_POST_RESULT" );
                    result.returnStr = bundle.getString( "SECTION_HTTP_POST_DATA" );
                    // Pass the share id of a device upload to the dialog handler
                    if( FNSet.flag_upload_mytube == true )
                    {
                        // Pulls the share id from the response text by removing braces and keeping
                        // what follows the last colon. For example, {"error":false,"share_id":123}
                        // becomes 123, which is sent to FNSet's handler as message 7.
                        if( result.returnStr.contains( "share_id" ) )
                        {
                            String shareid = result.returnStr;
                            shareid = shareid.replace( "{", "" ).replace( "}", "" );
                            shareid = shareid.substring( shareid.lastIndexOf( ":" ) + 1 );
                            FNSet.sendHandlerMessage( 7, shareid );
                        }
                    }
                    switch( result.postType )
                    {
                    case 400:

                        // if auto share Facebook switch is enabled, we need to record.
                        if( SettingsUtil.getAutoShareFacebook( MainListActivity.wla ) && result.returnResult && result.returnStr != null && !result.returnStr.equals( "" ) )
                        {
                            try
                            {
                                MTJsonObject json = new MTJsonObject( result.returnStr );
                                if( !json.getBooleanDefault( "error", true ) )
                                {
                                    autoShareWantId = json.getString( "want_id" );
                                }
                            }
                            catch( JSONException e )
                            {
                                e.printStackTrace( );
                            }
                        }
                        break;
                    case 1600:
                        if( SettingsUtil.getAutoShareFacebook( MainListActivity.wla ) && result.returnResult && result.returnStr != null && !result.returnStr.equals( "" ) )
                        {
                            // if auto share Facebook switch is enabled, we need to record.
                            try
                            {
                                MTJsonObject json = new MTJsonObject( result.returnStr );
                                if( !json.getBooleanDefault( "error", true ) )
                                {
                                    autoShareShareId = json.getString( "share_id" );
                                    // if no share list is shown,
                                    // then force to reload the latest shares
                                    if( getContentTag( ) == -1 )
                                    {
                                        // When no share list is showing, the latest shares (120)
                                        // are reloaded. autoShareShareId is consumed only in the
                                        // BC_REFRESH_SHARE_ADAPTER branch.
                                        Public.getSharesMgr( MainListActivity.wla ).refreshShareData( 120, true );
                                    }
                                }
                            }
                            catch( JSONException e )
                            {
                                e.printStackTrace( );
                            }
                        }
                        break;
                    case 100:
                        if( MainListActivity.wla.loginAdapter != null )
                        {
                            MainListActivity.wla.loginAdapter.postLogin( result );
                        }
                        break;
                    case 300:
                        // The same post type goes to the login adapter on the login page and to
                        // the profile adapter elsewhere.
                        if( MainListActivity.wla.isLoginPage )
                        {
                            if( MainListActivity.wla.loginAdapter != null )
                            {
                                MainListActivity.wla.loginAdapter.postMyProfile( result );
                            }
                        }
                        else
                        {
                            if( MainListActivity.wla.profileAdapter != null )
                            {
                                // The profile path runs only while the login/profile row is
                                // selected. It also refreshes the notification and device badges
                                // on menu rows 4 and 1 and the action bar prompt.
                                if( MainListActivity.wla.currentMenuIndex == SLIDING_MENU_INDEX_0 )
                                {
                                    MainListActivity.wla.actionBar.showLoading( false );
                                    MainListActivity.wla.profileAdapter.postMyProfile( result );
                                    if( MainListActivity.wla.actionBar != null )
                                    {
                                        int newCount = Public.getNotificationMgr( MainListActivity.wla ).getNewCount( );
                                        int connCount = Public.getNotificationMgr( MainListActivity.wla ).getDeviceConnectionCount( );
                                        MainListActivity.wla.menuListItems.get( SLIDING_MENU_INDEX_4 ).setPromptCount( newCount );
                                        MainListActivity.wla.menuListItems.get( SLIDING_MENU_INDEX_1 ).setPromptCount( connCount );
                                        MainListActivity.wla.menuListFragment.updateAdapter( MainListActivity.wla, MainListActivity.wla.menuListItems );
                                        int cnt = Public.getNotificationMgr( MainListActivity.wla ).getTotalNotificationCount( );
                                        MainListActivity.wla.actionBar.setPrompt( cnt );
                                    }
                                }
                            }
                        }
                        break;
                    case 1900:
                        // falls through to 2000
                    case 2000:
                        // Types 1900 and 2000 share this code. On the login row this finishes
                        // login, opens hot wants, rebuilds the menu, reloads counts and checks the
                        // country setting. On the settings row the result goes to the settings
                        // adapter.
                        if( MainListActivity.wla.loginAdapter != null && MainListActivity.wla.currentMenuIndex == SLIDING_MENU_INDEX_0 )
                        {
                            MainListActivity.wla.loginAdapter.finishLogin( );
                            switchContentType( 10 );
                            refreshSlidingMenu( );
                            Public.getNotificationMgr( MainListActivity.wla ).loadNewNotificationCount( );
                            checkCountrySetting( );
                        }
                        else
                        {
                            if( MainListActivity.wla.settingsAdapter != null && MainListActivity.wla.currentMenuIndex == SLIDING_MENU_INDEX_5 )
                            {
                                MainListActivity.wla.settingsAdapter.postFeedbackSubscribe( result );
                            }
                            else
                            {

                                // Reached only when returnResult is true, so 1900 always saves
                                // alert setting 1 and 2000 saves 0. startSubscribeTask then reads
                                // this value.
                                if( result.returnResult )
                                {
                                    int iVal = 0;
                                    if( result.postType == 1900 )
                                    {
                                        iVal = result.returnResult ? 1 : 0;
                                    }
                                    else
                                    {
                                        iVal = result.returnResult ? 0 : 1;
                                    }
                                    Public.getDataMgr( MainListActivity.wla ).saveAlertSetting( iVal );
                                }
                            }
                        }
                        break;
                    case 1200:
                        if( result.returnResult )
                        {
                            PopupScreenUtility.showToastWithTextOnly( MainListActivity.wla, MainListActivity.wla.getString(R.string.string_add_reply_later_successfully) );
                        }
                        else
                        {
                            Log.e( "WantsListAdapter", "Failed to add to reply later list!" );
                        }
                        break;
                    case 700:
                        if( MainListActivity.wla.settingsAdapter != null && MainListActivity.wla.currentMenuIndex == SLIDING_MENU_INDEX_5 )
                        {
                            MainListActivity.wla.settingsAdapter.postFeedbackPhoto( result );
                        }
                        break;
                    case 710:
                        // A successful reply with a non-empty attach_id updates that attachment's
                        // total views. The share adapter broadcast is sent only when
                        // updateTotalViews reports a change.
                        if( result.returnResult )
                        {
                            if( result.returnStr != null && !result.returnStr.equals( "" ) )
                            {
                                try
                                {
                                    MTJsonObject json = new MTJsonObject( result.returnStr );
                                    if( !json.getBooleanDefault( "error", true ) )
                                    {
                                        String attachId = json.getStringDefault( "attach_id" );
                                        int totalViews = json.getIntDefault( "total_views" );
                                        if( (attachId != null && !attachId.equals( "" )) && Public.getDataMgr( MainListActivity.wla ).updateTotalViews( attachId, totalViews ) )
                                        {
                                            Public.getSharesMgr( MainListActivity.wla ).broadcastRefreshAdapter( MainListActivity.wla );
                                        }
                                    }
                                }
                                catch( JSONException e )
                                {
                                    e.printStackTrace( );
                                }
                            }
                        }
                        break;
                    case 2100:
                        // On the settings page the settings adapter handles the result. Anywhere
                        // else only a failure is reported, with a long toast.
                        if( MainListActivity.wla.settingsAdapter != null && MainListActivity.wla.currentMenuIndex == SLIDING_MENU_INDEX_5 )
                        {
                            MainListActivity.wla.settingsAdapter.postFeedbackUpdateProfile( result );
                        }
                        else
                        {
                            if( !result.returnResult )
                            {
                                Public.ToastLong( MainListActivity.wla, MainListActivity.wla.getString(R.string.setting_failed_to_update) );
                            }
                        }
                        break;
                    case 1400:
                        if( result.returnResult )
                        {
                            // A successful 1400 post deletes the location manager's cache file.
                            Public.getMyLocMgr( MainListActivity.wla ).deleteCacheFile( );
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
            else if( actionMesg.equals( "BC_REFRESH_NOTIFICATION_DATA" ) )
            {
                refreshNotificationData( );
            }
            else if( actionMesg.equals( "BC_REFRESH_NOTIFICATION_MORE" ) )
            {
                refreshNotificationMore( );
            }
            else if( actionMesg.equals( "BC_REFRESH_NOTIFICATION_ADAPTER" ) )
            {
                // Updates the notification row badge, the menu adapter and the action bar prompt.
                // Then it refreshes the list only while currentUIIndex is 9, the style
                // switchContentType uses for 210.
                if( MainListActivity.wla.actionBar != null )
                {
                    // menu item
                    int newCount = Public.getNotificationMgr( MainListActivity.wla ).getNewCount( );
                    MainListActivity.wla.menuListItems.get( SLIDING_MENU_INDEX_4 ).setPromptCount( newCount );
                    MainListActivity.wla.menuListFragment.updateAdapter( MainListActivity.wla, MainListActivity.wla.menuListItems );
                    // icon on the action bar
                    int cnt = Public.getNotificationMgr( MainListActivity.wla ).getTotalNotificationCount( );
                    MainListActivity.wla.actionBar.setPrompt( cnt );
                }
                if( MainListActivity.wla.currentUIIndex == 9 )
                {
                    refreshNotificationListAdapter( );
                }
            }
            else if( actionMesg.equals( "BC_REFRESH_PROFILE_INFO" ) )
            {
                // Rebuilds the whole sliding menu so the login row picks up the new name and
                // photo.
                refreshSlidingMenu( );
            }
            else if( actionMesg.equals( "BC_REFRESH_DEVICE_CONNECTION" ) )
            {
                // The device row is index 1 with social features on and index 0 without, matching
                // refreshSlidingMenu. The transfer count is also saved to the notification manager
                // so the total prompt includes it.
                if( intent != null && intent.getExtras( ) != null )
                {
                    Bundle bundle = intent.getExtras( );
                    String deviceState = bundle.getString( "DEVICE_STATE" );
                    int pictureTransfer = bundle.getInt( "TRANSFER_COUNT" );
                    if( MainListUtils.enableSocial( ) )
                    {
                        MainListActivity.wla.menuListItems.get( SLIDING_MENU_INDEX_1 ).setMenuSubText( deviceState );
                        MainListActivity.wla.menuListItems.get( SLIDING_MENU_INDEX_1 ).setPromptCount( pictureTransfer );
                    }
                    else
                    {
                        MainListActivity.wla.menuListItems.get( SLIDING_MENU_INDEX_0 ).setMenuSubText( deviceState );
                        MainListActivity.wla.menuListItems.get( SLIDING_MENU_INDEX_0 ).setPromptCount( pictureTransfer );
                    }
                    MainListActivity.wla.menuListFragment.updateAdapter( MainListActivity.wla, MainListActivity.wla.menuListItems );

                    Public.getNotificationMgr( MainListActivity.wla ).setDeviceConnectionCount( pictureTransfer );
                    int cnt = Public.getNotificationMgr( MainListActivity.wla ).getTotalNotificationCount( );
                    MainListActivity.wla.actionBar.setPrompt( cnt );
                }
            }
            else if( actionMesg.equals( "BC_HTTP_UPLOAD_PERCENT" ) )
            {
                // Upload progress extras go to the settings adapter only while the settings row is
                // selected.
                if( MainListActivity.wla.settingsAdapter != null && MainListActivity.wla.currentMenuIndex == SLIDING_MENU_INDEX_5 )
                {
                    MainListActivity.wla.settingsAdapter.uploadPercent( intent.getExtras( ) );
                }
            }
            else if( actionMesg.equals( "BC_SHOW_LOGIN_DIALOG" ) )
            {
                // Login-dialog requests go to the login adapter only when initLogin has created
                // it.
                if( MainListActivity.wla.loginAdapter != null )
                {
                    MainListActivity.wla.loginAdapter.showLoginDialog( intent.getExtras( ) );
                }
            }
        }

        /**
         * Subscribes only when the stored alert setting reads 1 (1 is also the value passed to
         * loadAlertSetting) and the account is logged in. For example, alerts on and logged out
         * leads to GcmUnSubscribe. Either task runs with the activity as its only Context
         * parameter.
         */
        private void startSubscribeTask()
        {
            boolean canSubscribe = true;
            // Alert setting, enabled by default
            if( Public.getDataMgr( MainListActivity.wla ).loadAlertSetting( 1 ) == 1 )
            {
                canSubscribe = true;
            }
            else
            {
                canSubscribe = false;
            }

            // Current logged in?
            if( canSubscribe && Public.getAccount( MainListActivity.wla ).isLogin( ) )
            {
                canSubscribe = true;
            }
            else
            {
                canSubscribe = false;
            }

            Context[] params =
            { MainListActivity.wla };
            if( canSubscribe )
            {
                GcmSubscribe subscribeTask = new GcmSubscribe( );
                subscribeTask.execute( params );
            }
            else
            {
                GcmUnSubscribe subscribeTask = new GcmUnSubscribe( );
                subscribeTask.execute( params );
            }
        }
    }
}
