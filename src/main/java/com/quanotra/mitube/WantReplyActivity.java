/*
 * Composes a reply to a want, given by its id extra, with an optional photo or video chosen before
 * launch and with a location and recorded time that switches control. onCreate reads the request
 * code to pick the media kind, builds the preview, reads any EXIF position and may start a thread
 * that reverse-geocodes a position and hands the result to a main-thread handler. Posting is a
 * small state machine kept in postStage. A photo is uploaded first through PostData, and a video
 * through UploadService once an account is chosen; the reply itself is posted last, and MyReceiver
 * moves each step forward from broadcasts. The location is shared by the geocode thread, the
 * map-selection broadcast and the posting code through the synchronized getSetLocation.
 */
package com.quanotra.mitube;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.components.MTMediaView;
import com.quanotra.mitube.interfaces.Graphics;
import com.quanotra.mitube.interfaces.LocSearch;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.interfaces.Times;
import com.quanotra.mitube.interfaces.Utils;
import com.quanotra.mitube.interfaces.http.PostData;
import com.quanotra.mitube.interfaces.json.MTJsonObject;
import com.quanotra.mitube.interfaces.media.Auth;
import com.quanotra.mitube.interfaces.media.UploadService;
import com.quanotra.mitube.objects.Attachment;
import com.quanotra.mitube.objects.MTLocation;
import com.quanotra.mitube.objects.MediaInfo;
import com.quanotra.mitube.ui.PopupScreenUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Started through the static wantReply helpers, which put in the extras that onCreate checks
 * before it builds the screen.
 */
public class WantReplyActivity extends BaseActivity {

	MTActionBar actionBar;
	/**
	 * Built in onCreate with the upload scopes and an exponential back-off; its selected account
	 * is kept in step with mChosenAccountName.
	 */
	private GoogleAccountCredential credential;
	/**
	 * Account used for the video upload. It is restored from the saved instance state or from
	 * shared preferences under the same key, and saved again when the chooser returns one.
	 */
	private String mChosenAccountName;
	// widget variable
	private EditText mEditText = null;
	private TextView mTextView = null;
	// Data
	private String wantId = "";
	/**
	 * Media kind from the launching intent: 100 and 102 carry a photo path or uri, 101 and 103 a
	 * video uri, and 104 has no media and requires text. A value of -1 means the extra was missing
	 * and the screen closes.
	 */
	private int requestCode = -1;
	private Uri uriMedia = null;
	private MyReceiver myReceiver = null;
	/**
	 * Reply being built. updateMediaInfo sets its attachmentPath, and uploadData uses that path to
	 * decide whether a media upload has to come first.
	 */
	private PostReply postReply = new PostReply();
	private ProgressDialog postProgressDlg = null;
	/**
	 * Which request is in flight. MyReceiver reads it to interpret a feedback broadcast, and
	 * failure or cancel resets it to psIdle.
	 */
	private PostStage postStage = PostStage.psIdle;
	/**
	 * Preview bitmap; updateMediaInfo recycles the old one before loading a new one.
	 */
	private Bitmap bitmap = null;
	private MediaInfo media;

	/**
	 * False only for request code 104, where the address row is hidden and neither the geocode
	 * thread nor the location switch setup runs.
	 */
	private boolean _haveLocData = true;
	private LocSearch location = null;
	/**
	 * Set only in onCreate, when the stored GPS service setting is 1. It gates EXIF reading, the
	 * geocode thread and the location buttons for the whole life of the screen.
	 */
	private boolean _gpsEnabled = false;
	    
	/**
	 * Created on the main thread just before the geocode thread starts, and left null otherwise,
	 * so the thread checks it before sending a message.
	 */
	private Handler _handler = null;
	/**
	 * Both stay 0 when no EXIF position is read. The geocode thread falls back to the device
	 * location whenever the two values compare equal.
	 */
	private double _exifLon = 0;
	private double _exifLat = 0;
	/**
	 * Geocode thread. onDestroy interrupts it, which ends its wait for a fix through the
	 * InterruptedException catch.
	 */
	private Thread _Thread = null;

