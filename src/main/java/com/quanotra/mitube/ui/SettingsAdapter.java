/*
 * Builds the one-row settings screen and handles the replies to the work it starts. getView
 * inflates a single layout, and initUI binds storage locations, switches, the YouTube and Facebook
 * sections, the help-when chooser, the name editor and the portrait picker to stored preferences
 * and managers. Steps that need another activity (account chooser, camera, gallery, crop) are
 * started with request codes, and their outcomes come back in through the public resultFrom
 * methods. Server replies arrive through the postFeedback methods and uploadPercent, which drive
 * one shared progress dialog and update the saved account data. Fields such as
 * mLastUpdateOperation, mLastWantToUpdateUserName and mUserPortrait carry state from a request to
 * its reply.
 */
package com.quanotra.mitube.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.quanotra.mitube.AboutActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.data.SettingsUtil;
import com.quanotra.mitube.zenlavik.FNSet;
import com.quanotra.mitube.zenlavik.item.TransferFolder;
import com.quanotra.mitube.interfaces.HttpDataExchangeLite;
import com.quanotra.mitube.interfaces.ImgLoaderMgr;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.StoragePathManager;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.auth.Account;
import com.quanotra.mitube.interfaces.auth.Account.AccountInfo;
import com.quanotra.mitube.interfaces.http.GcmSubscribe;
import com.quanotra.mitube.interfaces.http.GcmUnSubscribe;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.interfaces.json.MTJsonObject;
import com.quanotra.mitube.objects.Attachment;
import com.quanotra.mitube.objects.FacebookUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A BaseAdapter with exactly one item, whose view is the whole settings page. The widget fields
 * below are set while that view is bound, so methods that touch them depend on getView having run
 * first.
 */
public class SettingsAdapter extends BaseAdapter {
	private Context mContext;
	private Activity mActivity;
	private LayoutInflater mInflater;
	/**
	 * Spinner owned by showWaitingDialog, which replaces it on each call.
	 */
	private ProgressDialog waitingDialog = null;
	/**
	 * One listener shared by all three switches. setupSwitchControl creates it on its first call,
	 * and it dispatches on the view id.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = null;
	private ImageLoader mImageLoader;
	private String[] mVideoPrivacy;
	private String[] mHelpWhenArray;
	/**
	 * Tells postFeedbackUpdateProfile whether the reply it gets is for a name change or a portrait
	 * change. It stays NONE until the first request.
	 */
	private Operation mLastUpdateOperation = Operation.NONE;
	/**
	 * Cropped image that was uploaded. postFeedbackPhoto deletes it once the upload succeeds.
	 */
	private String mLastPortraitTempFile = "";
	/**
	 * Name typed in the edit dialog. It is written to the account data only after the server
	 * confirms the change.
	 */
	private String mLastWantToUpdateUserName = "";
	/**
	 * Portrait URL. It starts from the stored account photo and is replaced by the uploaded
	 * thumbnail URL, then postFeedbackUpdateProfile displays and saves it.
	 */
	private String mUserPortrait = "";
	private ImageView mImagePortrait;
	private TextView mAccountNameValue;
    private Switch mAlertSwitch;
    private LinearLayout mLayoutAccountName;
    /**
     * Single progress dialog reused by updateProgressUI for name, portrait and alert-subscription
     * requests.
     */
    private ProgressDialog mPostProgressDlg;

	private TextView mYouTubeAccountSign;
	private TextView mHelpWhen;
	/**
	 * OAuth scopes handed to GoogleAccountCredential.usingOAuth2 when the YouTube section is
	 * bound.
	 */
	private static final String[] SCOPES = { "profile", "https://www.googleapis.com/auth/youtube" };
	/**
	 * Its selected account name is kept in step with the stored YouTube account preference.
	 */
	GoogleAccountCredential mCredential;
	private ImageView mYouTubeAccountMore;
    private TextView mYouTubeAccount,mYouTubePublicVideo;
    private LinearLayout mStorageLocationLayout;
	
	enum Operation
	{
		NONE,
		NAME,
		PORTRAIT
	}
	
	/**
	 * Facebook section widgets. updateFaceBookAccount rewrites them from mFaceBookAccountinfo.
	 */
	private LinearLayout mLoginFacebook;
	private TextView mFaceBookConnect;
	private TextView mFacebookName, mFacebookText;
	private Switch mFacebookAutoShareSwitch;
	/**
	 * Parsed Facebook user. When it is null or has an empty email, updateFaceBookAccount shows the
	 * disconnected state.
	 */
	private Account.AccountInfo mFaceBookAccountinfo;
	
	private View.OnClickListener mStorageLocationItemSelectedListener = null;
	/**
	 * Radio buttons keyed by storage path. updateStorageLocations rebuilds them, and
	 * updateStoragePathItemState uses them to keep exactly one row checked.
	 */
	private HashMap<String, RadioButton> mStorageLocations;

    /**
     * Context, inflater and image loader all come from the activity. Child activities are later
     * started on this same activity, so Android returns their results to it.
     */
    public SettingsAdapter(Activity activity){
		if (activity != null) {
			mActivity = activity;
			mContext = activity;
			mInflater = LayoutInflater.from(mContext);
			mImageLoader = ImgLoaderMgr.getImageLoader(mContext);
		}
	}

    /**
     * A mount change rebuilds the storage rows, so a removed volume drops out of the list and a
     * new one appears.
     */
    private StoragePathManager.OnStorageMountChangedListener mOnStorageMountChangedListener=new StoragePathManager.OnStorageMountChangedListener() {
        @Override
        public void onChanged() {
            updateStorageLocations();
        }
    };

    /**
     * true registers this adapter's listener with the shared manager; false passes null in its
     * place.
     */
    public void setOnStorageMountChangedListener(boolean bAddListener){
        StoragePathManager.getInstance(mContext).setOnStorageMountChangedListener(bAddListener?mOnStorageMountChangedListener:null);
    }

	/**
	 * The entire settings page is this one row.
	 */
	public int getCount() {
		return 1;
	}

	public Object getItem(int item) {
		return null;
	}

	public long getItemId(int id) {
		return id;
	}

