/*
 * Shows a menu of media sources and reports the user's choice to a caller's listener. The static
 * select starts the activity and then polls every 500 ms until onCreate has stored the new
 * instance in msa. At that point it installs the listener, shows the requested buttons and changes
 * the cancel label from loading to cancel. Button clicks start system capture or picker
 * activities, and onActivityResult hands the photo path or content Uri to the listener before
 * finishing.
 */
package com.quanotra.mitube;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.quanotra.mitube.interfaces.Public;

import java.io.File;

public class MediaSelectActivity extends BaseActivity implements DialogInterface {
	/**
	 * These double as startActivityForResult request codes and as the code passed to
	 * OnSelectedListener; CODE_TEXT_ONLY is only ever a listener code.
	 */
	public static final int CODE_TAKE_PHOTO		= 100;
	public static final int CODE_RECORD_VIDEO	= 101;
	public static final int CODE_SELECT_PHOTO	= 102;
	public static final int CODE_SELECT_VIDEO	= 103;
	public static final int CODE_TEXT_ONLY		= 104;
	
	public static interface OnSelectedListener {
		public void onSelected(int code, Object data);
	}
	

	private Button btnTakePhoto;
	private Button btnRecordVideo;
	private Button btnSelectPhoto;
	private Button btnSelectVideo;
	private Button btnTextOnly;
	private Button btnCancel;
	
