/*
 * Shows local video files as a swipeable full-screen pager of still frames, with buttons to play,
 * share or delete the video on the current page. A constructor registers the instance in the
 * static map; getView then runs init once, which fills list and items from the video's folder
 * (single mode) or from the first FileListView's entries. init also starts a background
 * frame-extraction thread, builds the Handler and the button listeners, and then FlashScreenView
 * sets up the pager. Page changes overwrite the video_* fields, so later button actions act on the
 * selected page. Handler messages leave the viewer, share the file, or rebuild the file list after
 * a delete.
 */
package com.quanotra.mitube.zenlavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.NewShareActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.zenlavik.item.Item;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.ui.MainListUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class VideoPlayView {

	private static final String TAG = "Zenlavik";
	private static final String CLASS = "VideoPlayView";
	/**
	 * Message codes handled by mHandler; HANDLER_BACK (0) is also the key under which the live
	 * instance is kept in the static map.
	 */
	public static final int HANDLER_BACK = 0x0;
	public static final int HANDLER_SHARE_MIVUE = 0x1;
	public static final int HANDLER_SHARE_VIDEO = 0x2;
	public static final int HANDLER_BACK_FLASH = 0x3;
	
	/**
	 * Each constructor replaces the entry under key 0 with the new instance, and handling
	 * HANDLER_BACK removes it.
	 */
	public static HashMap<Integer, VideoPlayView> videoplayview = new HashMap<Integer, VideoPlayView>();
	
	private View view;
	private Context cont;
	private Handler mHandler;
	public MTActionBar actionBar;
	
	/**
	 * Fields describing the video on the current page; video_folder is the prefix joined with a
	 * file name to open a frame source.
	 */
	private String video_name, video_path, video_folder, video_day, video_time;
	
	private ViewPager vp;
	private Button btn_forward, btn_delete, btn_play, btn_pause;

	/**
	 * Page file names and their Item objects, both read by the same pager position.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ArrayList<Item> items = new ArrayList<Item>();
	
	//for single play
	public VideoPlayView(Context cont, String video_name, String video_path){
		this.cont = cont;
		this.video_name = video_name;
		this.video_path = video_path;
		// Removes the file name from the path, for example "/dir/a.mp4" with name "a.mp4" becomes
		// "/dir/".
		this.video_folder = this.video_path.replace(this.video_name, "");
		
		// Placeholder used when the file is absent or parsing fails; it holds one space so the
		// day/time split below still gives two parts.
		String date = "XXXX/XX/XX XX:XX";
		File file = new File(video_path);
		if(file.exists()){
			try {
				String[] sa_file; 
				// A stored per-file record, split on the ideographic space (U+3000) into fields.
				String date_temp = FNSet.settings.getString("file_" + video_name, null);
				if(date_temp != null)
					sa_file = date_temp.split("　");
				else
					sa_file = new String[1];
				
				// With a six-field record whose fifth field differs from the file's current
				// last-modified time, the stored time is shown; in every other case, including no
				// record (a one-element array), the file's own time is used.
				if(sa_file.length == 6 && !sa_file[4].equals(String.valueOf(file.lastModified()))){
					date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(Long.parseLong(sa_file[4]));
				}else{
					date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(file.lastModified());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// The "yyyy/MM/dd HH:mm" text is split at its space into the day part and the "HH:mm"
		// part.
		this.video_day = date.split(" ")[0];
		this.video_time = date.split(" ")[1];
		
		videoplayview.put(HANDLER_BACK, this);
		// Makes init build the pages from every file in the video's folder.
		single = true;
	}

	/**
	 * Raw coordinates of the last touch-down, compared on release to detect a tap.
	 */
	private int x = 0, y = 0;
	private boolean single = false;
	//for onePageViewer
	public VideoPlayView(Context cont, String video_name, String video_path, String video_day, String video_time){
		this.cont = cont;
		this.video_name = video_name;
		this.video_path = video_path;
		this.video_day = video_day;
		this.video_time = video_time;
		this.video_folder = this.video_path.replace(this.video_name, "");
		videoplayview.put(HANDLER_BACK, this);
	}
	
	/**
	 * Builds the layout on the first call only; later calls return the same view.
	 */
	public View getView(){
		if(view == null){
			init();
		}
		
		return view;
	}
	
	private void init(){
		view = LayoutInflater.from(cont).inflate(R.layout.fn_video_view, null);
		actionBar = (MTActionBar) view.findViewById(R.id.actionBar);
		vp = (ViewPager) view.findViewById(R.id.fn_video_view_vp);
		btn_forward = (Button) view.findViewById(R.id.fn_video_view_btn_forward);
		btn_delete = (Button) view.findViewById(R.id.fn_video_view_btn_delete);
		btn_play = (Button) view.findViewById(R.id.fn_video_view_btn_play);
		btn_pause = (Button) view.findViewById(R.id.fn_video_view_btn_pause);
		
		actionBar.setPrompt(Public.getNotificationMgr(MainListActivity.wla).getTotalNotificationCount());
		if(single){
			// Every file in the folder becomes a page, with an Item built from its name, path,
			// last-modified time and length.
			File[] files = FNSet.fileControl.getFileListFromPhone(video_folder);
			for(File f : files){
				list.add(f.getName());
				items.add(new Item(cont, f.getName(), f.getPath(), f.lastModified(), f.length(), false, -1L));
			}
		}else{
			// Each entry is split on the ideographic space and field 1 is the name; "title"
			// entries are skipped, and a clone is added only when the list's item map has the
			// name.
			for(String temp : FileListView.filelistview.get(0).list){
				String[] tmp = temp.split("　");
				if(!tmp[1].equals("title")){
					list.add(tmp[1]);
					Item item = FileListView.filelistview.get(0).list_item.get(tmp[1]);
					if(item != null)
						items.add(item.clone());
				}
			}
		}
		
		// Extracts a frame for each item off the UI thread; it stops early once HANDLER_BACK has
		// set isStop.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				for(int pos = 0; pos < items.size(); pos++){
					Item item = items.get(pos);
					if(isStop){
						break;
					}
					// getFrameAtTime takes microseconds, so this asks for the sync frame closest
					// to the very start.
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try{
						retriever.setDataSource(video_folder + item.name);
						Bitmap bm = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						// Only frames for pages near the current one are kept in memory.
						if(Math.abs(pos - vp.getCurrentItem()) <= vp.getOffscreenPageLimit())
							item.imgBitmap = bm;
						else
							item.imgBitmap = null;
						// A successful extraction marks the item playable; any exception marks it
						// not playable.
						item.canPlay = true;
					}catch(Exception e){
						e.printStackTrace();
						Log.e(TAG, e.toString());
						item.canPlay = false;
					}finally{
						// Release runs in finally so each retriever is freed even when
						// setDataSource throws.
						try{ retriever.release(); }catch(java.io.IOException e){ e.printStackTrace(); }
					}
				}
			}
		});
		th.start();
		
		// A no-argument Handler is bound to the creating thread's looper, so messages sent from
		// worker threads, such as the delete thread, run on that thread.
		mHandler = new Handler(){
			public void handleMessage(Message msg){
				Bundle bundle = msg.getData();
				
				switch(msg.what){
				case HANDLER_BACK:
					// Stops the frame thread, re-enables the sliding menu and forces portrait,
					// undoing the settings applied at the end of init.
					isStop = true;
					MainListActivity.wla.getSlidingMenu().setSlidingEnabled(true);
					MainListActivity.wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					MainListActivity.wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					// layout_list holds {name, view} pairs; the second-to-last view is shown and
					// the last pair popped, so this needs at least two entries.
					MainListActivity.wla.setContentView((View) MainListUtils.layout_list.get(MainListUtils.layout_list.size() - 2)[1]);
					MainListUtils.layout_list.remove(MainListUtils.layout_list.size() - 1);
					
					videoplayview.remove(HANDLER_BACK);
					break;
				case HANDLER_SHARE_MIVUE:
					MainListActivity.wla.getSlidingMenu().setSlidingEnabled(true);
					MainListActivity.wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
					MainListActivity.wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					// Sharing runs on a worker thread; if the message carried "setting" true, the
					// Wi-Fi settings screen is then posted back to the handler's thread.
					Thread th2 = new Thread (new Runnable() {
						@Override
						public void run() {
							NewShareActivity.newShare(cont, 103, "", FNSet.getFileUri(cont, video_path));
							
							if(bundle != null && bundle.getBoolean("setting", false)){
								mHandler.post(new Runnable(){
									@Override
									public void run() {
										cont.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
									}
								});
							}
						}
					});
					th2.start();
					break;
				case HANDLER_SHARE_VIDEO:
					// The file is scanned into the media store first, because the share intent
					// uses the content Uri returned by the scan; a null Uri means nothing is
					// shared.
					File mediaStorageDir = new File(video_path);
					if(mediaStorageDir.exists()){
						MediaScannerConnection.scanFile(cont, new String[]{mediaStorageDir.toString()}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener(){
							@Override
							public void onScanCompleted(String path, Uri uri) {
								if(uri != null){
									Intent intent = new Intent(Intent.ACTION_SEND);
						            intent.setAction(Intent.ACTION_SEND);
						            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

						            intent.setType("video/mp4");
									intent.putExtra(Intent.EXTRA_STREAM, uri);
									cont.startActivity(Intent.createChooser(intent, getString(R.string.switch_title_shares)));
								}
							}
						});
					}
					
					// This runs right away, without waiting for the scan callback, so the settings
					// screen can open before the share chooser.
					if(bundle != null && bundle.getBoolean("setting", false)){
						cont.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
					}
					break;
				case HANDLER_BACK_FLASH:
					// Pops the top layout entry and pushes a freshly built FileListView for
					// whichever of the two phone folders the first list was showing, so the
					// deleted file is gone from it.
					MainListUtils.layout_list.remove(MainListUtils.layout_list.size() - 1);
					View layout_view;
					if(FileListView.filelistview.get(0).folder_path.equals(AllConfig.PATH_PHONE_VIDEO)){
						layout_view = new FileListView(cont, false, AllConfig.PATH_PHONE_VIDEO, getString(R.string.string_folder_phone_video)).getView();
					}else{
						layout_view = new FileListView(cont, false, AllConfig.PATH_PHONE_EVENT, getString(R.string.string_folder_phone_event)).getView();
					}
					
					MainListUtils.layout_list.add(new Object[]{"FileListView", layout_view});
					MainListActivity.wla.setContentView(layout_view);
					break;
				}
				super.handleMessage(msg);
			}
		};
		
		// While the viewer is shown, rotation follows the sensor and the sliding menu is disabled;
		// the back and share messages undo both.
		MainListActivity.wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		MainListActivity.wla.getSlidingMenu().setSlidingEnabled(false);
		
		btn_forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// FNSet.dialog is one shared dialog slot; any dialog already in it is dismissed
				// before a new one is shown.
				if(FNSet.dialog != null){
					FNSet.dialog.dismiss();
					FNSet.dialog = null;
				}
				
				AlertDialog.Builder builder;
				// With social features on, the menu offers two shares plus cancel; otherwise only
				// the generic share and cancel, so the "which" indices differ between the two
				// builders.
				if(MainListUtils.enableSocial()){
					builder = new AlertDialog.Builder(cont)
					.setItems(new String[]{getString(R.string.string_forward_share_mivue), getString(R.string.string_forward_share_video), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case 0://Share to MiVue
								// This share path runs only after the login check passes.
								if(FNSet.checkAllLogin(true)){
									// When state_now is 1 or the current SSID contains a fixed
									// name, a no-internet warning is shown first; both of its
									// buttons send the same share message, and the Wi-Fi button
									// adds "setting" true.
									if(FNSet.state_now == 1 || FNSet.getWifiSSID().contains("MiVue")){
										if(FNSet.dialog != null){
											FNSet.dialog.dismiss();
											FNSet.dialog = null;
										}
										
										AlertDialog.Builder builder = new AlertDialog.Builder(cont)
										.setCancelable(false)
										.setMessage(getString(R.string.string_dialog_msg_no_internet))
										.setPositiveButton(getString(R.string.string_dialog_btn_got_it), new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialogInterface,
													int which) {
												sendHandlerMessage(HANDLER_SHARE_MIVUE, null);
											}
										})
										.setNegativeButton(getString(R.string.string_device_btn_wifi_setting), new DialogInterface.OnClickListener(){
											@Override
											public void onClick(DialogInterface dialogInterface,
													int which) {
												Bundle bundle = new Bundle();
												bundle.putBoolean("setting", true);
												sendHandlerMessage(HANDLER_SHARE_MIVUE, bundle);
											}
										});
										FNSet.dialog = builder.show();
									}else{
										sendHandlerMessage(HANDLER_SHARE_MIVUE, null);
									}
								}
								break;
							case 1://Share to other platform
								if(FNSet.state_now == 1 || FNSet.getWifiSSID().contains("MiVue")){
									if(FNSet.dialog != null){
										FNSet.dialog.dismiss();
										FNSet.dialog = null;
									}
									
									AlertDialog.Builder builder = new AlertDialog.Builder(cont)
									.setCancelable(false)
									.setMessage(getString(R.string.string_dialog_msg_no_internet))
									.setPositiveButton(getString(R.string.string_dialog_btn_got_it), new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {
											sendHandlerMessage(HANDLER_SHARE_VIDEO, null);
										}
									})
									.setNegativeButton(getString(R.string.string_device_btn_wifi_setting), new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {
											Bundle bundle = new Bundle();
											bundle.putBoolean("setting", true);
											sendHandlerMessage(HANDLER_SHARE_VIDEO, bundle);
										}
									});
									FNSet.dialog = builder.show();
								}else{
									sendHandlerMessage(HANDLER_SHARE_VIDEO, null);
								}
								break;
							}
						}
					});
				}else{
					builder = new AlertDialog.Builder(cont)
					.setItems(new String[]{getString(R.string.string_forward_share_video), getString(R.string.cancel)}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which){
							case 0://Share to other platform
								// Here a NullPointerException from the SSID lookup is caught and
								// the empty string is used, so the check falls back on state_now
								// alone.
								String str_ssid = "";
								try{
									str_ssid = FNSet.getWifiSSID();
								}catch(NullPointerException e){
									e.printStackTrace();
								}
								
								if(FNSet.state_now == 1 || str_ssid.contains("MiVue")){
									if(FNSet.dialog != null){
										FNSet.dialog.dismiss();
										FNSet.dialog = null;
									}
									
									AlertDialog.Builder builder = new AlertDialog.Builder(cont)
									.setCancelable(false)
									.setMessage(getString(R.string.string_dialog_msg_no_internet))
									.setPositiveButton(getString(R.string.string_dialog_btn_got_it), new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {
											sendHandlerMessage(HANDLER_SHARE_VIDEO, null);
										}
									})
									.setNegativeButton(getString(R.string.string_device_btn_wifi_setting), new DialogInterface.OnClickListener(){
										@Override
										public void onClick(DialogInterface dialogInterface,
												int which) {
											Bundle bundle = new Bundle();
											bundle.putBoolean("setting", true);
											sendHandlerMessage(HANDLER_SHARE_VIDEO, bundle);
										}
									});
									FNSet.dialog = builder.show();
								}else{
									sendHandlerMessage(HANDLER_SHARE_VIDEO, null);
								}
								break;
							}
						}
					});
				}
				// The cast requires cont to be an Activity; the dialog is shown only while that
				// activity is not finishing.
				if(!((Activity) cont).isFinishing())
					FNSet.dialog = builder.show();
			}
		});
		
		btn_delete.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(FNSet.dialog != null){
					FNSet.dialog.dismiss();
					FNSet.dialog = null;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(cont)
				.setMessage(getString(R.string.string_delete_s_msg))
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// HANDLER_BACK is queued first, so the previous layout is restored before
						// the file-list rebuild that the pager-mode thread sends afterwards.
						sendHandlerMessage(HANDLER_BACK, null);
						
						if(!single){
							if(FNSet.dialog != null){
								FNSet.dialog.dismiss();
								FNSet.dialog = null;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(cont)
							.setCancelable(false)
							.setMessage(cont.getString(R.string.string_delete_msg));
							FNSet.dialog = builder.show();

							// In pager mode the file is deleted on a worker thread under a
							// non-cancelable dialog, and HANDLER_BACK_FLASH then replaces the file
							// list with a fresh one.
							Thread th = new Thread(new Runnable() {
								@Override
								public void run() {
									FNSet.deleteLocalFile(video_path);
									sendHandlerMessage(HANDLER_BACK_FLASH, null);
								}
							});
							th.start();
						}else{
							// In single mode the delete runs on this thread; only when it succeeds
							// is the name removed from the stored download list, its transfer key
							// and the in-memory transfer maps.
							if(FNSet.deleteLocalFile(video_path)){
								FNSet.edit.putString("DownloadList", FNSet.downloadListWithout(video_name));
								FNSet.edit.remove("transfer_" + video_name);
								FNSet.edit.commit();
								
								FNSet.list_transferitem.remove(video_name);
								TransferView.list.remove(video_name);								
							}
							
							if(TransferView.transferview != null && TransferView.transferview.get(0) != null){//檔案傳輸緒圖開啟中
								if(FNSet.list_transferitem.size() == 0){//back to FileListView
									if(FolderListView.folderlistview.get(0) != null)//在緒圖返回files
										FolderListView.folderlistview.get(0).sendHandlerMessage(0, null);
									if(TransferView.transferview.get(0) != null)//檔案傳輸緒圖返回FileListView
										TransferView.transferview.get(0).sendHandlerMessage(2, null);
								}else{//刪除檔案重整下載列表
									TransferView.transferview.get(0).sendHandlerMessage(0, null);
								}
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.no), null);
				if(!((Activity) cont).isFinishing())
					FNSet.dialog = builder.show();
			}
		});
		
		btn_play.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The play button passes an absolute file path as "path_rtsp", whereas a tap on
				// the pager passes a file Uri string.
				cont.startActivity(new Intent(cont, PreviewActivity.class).putExtra("name", video_name).putExtra("type", "video").putExtra("path_rtsp", new File(video_path).getAbsolutePath()));
			}
		});
		
		btn_pause.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Only switches the visible button back to play; no playback is controlled here.
				showMedia(MEDIA_PLAY);
			}
		});
		
		FlashScreenView();
	}

	/**
	 * Sets up the action bar back button and title, then the pager's adapter, listeners and
	 * starting page.
	 */
	private void FlashScreenView(){
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new Button.OnClickListener(){
			@Override
			public void onClick(View view) {
				sendHandlerMessage(HANDLER_BACK, null);
			}
		}, null);
		actionBar.updateTitleText(video_day);
		actionBar.setBackgroundResource(android.R.color.black);
		showMedia(MEDIA_PLAY);
		
		// Each page is an ImageView; destroyItem drops the bitmap reference so only pages the
		// pager keeps alive hold frames.
		vp.setAdapter(new PagerAdapter() {
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public int getCount() {
				return list.size();
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
				// Items are read by pager position while getCount uses list's size, so both lists
				// are expected to have an entry at every position.
				items.get(position).imgBitmap = null;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView img = new ImageView(cont);
				
				String fileName = list.get(position);
				Item item = items.get(position);
				
				// When the background thread has not filled the frame yet, or the page dropped it,
				// the frame is extracted here synchronously on the UI thread.
				if(item.imgBitmap == null){
					MediaMetadataRetriever retriever = new MediaMetadataRetriever();
					try{
						retriever.setDataSource(video_folder + fileName);
						Bitmap bm = retriever.getFrameAtTime(1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
						img.setImageBitmap(bm);
						item.imgBitmap = bm;
						item.canPlay = true;
					}catch(Exception e){
						e.printStackTrace();
						Log.e(TAG, e.toString());
						item.canPlay = false;
					}finally{
						try{ retriever.release(); }catch(java.io.IOException e){ e.printStackTrace(); }
					}
				}else{
					img.setImageBitmap(item.imgBitmap);
				}
				container.addView(img);
				
				return img;
			}
		});
		
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			@Override
			public void onPageScrollStateChanged(int state) {
			}
			@Override
			public void onPageScrolled(int index, float offset, int offsetPixels) {						
			}
			@Override
			public void onPageSelected(int index) {
				// Copies the selected page's details into the fields that the play, share and
				// delete actions read.
				Item item = items.get(index);
				
				video_name = list.get(index);
				video_day = item.day;
				video_time = item.time;
				actionBar.updateTitleText(video_day);
				video_path = item.path;
			}
		});
		
		// Starts on the first page whose name matches video_name; if none matches, the pager stays
		// on page 0 while the fields keep the constructor's values.
		for(int i=0; i<list.size(); i++){
			if(list.get(i).equals(video_name)){
				vp.setCurrentItem(i);
				break;
			}
		}

		vp.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = (int)motionEvent.getRawX();
					y = (int)motionEvent.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					// a tap without movement opens the preview
					if((x == (int)motionEvent.getRawX()) && (y == (int)motionEvent.getRawY())){
						cont.startActivity(
								new Intent(cont, PreviewActivity.class)
									.putExtra("name", video_name)
									.putExtra("type", "video")
									.putExtra("path_rtsp", Uri.fromFile(new File(video_path)).toString())
								);
					}

					break;
				}
				// Returning false leaves the event to the pager, so swiping still works after the
				// tap check.
				return false;
			}
		});
	}
	
	private boolean isStop = false;
	private static final int MEDIA_PLAY = 0x0;
	private static final int MEDIA_PAUSE = 0x1;
	/**
	 * A non-playable file hides the play and forward buttons and shows a toast naming the file.
	 */
	private void canPlayView(boolean canPlay, String fileName){							
		if(canPlay){
			btn_play.setVisibility(View.VISIBLE);
			btn_forward.setVisibility(View.VISIBLE);
		}else{
			btn_play.setVisibility(View.INVISIBLE);
			btn_forward.setVisibility(View.INVISIBLE);
			Toast.makeText(cont, cont.getString(R.string.error_invalid_local_file, fileName), Toast.LENGTH_SHORT).show(); 
		}
	}
	
	/**
	 * MEDIA_PLAY shows the play button and hides pause; MEDIA_PAUSE does the reverse.
	 */
	private void showMedia(int mode){
		switch(mode){
		case MEDIA_PLAY:
			btn_play.setVisibility(View.VISIBLE);
			btn_pause.setVisibility(View.GONE);
			break;
		case MEDIA_PAUSE:
			btn_play.setVisibility(View.GONE);
			btn_pause.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	private String getString(int temp){
		return cont.getString(temp);
	}
	
	/**
	 * Does nothing before init has created the handler; the message is queued, so it is handled
	 * later on the handler's thread, and the bundle may be null.
	 */
	public void sendHandlerMessage(int index, Bundle bundle){
		if(mHandler != null){
			Message m = new Message();
			m.what = index;
			m.setData(bundle);
			mHandler.sendMessage(m);
		}
	}
}