	/**
	 * initUI runs on every call, even when the view is reused, so all widget fields and listeners
	 * are rebound to the view being returned.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_settings, null);
		}
		
		initUI(convertView);

		return convertView;
	}

	/**
	 * Storage rows and the About button are bound in every case. Everything after the social check
	 * is bound only when social features are enabled.
	 */
	private void initUI(View view) {
        mStorageLocationLayout = (LinearLayout) view.findViewById(R.id.storageLocations);
        updateStorageLocations();

		Button btn_about = (Button) view.findViewById(R.id.btnAbout);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
        		Intent aboutMitube = new Intent(mContext, AboutActivity.class);
        		mActivity.startActivity(aboutMitube);
			}
		};
		btn_about.setOnClickListener(listener);

		// With social features off, every account block is hidden and none of the fields below are
		// bound, so mAlertSwitch and the YouTube and Facebook widgets stay null.
		if (!MainListUtils.enableSocial()) {
			hideViews(view, true);
		} else {
			// Loaded once here and used for the name label, the portrait and the per-account-type
			// visibility below.
			AccountInfo accountInfo = Public.getDataMgr(mContext).loadAccountInfo();
			mLayoutAccountName = (LinearLayout) view.findViewById(R.id.layoutAccountName);
			mAccountNameValue = (TextView) view.findViewById(R.id.accountNameValue);
			if (null != mAccountNameValue) {
				mAccountNameValue.setText(accountInfo.userName);
			}
			
			//setup switch control with id and checkedChangeListener
			setupSwitchControl(view, R.id.facebookSwitch);
			// Each call loads the stored state into its switch before it attaches the shared
			// listener.
			setupSwitchControl(view, R.id.switchLocation);
			setupSwitchControl(view, R.id.switchAlert);
			mAlertSwitch = (Switch)view.findViewById(R.id.switchAlert);
	        // The listener is removed first so that forcing the switch off does not start an
	        // unsubscribe request.
	        if(!Public.playServiceIsAvailable(mContext)){
				mAlertSwitch.setOnCheckedChangeListener(null);	// disable checked change listener of switch
	            mAlertSwitch.setChecked(false);
	        
				/* setup onTouch event for the Alert Switch only when Google Play Service is NOT available:
	             * touching it shows a hint and keeps it off.
	             */
				mAlertSwitch.setOnTouchListener(new View.OnTouchListener() {
	                @Override
	                public boolean onTouch(View v, MotionEvent event) {
	                	// Only ACTION_DOWN shows the hint. Returning true consumes every touch, so
	                	// the switch can never be toggled by hand.
	                	if(event.getAction() == MotionEvent.ACTION_DOWN){
	                        Public.ToastLong(mContext, mContext.getString(R.string.error_lost_google_play_service));
	                        mAlertSwitch.setChecked(false);
		                }
		                return true;
	                }
	            });
	        }

	        // Both sections are bound before the visibility pass and before the refresh calls at
	        // the end, which need these widgets.
	        initYouTubeView(view);
			initFaceBookView(view);
	        
			mHelpWhen = (TextView) view.findViewById(R.id.helpWhenValue);
			// Shows the stored choice. mHelpWhenArray supplies the labels offered in the dialog.
			mHelpWhen.setText(SettingsUtil.getHelpWhen(mContext));
			mHelpWhenArray = mContext.getResources().getStringArray(R.array.help_when_arrays);
			View relBtmPrivacy = view.findViewById(R.id.relativeLayoutHelpWhen); 
			relBtmPrivacy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog preselects the stored value through getCurrentHelpWhenIndex,
					// which falls back to 0, so OK always has a checked row. The choice is applied
					// only on OK: it updates the label, saves the setting and passes it to the
					// location manager.
					AlertDialog dialogHelpWhen = new AlertDialog.Builder(mContext)
			        .setSingleChoiceItems(mHelpWhenArray, getCurrentHelpWhenIndex(), null)
			        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) {
		                	dialog.dismiss();
		                	int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
		                	String selectHelpWhen = mHelpWhenArray[position];
		                	mHelpWhen.setText(selectHelpWhen);
		                	SettingsUtil.setHelpWhen(mContext, selectHelpWhen);
		                	Public.getMyLocMgr(mContext).setHelpWhenSetting(selectHelpWhen);
		                }
			        }).show();
				}
			});

			mLayoutAccountName.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// A network is required because the new name is sent to the server as soon as
					// the dialog is confirmed.
					if (!Utils.isNetworkConnected(mContext)) {
						PopupScreenUtility.showToastWithTextOnly(mContext, mContext.getString(R.string.string_no_network));
					}
					else {
						final EditText inputText = new EditText(view.getContext());
						inputText.setFocusable(true);
						inputText.setFocusableInTouchMode(true);
						inputText.requestFocus();
						new AlertDialog.Builder(view.getContext())
							.setTitle(mContext.getString(R.string.string_input_name))
					        .setView(inputText)
							.setNegativeButton(mContext.getString(R.string.cancel), null)
					        .setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	// Empty input does nothing. Otherwise the name and the NAME
				                	// operation are recorded, a spinner is shown (percent -1), and
				                	// the request is sent; postFeedbackUpdateProfile handles the
				                	// reply.
				                	mLastWantToUpdateUserName = inputText.getText().toString();
				                	if ( null != mLastWantToUpdateUserName && !mLastWantToUpdateUserName.isEmpty() ) {
				                		mLastUpdateOperation = Operation.NAME;
				                		updateProgressUI(false, -1, mContext.getString(R.string.sending));
				                		HttpDataExchangeLite.updateUserName(mContext.getApplicationContext(), mLastWantToUpdateUserName);
				                	}
				                }
					        })
		                    .show();
						
						// Opens the keyboard 500 ms later on the timer's own thread. Cancelling
						// inside run ends that thread after its single run.
						final Timer t = new Timer();
	                    t.schedule(new TimerTask() {
	                        public void run() {
	                            InputMethodManager inputManager = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
	                            inputManager.showSoftInput(inputText, 0);
	                            t.cancel();
	                        }
	                    }, 500);
					}
				}
			});

			mImagePortrait = (ImageView) view.findViewById(R.id.imageViewPortrait);
			if ( null != mImagePortrait ) {
				// A non-empty stored photo becomes mUserPortrait. Otherwise the drawable URI below
				// is displayed and mUserPortrait keeps its earlier value.
				String userPhoto = accountInfo.userPhoto;
                if (userPhoto!=null && !userPhoto.equals(""))mUserPortrait=userPhoto;
                else userPhoto="drawable://2130837707";
	            mImageLoader.displayImage(userPhoto, mImagePortrait);
	            // Only account type 1 gets the tap handler that changes the portrait.
	            if ( accountInfo.accountType == 1 ) {
	            	mImagePortrait.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							showSelectMenuForSettings();
						}
					});
	            }
	        }
			// hideViews runs before updateUIByAccountType. Showing everything for a logged-in user
			// first lets the per-type pass hide sections afterwards without being undone.
			if ( Public.getAccount(mContext).isLogin() ) {
				hideViews(view, false);
			} else {
				hideViews(view, true);
			}
			updateUIByAccountType(view, accountInfo);
	        
	        // Fills the bound widgets from the stored YouTube settings and the current Facebook
	        // connection.
	        refreshYouTuBeView();
			refreshFaceBookView();
		}
	}

	/**
	 * Returns the position of the stored value in mHelpWhenArray, or 0 when the array is null or
	 * nothing matches. For example, a stored value equal to the third entry gives 2.
	 */
	private int getCurrentHelpWhenIndex(){
		if(mHelpWhenArray!=null){
			String currentHelpWhen=SettingsUtil.getHelpWhen(mContext);
			for(int i=0;i<mHelpWhenArray.length;i++){
				if(mHelpWhenArray[i].equals(currentHelpWhen))
					return i;
			}
		}
		return 0;
	}

	/**
	 * Does nothing before initUI has bound the layout, or when the manager gives no size list.
	 * Otherwise it builds one radio row per path; the row whose path equals the saved path is
	 * checked.
	 */
	public void updateStorageLocations(){
        if(mStorageLocationLayout!=null){

            StoragePathManager pathManager=StoragePathManager.getInstance(mContext);
            HashMap<String, Long> storageList=pathManager.getStorageSizeList();
            if(storageList==null)return;
            final String choosedStoragePath=pathManager.getSavedPath();
            if(mStorageLocations==null){
                mStorageLocations=new HashMap<>();
            }
            // Cleared so that paths of volumes that are no longer listed do not stay in the map.
            mStorageLocations.clear();

            mStorageLocationItemSelectedListener=new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateStoragePathItemState(v);
                }
            };

            Iterator<String> keyIterator=storageList.keySet().iterator();
            int nCount=0;
            // Old rows are removed first, so repeated calls from mount changes do not stack
            // duplicate rows.
            mStorageLocationLayout.removeAllViews();
            while (keyIterator.hasNext()){
                String path=keyIterator.next();
                View storageView=mInflater.inflate(R.layout.item_setting_storage_location,null);
                RadioButton button=(RadioButton)storageView.findViewById(R.id.storageTag);
                // Icon depends on the row's position in the iteration: the first row gets
                // location_1, every later row gets location_2.
                button.setCompoundDrawablesWithIntrinsicBounds(nCount==0?R.drawable.location_1:R.drawable.location_2,0,0,0);
                nCount++;
                button.setTag(path);
                button.setOnClickListener(mStorageLocationItemSelectedListener);
                button.setChecked(choosedStoragePath.equals(path));

                //if a download is in progress, make storage not selectable.
                if(TransferFolder.count_download>0){
                    // A disabled row comes back only when the list is rebuilt after the download
                    // count has dropped to zero.
                    button.setEnabled(false);
                }
                mStorageLocations.put(path,button);

                TextView textSize=(TextView)storageView.findViewById(R.id.storageSize);
                // The map value for each path is formatted as a readable size next to its button.
                textSize.setText(Utils.getFileSizeAsString(storageList.get(path)));
                mStorageLocationLayout.addView(storageView);
            }
        }
    }

    /**
     * The button tag holds the path set in updateStorageLocations. If any listed path is gone, the
     * manager's list is refreshed and nothing is saved. An error dialog appears only when the
     * chosen path itself is missing.
     */
    private void updateStoragePathItemState(View view){
        if(view.getTag() instanceof String){
            String choosedPath=(String)view.getTag();
            StoragePathManager pathManager=StoragePathManager.getInstance(mContext);

            // check exist of storage, if not, refresh list
            for(String item:mStorageLocations.keySet()){
                if(!new File(item).exists()){
                    pathManager.refreshPathList();
                    if(!new File(choosedPath).exists()){
                        new AlertDialog.Builder(mContext).setMessage(R.string.setting_failed_to_update)
                                .setPositiveButton(R.string.ok, null).show();
                    }
                    return;
                }
            }

            // Tapping the already saved path does nothing. Otherwise the new path is checked,
            // saved and pushed to the file control, and the user is told.
            if(!pathManager.getSavedPath().equals(choosedPath)){
                for(String item:mStorageLocations.keySet()){
                    // Each button sits in its own inflated row rather than in a RadioGroup, so the
                    // other rows must be unchecked by hand to keep a single selection.
                    mStorageLocations.get(item).setChecked(item.equals(choosedPath));
                }

                StoragePathManager.getInstance(mContext).savePath(choosedPath);

                FNSet.fileControl.refreshFilePath();
                new AlertDialog.Builder(mContext).setMessage(R.string.string_storage_dialog).setPositiveButton(R.string.ok,null).show();
            }
        }
    }

    /**
     * Shows or hides the same fixed set of account sections and separators. Ids that are absent
     * from the view are skipped by hideView.
     */
    private void hideViews(View v, boolean hide){
		int[] various_layout_id = {
				R.id.relativeLayoutProfiles,
				R.id.layoutPictures,
				R.id.layoutAccountName,
				R.id.relativeLayoutAutoShare,
				R.id.relativeLayoutloginFacebook,
				R.id.relativeLayoutFaceBookAutoShare,
				R.id.relativeLayoutLocation,
				R.id.relativeLayoutAlert,
				R.id.relativeLayoutHelpWhen,
				R.id.relativeLayoutRequestAndNotification
		};
		for(int i = 0; i < various_layout_id.length; i++) {
			hideView(v, various_layout_id[i], hide);
		}
		
		int [] separate_view_id = {
				R.id.separate1,
				R.id.separate2,
				R.id.separate3,
				R.id.separate7,
				R.id.separate8,
				R.id.separate9,
				R.id.separate10,
				R.id.separate11,
				R.id.separate12,
				R.id.separate13
		};
		for (int i = 0; i < separate_view_id.length; i++) {
			hideView(v, separate_view_id[i], hide);
		}
	}

	/**
	 * A null lookup is ignored, so callers may pass ids that this layout lacks.
	 */
	private void hideView(View v, int resource_id, boolean hide) {
		View target = (View)v.findViewById(resource_id);
		if (null != target) {
			if ( hide ) {
				target.setVisibility(View.GONE);
			} else {
				target.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * A new credential is built on each bind. Tapping the account row signs out when an account
	 * name is shown; account type 2 only gets an error message. With no name shown, the tap opens
	 * the chooser with request code 603, whose result goes to resultFromAccountPicker.
	 */
	private void initYouTubeView(View view) {
		
		mYouTubeAccountSign = (TextView)view.findViewById(R.id.youTubeAccountText);
		mYouTubeAccount = (TextView)view.findViewById(R.id.youTubeAccountValue);
        mYouTubeAccountMore = (ImageView) view.findViewById(R.id.youTubeAccountValueMore);
		mCredential = GoogleAccountCredential.usingOAuth2(mContext, Arrays.asList(SCOPES));

		View relAccount = view.findViewById(R.id.youTubeAccount); 
		relAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mYouTubeAccount.getText().length() > 0) {

                    if (Public.getDataMgr(mContext).loadAccountInfo().accountType == 2) {
                        new AlertDialog.Builder(mContext)
                                .setMessage(mContext.getString(R.string.string_signout_youtube_error))
                                .setNegativeButton(null, null)
                                .setPositiveButton(mContext.getString(R.string.ok), null)
                                .show();
                    }else{
                        new AlertDialog.Builder(mContext)
                                .setMessage(mContext.getString(R.string.string_signout_youtube))
                                .setNegativeButton(mContext.getString(R.string.cancel), null)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // Credential and preference are both cleared so they stay
                                        // in step. The refresh then shows the sign-in label.
                                        mCredential.setSelectedAccountName("");
                                        SettingsUtil.setYouTobeAccount(mContext, "");
                                        refreshYouTuBeView();
                                    }
                                }).show();
                    }
				} else {
					mActivity.startActivityForResult(mCredential.newChooseAccountIntent(), 603);
				}
			}
		});

		mVideoPrivacy = mContext.getResources().getStringArray(R.array.video_privacy_arrays);
		mYouTubePublicVideo = (TextView)view.findViewById(R.id.youTubeVideoPrivacyValue);
		View relBtmPrivacy = view.findViewById(R.id.youTubeVideoPrivacy); 
		relBtmPrivacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// indexOf returns -1 when the stored value is not in the array, and the dialog
				// then preselects index 1.
				int current = Arrays.asList(mVideoPrivacy).indexOf(SettingsUtil.getYouTobePublicVideo(mContext));
				AlertDialog dialog = new AlertDialog.Builder(mContext)
		        .setSingleChoiceItems(mVideoPrivacy, current >= 0 ? current : 1, null)
		        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	dialog.dismiss();
	                	int position = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
	                	mYouTubePublicVideo.setText(mVideoPrivacy[position]);
	                	SettingsUtil.setYouTobePublicVideo(mContext, mVideoPrivacy[position]);
	                }
		        }).show();
			}
		});
	}


	/**
	 * An empty stored account means signed out: the sign-in label and the more arrow show. A
	 * stored name shows sign-out and hides the arrow.
	 */
	private void refreshYouTuBeView() {
		if (SettingsUtil.getYouTobeAccount(mContext).isEmpty()) {
			mYouTubeAccountSign.setText(R.string.action_name_sign_in);
			mYouTubeAccountMore.setVisibility(View.VISIBLE);
		} else {
			mYouTubeAccountSign.setText(R.string.action_name_sign_out);
			mYouTubeAccountMore.setVisibility(View.GONE);
		}
		mYouTubeAccount.setText(SettingsUtil.getYouTobeAccount(mContext));
		mYouTubePublicVideo.setText(SettingsUtil.getYouTobePublicVideo(mContext));
	}

	/**
	 * The auto-share switch is enabled only while Facebook is connected. Its checked state also
	 * comes from the stored preference through setupSwitchControl and updateFaceBookAccount.
	 */
	private void initFaceBookView(View view) {        
		mLoginFacebook = (LinearLayout)view.findViewById(R.id.relativeLayoutloginFacebook);
		mFaceBookConnect = (TextView)view.findViewById(R.id.facebookConnectText);
		mFacebookName = (TextView)view.findViewById(R.id.facebookNameText);
		mFaceBookAccountinfo = new AccountInfo();
		mFacebookText = (TextView)view.findViewById(R.id.facebookText);
		mFacebookAutoShareSwitch = (Switch)view.findViewById(R.id.facebookSwitch);
		
		if (FacebookUtils.isConnected()) {
			SettingsUtil.setAutoShareFacebook( mContext, false );
			
			mFacebookAutoShareSwitch.setChecked(SettingsUtil.getAutoShareFacebook( mContext ));
			mFacebookAutoShareSwitch.setEnabled( true );
			// When the switch shows checked, publish permission is requested if it is missing.
			if ( mFacebookAutoShareSwitch.isChecked() ) {
				if ( !FacebookUtils.hasPublishPermission() ) {
					FacebookUtils.requestPublishPermission(mActivity);
				}
			}
		} else {
			mFacebookAutoShareSwitch.setChecked(false);
			mFacebookAutoShareSwitch.setEnabled( false );
		}
		
		// A click listener, separate from the shared checked-change listener that saves the
		// preference for this switch. It only asks for publish permission when the user turns
		// sharing on.
		mFacebookAutoShareSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if ( mFacebookAutoShareSwitch.isChecked() ) {
					if ( !FacebookUtils.hasPublishPermission() ) {
						FacebookUtils.requestPublishPermission(mActivity);
					}
				}
			}
		});
		
		mLoginFacebook.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A non-empty name label is the sign of a connection, so the tap disconnects.
				// Account type 3 gets an error message instead.
				if ( mFacebookName.getText().length() > 0 ) {
					//logout
					if ( Public.getDataMgr(mContext).loadAccountInfo().accountType != 3) {
						AlertDialog dialog = new AlertDialog.Builder(mContext)
						.setMessage(mContext.getString(R.string.string_disconnect_fb))
				        .setNegativeButton(mContext.getString(R.string.cancel), null)
						.setPositiveButton(mContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                	dialog.dismiss();  
	    			            	FacebookUtils.logout();
	    			            	// Null info makes updateFaceBookAccount show the connect state
	    			            	// and turn auto-share off.
	    			            	mFaceBookAccountinfo = null;
	    			            	updateFaceBookAccount();
				                }
					        })
	    			        .show();
					} else {
						new AlertDialog.Builder(mContext)
		    			    .setMessage(mContext.getString(R.string.string_disconnect_fb_error))
		    			    .setNegativeButton(null, null)
		    			    .setPositiveButton(mContext.getString(R.string.ok), null)
		    			    .show();
					}
				} else {
					//login
					FacebookUtils.requestUserInfo(mActivity, new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							mFaceBookAccountinfo = FacebookUtils.parseUserInfo(response);
							updateFaceBookAccount();
						}
					});
				}
			}
		});
	}

	/**
	 * When connected, the email permission is requested if the token lacks it.
	 * updateFaceBookAccount treats an empty email as not connected.
	 */
	private void refreshFaceBookView() {
		if (FacebookUtils.isConnected()) {
			AccessToken accessToken = AccessToken.getCurrentAccessToken();
			if(!accessToken.getPermissions().contains("email")){
				LoginManager.getInstance().logInWithReadPermissions(mActivity,
						Arrays.asList("email"));
			}
	
			FacebookUtils.requestUserInfo(mActivity, new GraphRequest.GraphJSONObjectCallback() {
				@Override
				public void onCompleted(JSONObject object, GraphResponse response) {
					mFaceBookAccountinfo = FacebookUtils.parseUserInfo(response);
					updateFaceBookAccount();
				}
			});
		} else {
			mFaceBookAccountinfo = null;
			updateFaceBookAccount();
		}
	}
    
	/**
	 * Synchronized. The shared listener is created on the first call only. Stored states are read
	 * with these defaults: location 0, auto-share from the preference, alert 1. Alert is forced to
	 * 0 when the user is not logged in.
	 */
	private synchronized void setupSwitchControl(View view, int idx) {
		int set = 0;
		Switch mySwitch;
		if (null == mCheckedChangeListener) {
			mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Location saves 1 or 0 and enables or disables the location service.
					// Auto-share saves the flag. Alert shows a spinner and starts a subscribe or
					// unsubscribe task, whose reply reaches postFeedbackSubscribe.
					switch (buttonView.getId()) {
					case R.id.switchLocation:
				        if (isChecked) {
				        	Public.getDataMgr(mContext).saveGPSServiceSetting( 1 );
				        	Public.getMyLocMgr(mContext).enableLocationService();
			        	}
				        else {
				        	Public.getDataMgr(mContext).saveGPSServiceSetting( 0 );
				        	Public.getMyLocMgr(mContext).disableLocationService();
				        }
						break;
					case R.id.facebookSwitch:
						SettingsUtil.setAutoShareFacebook( mContext, isChecked );
						break;
					case R.id.switchAlert:
						Context[] params = new Context[1];
						params[0]=mContext;
						if (isChecked) {
                            updateProgressUI(false, -1, mContext.getString(R.string.sending));
							GcmSubscribe gcmSubscribe = new GcmSubscribe();
							gcmSubscribe.execute(params);
			        	}
				        else{
				        	updateProgressUI(false, -1, mContext.getString(R.string.sending));
				        	GcmUnSubscribe gcmUnSubscribe = new GcmUnSubscribe();
				        	gcmUnSubscribe.execute(params);
				        }
						break;
					}
				}
			};
		}
		
		switch (idx) {
			case R.id.switchLocation:
				set = Public.getDataMgr(mContext).loadGPSServiceSetting(0);
				break;
			case R.id.facebookSwitch:
				set = SettingsUtil.getAutoShareFacebook( mContext )?1:0;
				break;
			case R.id.switchAlert:
				set = Public.getDataMgr(mContext).loadAlertSetting(1);
				if(!Public.getAccount(mContext).isLogin())set=0;
				break;
		}
		
		mySwitch = (Switch)view.findViewById(idx);
		// The listener is detached while the stored value is applied, so restoring state does not
		// save it again or start network requests.
		mySwitch.setOnCheckedChangeListener(null);
		mySwitch.setChecked(set==1);
		mySwitch.setOnCheckedChangeListener(mCheckedChangeListener);
	}
	
	private void cancelSending() {
		if (null != mPostProgressDlg) {
			mPostProgressDlg.dismiss();
		}
	}
	
	/**
	 * isDismiss closes the dialog. Otherwise the dialog is created on first use, with percent >= 0
	 * giving a horizontal bar and a negative percent a spinner. Later calls change only the
	 * message and progress, because the style is fixed at creation.
	 */
	private synchronized void updateProgressUI( boolean isDismiss, int percent, String str ) {
		if ( isDismiss ) {
			if ( null != mPostProgressDlg )
				mPostProgressDlg.dismiss();
		} else {
			if ( null == mPostProgressDlg ) {
				mPostProgressDlg = new ProgressDialog( mContext );
				mPostProgressDlg.setProgressStyle(percent >= 0 ? ProgressDialog.STYLE_HORIZONTAL : ProgressDialog.STYLE_SPINNER);
				mPostProgressDlg.setMessage(str);
				mPostProgressDlg.setProgress(percent);
				// The dialog is not cancelable, so it stays up until a postFeedback method
				// dismisses it.
				mPostProgressDlg.setCancelable(false);
			    mPostProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			            @Override
			            public void onCancel(DialogInterface arg0) {
			                cancelSending();
			            }
			        });
			} else {
				mPostProgressDlg.setProgress(percent);
				mPostProgressDlg.setMessage(str);
			}
			if ( !mPostProgressDlg.isShowing() ) {
				mPostProgressDlg.show();
			}
		}
	}
	
	/**
	 * Posts to the UI thread so it can be called from Facebook callbacks. The section counts as
	 * connected only when the info has a non-empty email. The disconnected branch also saves
	 * auto-share as false before it reads the switch state back.
	 */
	private void updateFaceBookAccount() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != mFaceBookAccountinfo && null != mFaceBookAccountinfo._email && !mFaceBookAccountinfo._email.isEmpty()) {
					Log.d("SettingsAdapter", "updateFaceBookAccount userName : " + mFaceBookAccountinfo.userName);
					mFaceBookConnect.setText(R.string.string_facebook_disconnect);
					mFacebookName.setText( mFaceBookAccountinfo.userName );
					mFacebookText.setTextColor(mContext.getResources().getColor( R.color.setting_font_color ));
					mFacebookAutoShareSwitch.setChecked(SettingsUtil.getAutoShareFacebook( mContext ));
					mFacebookAutoShareSwitch.setEnabled( true );
				} else {
					Log.d("SettingsAdapter", "updateFaceBookAccount AccountInfo null" );
					mFaceBookConnect.setText(R.string.string_facebook_connect);
					mFacebookName.setText( "" );
					SettingsUtil.setAutoShareFacebook( mContext, false );
					mFacebookText.setTextColor(mContext.getResources().getColor( R.color.auto_share_gray ));
					mFacebookAutoShareSwitch.setChecked(SettingsUtil.getAutoShareFacebook( mContext ));
					mFacebookAutoShareSwitch.setEnabled( false );
				}
			}
		});
	}
	
	/**
	 * Requires a login, through checkLoginAndHint. The rows are take photo (0), select photo (1)
	 * and cancel (2). Every tap cancels the dialog first, so position 2 does nothing more.
	 */
	private void showSelectMenuForSettings() {
		if ( !Public.getAccount(mContext).checkLoginAndHint(mContext) ) 
		{
			Log.e("showMoreMenuForReply", "User does not login system");
			return ;
		}
		
		ListView modeList = new ListView(mContext);
		
		// create the grid item mapping
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.list_textview };

		// prepare the list of all records
		ArrayList<Map<String, String>> listData = new ArrayList<Map<String, String>>();

		Map<String, String> hmItem = new HashMap<String, String>();
		hmItem.put("name", mContext.getString(R.string.media_select_dlg_item_take_photo));
		listData.add(hmItem);

		hmItem = new HashMap<String, String>();
		hmItem.put("name", mContext.getString(R.string.media_select_dlg_item_select_photo));
		listData.add(hmItem);
		
		hmItem = new HashMap<String, String>();
		hmItem.put("name", mContext.getString(R.string.cancel));
		listData.add(hmItem);

		SimpleAdapter adapter = new SimpleAdapter(mContext, listData,
				R.layout.listrow_center, from, to);
		modeList.setAdapter(adapter);
		
		final AlertDialog dialog = new AlertDialog.Builder(mContext)
		.setTitle(null)
    	.setView(modeList)
        .create();

		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		
		modeList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				dialog.cancel();
				File imagePath;
				File mediaFile0;
				Uri uri;
				switch( position )
				{
					case 0:
						// The camera output goes to external storage, so that storage must be
						// mounted. Any old temp_capture.jpg is deleted so that
						// resultFromTakePhoto, which falls back to this file when no data comes
						// back, cannot pick up a stale photo. Request code 600.
						if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				            Public.ToastLong(mContext, mContext.getString(R.string.error_no_storage_card));  
				        }else{ 
							try {
								imagePath = new File(Environment.getExternalStorageDirectory()+"/mivue_cache/");
								if(!imagePath.exists())
						        {
						        	imagePath.mkdirs();
						        }
								
						     	Intent intent = new Intent("android.media.action.IMAGE_CAPTURE"); 
						     	mediaFile0 = new File(imagePath ,"temp_capture.jpg");
						     	
						     	if ( null != mediaFile0 && mediaFile0.exists() ) {
						     		mediaFile0.delete();
						     	}

						        uri = Uri.fromFile(mediaFile0);
						        intent.putExtra("orientation", 0);
						        intent.putExtra("output", uri);
						        intent.putExtra("return-data", true);
						     	mActivity.startActivityForResult(intent, 600); 
							}
							catch( ActivityNotFoundException ex ) {
								Public.ToastLong(mContext, mContext.getString(R.string.error_no_mitube_folder));
							}
						}
						break;
					// Gallery picker, request code 602. The chosen Uri is handled by
					// resultFromSelectPhoto.
					case 1:
						try {
							Intent intent0 = new Intent(Intent.ACTION_PICK);
				     		intent0.setType("image/*");
							mActivity.startActivityForResult(intent0, 602);
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;	
				}
			}
		}); 
	}
    
    /**
     * Auto-share block, Facebook login block and auto-share switch block, each hidden or shown
     * together with its separator.
     */
    private void hideAutoShareSection( View v, boolean hide ){
    	hideView(v, R.id.relativeLayoutAutoShare, hide);
	    hideView(v, R.id.separate7, hide);
	    hideView(v, R.id.relativeLayoutloginFacebook, hide);
	    hideView(v, R.id.separate8, hide);
	    hideView(v, R.id.relativeLayoutFaceBookAutoShare, hide);
	    hideView(v, R.id.separate9, hide);
    }
    
    /**
     * The auto-share section is hidden for every account type. Profile, photo and name rows show
     * only for type 1 and are hidden for types 2 and 3; any other type keeps the visibility
     * hideViews set.
     */
    private void updateUIByAccountType(View view, AccountInfo ai) {
    	if ( null != ai && null != view ) {
    		RelativeLayout relProfilesView = (RelativeLayout)view.findViewById(R.id.relativeLayoutProfiles);
    		RelativeLayout relPhotoView = (RelativeLayout)view.findViewById(R.id.layoutPictures);
    		
    		hideAutoShareSection(view, true);
    		switch( ai.accountType ) {
	    		case 1:
	    			relProfilesView.setVisibility(View.VISIBLE);
	    			relPhotoView.setVisibility(View.VISIBLE);
	    			mLayoutAccountName.setVisibility(View.VISIBLE);
	    			break;
	    		case 2:
	    			relProfilesView.setVisibility(View.GONE);
	    			relPhotoView.setVisibility(View.GONE);
	    			mLayoutAccountName.setVisibility(View.GONE);
	    			break;
	    		case 3:
	    			relProfilesView.setVisibility(View.GONE);
	    			relPhotoView.setVisibility(View.GONE);
	    			mLayoutAccountName.setVisibility(View.GONE);
	    			break;
    		}
    	}
    }
	
    /**
     * Only logs the Play Services status. Codes other than these four are not logged.
     */
    public void checkGooglePlayServiceStatus(){
    	int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
        switch(status){
        case ConnectionResult.SUCCESS:
        	 Log.i("SettingsAdapter", "Google Play services available");
        	 break;
        case ConnectionResult.SERVICE_MISSING:
        	 Log.w("SettingsAdapter", "Google Play Service Missing");
        	 break;
        case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
        	 Log.w("SettingsAdapter", "Google PlayService Version Update Required");
        	 break;
        case ConnectionResult.SERVICE_DISABLED:
        	 Log.w("SettingsAdapter", "Google Play Service Disabled");
       	 break;
        }
    }
    
	/**
	 * A null name leaves the stored account unchanged. The label and arrow then follow whatever is
	 * stored.
	 */
	public void resultFromAccountPicker( String accountName ) {
		if (accountName != null) {
			mYouTubeAccount.setText(accountName);
			mCredential.setSelectedAccountName(accountName);
			SettingsUtil.setYouTobeAccount(mContext, accountName);
		}
		
		if (SettingsUtil.getYouTobeAccount(mContext).isEmpty()) {
			mYouTubeAccountSign.setText(R.string.action_name_sign_in);
			mYouTubeAccountMore.setVisibility(View.VISIBLE);
		} else {
			mYouTubeAccountSign.setText(R.string.action_name_sign_out);
			mYouTubeAccountMore.setVisibility(View.GONE);
		}
	}

	/**
	 * Handles the crop result. If the crop file exists, the PORTRAIT operation and the file path
	 * are recorded, the upload starts, and a bar at 0 percent is shown for uploadPercent to
	 * advance. The reply goes to postFeedbackPhoto.
	 */
	public void resultFromCropPhoto() {
		try {
			String path = Environment.getExternalStorageDirectory()+"/mivue_cache/"+"temp_crop.jpg";

			if ( Public.isFileExist(path) ) {
				mLastUpdateOperation = Operation.PORTRAIT;
				mLastPortraitTempFile = path;
        		HttpDataExchangeLite.updatePortrait(mContext, path);
	    		updateProgressUI(false, 0, mContext.getString(R.string.sending));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void resultFromSelectPhoto(Uri fileUri){
		cropImageFile(fileUri);
	}

	/**
	 * With no result Intent, the photo is read from the capture file named in the camera request.
	 * If that file is missing, nothing is cropped.
	 */
	public void resultFromTakePhoto(Intent data) {
		String path;
		Uri fileURI;

		if ( null == data) {
			path = Environment.getExternalStorageDirectory()+"/mivue_cache/"+"temp_capture.jpg";
			if (path != null && !path.isEmpty() && Public.isFileExist(path)) {
				Log.i("OnSelect", "Path is " + path);
				fileURI = Uri.fromFile(new File(path));
			} else {
				Log.i("OnSelect", " No file returned");
				return;
			}
		} else {
			Log.i("OnSelect", " get files returned from capture");
			fileURI = data.getData();
		}
		cropImageFile(fileURI);
	}

	/**
	 * Any earlier crop output is deleted, so the existence check in resultFromCropPhoto sees only
	 * the new result. The crop is a 1:1 square scaled to 60 by 60, written as JPEG to that file
	 * instead of being returned in the Intent, with request code 601.
	 */
	private void cropImageFile(Uri fileURI) {
		if (fileURI == null) {
			Log.i("SettingsAdapter", "Path is empty");
			return;
		}

		try {
			String path = Environment.getExternalStorageDirectory()+"/mivue_cache/"+"temp_crop.jpg";
			if ( Public.isFileExist(path) ) {
				Public.deleteFile(path);
			}
			// If the old file could not be deleted, no crop is started.
			if ( !Public.isFileExist(path) ) {
				Intent intent = new Intent( "com.android.camera.action.CROP");         
		    	intent.setDataAndType(fileURI, "image/*");
		    	intent.putExtra("crop", "true");
		    	intent.putExtra("outputX", 60);
		    	intent.putExtra("outputY", 60);
		    	intent.putExtra("aspectX", 1);
		    	intent.putExtra("aspectY", 1);
		    	intent.putExtra("scale", true);
		    	intent.putExtra("output", Uri.fromFile(new File(path)));
		    	intent.putExtra("outputFormat", "JPEG");
		    	intent.putExtra("return-data", false);
		    	mActivity.startActivityForResult(intent, 601);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always dismisses the current dialog. true then shows a new cancelable spinner in its place.
	 */
	private void showWaitingDialog(boolean toggle) {		
		if (waitingDialog != null)
			waitingDialog.dismiss();
		if (toggle) {
			waitingDialog = new ProgressDialog(mContext);
			waitingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitingDialog.setMessage(mContext.getString(R.string.waiting));
			waitingDialog.setProgress(0);
			waitingDialog.setCancelable(true);
			waitingDialog.show();
		}

	}

    /**
     * Final reply for both profile changes. Failure shows an error. For NAME, the label, saved
     * account, account base info and a refresh broadcast are all updated. Otherwise the portrait
     * is displayed and saved only when it differs from the stored photo. The progress dialog is
     * closed in every case.
     */
    public void postFeedbackUpdateProfile(PostData.PostResult result) {
    	if (!result.returnResult) {
    		new AlertDialog.Builder(mContext)
		    .setTitle(null)
		    .setMessage(mContext.getString(R.string.setting_failed_to_update))
		    .setNegativeButton(null, null)
		    .setPositiveButton(mContext.getString(R.string.ok), null)
		    .show();
		} else {
			if ( mLastUpdateOperation.equals(Operation.NAME) ) {
				mAccountNameValue.setText(mLastWantToUpdateUserName);
				AccountInfo ai = Public.getDataMgr(mContext).loadAccountInfo();
				ai.userName = mLastWantToUpdateUserName;
				Public.getDataMgr(mContext).saveAccountInfo( ai );
                Public.getAccount(mContext).setUserBaseInfo(ai._id, ai._email, ai.userName, ai.userPhoto);
				Public.broadcastOnlyAction( mContext, "BC_REFRESH_PROFILE_INFO");
			} else {
				mImageLoader.displayImage(mUserPortrait, mImagePortrait);
				if ( null != mUserPortrait && !mUserPortrait.isEmpty() ) {
					AccountInfo ai = Public.getDataMgr(mContext).loadAccountInfo();
					if ( !ai.userPhoto.equals(mUserPortrait) ) {
						ai.userPhoto = mUserPortrait;
						Public.getDataMgr(mContext).saveAccountInfo( ai );
                        Public.getAccount(mContext).setUserBaseInfo(ai._id, ai._email, ai.userName, ai.userPhoto);
						Public.broadcastOnlyAction( mContext, "BC_REFRESH_PROFILE_INFO");
					}
				}
			}
		}
    	updateProgressUI(true, 0, "");
	}

	/**
	 * First reply of the portrait change, for the image upload. A failure or empty reply shows an
	 * error and closes the dialog. A JSON error flag or a parse failure closes it without a
	 * message. A non-empty thumbnail URL starts the second request and keeps the dialog up.
	 */
	public void postFeedbackPhoto(PostData.PostResult result) {
		if (!result.returnResult || null == result.returnStr || result.returnStr.isEmpty()) {
			new AlertDialog.Builder(mContext)
		    .setTitle(null)
		    .setMessage(mContext.getString(R.string.setting_failed_to_update))
		    .setNegativeButton(null, null)
		    .setPositiveButton(mContext.getString(R.string.ok), null)
		    .show();
			
	    	updateProgressUI(true, 0, "");
	    	return;
		}
		
		try {
			// The cropped file has been uploaded, so its local copy is removed.
			File file = new File(mLastPortraitTempFile);
			if ( null != file && file.exists()) {
				boolean bResult = file.delete();
				Log.i("Http result", "delete file "+mLastPortraitTempFile+" is "+bResult);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Attachment attach = new Attachment("photo");
		try {
			Log.i("SettingsAdapter", result.returnStr);

			MTJsonObject jsonObj = new MTJsonObject(result.returnStr);
			boolean err = jsonObj.getBoolean("error");
			if ( err ) {
				updateProgressUI(true, 0, "");
				return;
			}
			else {
				attach.getDataFromJSONObject(jsonObj);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
			updateProgressUI(true, 0, "");
			return;
		}
		
		if ( null != attach._thumbUrl && !attach._thumbUrl.isEmpty() ) {
			HttpDataExchangeLite.updateUserPortrait(mContext, attach._thumbUrl);
			// Stored so that postFeedbackUpdateProfile can display and save this URL when the
			// second request succeeds.
			mUserPortrait = attach._thumbUrl;
		} else {
	    	updateProgressUI(true, 0, "");
		}
    }

    /**
     * postType 1900 is read as a subscribe reply and any other type as an unsubscribe reply.
     * rltValue is the state the server is left in. For example, a successful unsubscribe saves 0.
     * If a subscribe fails while 0 is stored, the switch is turned back off without its listener
     * and a failure dialog appears.
     */
    public void postFeedbackSubscribe(PostData.PostResult result) {
    	
    	if(Public.playServiceIsAvailable(mContext)){
	    	int rltValue;	// 0 for unsubscribed, 1 for subscribed
	    	
	    	// Get false only when subscribe failed. 
	    	if(result.postType == 1900){
	    		rltValue = result.returnResult?1:0;
	    	}
	    	else{
	    		// Get false only when un-subscribe failed.
	    		rltValue = result.returnResult?0:1;
	    	}
	    	
	    	if(result.returnResult){
	    		Public.getDataMgr(mContext).saveAlertSetting(rltValue);	// Save to shared preference this subscribe setting success.
	    	}else{
	    		Public.ToastLong(mContext,mContext.getString(R.string.upload_media_unknown_error));
	    		// On failure the stored setting, default 1, decides the switch state in place of
	    		// the request.
	    		rltValue=Public.getDataMgr(mContext).loadAlertSetting(1);
	    	}
	    	if(mAlertSwitch!=null){
	    		if(rltValue!=(mAlertSwitch.isChecked()?1:0)){
	    			mAlertSwitch.setOnCheckedChangeListener(null);
	    			mAlertSwitch.setChecked(rltValue==1);
	    			mAlertSwitch.setOnCheckedChangeListener(mCheckedChangeListener);
	    			new AlertDialog.Builder(mContext).setMessage(R.string.setting_failed_to_update)
	    					.setPositiveButton(R.string.ok,null).show();
	    		}
	    	}
	    	
	    	updateProgressUI(true, 0, "");
    	}
    }

	/**
	 * Reads the upload percent from the Bundle. A null or empty Bundle is ignored, and a missing
	 * key reads as 0.
	 */
	public void uploadPercent( Bundle data ) {
		if ( null != data && !data.isEmpty() ) {
			int nPercent = data.getInt("SECTION_HTTP_UPLOAD_PERCENT");
		    updateProgressUI(false, nPercent, mContext.getString(R.string.sending));
		}
	}
}