	/**
	 * Static handoff from select to the running instance; the listener is static too, so it
	 * outlives any one instance.
	 */
	private static MediaSelectActivity msa = null;
	private static OnSelectedListener selectedListener = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (msa != null) {
			msa = null;
		}
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_media_select);
		
		btnTakePhoto	= (Button)findViewById(R.id.btnTakePhoto);
		btnRecordVideo	= (Button)findViewById(R.id.btnRecordVideo);
		btnSelectPhoto	= (Button)findViewById(R.id.btnSelectPhoto);
		btnSelectVideo	= (Button)findViewById(R.id.btnSelectVideo);
		btnTextOnly		= (Button)findViewById(R.id.btnTextOnly);
		btnCancel		= (Button)findViewById(R.id.btnCancel);
		
		// All option buttons start hidden, and cancel reads as loading, until the poll configures
		// this instance.
		btnTakePhoto.setVisibility(View.GONE);
		btnRecordVideo.setVisibility(View.GONE);
		btnSelectPhoto.setVisibility(View.GONE);
		btnSelectVideo.setVisibility(View.GONE);
		btnTextOnly.setVisibility(View.GONE);
		setCancelBtnText(R.string.loading);
		
		setFinishOnTouchOutside(true);

		// Set last, so the polling runnable only sees an instance whose buttons are already found.
		msa = this;
	}

	/**
	 * cancel and dismiss fulfil DialogInterface and both just finish.
	 */
	@Override
	public void cancel() {
		finish();
	}

	@Override
	public void dismiss() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String path;
		switch (requestCode) {
		case CODE_TAKE_PHOTO:
			if (resultCode == RESULT_OK) {
				// The camera wrote to the fixed file passed as EXTRA_OUTPUT, so the result intent
				// is not read; the path is reported only if that file exists. Every handled branch
				// finishes, whether or not a result was reported.
				path = Environment.getExternalStorageDirectory() + "/mivue_cache/temp_capture.jpg";
				if ( Public.isFileExist(path) ) {
					onSelected(requestCode, path);
				}
			}
			finish();
			break;
			
		case CODE_RECORD_VIDEO:
		{
			// Recorder and picker results carry a content Uri in data; if data or its Uri is null,
			// nothing is reported.
			if (resultCode == RESULT_OK && data != null) {
				Uri mFileURI = data.getData();
				if (mFileURI != null) {
					Log.i("MediaSelectActivity", "Path is " + mFileURI.getPath());
					onSelected(CODE_RECORD_VIDEO, mFileURI);
				}
			}
			finish();
		}
			break;
			
		case CODE_SELECT_PHOTO:
		{
			Uri mFileURI = null;
			
			if (resultCode == RESULT_OK && data != null) {
				mFileURI = data.getData();
				if (mFileURI != null) {
					Log.i("MediaSelectActivity", "Path is " + mFileURI.getPath());
					onSelected(requestCode, mFileURI);
				}
			}
			finish();
		}
			break;
			
		case CODE_SELECT_VIDEO:
		{
			Uri mFileURI = null;
			
			if (resultCode == RESULT_OK && data != null) {
				mFileURI = data.getData();
				if (mFileURI != null) {
					Log.i("MediaSelectActivity", "Path is " + mFileURI.getPath());
					onSelected(requestCode, mFileURI);
				}
			}
			finish();
		}
			break;
			
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Starts the activity from any context and returns at once; the choice arrives later through
	 * listener. msa is cleared first so the poll waits for the instance started here rather than
	 * configuring an earlier one.
	 */
	public static void select(
			final Context context, 
			final OnSelectedListener listener, 
			final boolean enableTakePhoto, 
			final boolean enableRecordVideo, 
			final boolean enablePhotoAlbum,
			final boolean enableVideoAlbum, 
			final boolean enableTextOnly)
	{
		msa = null;
		Intent intent = new Intent(context, MediaSelectActivity.class);
		context.startActivity(intent);
		
		//	 等使用者準備好 Activity 才做事
		readyListener(listener, enableTakePhoto, enableRecordVideo, enablePhotoAlbum, enableVideoAlbum, enableTextOnly);
	}
	
	//	調用端要取得回應就是靠這個 listener
	private static void readyListener(
			final OnSelectedListener listener, 
			final boolean enableTakePhoto, 
			final boolean enableRecordVideo, 
			final boolean enablePhotoAlbum, 
			final boolean enableVideoAlbum,
			final boolean enableTextOnly) 
	{
		//	ready
		new Handler()
				.postDelayed(new Runnable() {
					@Override
					public void run() {
						// The first check runs 500 ms after select; while no instance is stored,
						// the runnable reposts itself every 500 ms with no limit.
						if (msa == null) {
							new Handler().postDelayed(this, 500);
							return;
						}
						msa.setOnSelectedListener(listener);
						msa.setButtonVisible(enableTakePhoto, enableRecordVideo, enablePhotoAlbum, enableVideoAlbum, enableTextOnly);
						msa.setCancelBtnText(R.string.cancel);
					}
				}, 500);
		
	}

	/**
	 * Click listeners are attached only here, so the buttons do nothing until the poll has run.
	 */
	private synchronized void setOnSelectedListener(final OnSelectedListener listener) {
		selectedListener = listener;
		setButtonsClickListener();
	}
	
	private synchronized void setButtonVisible(final boolean enableTakePhoto, final boolean enableRecordVideo, final boolean enablePhotoAlbum, final boolean enableVideoAlbum, final boolean enableTextOnly) {
		
		btnTakePhoto	.setVisibility(enableTakePhoto		? View.VISIBLE : View.GONE);
		btnRecordVideo	.setVisibility(enableRecordVideo	? View.VISIBLE : View.GONE);
		btnSelectPhoto	.setVisibility(enablePhotoAlbum	? View.VISIBLE : View.GONE);
		btnSelectVideo	.setVisibility(enableVideoAlbum	? View.VISIBLE : View.GONE);
		btnTextOnly		.setVisibility(enableTextOnly		? View.VISIBLE : View.GONE);
	}
	
	private synchronized void setCancelBtnText(int id) {
		btnCancel.setText(getString(id));
	}
	
	private void setButtonsClickListener() {
		//	TakePhoto : 
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The capture target is on external storage, so the camera is launched only when
				// that storage is mounted.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					Public.ToastLong(MediaSelectActivity.this, getString(R.string.error_no_storage_card));
				} else {
					//	保證資料夾存在在繼續
					try {
						File dir = new File(Environment.getExternalStorageDirectory()	+ "/mivue_cache/");
						if (!dir.exists())
							dir.mkdirs();

						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						File f = new File(dir, "temp_capture.jpg");
						Uri u = Uri.fromFile(f);
						// The output Uri points at temp_capture.jpg, the same path
						// onActivityResult checks for CODE_TAKE_PHOTO.
						intent.putExtra(
								MediaStore.Images.ImageColumns.ORIENTATION, 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						startActivityForResult(intent, CODE_TAKE_PHOTO);
					} catch (ActivityNotFoundException e) {
						Public.ToastLong(MediaSelectActivity.this, getString(R.string.error_no_mitube_folder));
						
					}
				}
			}
		});
		
		//	Take Video : 
		btnRecordVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!Public.playServiceIsAvailable(MediaSelectActivity.this)) {
					Public.ToastLong(MediaSelectActivity.this, getString(R.string.error_lost_google_play_service));
				} else {
					Intent intent = new Intent(
							MediaStore.ACTION_VIDEO_CAPTURE);
					// Quality 1 asks for high quality, and the duration limit is in seconds,
					// capping recordings at 10 seconds.
					intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
					intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 10);
					startActivityForResult(intent, CODE_RECORD_VIDEO);
				}
				
			}
		});
		
		//	select Photo : 
		btnSelectPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, CODE_SELECT_PHOTO);
			}
		});
		
		//	select Video : 
		btnSelectVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (!Public.playServiceIsAvailable(MediaSelectActivity.this)) {
					Public.ToastLong(MediaSelectActivity.this, getString(R.string.error_lost_google_play_service));
				} else {
					showChooser();
				}
			}

			public void showChooser() {
				Intent intent;
				// From KitKat on, ACTION_OPEN_DOCUMENT opens the document picker; earlier versions
				// use ACTION_GET_CONTENT. Both are limited to openable, local video.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				} else {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
				}
				intent.setType("video/*");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
				startActivityForResult(intent, CODE_SELECT_VIDEO);
			}
		});
		
		//	Text only : 
		btnTextOnly.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Text only reports an empty string as its data and closes without starting
				// another activity.
				onSelected(CODE_TEXT_ONLY, "");
				finish();
			}
		});
		
		//	Cancel : 
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
			}
		});

	}
	
	/**
	 * Forwards the choice to the stored listener; with none set, the result is dropped.
	 */
	private void onSelected(int code, Object obj) {
		if ( selectedListener != null )
			selectedListener.onSelected(code, obj);
	}

}