	private static final int MSG_UPDATE_LOCATION = 0;
	/**
	 * Only accessor for location, shared by the geocode thread and the main thread. With isSet
	 * false it returns the current value; with isSet true it stores value, null included, and
	 * returns it.
	 */
	private synchronized LocSearch getSetLocation(LocSearch value, boolean isSet) {
		try {
			if(!isSet) {
				return location;
			}else {
				location = value;
				return location;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	// Resolves the current (or EXIF) position into an address via the geocode service
	Runnable runnable = new Runnable() {
		// Runs on _Thread. It picks coordinates, builds the latlng query, reads the whole response
		// as text and stores the first parsed result, but only if no location has been set yet. A
		// place chosen on the map before the answer arrives is therefore kept. Every error is only
		// printed, and location stays as it was.
		public void run() {
				try {   
				    // Generate the request URL 
					String strWSRequest = "http://maps.googleapis.com/maps/api/geocode/json?{parameters}";
				    LocSearch locSearchResult=new LocSearch(); 
					String strPara; 

					// EXIF values are used only when latitude and longitude differ. Example: EXIF
					// 48.85, 2.35 takes the else branch, while no EXIF data leaves 0, 0 and uses
					// the device's last known location.
					if (Double.compare(_exifLat,_exifLon)==0) {
						Location lastLocation = Public.getMyLocMgr(WantReplyActivity.this).optLastLocation(null, false);
						    
						// Polls every 500 ms until the location manager has a fix. There is no
						// time limit; only an interrupt from onDestroy leaves the loop early.
						while (lastLocation == null) {

							Thread.sleep(500); 	    	
							lastLocation = Public.getMyLocMgr(WantReplyActivity.this).optLastLocation(null, false);
						}

						locSearchResult.coordinate.latitude = lastLocation.getLatitude();
						locSearchResult.coordinate.longitude = lastLocation.getLongitude();
					} else {
						locSearchResult.coordinate.latitude = _exifLat;
						locSearchResult.coordinate.longitude = _exifLon;  
					}
				  
				    // Example: latitude 48.85 and longitude 2.35 give
				    // latlng=48.85,2.35&sensor=true, because URLEncoder leaves digits, dots and
				    // minus signs unchanged.
				    strPara = "latlng="; 
		      	    strPara += URLEncoder.encode(Double.toString(locSearchResult.coordinate.latitude), "utf-8") + ",";
		      	    strPara += URLEncoder.encode(Double.toString(locSearchResult.coordinate.longitude), "utf-8");
		      	    strPara += "&sensor=true"; 
		      	    
		      	   strWSRequest = strWSRequest.replace("{parameters}",strPara);
		      	    try {
		      	    	URL myURL = new URL(strWSRequest); 
		    	    		// This value is sent as the Accept-Language header of the request.
		    	    		String acceptLanguage = Public.getLocalURL(WantReplyActivity.this, "");
		    	    	
		    	    		URLConnection httpsConn = myURL.openConnection(); 
		    	    	
		    	    		// add request header
		    	    	httpsConn.addRequestProperty("Accept-Language", acceptLanguage);
		    	    	httpsConn.addRequestProperty("Accept-Encoding", "gzip,deflate");
		    	    	
				    		if (httpsConn != null) { 
				    		   InputStreamReader insr = new InputStreamReader(
				    			 httpsConn.getInputStream(), "UTF-8"); 
				    		 BufferedReader br = new BufferedReader(insr); 
				    		 
				    		 // Collects the body line by line. Closing the InputStreamReader in
				    		 // finally also closes the connection's stream, even when reading
				    		 // fails.
				    		 StringBuilder response = new StringBuilder();
				    		 try {
				    		 String oneLine = null;
				    		 while ((oneLine = br.readLine()) != null) {
				    			 response.append(oneLine);
					        response.append("\r\n");
				    		 }
				    		 
				    		 } finally {
				    			 insr.close(); 
				    		 }
				    		 
				    		//parse geo_code return Address info
				    			if (getSetLocation(null, false) == null ) {
				    				// Only the entry under key 0 is used. An empty map stores
				    				// nothing and sends no message.
				    				Map<Integer, LocSearch> locationsMap 
				    				= LocSearch.getResultByJson(response.toString());
				    				if (locationsMap.size() > 0) {
				    					getSetLocation(locationsMap.get(0), true);
				    					
				    					if (_handler != null) {
				    						// The message is handled on the main thread, where
				    						// updateLocSearchButton shows the resolved address.
				    						_handler.obtainMessage(MSG_UPDATE_LOCATION).sendToTarget();
				    					}
				    				}
				    			} 
				    		}
						} catch (UnsupportedEncodingException e) { 
							e.printStackTrace(); 
						} 
				  }catch(InterruptedException e) {
					  e.printStackTrace();
				  } catch (MalformedURLException e) {
						e.printStackTrace();
						
				  } catch (IOException e1) {
						e1.printStackTrace();
				  }
				  }
	}; 
	////// editText (150) word watch
	private TextWatcher mTextWatcher = new TextWatcher() {
		
		// Cursor range captured at the start of each trim, then moved back one step for each
		// deleted character.
		private int editStart;
		private int editEnd;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			editStart = mEditText.getSelectionStart();
			editEnd = mEditText.getSelectionEnd();
			// The watcher is removed while trimming so that the deletes below do not call this
			// method again, and it is added back afterwards.
			mEditText.removeTextChangedListener(mTextWatcher);
			// Each pass deletes the character just before the cursor until the weighted length is
			// at most 150, so text inserted at the cursor is cut from its end backwards. Example:
			// with 300 ASCII letters (150.0), typing one more gives 150.5, which rounds to 151, so
			// that letter is removed.
			while (calculateLength(s.toString()) > 150) {
				s.delete(editStart - 1, editEnd);
				editStart--;
				editEnd--;
			}
			mEditText.addTextChangedListener(mTextWatcher);
			setLeftCount();
		}
	};
	
	/**
	 * Weighted length: chars with codes 1 to 126 count half a unit and every other char counts
	 * one, then the total is rounded half up. Example: "ab" is 1, "abc" is 1.5 and becomes 2, and
	 * two CJK characters are 2.
	 */
	private long calculateLength(CharSequence c) {
		double len = 0;
		for (int i = 0; i < c.length(); i++) {
			int tmp = (int) c.charAt(i);
			if (tmp > 0 && tmp < 127) {
				len += 0.5;
			} else {
				len++;
			}
		}
		return Math.round(len);
	}
	
	/**
	 * Shows 150 minus the weighted length. After afterTextChanged has trimmed the text, this
	 * ranges from 150 down to 0.
	 */
	private void setLeftCount() {
		String maxCount = "150";
		int totalCount = Integer.parseInt(maxCount);
		int remainCount = ((int) (totalCount - getInputCount()));
		mTextView.setText(String.valueOf(remainCount));
	}
	
	private long getInputCount() {
		return calculateLength(mEditText.getText().toString());
	}
	
	/**
	 * Stores the EXIF latitude and longitude only when GPS is enabled and the file has the tags;
	 * otherwise the fields keep their values. A read failure resets both to 0, which sends the
	 * geocode thread to the device location.
	 */
	private void getMediaExifInformation(String path) {
		float[] pos = new float[2]; 
		try {
			if (_gpsEnabled) {
				ExifInterface exif = new ExifInterface(path);
	
				if (exif != null) {
		
					if(exif.getLatLong(pos)) {
						// getLatLong fills index 0 with latitude and index 1 with longitude.
						_exifLon = pos[1];
						_exifLat = pos[0];
					}
	
				}
			}
		} catch (IOException e) {
			e.printStackTrace();			
			_exifLat = 0;
			_exifLon = 0;

		}
	}
	/**
	 * Checks the launch extras, prepares the preview for the request code, then wires the action
	 * bar, receiver, switches and upload account. finish() only schedules the close, so setup
	 * still continues after each early finish() call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_want_reply);

		Intent intent = getIntent();
		wantId = intent.getStringExtra("INTENT_TAG_WANT_ID");
		if (wantId.equals("")) finish();
		
		requestCode = intent.getIntExtra("PARAM_REQUEST_CODE", -1);
		if (requestCode == -1) finish();
		
		String path = intent.getStringExtra("PARAM_PATH");
		uriMedia = intent.getData();
		
		String strError = "";
		// Media counts as missing when there is neither a uri nor a non-empty path. Only request
		// code 104 may start without media.
		boolean uriInvalidMedia = (uriMedia == null && (path == null || path.equals("")));
		if (requestCode != 104 && uriInvalidMedia) finish();
		_haveLocData = ((requestCode == 104) ? false: true);
		if (Public.getDataMgr(this).loadGPSServiceSetting(0) == 1) 
			_gpsEnabled = true;
	    
		switch (requestCode) {
		case 100:
		case 102:
			// A direct path builds MediaInfo here, using the file's modification time as the
			// recorded time; otherwise the details come from the uri.
			if (path != null && !path.equals("")) {
				media = new MediaInfo();
				media.path = path;
				media.recordedTime = Times.getFileModifyDate(path, "yyyy-MM-dd HH:mm");				
			}else
				media = Public.getMediaInfo(getApplicationContext(), uriMedia, false);
			
			// EXIF is read before compressUploadImage replaces media.path with the path it
			// returns, so the position comes from the file that was picked.
			if (media.path != null && !media.path.equals("") && Public.isFileExist(media.path)) {
				getMediaExifInformation(media.path);
				media.path = Graphics.compressUploadImage(media.path);
			}
			else {
				// An empty path hides the preview in updateMediaInfo and makes uploadData post
				// text only.
				media.path = "";
				
				strError = getString(R.string.error_invalid_local_file, uriMedia != null ? uriMedia.getPath() : path);
				Public.ToastLong(this, strError);
			}
			updateMediaInfo(requestCode, media);
			break;
		case 101:
		case 103:
			
			// Without a uri the preview stays hidden and the media field keeps its earlier value.
			if (uriMedia == null) 
				updateMediaInfo(requestCode, null);
			else{
				media = Public.getMediaInfo(getApplicationContext(), uriMedia, true);
				
				// A null result is treated as an unsupported format. The dialog's OK closes the
				// screen, and the return skips the rest of setup, including the action bar, the
				// receiver and the account.
				if (media == null) {
					new AlertDialog.Builder(this)
					.setTitle(null)
					.setMessage(getString(R.string.string_invalid_media_format))
					.setNegativeButton(null, null)
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							
							finish();
						}
					}).show();
					
					return;
				}
				
				if (media.path == null || media.path.equals("") || !Public.isFileExist(media.path)) {
					media.path = "";
					
					strError = getString(R.string.error_invalid_local_file, uriMedia.getPath());
					Public.ToastLong(this, strError);
				}
				getMediaExifInformation(media.path);
				updateMediaInfo(requestCode, media);
			}
			break;
		case 104:
			 // For a text-only reply the address row and the show-more title are hidden;
			 // _haveLocData is already false.
			 RelativeLayout layoutMediaTime	= (RelativeLayout) findViewById(R.id.layoutAddress);
			 layoutMediaTime.setVisibility(View.GONE);
			 
			 TextView textMore = (TextView) findViewById(R.id.textShowMoreTitle);
			 if (textMore!=null)
				 textMore.setVisibility(View.GONE);
			 
			 updateMediaInfo(requestCode, null);
			 
			 break;
		default:
			updateMediaInfo(requestCode, null);
			break;
		}

		// The geocode thread starts only when the media may carry location data and GPS is
		// enabled. The handler is created first so the thread can find it.
		if(_haveLocData && _gpsEnabled) {
	        // update the location button once an address has been resolved
	        _handler = new Handler() {
	        		public void handleMessage(Message msg) {

						         if (msg.what == MSG_UPDATE_LOCATION) {
						        	 updateLocSearchButton();
						         }
						}
					};

	   _Thread = new Thread(runnable);
	   _Thread.start();
	 			        
		}
	    	
		actionBar = (MTActionBar) findViewById(R.id.actionBar);
		actionBar.setButtonsVisible(true, false, false, true);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new OnClickListener() {
			public void onClick(View view) {
				confirmExit();
			}
		}, getString(R.string.action_name_reply));
		// Posting is refused with a toast while there is no network.
		actionBar.setRightButton3Action(R.drawable.actionbar_button_style_post, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// add network status check
				if (!Utils.isNetworkConnected(WantReplyActivity.this)) {
					PopupScreenUtility.showToastWithTextOnly(WantReplyActivity.this,
							getString(R.string.string_no_network));
				} else 	uploadData();
			}
		});
		// With the editor still empty, the post button starts disabled only for request code 104.
		actionBar.setRightButton3Enable(enablePostForEmptyContent(null));
		
		// Listens for post feedback, map selection, video upload progress and authorization
		// requests, all handled in MyReceiver.
		myReceiver = new MyReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("BC_HTTP_POST_FEEDBACK");
		filter.addAction("com.quanotra.mitube.mapselectedfeedback");//add for get search information
		filter.addAction("BC_UPLOAD_VIDEO_PROGRESS");
		filter.addAction("BC_REQUEST_GOOGLE_AUTH");
		Public.registerAppReceiver(this, myReceiver, filter);

		setEditorKeyListener();
		setImageViewClick();

		setLocationSearch();// buttonSearchLocation

		// Sets the initial state of the location buttons from _gpsEnabled and the switch.
		updateLocSearchButton();

		// Google account credential for the video upload
        credential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays.asList(Auth.SCOPES));
        credential.setBackOff(new ExponentialBackOff());
        
        // A recreated activity takes the account from its saved state; a fresh start reads the one
        // stored in preferences.
        if (savedInstanceState != null) {
            mChosenAccountName = savedInstanceState.getString("GOOGLE_ACCOUNT_KEY");
        } else {
            loadAccount();
        }
        credential.setSelectedAccountName(mChosenAccountName);
		
        Switch switchLocation = (Switch)findViewById(R.id.switchLocation);
        switchLocation.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
        {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updateLocSearchButton();
			}});
        // the location switch stays off and blocked while the GPS service is disabled
        if (_haveLocData) {

	        // With GPS off the switch is forced off and its touches are consumed, so it cannot be
	        // turned on; lifting the finger shows a hint instead. Since _gpsEnabled never changes
	        // after onCreate, this lasts for the life of the screen.
	        if (!_gpsEnabled) {
	        	switchLocation.setChecked(false);
	        	switchLocation.setOnTouchListener(new OnTouchListener()
	        		{
	
						@Override
						public boolean onTouch(View view, MotionEvent motionEvent) {
							if (!_gpsEnabled) {
								if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
									new AlertDialog.Builder(WantReplyActivity.this)
									.setTitle(null)
									.setMessage(getString(R.string.string_open_gps_information))
									.setNegativeButton(null, null)
									.setPositiveButton(getString(R.string.ok), null).show();
								}
								return true;
							}
							return false;
						}});
	         } else 
				switchLocation.setChecked(true);
        }
        
        Switch switchRecordedTime = (Switch)findViewById(R.id.switchMediaTime);
        switchRecordedTime.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener()
        {

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				updateDateTimeSwitch();
			}});
        
        mEditText = (EditText) findViewById(R.id.editContent);
        
        mEditText.addTextChangedListener(mTextWatcher);
        // Puts the cursor at the end of any starting text so the trim in mTextWatcher deletes from
        // the end.
        mEditText.setSelection(mEditText.length());
        
    	mTextView = (TextView) findViewById(R.id.textABCCount);
    	
    	setLeftCount();
	}
	
	/**
	 * Shows the media's recorded time in black when the switch is on, and a gray placeholder
	 * otherwise. It reads media.recordedTime, so it relies on media having been set.
	 */
	protected void updateDateTimeSwitch() {
		Switch switchTime = (Switch)findViewById(R.id.switchMediaTime); 
		
		if (switchTime!=null) {
			TextView textMediaTime = (TextView) findViewById(R.id.textMediaTime);
			
			if (switchTime.isChecked()) {
				textMediaTime.setText(media.recordedTime);
				textMediaTime.setTextColor(getResources().getColor(R.color.standard_color_black));
			}else {
				textMediaTime.setTextColor(getResources().getColor(R.color.standard_color_gray));
				textMediaTime.setText(R.string.string_disable_time);
				
			}
		}
	}
	/**
	 * Back asks for confirmation instead of closing at once.
	 */
	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the receiver that onCreate registered, and interrupts the geocode thread so
		// it leaves its wait for a fix.
		if (myReceiver != null)
			unregisterReceiver(myReceiver);

		if (_Thread != null) {
			_Thread.interrupt();
			
		}

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the chosen account across recreation; onCreate reads it back under the same key.
		outState.putString("GOOGLE_ACCOUNT_KEY", mChosenAccountName);
	}
	
	/**
	 * Returns to idle and hides the progress dialog, keeping it for reuse.
	 */
	private void cancelSending() {
		postStage = PostStage.psIdle;
		if (postProgressDlg != null) postProgressDlg.dismiss();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // 1100 is the chooser started by chooseGoogleAccount: a returned name is stored and the
        // upload starts, and anything else cancels. 1101 is the authorization screen started from
        // a BC_REQUEST_GOOGLE_AUTH broadcast: success retries the upload, and failure shows the
        // chooser again. 1300 refreshes the location service.
        switch (requestCode) {
        case 1100:
            if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                if (accountName != null) {
                    mChosenAccountName = accountName;
                    credential.setSelectedAccountName(accountName);
                    saveAccount();
                    
                    uploadVideo();
                } else {
                	cancelSending();
                }
            } else {
            	cancelSending();
            }
        	break;
        case 1101:
        	if (resultCode == RESULT_OK) {
        		uploadVideo();
        	} else 
        		chooseGoogleAccount();
        	
        	break;
		case 1300:// refresh the location service
					Public.requestRefreshLocationService(this);
        	break;
        }
    }
	
