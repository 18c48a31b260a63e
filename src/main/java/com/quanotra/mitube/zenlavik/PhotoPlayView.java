/*
 * Shows a swipeable photo viewer with share and delete actions. A constructor records the photo's
 * name, path, folder and date. getView then builds the layout once through init, which loads the
 * page list, creates the Handler and wires the buttons. Button, dialog and background-thread
 * actions reach the Handler through sendHandlerMessage, so messages sent before getView are
 * dropped. Swiping rewrites photo_name, photo_path, photo_day and photo_time, so share and delete
 * act on the photo currently shown, and flag_fullscreen is shared between the tap listener and the
 * back handling.
 */
package com.quanotra.mitube.zenlavik;

import static com.quanotra.mitube.MainListActivity.wla;
import static com.quanotra.mitube.ui.MainListUtils.layout_list;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanotra.mitube.R;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.zenlavik.item.Item;
import com.quanotra.mitube.interfaces.Public;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class PhotoPlayView {
	private static final String CLASS = "PhotoPlayView";
	private static final String TAG = "Zenlavik";

	/**
	 * Only key 0 is used: each constructor overwrites it with the newest viewer, and the final
	 * back step in the handler removes it.
	 */
	public static HashMap<Integer, PhotoPlayView> photoplayview = new HashMap<>();

	public MTActionBar actionBar;
	public RelativeLayout rl;
	private View view;
	private ViewPager vp;
	private Button btn_forward, btn_delete;

	public static final int HANDLER_BACK = 0;
	public static final int HANDLER_SHARE_PHOTO = 1;
	public static final int HANDLER_BACK_FLASH = 2;

	private Context cont;
	private String photo_name, photo_path, photo_folder, photo_day, photo_time;
	private Handler mHandler;
	
	/**
	 * File names in page order; in single mode, items is filled in step so the same index gives
	 * the matching Item.
	 */
	private ArrayList<String> list = new ArrayList<>();
	private ArrayList<Item> items = new ArrayList<>();

	/**
	 * Raw screen coordinates of the last touch-down, compared on touch-up to tell a tap from a
	 * swipe.
	 */
	private int x = 0, y = 0;
	public boolean flag_fullscreen = false;
	/**
	 * Set only by the first constructor; it selects the folder-scan mode for the page list,
	 * per-page data and delete.
	 */
	private boolean single = false;

	public PhotoPlayView(Context context, String name, String path) {
		cont = context;
		photo_name = name;
		photo_path = path;
		// Removes the name from the path to get the folder prefix that page names are appended to,
		// e.g. "/sdcard/DCIM/a.jpg" with name "a.jpg" gives "/sdcard/DCIM/".
		photo_folder = photo_path.replace(photo_name, "");

		// The placeholder contains one space, so the splits below still work when the file is
		// missing or parsing throws.
		String date = "XXXX/XX/XX XX:XX";
		File file = new File(photo_path);
		if (file.exists()) {
			try {
				String[] sa_file = (FNSet.settings.getString("file_" + name, null) != null) ? 
						FNSet.settings.getString("file_" + name, null).split("\u3000") : new String[1];
				// A stored record split on U+3000 is used only when it has exactly six fields and
				// field 4 differs from the file's lastModified; field 4 is then parsed as epoch
				// milliseconds. Otherwise, including when no record exists, the file's own time is
				// formatted.
				if (sa_file.length == 6 && !sa_file[4].equals(String.valueOf(file.lastModified()))) {
					date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(Long.parseLong(sa_file[4]));
				} else {
					date = new SimpleDateFormat("yyyy/MM/dd HH:mm").format(file.lastModified());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		photo_day = date.split(" ")[0];
		photo_time = date.split(" ")[1];

		photoplayview.put(0, PhotoPlayView.this);
		
		single = true;
	}

	public PhotoPlayView(Context context, String name, String path, String day, String time) {
		cont = context;
		photo_name = name;
		photo_path = path;
		photo_day = day;
		photo_time = time;
		photo_folder = photo_path.replace(photo_name, "");

		photoplayview.put(0, PhotoPlayView.this);
	}

	/**
	 * Builds the view lazily, so init and its listener setup run at most once per instance.
	 */
	public View getView() {
		if (view == null) {
			init();
		}
		return view;
	}

	@SuppressLint("InflateParams")
	private void init() {
		view = LayoutInflater.from(cont).inflate(R.layout.fn_photo_view, null);
		actionBar = (MTActionBar) view.findViewById(R.id.actionBar);
		rl = (RelativeLayout) view.findViewById(R.id.fn_photo_view_menu);
		vp = (ViewPager) view.findViewById(R.id.fn_photo_view_vp);
		btn_forward = (Button) view.findViewById(R.id.fn_photo_view_btn_forward);
		btn_delete = (Button) view.findViewById(R.id.fn_photo_view_btn_delete);
		
		actionBar.setPrompt(Public.getNotificationMgr(wla).getTotalNotificationCount());
		
		// Single mode lists every file in the photo's folder. Otherwise names come from the
		// current FileListView entries: the second U+3000 field of each, skipping entries whose
		// second field is "title".
		if(single){
			for(File file:FNSet.fileControl.getFileListFromPhone(photo_folder)){
				list.add(file.getName());
				items.add(new Item(cont, file.getName(),file.getPath(),file.lastModified(),file.length(),false,-1L));
			}
		}else{
			for(String temp:FileListView.filelistview.get(0).list){
				String data[] = temp.split("\u3000");
				if(! data[1].equals("title")){
					list.add(data[1]);
				}
			}
		}

		// Created without a Looper argument, so it runs messages on the thread that called init;
		// this lets the delete thread below trigger view changes through it.
		mHandler = new Handler() {
			@SuppressLint("InflateParams")
			@Override
			public void handleMessage(android.os.Message msg) {
				Bundle bundle = msg.getData();
				switch (msg.what) {
				// Back works in two stages: in full screen it only restores the bars; otherwise it
				// shows the second-to-last saved layout, pops the top entry and unregisters this
				// viewer.
				case HANDLER_BACK:
					if(flag_fullscreen){
						actionBar.setVisibility(View.VISIBLE);
						rl.setVisibility(View.VISIBLE);
						wla.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
						wla.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
						flag_fullscreen = false;
					}else{
						wla.getSlidingMenu().setSlidingEnabled(true);
						wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
						wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						wla.setContentView((View) layout_list.get(layout_list.size() - 2)[1]);
						layout_list.remove(layout_list.size() - 1);
						
						photoplayview.remove(0);
					}
					break;
				case HANDLER_SHARE_PHOTO:
					// Uses the current photo_path. The media scan yields a content Uri, and the
					// share chooser starts only when that Uri is non-null.
					File file = new File(photo_path);
					if (file.exists()) {
						MediaScannerConnection.scanFile(cont, new String[] { file.toString() }, new String[] { "image/jpeg" }, new OnScanCompletedListener() {
							@Override
							public void onScanCompleted(String path, Uri uri) {
								if (uri != null) {
									Intent shareIntent = new Intent(Intent.ACTION_SEND);
								    shareIntent.setAction(Intent.ACTION_SEND);
								    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								    shareIntent.setType("image/jpeg");
								    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
								    cont.startActivity(Intent.createChooser(shareIntent, getString(R.string.switch_title_shares)));
								}
							}
						});
					}
					// Opening Wi-Fi settings happens right after the scan is started; it does not
					// wait for the chooser.
					if (bundle != null && bundle.getBoolean("setting", false)) {
						cont.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
					break;
				case HANDLER_BACK_FLASH:
					
					// Replaces the top layout entry with a freshly built file list, so the back
					// stack keeps the same depth.
					layout_list.remove(layout_list.size() - 1);
					View layout_view = new FileListView(cont, false, AllConfig.PATH_PHONE_PHOTO, getString(R.string.string_folder_device_photo)).getView();
					layout_list.add(new Object[] { "FileListView", layout_view });
					wla.setContentView(layout_view);
					break;
				}
				super.handleMessage(msg);
			};
		};
		// While the viewer is up, orientation follows the sensor and the sliding menu is disabled;
		// the final back step reverses both.
		wla.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		wla.getSlidingMenu().setSlidingEnabled(false);
		

		btn_forward.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// FNSet.dialog tracks only one dialog, so any open one is dismissed before a new
				// one is shown.
				if (FNSet.dialog != null) {
					FNSet.dialog.dismiss();
					FNSet.dialog = null;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(cont).setItems(new String[] { getString(R.string.string_forward_share_photo), getString(R.string.cancel) }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only index 0 (share) does anything; picking cancel just closes the list.
						switch (which) {
						case 0:
							// In this state a notice is shown first, and both of its buttons still
							// go on to share; the negative button also flags opening Wi-Fi
							// settings.
							if (FNSet.state_now == 1 || FNSet.getWifiSSID().contains("MiVue")) {
								if (FNSet.dialog != null) {
									FNSet.dialog.dismiss();
									FNSet.dialog = null;
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(cont).setCancelable(false).setMessage(getString(R.string.string_dialog_msg_no_internet)).setPositiveButton(getString(R.string.string_dialog_btn_got_it), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										sendHandlerMessage(HANDLER_SHARE_PHOTO, null);
									}
								}).setNegativeButton(getString(R.string.string_device_btn_wifi_setting), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										Bundle bundle = new Bundle();
										bundle.putBoolean("setting", true);
										sendHandlerMessage(HANDLER_SHARE_PHOTO, bundle);
									}
								});
								FNSet.dialog = builder.show();
							} else {
								sendHandlerMessage(HANDLER_SHARE_PHOTO, null);
							}
							break;
						}
					}
				});
				FNSet.dialog = builder.show();
			}
		});
		btn_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (FNSet.dialog != null) {
					FNSet.dialog.dismiss();
					FNSet.dialog = null;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(cont).setMessage(getString(R.string.string_delete_s_msg)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Queued before deleting; in full screen this back only leaves full
						// screen, and the viewer stays shown.
						sendHandlerMessage(HANDLER_BACK, null);
						
						// Outside single mode a non-cancelable notice stays up while a background
						// thread deletes, and HANDLER_BACK_FLASH then replaces the screen with a
						// rebuilt photo list.
						if(! single){
							if (FNSet.dialog != null) {
								FNSet.dialog.dismiss();
								FNSet.dialog = null;
							}
							AlertDialog.Builder builder = new AlertDialog.Builder(cont).setCancelable(false).setMessage(cont.getString(R.string.string_delete_msg));
							FNSet.dialog = builder.show();

							// Deletion runs off the UI thread. After a successful delete it polls
							// every 100 ms until the file is gone, then rebuilds the list through
							// the handler.
							new Thread(new Runnable() {
								@Override
								public void run() {
									File file = new File(photo_path);
									boolean deleted = file.delete();

									// wait file delete completed
									while (deleted && file.exists()) {
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}

									// Sent whether or not the delete succeeded; a failed delete
									// skips the wait loop.
									sendHandlerMessage(HANDLER_BACK_FLASH, null);
								}
							}).start();
						}else{
							// Single-mode delete runs on the UI thread and also drops the photo
							// from the stored download list, its transfer key and both in-memory
							// transfer lists.
							File file = new File(photo_path);
							if (file.exists()) {
								file.delete();

								FNSet.edit.putString("DownloadList", FNSet.downloadListWithout(photo_name));
								FNSet.edit.remove("transfer_" + photo_name);
								FNSet.edit.commit();
								FNSet.list_transferitem.remove(photo_name);
								TransferView.list.remove(photo_name);
							}

							// Views are only notified when a transfer view is registered: with no
							// transfer items left, the folder list gets message 0 and the transfer
							// view message 2, otherwise the transfer view gets message 0.
							if (TransferView.transferview != null && TransferView.transferview.get(0) != null) {
								if (FNSet.list_transferitem.size() == 0) {
									if (FolderListView.folderlistview.get(0) != null) {
										FolderListView.folderlistview.get(0).sendHandlerMessage(0, null);
									}
									if (TransferView.transferview.get(0) != null) {
										TransferView.transferview.get(0).sendHandlerMessage(2, null);
									}
								} else {
									TransferView.transferview.get(0).sendHandlerMessage(0, null);
								}
							}
						}
					}
				}).setNegativeButton(getString(R.string.no), null);
				FNSet.dialog = builder.show();
			}
		});

		FlashScreenView();
	}

	/**
	 * Shows only the left back button, which goes through the same two-stage back as the handler,
	 * then sets up paging and tap handling.
	 */
	private void FlashScreenView() {
		actionBar.setButtonsVisible(true, false, false, false);
		actionBar.setLeftButton(R.drawable.actionbar_button_style_back, new OnClickListener() {
			@Override
			public void onClick(View view) {
				sendHandlerMessage(HANDLER_BACK, null);
			}
		}, null);
		actionBar.updateTitleText(photo_day);
		actionBar.setBackgroundResource(android.R.color.black);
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
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView img = new ImageView(cont);

				// Each page decodes a thumbnail limited to 512 by 512 from folder plus name when
				// the page is created; destroyItem only removes the view.
				Bitmap bm = FNSet.getImageThumbnail(photo_folder + list.get(position), 512, 512);
				img.setImageBitmap(bm);
				container.addView(img);

				return img;
			}

		});
		vp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			// Single mode takes the Item by index from items; otherwise it looks the name up in
			// FileListView's list_item map, so that entry must exist for the day and time to be
			// read.
			@Override
			public void onPageSelected(int index) {
				Item item;
				if(single){
					item = items.get(index);
				}else{
					item = FileListView.filelistview.get(0).list_item.get(list.get(index));
				}
				photo_name = list.get(index);
				photo_path = photo_folder + photo_name;
				photo_day = item.day;
				photo_time = item.time;
				actionBar.updateTitleText(photo_day);
			}
		});
		// Opens on the first entry whose name matches; if none matches, the pager stays on page 0.
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).equals(photo_name)) {
				vp.setCurrentItem(i);
				break;
			}
		}

		// a tap without movement toggles full screen
		vp.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					x = (int) event.getRawX();
					y = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				case MotionEvent.ACTION_UP:
					// A tap means under 5 px of movement on both axes, e.g. down at (100,200) and
					// up at (103,198) toggles, while (100,200) to (110,200) does not.
					if (Math.abs(x - (int) event.getRawX()) < 5 && Math.abs(y - (int) event.getRawY()) < 5) {
						if (flag_fullscreen) {
							actionBar.setVisibility(View.VISIBLE);
							rl.setVisibility(View.VISIBLE);
							wla.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
							wla.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

							flag_fullscreen = false;
						} else {
							actionBar.setVisibility(View.GONE);
							rl.setVisibility(View.GONE);
							wla.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
							wla.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

							flag_fullscreen = true;
						}
					}
					break;
				}
				// Returning false leaves the events to the ViewPager, so swiping still works.
				return false;
			};
		});

	}

	private String getString(int id) {
		return cont.getString(id);
	}

	/**
	 * Does nothing until init has created mHandler. A null bundle is allowed; the share case then
	 * reads "setting" as false.
	 */
	public void sendHandlerMessage(int what, Bundle bundle) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = what;
			msg.setData(bundle);
			mHandler.sendMessage(msg);
		}
	}
}