	/**
	 * Only the positive button closes the screen; the negative button leaves the dialog closed and
	 * the reply untouched.
	 */
	private void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(WantReplyActivity.this);

		builder.setTitle(null)
				.setMessage(getString(R.string.string_confirm_cancel))
				.setNegativeButton(getString(R.string.no),
						new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// do nothing
							}

						})
				.setPositiveButton(getString(R.string.yes),
						new DialogInterface.OnClickListener() {
					
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}

						}).show();
	}
	
	/**
	 * The chosen account comes back in onActivityResult under request code 1100.
	 */
	private void chooseGoogleAccount() {
        // Start GoogleAccountCredential.newChooseAccountIntent()
        startActivityForResult(credential.newChooseAccountIntent(), 1100);
	}
	
	/**
	 * Entry point for a file path; it passes no uri.
	 */
	public static void wantReply(Context context, String wantId, int reqCode, String path) {
		wantReply(context, wantId, reqCode, path, null);
	}
	
	/**
	 * Entry point for a content uri; it passes an empty path.
	 */
	public static void wantReply(Context context, String wantId, int reqCode, Uri data) {
		wantReply(context, wantId, reqCode, "", data);
	}
	
	/**
	 * Starts the screen only when the account check passes. A null path is sent as an empty string
	 * so that onCreate can compare it with equals.
	 */
	private static void wantReply(Context context, String wantId, int reqCode, String path, Uri data) {
		if (Public.getAccount(context).checkLoginAndHint(context)) {
			Intent intent = new Intent(context, WantReplyActivity.class);
			intent.putExtra("INTENT_TAG_WANT_ID", wantId);
			intent.putExtra("PARAM_REQUEST_CODE", reqCode);
			intent.putExtra("PARAM_PATH", path == null ? "" : path);
			if (data != null) intent.setData(data);
			context.startActivity(intent);
		}
	}
	
	/**
	 * Reads the saved account name, which is null when none is stored, and rebuilds the options
	 * menu.
	 */
	private void loadAccount() {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WantReplyActivity.this);
	    mChosenAccountName = sp.getString("GOOGLE_ACCOUNT_KEY", null);
	    invalidateOptionsMenu();
	}
	
	private void saveAccount() {
	    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WantReplyActivity.this);
	    // commit writes synchronously, so the name is stored before the upload starts.
	    sp.edit().putString("GOOGLE_ACCOUNT_KEY", mChosenAccountName).commit();
	}
	
	private void updateProgressUI(boolean isDismiss, int progress, int resId) {
		String extra = getString(resId);
		updateProgressUI(isDismiss, progress, extra);
	}
	
	/**
	 * Creates the progress dialog once and afterwards only updates its progress and message.
	 * isDismiss hides it but keeps the instance. Since the dialog is not cancelable, its cancel
	 * listener runs only if code calls cancel().
	 */
	private void updateProgressUI(boolean isDismiss, int progress, String extra) {
		if (isDismiss) {
			if (postProgressDlg != null) postProgressDlg.dismiss();
		} else {
			if (postProgressDlg == null) {
				postProgressDlg = new ProgressDialog(WantReplyActivity.this);
				postProgressDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				postProgressDlg.setMessage(extra);
				postProgressDlg.setProgress(progress);
				postProgressDlg.setCancelable(false);
				postProgressDlg.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						cancelSending();
					}
				});
			} else {
				postProgressDlg.setProgress(progress);
				postProgressDlg.setMessage(extra);
			}
			if (!postProgressDlg.isShowing()) postProgressDlg.show();
		}
	}
	
	/**
	 * A non-empty attachment path starts the media upload first; otherwise the text reply is sent
	 * at once. In both cases the progress dialog is then shown at 0.
	 */
	private void uploadData() {

		if (preparedReplyData()) {
			if (!postReply.attachmentPath.equals("")) {
				startPostMediaTask();	// if it has attachmentPath
			} else if (!startReplyTaskOnlyText(postReply)) {
				return;
			}
			
			updateProgressUI(false, 0, R.string.sending);
		}
	}
	
	/**
	 * Stamps the reply with the current time converted to UTC in two formats, takes the trimmed
	 * text and copies the current location. It returns false, so nothing is posted, only when the
	 * text is empty for request code 104.
	 */
	private boolean preparedReplyData() {

		String localTime = Times.nowTime("yyyy-MM-dd'T'HH:mm:ssZ");
		postReply.occurredShowTime = Times.localToUTC(localTime, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd HH:mm");
		postReply.occurredTime = Times.localToUTC(localTime, "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ss'Z'");
		
		EditText editContent = (EditText) findViewById(R.id.editContent);
		String strReply = editContent.getText().toString().trim();
		if (!enablePostForEmptyContent(strReply)) return false;
		postReply.content = strReply;

		LocSearch currentLocation = getSetLocation(null, false);
	    if(currentLocation != null){
		    postReply.address._city = currentLocation.cityName;
		    postReply.address._country = currentLocation.countryName;
		    postReply.address._address = currentLocation.formatAddress;
		    // Coordinates go out as integer micro-degrees, rounded down. Example: 48.5 becomes
		    // 48500000, and -0.5 becomes -500000; negative values move away from zero.
		    postReply.address._longitude = Integer.toString((int)Math.floor((currentLocation.coordinate.longitude)*1000000));
		    postReply.address._latitude = Integer.toString((int)Math.floor((currentLocation.coordinate.latitude)*1000000));
	    }
	    
		return true;
	}
	
	/**
	 * Text is required only for request code 104; every other code may post with an empty reply. A
	 * null argument means the editor is read now.
	 */
	private boolean enablePostForEmptyContent(String strReply) {
		if (strReply == null) {
			EditText editContent = (EditText) findViewById(R.id.editContent);
			strReply = editContent.getText().toString().trim();
		}			
		return ((strReply != null && !strReply.equals("")) || requestCode != 104);
	}
	
	/**
	 * A photo goes out as one PostData request of type 700 with the file under IMAGE1, and its
	 * answer arrives as a BC_HTTP_POST_FEEDBACK broadcast. A video needs an account first, so the
	 * chooser opens and the upload starts from onActivityResult.
	 */
	private void startPostMediaTask() {
		postStage = PostStage.psPostMedia;
		switch (requestCode) {
		case 100:
		case 102:
			Map<Object, Object> images = new HashMap<Object, Object>();
			images.clear();
			images.put("IMAGE1", postReply.attachmentPath);
			PostData.PostParam[] params = new PostData.PostParam[1];
			params[0] = new PostData.PostParam();
			params[0].param = images;
			params[0]._t = 700;
			PostData post = new PostData();
			post.setContext(getApplicationContext());
			post.execute(params);
			break;
		case 101:
		case 103:
			chooseGoogleAccount();	// pick the Google account for the video upload
			break;
		}
	}
	
	/**
	 * Does nothing unless both an account and the media uri exist. Progress then comes back as
	 * BC_UPLOAD_VIDEO_PROGRESS broadcasts.
	 */
	private void uploadVideo() {
		if (mChosenAccountName != null && uriMedia != null) {
			Intent uploadIntent = new Intent(WantReplyActivity.this, UploadService.class);
			uploadIntent.setData(uriMedia);
			uploadIntent.putExtra("GOOGLE_ACCOUNT_KEY", mChosenAccountName);
			startService(uploadIntent);
			
			updateProgressUI(false, 0, R.string.post_video_started);
		}
	}
	
	/**
	 * Sends the reply as a type 600 request. Location fields are added only when the switch is on,
	 * and they are null when no location was ever set.
	 */
	private boolean startReplyTaskOnlyText(PostReply reply) {
		postStage = PostStage.psPostContent;
		Switch switchLocation = (Switch)findViewById(R.id.switchLocation);

		boolean withLocation = switchLocation.isChecked();
		PostData.PostParam[] params = new PostData.PostParam[1];
		params[0] = new PostData.PostParam();
		params[0]._t = 600;
		params[0].param = new HashMap<Object, Object>();
		params[0].param.put("want_id", wantId);
		params[0].param.put("content", reply.content);

		if (withLocation) {
			params[0].param.put("longitude", reply.address._longitude);
			params[0].param.put("latitude", reply.address._latitude);
			params[0].param.put("address", reply.address._address);
			params[0].param.put("country", reply.address._country);
			params[0].param.put("city", reply.address._city);
		}
	
		// Every attachment field is sent as null for a text-only reply.
		params[0].param.put("attach_id", null);
		params[0].param.put("attach_media", null);
		params[0].param.put("attach_type", null);
		params[0].param.put("attach_url", null);
		params[0].param.put("attach_thumb_url", null);
		params[0].param.put("attach_recorded", null);
		
		PostData post = new PostData();
		post.setContext(getApplicationContext());
		post.execute(params);
		return true;

	}
	
	/**
	 * Second step of a photo reply: it turns the upload response into an Attachment and posts the
	 * reply with it. It returns false when the response reports an error or is not valid JSON. An
	 * empty response skips parsing, and the attachment stays as constructed.
	 */
	private boolean startReplyTaskForImage(String postResult, PostReply reply) {
		Attachment attachment = new Attachment("photo");
		if (!postResult.equals("")) {
			try {
				MTJsonObject jsonObject = new MTJsonObject(postResult);
				boolean error = jsonObject.getBoolean("error");
				if (error) return false;
				attachment.getDataFromJSONObject(jsonObject);
				
				if(media != null && media.recordedTime != null && !media.recordedTime.equals("")) {
					// The media's local recorded time is converted to a UTC timestamp.
					attachment._recordedTime = Times.localToUTC(media.recordedTime, "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss'Z'");
				}

			} catch (JSONException jsonExp) {
				jsonExp.printStackTrace();
				return false;
			}
		}
		postStage = PostStage.psPostContent;
		Switch switchRecordedTime = (Switch)findViewById(R.id.switchMediaTime);   
		Switch switchLocation = (Switch)findViewById(R.id.switchLocation);
		boolean withRecordedTime = switchRecordedTime.isChecked();
		boolean withLocation = switchLocation.isChecked(); 
		PostData.PostParam[] params = new PostData.PostParam[1];
		params[0] = new PostData.PostParam();
		params[0]._t = 600;
		params[0].param = new HashMap<Object, Object>();
		params[0].param.put("want_id", wantId);
		if (reply.content != null && !reply.content.equals(""))
			params[0].param.put("content", reply.content);

		if (withLocation) {
			params[0].param.put("longitude", reply.address._longitude);
			params[0].param.put("latitude", reply.address._latitude);
			params[0].param.put("address", reply.address._address);
			params[0].param.put("country", reply.address._country);
			params[0].param.put("city", reply.address._city);
		}
	    	params[0].param.put("attach_id", attachment._id);
		params[0].param.put("attach_media", attachment._media);
		params[0].param.put("attach_type", attachment._mType);
		params[0].param.put("attach_url", null);
		params[0].param.put("attach_thumb_url", null);
		// The recorded time is sent only when its switch is on.
		if (withRecordedTime)
			params[0].param.put("attach_recorded", attachment._recordedTime);
		
		PostData post = new PostData();
		post.setContext(getApplicationContext());
		post.execute(params);
		return true;
	}
	
	/**
	 * Final step of a video reply: posts the reply with the video's embed URL and the thumbnail
	 * from the upload service. A missing id, including the literal text "null", is rejected before
	 * anything is sent.
	 */
	private boolean startReplyTaskForYtbVideo(String ytbVideoId, String thumbnail, PostReply reply) {

		if (ytbVideoId == null || ytbVideoId.equals("") || ytbVideoId.equals("null")) return false;
		String ytbVideoUrl = "https://www.youtube.com/embed/" + ytbVideoId;
		
		postStage = PostStage.psPostContent;
		Switch switchRecordedTime = (Switch)findViewById(R.id.switchMediaTime);   
		Switch switchLocation = (Switch)findViewById(R.id.switchLocation);
		boolean withRecordedTime = switchRecordedTime.isChecked();
		boolean withLocation = switchLocation.isChecked(); 
		
		PostData.PostParam[] params = new PostData.PostParam[1];
		params[0] = new PostData.PostParam();
		params[0]._t = 600;
		params[0].param = new HashMap<Object, Object>();
		params[0].param.put("want_id", wantId);
		if (reply.content != null && !reply.content.equals(""))
			params[0].param.put("content", reply.content);

		if (withLocation) {
			params[0].param.put("longitude", reply.address._longitude);
			params[0].param.put("latitude", reply.address._latitude);
			params[0].param.put("address", reply.address._address);
			params[0].param.put("country", reply.address._country);
			params[0].param.put("city", reply.address._city);
		}
		
		params[0].param.put("attach_id", null);
		params[0].param.put("attach_media", "video");
		params[0].param.put("attach_type", "youtube");
		params[0].param.put("attach_url", ytbVideoUrl);
		params[0].param.put("attach_thumb_url", thumbnail);
	
		// Falls back to the current time when the media has no recorded time, then converts the
		// value to UTC.
		if (withRecordedTime) {
			String recordedTime = null;
			
			if(media != null && media.recordedTime != null && !media.recordedTime.equals("")) {
				recordedTime = media.recordedTime;
			}else
				recordedTime = Times.nowTime("yyyy-MM-dd HH:mm");
			
			recordedTime = Times.localToUTC(recordedTime, "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss'Z'");
			params[0].param.put("attach_recorded", recordedTime);
		}
		
		PostData post = new PostData();
		post.setContext(getApplicationContext());
		post.execute(params);
		return true;
	}

	private void setLocationSearch() {
		
		Button buttonLocationSearch = (Button) findViewById(R.id.buttonSearchLocation);
		// Opens LocationActivity, prefilled with the button text unless the text equals the search
		// prompt.
		buttonLocationSearch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchStr = buttonLocationSearch.getText().toString();
				
				if (searchStr.equals(getString(R.string.action_name_search_location)))
					searchStr = "";
				
			    LocationActivity.startLocationActivity(WantReplyActivity.this, searchStr);
			}
		});
		
		ImageButton buttonLocShowMap = (ImageButton) findViewById(R.id.buttonShowMap);
		buttonLocShowMap.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// The map needs Play services. With a resolved location it opens centered on it,
				// with 0 as the first argument.
				if (!Public.playServiceIsAvailable(WantReplyActivity.this)) {
					Public.ToastLong(WantReplyActivity.this, getString(R.string.error_lost_google_play_service));
				}
				else {
					LocSearch currentLocation = getSetLocation(null, false);
				 if(currentLocation == null){

						// With no location yet: a GPS setting of 0 shows a hint. A saved position
						// that is 0.0 on either axis counts as none and offers the system location
						// settings. Otherwise the map opens with 1 as the first argument and zero
						// coordinates.
						if (Public.getDataMgr(WantReplyActivity.this).loadGPSServiceSetting(0) == 0) {
							new AlertDialog.Builder(WantReplyActivity.this)
								.setTitle(null)
								.setMessage(getString(R.string.string_open_gps_information))
								.setNegativeButton(null, null)
								.setPositiveButton(getString(R.string.ok), null)
								.show();
						} else{
							
							double[] latlong = new double[2];
							latlong[0] = 0.0;
							latlong[1] = 0.0;
							Public.getMyLocMgr(WantReplyActivity.this).getSetLastSaveLatLong(latlong, false);
							if (latlong[0] == 0.0 || latlong[1] == 0.0) {
									AlertDialog.Builder builder = new AlertDialog.Builder(WantReplyActivity.this);
									builder.setMessage(getString(R.string.failed_get_data_for_no_position))
								       .setTitle(null)
									   .setPositiveButton(getString(R.string.comm_load_loc_setting), new DialogInterface.OnClickListener() {
											 public void onClick(DialogInterface dialog, int id) {
												         dialog.dismiss();
												         Public.loadSysLocSetting(WantReplyActivity.this);
											 }
									  })
									   .setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
											 public void onClick(DialogInterface dialog, int id) {
												         dialog.dismiss();
												         // User cancelled the dialog
						    		 					
											 }
									  });
									   // Create the AlertDialog object and show it
									   builder.create().show();
							}else {
								LocMapActivity.startLocMapActivity(WantReplyActivity.this, 1, 0, 0);
							}
						}
					}else
						LocMapActivity.startLocMapActivity(WantReplyActivity.this, 0, currentLocation.coordinate.latitude, currentLocation.coordinate.longitude);
				}
			}
		});
		
	}
	
	/**
	 * Enables both location buttons only when GPS is on and the switch is checked. The search
	 * button then shows the resolved address, otherwise a generic label. onCreate, the switch
	 * listener, the geocode handler and the map-selection broadcast all call this.
	 */
	private void updateLocSearchButton() {

		boolean buttonState = false;
		try{
			Switch switchLocation = (Switch)findViewById(R.id.switchLocation);
			Button buttonSearch = (Button) findViewById(R.id.buttonSearchLocation);
			ImageButton buttonShowMap = (ImageButton) findViewById(R.id.buttonShowMap);
			// add condition for gps service
			
			if (_gpsEnabled && switchLocation.isChecked()) 
				buttonState = true;

			buttonShowMap.setEnabled(buttonState);
			buttonSearch.setEnabled(buttonState);
			
			LocSearch currentLocation = getSetLocation(null, false);
	
			if (buttonState && currentLocation != null && currentLocation.formatAddress != null
					&& !currentLocation.formatAddress.isEmpty())
				buttonSearch.setText(currentLocation.formatAddress);
			else
				buttonSearch
						.setText(getString(R.string.string_display_location));
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Treats a null media or path as no attachment: it hides the preview block and clears the size
	 * and duration. Otherwise the preview depends on the request code. The parameter shadows the
	 * field, so a null argument never replaces the media field.
	 */
	private void updateMediaInfo(int requestCode, MediaInfo media) {
		
		if (media == null) {
			media = new MediaInfo();
			media.path = "";
		}
		
		if (media.path==null) media.path = "";
		
		RelativeLayout layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);
		MTMediaView mediaView = (MTMediaView) findViewById(R.id.imagePicture);
		TextView textSize = (TextView) findViewById(R.id.textMediaSize);
		TextView textDuration = (TextView) findViewById(R.id.textMediaDuration);
		RelativeLayout layoutMediaTime	= (RelativeLayout) findViewById(R.id.layoutMediaTime);
		
		// uploadData later tests this path to decide whether an upload comes first.
		postReply.attachmentPath = media.path;
		if (postReply.attachmentPath.equals("")) {
			layoutMain.setVisibility(View.GONE);
			mediaView.setVisibility(View.GONE);
			layoutMediaTime.setVisibility(View.GONE);
			textSize.setText("");
			textDuration.setText("");
						
		} else {
			layoutMain.setVisibility(View.VISIBLE);
			mediaView.setVisibility(View.VISIBLE);
			layoutMediaTime.setVisibility(View.VISIBLE);

			// Frees the previous preview before a new bitmap is loaded.
			if (bitmap != null) {
				bitmap.recycle();
				System.gc();
			}
			switch (requestCode) {
			case 100:
			case 102:
				bitmap = Graphics.readBitmapFromSD(postReply.attachmentPath);
				ImageView image = mediaView.setMediaType(MTMediaView.MediaType.mtPhoto, true);
				if (image != null) image.setImageBitmap(bitmap);
				
				long fileSize = 0;
				FileChannel fc = null; 
				
	            // Reads the size through the file's channel; it stays 0 when the file is missing
	            // or cannot be opened.
	            try{
	               	File f = new File(postReply.attachmentPath);
	            	
	               	if (f != null && f.exists() && f.isFile()) {
	                    FileInputStream fis = new FileInputStream(f);
	                    fc = fis.getChannel();
	                    fileSize = fc.size();
	               	}
	            }
	            catch (Exception e) {
	                e.printStackTrace();
	                Log.e("WantReplyActivity", "Failed to get file size");
	            } finally {
	                if (fc != null) {
	                    try {
	                        fc.close();
	                    } catch (IOException e) {
                            Log.e("WantReplyActivity", "Failed to close file");
	                    }
	                }

	            }
				textSize.setText(getString(R.string.string_size) + Utils.getFileSizeAsString(fileSize));
				textDuration.setVisibility(View.GONE);
				textDuration.setText("");
				
				updateDateTimeSwitch();
				
				break;

			case 101:
			case 103:

				// Videos get a micro thumbnail, and their size and duration come from MediaInfo
				// rather than from the disk.
				bitmap = ThumbnailUtils.createVideoThumbnail(postReply.attachmentPath, Thumbnails.MICRO_KIND);
				image = mediaView.setMediaType(MTMediaView.MediaType.mtVideo, true);
				if (image != null) image.setImageBitmap(bitmap);
				
				String strSize = Public.calcFileSize(media.size);
				textSize.setText(getString(R.string.string_size) + strSize);
				
				String strDuration = Public.calcFileDuration(media.duration);
				textDuration.setText(getString(R.string.string_duration) + strDuration);
				updateDateTimeSwitch();
				
				break;
			}

		}
	}
	
	/**
	 * Tapping the preview opens the full image for photo codes, or the review screen with the uri
	 * for video codes; other codes ignore the tap.
	 */
	private void setImageViewClick() {
		
		MTMediaView imageView = (MTMediaView) findViewById(R.id.imagePicture);
		imageView.setOnMediaClickListener(new MTMediaView.OnMediaClickListener() {
			@Override
			public void onMediaClick() {
				switch (requestCode) {
				case 100:
				case 102:
					
					if (media!=null && media.path!=null && !media.path.equals("")) {
						Intent intent = new Intent(WantReplyActivity.this,	ShowImageActivity.class);
						intent.putExtra("INTENT_TAG_IMAGE_URL", media.path);
						startActivity(intent);
					}
					break;
					
				case 101:
				case 103:
					if (uriMedia != null) {
						Intent intent = new Intent(WantReplyActivity.this, ytbReviewActivity.class);
						intent.setData(uriMedia);
						startActivity(intent);
					}
					break;
				}
			}
		});
	}
	
	
	private void setEditorKeyListener()
	{
		EditText editContent = (EditText) findViewById(R.id.editContent);
		editContent.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean isDeal = false;
				switch (keyCode) {
					// Returning true consumes the Enter key event, so it hides the keyboard
					// instead of reaching the editor.
					case 66: { // KEYCODE_ENTER: hide the soft keyboard
	
						InputMethodManager imm = (InputMethodManager)v.getContext()
						        .getSystemService(Context.INPUT_METHOD_SERVICE);
						if (imm.isActive())
							imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
						
						isDeal = true;
					}break;
				}
				return isDeal;
			}
		});
		
		// Second watcher that re-checks after every edit whether the post button may be enabled.
		editContent.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				EditText editContent = (EditText) findViewById(R.id.editContent);
				String strReply = editContent.getText().toString().trim();
				
				actionBar.setRightButton3Enable(enablePostForEmptyContent(strReply));
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before,
					int count) {}
			
		});
	}

	/**
	 * Moves the posting stages forward from broadcasts, handling the four actions registered in
	 * onCreate.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			String action = paramIntent.getAction();
			if (action != null) {
				if (action.equals("BC_HTTP_POST_FEEDBACK")) {
					Bundle postData = paramIntent.getExtras();
					if (postData != null && !postData.isEmpty()) {
						PostData.PostResult postResult = new PostData.PostResult(0, false, "");
						postResult.postType = postData.getInt("SECTION_HTTP_POST_TYPE");
						postResult.returnResult = postData.getBoolean("SECTION_HTTP_POST_RESULT");
						postResult.returnStr = postData.getString("SECTION_HTTP_POST_DATA");
						
						// Types 700 and 600 are the two requests this screen sends; other types
						// are ignored.
						if (postResult.postType == 700 || postResult.postType == 600) {
							if (!postResult.returnResult) {
								
								String strError = "";
								// The error text depends on the stage; in psIdle no dialog is
								// shown, but the progress dialog is still hidden.
								if (postStage == PostStage.psPostMedia)
									strError = getString(R.string.upload_media_failed);
								else if (postStage == PostStage.psPostContent)
									strError = getString(R.string.post_failed);
								
								updateProgressUI(true, 0, "");

								if (!strError.equals("")) {
									new AlertDialog.Builder(WantReplyActivity.this)
									.setTitle(null)
									.setMessage(strError)
									.setNegativeButton(null, null)
									.setPositiveButton(getString(R.string.ok), null).show();
								}
								
								cancelSending();
							} else {
								// A finished media upload starts the reply post and shows 90
								// percent; a failure to start it cancels the whole send.
								if (postStage.equals(PostStage.psPostMedia)) {
									if (!startReplyTaskForImage(postResult.returnStr, postReply)) {
										updateProgressUI(true, 0, "");
										Public.ToastLong(WantReplyActivity.this, getString(R.string.upload_media_unknown_error));			
										
										cancelSending();
									} else {
										postStage = PostStage.psPostContent;
										updateProgressUI(false, 90, R.string.upload_media_successful);
									}
								} else if (postStage.equals(PostStage.psPostContent)) {
									// The reply is posted. The refresh request is broadcast twice,
									// once plain and once with the want id, and the screen then
									// closes.
									updateProgressUI(true, 0, "");
									Public.ToastLong(WantReplyActivity.this, getString(R.string.post_successfully));			
									
									postStage = PostStage.psIdle;
	
									Public.broadcastOnlyAction(WantReplyActivity.this, "BC_REQUEST_REFRESH_WANT_DATA");
									Bundle extras = new Bundle();
									extras.putString("INTENT_TAG_WANT_ID", wantId);
									Public.broadcastWithExtra(WantReplyActivity.this, "BC_REQUEST_REFRESH_WANT_DATA", extras);
									WantReplyActivity.this.finish();
								}
							}
						}
					}
				}
					
				else
				if (action.equals("com.quanotra.mitube.mapselectedfeedback")) {
					Bundle postData = paramIntent.getExtras();
					if (postData != null && !postData.isEmpty()) {
						// False means the selection returned no data, so a geocoding error is
						// shown and the current location is kept.
						boolean getLocationData = postData.getBoolean("SECTION_HAVE_SELECTED_DATA");
						
						if (!getLocationData)
							Public.ToastLong(WantReplyActivity.this, getString(R.string.error_http_de_geo_coding));
						else {
							LocSearch new_location = new LocSearch();
							 // update the location with the selected values
							new_location.countryName = postData.getString("SECTION_SELECTED_COUNTRY");
							new_location.cityName = postData.getString("SECTION_SELECTED_CITY");
							new_location.formatAddress = postData.getString("SECTION_SELECTED_ADDRESS");
							new_location.coordinate.latitude = postData.getDouble("SECTION_SELECTED_LATITUDE");
							new_location.coordinate.longitude = postData.getDouble("SECTION_SELECTED_LONGITUDE");
							
							// A place chosen on the map replaces any geocoded location; the
							// geocode thread stores nothing once a location is set.
							getSetLocation(new_location, true);
						}
						updateLocSearchButton();
					}
				}else
				if (action.equals("BC_UPLOAD_VIDEO_PROGRESS")) {
					Bundle status = paramIntent.getExtras();
					String strCode = status.getString("UPLOAD_VIDEO_STATUS_CODE");
					// A missing status code is treated as a failure.
					if (strCode == null || strCode.equals("")) strCode = "UVS_CODE_FAIL_OTHERS";
					
					int progress = status.getInt("UPLOAD_VIDEO_PROGRESS");
					// Clamps the progress to 0 through 100. Example: 130 shows as 100, and -5
					// shows as 0.
					if (progress > 100) progress = 100;
					if (progress < 0) progress = 0;
					String extra = status.getString("UPLOAD_VIDEO_ID");
					String thumbnail = status.getString("UPLOAD_VIDEO_THUMBNAIL");
					String strDescription = status.getString("UPLOAD_VIDEO_EXTRA");
					
					if (strCode.equals("UVS_CODE_ONGOING"))
						updateProgressUI(false, progress, strDescription);
					else if (strCode.equals("UVS_CODE_SUCCESSFUL")) {
						// The uploaded video's id starts the reply post. The answer then returns
						// through the BC_HTTP_POST_FEEDBACK branch in stage psPostContent.
						if (!startReplyTaskForYtbVideo(extra, thumbnail, postReply)) {
							postStage = PostStage.psIdle;
							updateProgressUI(true, 0, "");
							new AlertDialog.Builder(WantReplyActivity.this)
							.setTitle(null)
							.setMessage(getString(R.string.upload_media_unknown_error))
							.setNegativeButton(null, null)
							.setPositiveButton(getString(R.string.ok), null).show();
							
						} else {
							postStage = PostStage.psPostContent;
							updateProgressUI(false, progress, R.string.upload_media_successful);
						}
					} else {
						postStage = PostStage.psIdle;
						updateProgressUI(true, 0, "");
						
						// An authentication request ends the send without a dialog. The
						// BC_REQUEST_GOOGLE_AUTH branch opens the authorization screen, and its
						// result restarts the upload in onActivityResult.
						if (!strCode.equals("UVS_CODE_REQUEST_AUTHENTICATION")) {
							int resource = strCode.equals("UVS_CODE_FAIL_ACCOUNT_UNLINK") ?
									R.string.upload_video_fail_for_unlink_account : R.string.upload_media_failed;
							PopupScreenUtility.showDialogWithOneButton(WantReplyActivity.this, resource, -1, R.string.ok);
						}
					}
				} else
				if (action.equals("BC_REQUEST_GOOGLE_AUTH")) {
					// The result of this screen arrives in onActivityResult under request code
					// 1101.
					Intent intent = (Intent)paramIntent.getParcelableExtra("BC_REQUEST_GOOGLE_AUTH_PARAM");
					startActivityForResult(intent, 1101);
				}
				
			}
		}
	}

	/**
	 * Reply fields filled by updateMediaInfo and preparedReplyData and read by the post tasks.
	 */
	public static class PostReply {
		public String content = "";
		public String occurredTime = "";
		public String occurredShowTime = "";
		public MTLocation address = new MTLocation();
		public String attachmentPath = "";
	}
	
	/**
	 * psPostMedia while a photo or video upload is pending, psPostContent while the reply itself
	 * is pending.
	 */
	private enum PostStage {
		psIdle, psPostMedia, psPostContent
	}
}
