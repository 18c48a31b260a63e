/*
 * Shows a folder of video and photo files, from a connected camera device or from the phone's
 * storage, as a list grouped by date with thumbnails, and lets the user select entries to download
 * or delete. Loading runs on a background HandlerThread. Each NON_UI_GET_FILE_LIST message fetches
 * one page, or the whole folder, and turns each file into a separator-joined entry string. The
 * entries are merged with those already shown, the name-keyed Item map is rebuilt, and a post to
 * the UI handler adds date titles and refreshes the list. The UI handler asks for the next page
 * while the fetch reports more. A thumbnail thread fills in each Item from a cache or from the
 * source. Entering selection mode stops loading through stop_load, and leaving it reloads the list
 * from the start.
 */
package com.quanotra.mitube.zenlavik;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.R;
import com.quanotra.mitube.components.MTActionBar;
import com.quanotra.mitube.zenlavik.item.DateTitle;
import com.quanotra.mitube.zenlavik.item.Item;
import com.quanotra.mitube.zenlavik.item.TransferItem;
import com.quanotra.mitube.interfaces.Public;
import com.quanotra.mitube.ui.MainListUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;

/**
 * Owns one folder screen. The inflated view, the two handlers and the shared list state live here,
 * and the background loader, the thumbnail thread and the UI handler all read and write that
 * state.
 */
public class FileListView {
	/**
	 * Page size for the paged device listing, and also the step added to currentCount after each
	 * successful fetch.
	 */
	private static final int GET_FILELIST_COUNT = 8;
	private static final String TAG = "Zenlavik";
	private static final String CLASS = "FileListView";
	// separator between the fields of a list entry
	private static final String DEFAULT_KEY_VALUE_SEPARATOR = "\u3000";
	public boolean isDevice = false;
	/**
	 * Number of items currently marked selected; it is compared against list_item.size() to choose
	 * between the select-all and select-none buttons.
	 */
	public int select_count = 0;
	public String folder_path = "";
	// for adapter
	private View view = null;
	private Context cont = null;
	private ListView lv = null;
	private RelativeLayout menu = null;
	private Button btn_forward = null;
	private Button btn_delete = null;
	private Button btn_selectall = null;
	private Button btn_selectno = null;
	private TextView txt_count = null;
	private ImageView load_more_iv = null;
	private FileListAdapter fileListAdapter = null;
	// for refresh list view
	public ConcurrentHashMap<String, Item> list_item = new ConcurrentHashMap<String, Item>();
	/**
	 * Date title rows keyed by the end-of-day timestamp that is stored in their list entry, so the
	 * adapter can find each title's view.
	 */
	private HashMap<Long, DateTitle> list_title = new HashMap<Long, DateTitle>();
	/**
	 * Adapter rows, sorted newest first. After addDateTitle2List every row is either
	 * "time<sep>name" or "dayEnd<sep>title", and rows from earlier pages are fed back into the
	 * next page's merge.
	 */
	public ArrayList<String> list = new ArrayList<String>();
	public String folder_name = "";
	// for item list display mode
	public boolean flag_select = false;
	/**
	 * Set when selection mode starts or the screen is left. The file-list loop and the thumbnail
	 * loop check it and give up early.
	 */
	private boolean stop_load = false;
	/**
	 * Taken from the fetch's "hasMore" flag. While it is true, the UI handler asks for another
	 * page and device thumbnail downloads are held back.
	 */
	private boolean load_more = false;
	private int current_retry = 0;
	/**
	 * Offset passed to the paged device fetch. It is reset to 0 by loadScreenViewData and grows by
	 * GET_FILELIST_COUNT for each page that succeeds.
	 */
	private int currentCount;
	/**
	 * Raw file-info maps of the most recent device page. getFileIndexInList searches them, so only
	 * the current page's files can be found there.
	 */
	private ArrayList<HashMap<String, String>> temp_ls = null;
	private String path_phone_folder = "";
	/**
	 * Total byte size of the selected items. It is kept in step by select-all, select-none and
	 * each row click, and is checked against free space before a download.
	 */
	private long mSelSize;
	/**
	 * Registry of the live screen. It always uses key 0, so a newer instance replaces the older
	 * one, and HANDLER_BACK removes it.
	 */
	public static HashMap<Integer, FileListView> filelistview = new HashMap<Integer, FileListView>();

	public static final int HANDLER_REFRESH_VIEW = 0;
	public static final int HANDLER_RELOAD_VIEW = 1;
	public static final int HANDLER_SELECT_STATE = 2;
	public static final int HANDLER_UPDATE_ITEM = 3;
	public static final int HANDLER_BACK = 4;
	public static final int HANDLER_DIALOG_RECORD = 5;
	public static final int HANDLER_SET_CANCEL_ACTION = 6;
	public static final int MENU_CLOSE = 0;
	public static final int MENU_SELECT_ALL = 1;
	public static final int MENU_SELECT_NO = 2;

	// button layout definition
	public static final int BUTTON_SELECT = 0;
	public static final int BUTTON_CANCEL = 1;

	// NON-UI HANDLER
	public static final int NON_UI_GET_FILE_LIST = 601;
	/**
	 * Handler bound to a dedicated HandlerThread so device and disk listing never block the UI
	 * thread. Its looper is quit on HANDLER_BACK.
	 */
	private Handler mNonUiHandler = null;
	public Handler mHandler;

	public MTActionBar actionBar;
	private boolean isRecording = false;
	/**
	 * Cleared while a device listing request is in flight and set again once it returns.
	 */
	public static boolean can_enter = true;

	/**
	 * Only stores the arguments and registers this instance. The views and handlers are not built
	 * until getView() first calls init().
	 */
	public FileListView(Context cont, boolean isDevice, String folder_path, String folder_name) {
		this.cont = cont;
		this.isDevice = isDevice;
		this.folder_path = folder_path;
		this.folder_name = folder_name;
		fileListAdapter = new FileListAdapter();
		filelistview.put(0, this);

	}

	/**
	 * Builds the view lazily on first request and returns the same view on later calls.
	 */
	public View getView() {
		if (view == null) {
			init();
		}
		return view;
	}

	/**
	 * Inflates the layout, binds the widgets, creates the background and UI handlers, wires up the
	 * menu buttons, then clears all list state and starts the first load. mHandler must exist
	 * before loadScreenViewData runs, because the loader ends by posting to it.
	 */
	private void init() {
		view = LayoutInflater.from(cont).inflate(R.layout.fn_filelist_view, null);

		actionBar = (MTActionBar) view.findViewById(R.id.actionBar);
		lv = (ListView) view.findViewById(R.id.fn_filelist_view_lv);
		menu = (RelativeLayout) view.findViewById(R.id.fn_filelist_view_menu);
		btn_forward = (Button) view.findViewById(R.id.fn_filelist_view_btn_forward);
		btn_delete = (Button) view.findViewById(R.id.fn_filelist_view_btn_delete);
		btn_selectall = (Button) view.findViewById(R.id.fn_filelist_view_btn_selectall);
		btn_selectno = (Button) view.findViewById(R.id.fn_filelist_view_btn_selectno);
		txt_count = (TextView) view.findViewById(R.id.fn_filelist_view_txt_count);
		load_more_iv = (ImageView) view.findViewById(R.id.iv_load_more_status);
		showLoadMoreView(true);
		actionBar.setPrompt(Public.getNotificationMgr(MainListActivity.wla).getTotalNotificationCount());

		lv.setDividerHeight(0);
		lv.setAdapter(fileListAdapter);

		// The thread is started before its looper is taken; getLooper() blocks until the looper is
		// ready.
		HandlerThread ht = new HandlerThread(TAG);
		ht.start();

		mNonUiHandler = new Handler(ht.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// Every fetch rebuilds list_temp from scratch. The new page is merged with the
				// rows already in list before list_item is replaced.
				case NON_UI_GET_FILE_LIST: {
					HashMap<String, Object> map = null;
					ArrayList<HashMap<String, String>> param = null;
					ArrayList<String> list_temp = new ArrayList<String>();
					// get list from device

					if (isDevice) {
						// The paged platform fetches GET_FILELIST_COUNT entries starting at
						// currentCount. Any other platform returns the whole folder in one call.
						can_enter = false;

						if (FNSet.getDevicePlatform().equals("ait")) {
							map = FNSet.getFileListByLimit(folder_path, GET_FILELIST_COUNT, currentCount);
						} else {
							map = FNSet.getFileListByFolder(folder_path);
						}

						can_enter = true;

						// The listing only counts as successful when the result map's "errorCode"
						// equals the Integer 0. Anything else, or a null map, goes to the retry
						// branch.
						if (map != null && map.get("errorCode").equals(0)) {
							param = (ArrayList<HashMap<String, String>>) map.get("param");
							temp_ls = param;

							if (param != null && !param.isEmpty()) {
								for (int i = 0; i < param.size(); i++) {
									// Returning here drops the whole page, and nothing is posted
									// to the UI thread for it.
									if (stop_load) {
										return;
									}
									HashMap<String, String> file_info = param.get(i);
									String name = file_info.get("name");
									String date = file_info.get("date");
									// Missing resolution and duration are filled with the markers
									// "-99" and "-1". makeFileListItems and HANDLER_UPDATE_ITEM
									// treat these values as unknown.
									long size = Long.parseLong(file_info.get("size"));
									String path = file_info.get("path");
									String resolution = file_info.get("resolution") != null
										? file_info.get("resolution") : "-99";
									String duration = file_info.get("duration") != null
										? file_info.get("duration") : "-1";

									// skip the small copies and anything but videos and photos
									if (name.contains(FNSet.name_small + ".")
										|| !(name.toLowerCase().contains("mp4") || name.toLowerCase().contains("jpg")))
										continue;

									// If the date cannot be parsed, time stays 0. The entry still
									// joins the list and is grouped under the day that epoch 0
									// falls on in the local time zone.
									long time = 0;
									try {
										time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// The device entry has six fields: time, name, size, path,
									// resolution, duration. For example
									// "1700000000000<sep>a.mp4<sep>1024<sep>/x/a.mp4<sep>-99<sep>-1".
									String list_entry = time + DEFAULT_KEY_VALUE_SEPARATOR + name
										+ DEFAULT_KEY_VALUE_SEPARATOR + size + DEFAULT_KEY_VALUE_SEPARATOR + path
										+ DEFAULT_KEY_VALUE_SEPARATOR + resolution + DEFAULT_KEY_VALUE_SEPARATOR
										+ duration;

									String compareName;
									String compareBaseName;
									// Photo items keep their full file name as their key. Video
									// keys are normalized, with the extension and a trailing F/R
									// removed, to match the keys that normalizeItems gives to
									// earlier pages.
									if (folder_name.equals(getString(R.string.string_folder_device_photo))) {
										compareName = name;
										compareBaseName = "";
									} else {
										compareName = normalizedFilename(name);
										compareBaseName = FilenameUtils.getBaseName(name);
									}

									// only add files that are not listed yet
									if (list_item.get(compareName) == null
										&& (TextUtils.isEmpty(compareBaseName) || list_item.get(compareBaseName) == null)) {
										list_temp.add(list_entry);
										Log.i(TAG, "FileListView: " + folder_name + "folder has : " + date
											+ DEFAULT_KEY_VALUE_SEPARATOR + name + DEFAULT_KEY_VALUE_SEPARATOR + size
											+ DEFAULT_KEY_VALUE_SEPARATOR + path + DEFAULT_KEY_VALUE_SEPARATOR
											+ resolution + DEFAULT_KEY_VALUE_SEPARATOR + duration);
									}
								}
								// Read once per page that has files. It later decides whether the
								// newest video entry is dropped as the one still being recorded.
								isRecording = FNSet.isCameraRecording();
							}

							// The offset grows even when the page was empty or every file was
							// filtered out. The next request therefore moves past those entries.
							currentCount += GET_FILELIST_COUNT;
							// A missing "hasMore" key ends paging after this page.
							load_more = map.containsKey("hasMore")
								? ((Boolean) map.get("hasMore")).booleanValue() : false;
							// Sends a keep-alive on every second page. For example, after the
							// second page currentCount is 16, and 16 / 8 = 2, which is even.
							if (FNSet.getDevicePlatform().equals("ait")
								&& currentCount / GET_FILELIST_COUNT % 2 == 0) {
								FNSet.sendKeepAlive();
							}
						} else {
							// A failed fetch schedules itself again after 5 seconds unless loading
							// was stopped. The break skips the merge and UI post, so the screen
							// keeps its previous rows until a fetch succeeds.
							if (!stop_load) {
								current_retry++;
								mNonUiHandler.sendEmptyMessageDelayed(NON_UI_GET_FILE_LIST, 5000);
							}
							Log.e(TAG, "retry => " + current_retry + " itemCount => " + currentCount);
							break;
						}
					}
					// get list from phone
					else {
						// The phone folder path is also used to build each phone item's full path
						// and to find video files for thumbnails.
						path_phone_folder = folder_path;
						File[] files = FNSet.fileControl.getFileListFromPhone(path_phone_folder);
						for (File file : files) {
							if (stop_load) {
								return;
							}
							String name = file.getName();// get file name

							if (name.toLowerCase().contains("mp4") || name.toLowerCase().contains("jpg")) {
								String list_name = "file_" + name;

								String[] sa_file;

								// A saved "file_" record holds six separator-joined fields. Field
								// 4 is a saved time and field 5 a saved size. Without a record, a
								// one-element array makes both length checks below fail.
								String file_item = FNSet.settings.getString(list_name, null);
								if (file_item != null) {
									sa_file = file_item.split(DEFAULT_KEY_VALUE_SEPARATOR);
								} else {
									sa_file = new String[1];
								}
								// When a saved record exists and its size differs from the file on
								// disk, the file is left out of the list.
								long size = file.length();
								// skip files whose size differs from the saved record
								if (sa_file.length == 6
									&& Long.parseLong(sa_file[5]) != size)
									continue;

								// With a saved record whose time differs from lastModified, the
								// saved time is used. Otherwise lastModified is used. Phone
								// entries carry only time, name and size.
								if (sa_file.length == 6
									&& !sa_file[4].equals(String.valueOf(file.lastModified()))) {

									SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String date = mSimpleDateFormat.format(Long.parseLong(sa_file[4]));
									list_temp.add(sa_file[4] + DEFAULT_KEY_VALUE_SEPARATOR + name
										+ DEFAULT_KEY_VALUE_SEPARATOR + size);

									Log.i(TAG, "FileListView: " + folder_name + "folder has : "
										+ date + DEFAULT_KEY_VALUE_SEPARATOR + name + DEFAULT_KEY_VALUE_SEPARATOR
										+ size + " from saved record");

								} else {

									SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									String date = mSimpleDateFormat.format(file.lastModified());
									list_temp.add(file.lastModified() + DEFAULT_KEY_VALUE_SEPARATOR + name
										+ DEFAULT_KEY_VALUE_SEPARATOR + size);

									Log.i(TAG, "FileListView: " + folder_name + "folder has : " + date
										+ DEFAULT_KEY_VALUE_SEPARATOR + name + DEFAULT_KEY_VALUE_SEPARATOR + size);
								}
							}

						}
					}

					// add year,month,day title
					list_temp.addAll(list);// add old items to new list
					// Earlier rows are appended before the map is rebuilt. makeFileListItems
					// reuses existing Items for the two-field old rows, so their thumbnails and
					// selection state carry over.
					list_item = makeFileListItems(list_temp);// make new
																// items from
																// new list

					// remove recording video
					if (isDevice) {
						// ait
						if (FNSet.getDevicePlatform().equals("ait")) {
							// ignore
							if (!folder_name.equals(getString(R.string.string_folder_device_photo)))
								list_item = normalizeItems(list_item, list_temp);
						}
						// With recording active on this platform, the list is sorted newest first
						// so that removeCurrentRecordingItemFromList drops the entry still being
						// written in the video folder.
						if (isRecording && FNSet.getDevicePlatform().equals("ambarella")) {
							// ambarella
							if (folder_name.equals(getString(R.string.string_folder_device_video))) {
								// the newest file of this listing is the one being recorded
								sortListDescending(list_temp);
								// This removes the first row of list_temp and its item in
								// list_item. It does not touch rows that came from earlier pages.
								removeCurrentRecordingItemFromList(list_temp);
							}
						}
					}
					// The adapter list and date titles change on the UI thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Date titles are added on the UI thread. Replacing list here keeps
							// the adapter's row list from changing while the adapter is reading
							// it.
							list = addDateTitle2List(list_temp);
							fileListAdapter.listItemUpdated();
							sendHandlerMessage(HANDLER_REFRESH_VIEW, null);
						}
					});
				}
					break;
				}
			}
		};
		// Runs on the thread that builds FileListView, which must have a looper. A Handler created
		// without an explicit looper binds to the current thread's looper.
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				Bundle b = msg.getData();// get data

				switch (msg.what) {

				// After each refresh, paging continues until the device reports no more entries.
				// Only then is the check timer restarted and the spinner hidden.
				case HANDLER_REFRESH_VIEW: {
					refreshScreenView();
					actionBar.showLoading(false);
					current_retry = 0;
					if (load_more) {
						mNonUiHandler.sendEmptyMessage(NON_UI_GET_FILE_LIST);
					} else {
						FNSet.startCheckTimmer(1000);
						showLoadMoreView(false);
					}
				}
					break;
				case HANDLER_RELOAD_VIEW: {
					loadScreenViewData();
				}
					break;
				case HANDLER_SELECT_STATE: {
					// Offers select-none only when every item is selected; in every other case it
					// offers select-all.
					if (select_count == list_item.size()) {
						showMenu(MENU_SELECT_NO);// show menu, remove select all
					} else {
						showMenu(MENU_SELECT_ALL);// show menu, remove select
													// no
					}
					actionBar.updateTitleText(getString(R.string.string_select) + " (" + select_count + ")");// update
																												// select
																												// count
					fileListAdapter.listItemUpdated();
				}
					break;
				case HANDLER_UPDATE_ITEM: {

					// The bundle's "name" is the list_item key. If the item was renamed or
					// removed, the lookup misses and the update is ignored.
					Item fn_item = list_item.get(b.getString("name", "-99"));
					if (fn_item != null) {
						Bitmap bmp = b.getParcelable("bitmap");
						fn_item.imgBitmap = bmp;
						if (fn_item.type == null)
							fn_item.type = b.getString("type", "other");
						if (fn_item.resolution == null || fn_item.resolution.equals("-99"))
							fn_item.resolution = b.getString("resolution", "-99");
						// Only a still-unknown duration is overwritten. A negative value in the
						// bundle gives an empty label, and 125 seconds becomes "02:05".
						if (fn_item.duration == null || fn_item.duration.equals("-1")) {
							int duration = b.getInt("duration");
							if (duration >= 0)
								fn_item.duration = format_time(duration);
							else
								fn_item.duration = "";
						}
						fileListAdapter.listItemUpdated();
					}
				}
					break;
				// Back first leaves selection mode. Otherwise it stops loading, shows the previous
				// layout in MainListUtils.layout_list, pops this screen, unregisters it and ends
				// the loader thread.
				case HANDLER_BACK: {
					if (flag_select) {
						btn_action(BUTTON_CANCEL);
					} else {
						stop_load = true;
						FNSet.startCheckTimmer(1000);

						if (isDevice) {
							FNSet.clearDownloadThumbs();
						}

						// The entries of layout_list are arrays whose element 1 is the View to
						// show; size()-2 is the screen under this one.
						MainListActivity.wla.setContentView(
							(View) MainListUtils.layout_list.get(MainListUtils.layout_list.size() - 2)[1]);
						MainListUtils.layout_list.remove(MainListUtils.layout_list.size() - 1);
						filelistview.remove(0);
						mNonUiHandler.getLooper().quit();
					}
				}
					break;
				// Any open dialog is replaced by one that asks whether to continue recording.
				// Stopping sets FNSet.flag_start_record before FNSet.stopRecord().
				case HANDLER_DIALOG_RECORD: {
					if (FNSet.dialog != null) {
						FNSet.dialog.dismiss();
						FNSet.dialog = null;
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(cont).setMessage(getString(R.string.string_dialog_msg_stop_recording))
						.setCancelable(false).setPositiveButton(getString(R.string.string_dialog_btn_continue_recording),
							new android.content.DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									FNSet.sendHandlerMessage(2);
								}
							})
						.setNegativeButton(getString(R.string.string_dialog_btn_stop_recording),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									FNSet.flag_start_record = true;
									FNSet.stopRecord();
								}
							});
					FNSet.dialog = builder.show();
				}
					break;
				case HANDLER_SET_CANCEL_ACTION:
					btn_action(BUTTON_CANCEL);
					break;
				}
				super.handleMessage(msg);
			}
		};

		btn_forward.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Acts only when something is selected. Choosing the copy option needs storage
				// permission and enough free space for mSelSize before downloading.
				if (select_count > 0) {
					if (FNSet.dialog != null) {// dismiss dialog
						FNSet.dialog.dismiss();
						FNSet.dialog = null;
					}

					final CharSequence[] items = { getString(R.string.string_forward_copy),
						getString(R.string.cancel) };

					AlertDialog.Builder builder = new AlertDialog.Builder(cont)
						.setItems(items, new android.content.DialogInterface.OnClickListener() {// on item click
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (((String) items[which])
									.equals(getString(R.string.string_forward_copy))) {

									// Without permission, a permission request is made unless the
									// activity is finishing. No download starts in that case.
									if (MainListActivity.hasStoragePermission) {
										if (FNSet.checkAvaiableSpace(mSelSize)) {
											downloadSelectedFiles();

										}
									} else {
										if (!MainListActivity.wla.isFinishing()){
											MainListActivity.wla.checkPermission(true);
										}
									}

								}
							}
						});
					FNSet.dialog = builder.show();
				}
			}
		});

		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (select_count > 0) {
					if (FNSet.dialog != null) { // dismiss dialog
						FNSet.dialog.dismiss();
						FNSet.dialog = null;
					}

					AlertDialog.Builder builder = new AlertDialog.Builder(cont).setMessage(getString(R.string.string_delete_m_msg))
						.setPositiveButton(getString(R.string.yes),
							new android.content.DialogInterface.OnClickListener() {// yes

								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (FNSet.dialog != null) { // dismiss
										// dialog
										FNSet.dialog.dismiss();
										FNSet.dialog = null;
									}

									AlertDialog.Builder builder = new AlertDialog.Builder(cont).setCancelable(false)
										.setMessage(cont
											.getString(R.string.string_delete_msg));

									FNSet.dialog = builder.show();
									deleteSelectedFiles();
								}
							})
						.setNegativeButton(getString(R.string.no), null);// no
					FNSet.dialog = builder.show();
				}
			}
		});

		btn_selectall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Recomputes the selected size from zero as the sum of every item's size. For
				// example, items of 10 and 20 bytes give 30.
				mSelSize = 0;
				for (String key : list_item.keySet()) {
					list_item.get(key).flag_select = true;
					mSelSize += list_item.get(key).size;
				}
				select_count = list_item.size();
				showMenu(MENU_SELECT_NO);
				actionBar.updateTitleText(
					getString(R.string.string_select) + " (" + select_count + ")");
				fileListAdapter.listItemUpdated();
			}
		});

		btn_selectno.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Clears every selection flag and resets both the count and the selected size to
				// zero.
				for (String key : list_item.keySet()) {
					list_item.get(key).flag_select = false;
				}
				select_count = 0;
				mSelSize = 0;
				showMenu(MENU_SELECT_ALL);
				actionBar.updateTitleText(getString(R.string.string_select) + " (" + select_count + ")");
				fileListAdapter.listItemUpdated();
			}
		});

		// The state is cleared once more before the first load. loadScreenViewData then clears it
		// again and sends the first fetch request.
		list_item.clear();
		list_title.clear();
		list.clear();
		// next mHandler
		loadScreenViewData();
	}

	// start select file thumb

	private void downloadSelectedFiles() {
		// Queues each selected item whose device path contains a known device folder. Event files
		// go to the phone event folder, video and parking files to the phone video folder, and
		// photos to the phone photo folder. Other items are skipped.
		boolean flag_download = false;
		boolean flag_select_video = true;
		String itemPath;
		for (String key : list_item.keySet()) {
			Item item = list_item.get(key);
			if (!item.flag_select) {
				continue;
			}

			// Merged front/rear items have a null path, so the front file's path decides the
			// target folder.
			itemPath = (item.path != null) ? item.path : item.filePaths.get("F");
			// path_phone_folder is shared state. It is set per item just before addToTransferList,
			// which reads it to build the phone target path.
			if (itemPath.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.VIDEO))) {
				path_phone_folder = AllConfig.PATH_PHONE_VIDEO;
			} else if (itemPath.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.EVENT))) {
				path_phone_folder = AllConfig.PATH_PHONE_EVENT;
			} else if (itemPath.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.PARKING))) {
				path_phone_folder = AllConfig.PATH_PHONE_VIDEO;
			} else if (itemPath.contains(AllConfig.getDeviceFolderPath(AllConfig.DeviceFolderType.PHOTO))) {
				path_phone_folder = AllConfig.PATH_PHONE_PHOTO;
				flag_select_video = false;
			} else {
				continue;
			}

			addToTransferList(item);
			flag_download = true;
		}

		if (!flag_download) {
			return;
		}

		// This is false if any selected item is a photo. In that case the recording check is
		// skipped and the transfer is requested directly.
		final boolean flag_download_video = flag_select_video;

		// The recording query runs off the UI thread. Its result either opens the stop-recording
		// dialog through mHandler or asks FNSet to proceed with message 2.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// if recording
				if (flag_download_video == true && FNSet.isCameraRecording()) {
					sendHandlerMessage(HANDLER_DIALOG_RECORD, null);
				} else {
					FNSet.sendHandlerMessage(2);
				}
			}
		}).start();
	}

	/**
	 * A single-file item adds one transfer. A merged item adds two transfers, one for its "F" path
	 * and one for its "R" path, both with the same date and duration.
	 */
	private void addToTransferList(Item item) {

		String frontVideoPath;
		String rearVideoPath;

		if (item.path != null && !item.path.isEmpty()) {
			addDownloadItem(item.path, item.date, item.duration); // only one
																	// video
		} else {
			frontVideoPath = item.filePaths.get("F");
			addDownloadItem(frontVideoPath, item.date, item.duration);

			rearVideoPath = item.filePaths.get("R");
			addDownloadItem(rearVideoPath, item.date, item.duration);
		}
	}

	/**
	 * Transfers are keyed by file name, so queueing a name that is already there replaces the
	 * earlier TransferItem. The phone target is path_phone_folder plus "/" plus that name.
	 */
	private void addDownloadItem(String path, long date, String duration) {
		String fileName = FilenameUtils.getName(path);

		FNSet.list_transferitem.put(fileName,
			new TransferItem(cont,
				fileName,
				date,
				path,
				path_phone_folder + '/' + fileName,
				1,
				false,
				duration));
	}

	/**
	 * Deletion runs on a new thread. When it is done it posts HANDLER_SET_CANCEL_ACTION, which
	 * leaves selection mode and, because selection was active, reloads the list.
	 */
	private void deleteSelectedFiles() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				// On the device, the item's path and its front/rear paths are removed together. A
				// small copy is removed too, if the current page lists one.
				if (isDevice) {
					for (String key : list_item.keySet()) {
						Item item = list_item.get(key);

						if (!item.flag_select)
							continue;

						// delete f&r file first
						FNSet.deleteFiles(item.path, item.filePaths);

						// also delete the small copy of the file
						String small_name = item.name.replace(".", FNSet.name_small + ".");

						// The small name is built by replacing every "." in the name, so "A.mp4"
						// becomes "A" + name_small + ".mp4". The lookup only sees the latest page
						// in temp_ls.
						if (getFileIndexInList(small_name) >= 0) {
							// If the small file is exist
							String small_path = item.path.replace(".", FNSet.name_small + ".");
							FNSet.deleteFile(small_path);
						}

					}

				} else { // phone delete
					// On the phone, only the item's own path is deleted.
					for (String key : list_item.keySet()) {
						Item item = list_item.get(key);

						if (item.flag_select) {
							FNSet.deleteLocalFile(item.path);
						}
					}
				}

				sendHandlerMessage(HANDLER_SET_CANCEL_ACTION, null);

			}
		}).start();

	}

	// end select file thumb

	// load all phone or device folder file list
	private synchronized void loadScreenViewData() {
		// Resets all list and paging state and refreshes the empty screen. On the device it stops
		// the check timer, which is restarted once paging ends, then queues the first fetch.
		list_item.clear();
		list_title.clear();
		list.clear();
		isRecording = false;
		currentCount = 0;
		refreshScreenView();
		if (isDevice) {
			FNSet.stopCheckTimmer();
		}
		mNonUiHandler.sendEmptyMessage(NON_UI_GET_FILE_LIST);
		showLoadMoreView(true);
	}

	// for ascending sort
	private void sortListAscending(List list) {
		// Sorts strings in natural order. For entries whose timestamps have the same number of
		// digits, this is oldest first.
		Collections.sort(list);
	}

	// for descending sort
	private void sortListDescending(List list) {
		// Descending string order puts the newest entries first. A day's title row ends at
		// 23:59:59, so it sorts ahead of that day's files.
		Collections.sort(list, Collections.reverseOrder());
	}

	// make item from String of list file
	// item include: date, name, filesize, path, resolution, duration
	private ConcurrentHashMap<String, Item> makeFileListItems(ArrayList<String> list_fn_file) {
		// Builds a new name-keyed map from the entry strings and skips title rows. Two-field rows
		// come from earlier pages and reuse the Item already in list_item. Six-field rows are
		// device files and three-field rows are phone files.
		ConcurrentHashMap<String, Item> new_list_item = new ConcurrentHashMap<String, Item>();

		for (int i = 0; i < list_fn_file.size(); i++) {
			String[] str_item = list_fn_file.get(i).split(DEFAULT_KEY_VALUE_SEPARATOR);

			if (str_item[1].equals("title")) { // ignore title

			} else {

				long file_size = -1;
				// Reusing the existing Item keeps its thumbnail, duration and selection flag
				// across pages.
				if (str_item.length == 2) {
					new_list_item.put(str_item[1], list_item.get(str_item[1]));
				} else {
					long date = Long.parseLong(str_item[0]);
					String type = null;
					if (str_item[1].toLowerCase().contains(".mp4")) {
						type = "video";
						// For a device video, file_size is taken from the matching small copy on
						// the current page. If there is none it stays -1.
						String small_name = str_item[1].replace(".", FNSet.name_small + ".");
						int index = getFileIndexInList(small_name);
						if (isDevice && index >= 0) {
							file_size = Long.parseLong(temp_ls.get(index).get("size"));
						}
					}
					if (isDevice) {
						Item fn_item;
						// get filelist from device
						if(str_item[4].equals("-99")){
							// name,folder,date,size

							fn_item = new Item(cont, str_item[1],str_item[3],date,Long.valueOf(str_item[2]),false,file_size);
							if (type != null)
								fn_item.type = type;

							new_list_item.put(str_item[1], fn_item);
						}else {
							// name,folder,date,size,resolution,duration

							fn_item = new Item(cont, str_item[1],str_item[3],date,Long.valueOf(str_item[2]),false,file_size,str_item[4],str_item[5]);
							if (type != null)
								fn_item.type = type;

							new_list_item.put(str_item[1], fn_item);
						}

						// fill in the duration of a cached thumbnail record that has none
						if (!TextUtils.isEmpty(type) && type.equals("video")){
							// Only a cached thumbnail record whose duration field is "-1" is
							// rewritten, using the entry's duration. For example "12.7" becomes
							// 12. The other six fields are copied unchanged.
							String str = FNSet.settings.getString("thm_" + str_item[1] + ".cache", "");
							if (!TextUtils.isEmpty(str)){
								String[] file_thumb = str.split(DEFAULT_KEY_VALUE_SEPARATOR);
								if (file_thumb[2].equals("-1")){
									int duration = Double.valueOf(str_item[5]).intValue();
									StringBuilder modifyStr = new StringBuilder();
									modifyStr.append(file_thumb[0]).append(DEFAULT_KEY_VALUE_SEPARATOR)
										.append(file_thumb[1]).append(DEFAULT_KEY_VALUE_SEPARATOR)
										.append(duration).append(DEFAULT_KEY_VALUE_SEPARATOR)
										.append(file_thumb[3]).append(DEFAULT_KEY_VALUE_SEPARATOR)
										.append(file_thumb[4]).append(DEFAULT_KEY_VALUE_SEPARATOR)
										.append(file_thumb[5]).append(DEFAULT_KEY_VALUE_SEPARATOR)
										.append(file_thumb[6]);

								FNSet.edit.putString("thm_" + fn_item.name + ".cache",
									modifyStr.toString()).commit();
							}}
						}

					} else {
						// get file from phone
						Item fn_item = new Item(cont, str_item[1],path_phone_folder+"/"+str_item[1],date,Long.valueOf(str_item[2]),false,file_size);
						if (type != null)
							fn_item.type = type;

						new_list_item.put(str_item[1], fn_item);
					}

				}
			}
		}

		return new_list_item;
	}

	/** load screenView **/
	private synchronized void refreshScreenView() {
		// Closes any dialog and leaves selection mode, which reloads if selection was active. It
		// then starts a thread that fills in thumbnails for a copy of the current rows.
		if (FNSet.dialog != null) {// dismiss dialog
			FNSet.dialog.dismiss();
			FNSet.dialog = null;
		}

		btn_action(BUTTON_CANCEL);
		actionBar.showLoading(true);
		// Nothing is loaded when there are no rows. The file count is still updated below.
		if (list.size() != 0) {
			fileListAdapter.listItemUpdated();

			new Thread(new Runnable() {// thread getThumb

				@Override
				public void run() {
					// Iterates over a copy because list is replaced on the UI thread while this
					// thread runs.
					ArrayList<String> clone_list = new ArrayList<String>(list);
					for (String item : clone_list) {
						if (stop_load) {
							break;
						}
						long date = Long.parseLong(item.split(DEFAULT_KEY_VALUE_SEPARATOR)[0]);
						// On the paged platform, the date compared with the cache is forced to 0,
						// so cached records written with date 0 still match.
						if (FNSet.getDevicePlatform().equals("ait")) {
							date = 0;
						}
						String file_name = item.split(DEFAULT_KEY_VALUE_SEPARATOR)[1];
						if (!file_name.equals("title")) {
							// exist thumbnail?
							String thm_item = FNSet.settings.getString("thm_" + file_name + ".cache",
								DEFAULT_KEY_VALUE_SEPARATOR);

							// A missing record falls back to the separator alone, which Java's
							// split turns into an empty array. That is what the length check below
							// detects.
							String[] file_thumb = thm_item.split(DEFAULT_KEY_VALUE_SEPARATOR);

							String str = FNSet.settings.getString("file_" + file_name, DEFAULT_KEY_VALUE_SEPARATOR);
							String[] str_item = str.split(DEFAULT_KEY_VALUE_SEPARATOR);

							File file = new File(AllConfig.PATH_PHONE_CATCH + "/" + file_name + ".cache");
							// The cache is used only for video records whose stored date matches
							// and whose cache file still exists. Everything else goes through the
							// device or phone path.
							if (file_thumb.length != 0
								&& Long.parseLong(file_thumb[4]) == date
								&& file_thumb[3].equals("video")
								&& file.exists()) {
								String type = file_thumb[3];
								int duration = Integer.parseInt(file_thumb[2]);
								// When the cached duration is negative, the duration is taken from
								// the "file_" record, and if that is negative too, it is read from
								// the video.
								if (duration < 0 && str_item.length > 2) {
									duration = Integer.parseInt(str_item[2]);
									if (duration < 0 && type.equals("video")) {
										duration = FNSet.getDurationOfVideo(str_item[1]);
									}
								}

								Bundle bd = new Bundle();
								bd.putString("name", file_name);

								Bitmap bmp = BitmapFactory.decodeFile(file_thumb[1]);

								bd.putParcelable("bitmap", bmp);
								bd.putInt("duration", duration);
								bd.putString("type", file_thumb[3]);
								if (file_thumb.length > 6) {
									bd.putString("resolution", file_thumb[6]);
								}

								sendHandlerMessage(HANDLER_UPDATE_ITEM, bd);
							} else {
								// get thumb from device
								if (isDevice) {
									// The front path is used for merged items. Device thumbnails
									// are requested only for ".mp4" files and only after paging
									// has finished.
									Item item_info = list_item.get(file_name);
									String filepath = null;
									if (item_info != null) {
										if (item_info.path != null)
											filepath = item_info.path;
										else {
											if (item_info.filePaths != null
												&& item_info.filePaths.size() > 0) {
												filepath = item_info.filePaths.get("F");
											}
										}

										if (filepath != null && filepath.toLowerCase().endsWith(".mp4")
											&& !load_more) {
											FNSet.remoteCamera.downloadThumb(null, file, filepath, false, 0);
										}
									}
								} else { // get thumb from phone
									// Phone thumbnails are made at 64x64, saved to the cache file,
									// recorded under "thm_" and sent to the UI. Files that are not
									// videos or photos, and video names that are not files, are
									// skipped.
									Bundle bd = new Bundle();

									bd.putString("name", file_name);

									if (file_name.toLowerCase().contains("mp4")) {
										// get thumb of video from phone
										File video_file = new File(path_phone_folder + "/" + file_name);
										if (video_file.isFile()) {
											int duration = FNSet.getDurationOfVideo(video_file.getPath());
											bd.putInt("duration", duration);
											Bitmap bmp = FNSet.getVideoThumbnail(
												path_phone_folder + "/" + file_name,
												64, 64);
											FNSet.saveBitmapToFile(bmp, file);

											bd.putParcelable("bitmap", bmp);
											bd.putString("type", "idr");
										} else
											continue;
									} else if (file_name.toLowerCase().contains("jpg")) {
										// get thumb of photo from phone
										Bitmap bmp = FNSet.getImageThumbnail(
											path_phone_folder + "/" + file_name,
											64, 64);
										FNSet.saveBitmapToFile(bmp, file);

										bd.putParcelable("bitmap", bmp);
										bd.putInt("duration", -1);
										bd.putString("type", "thumb");
									} else
										continue;
									// The cache record holds name, cache path, duration, type,
									// date, "0" and "-99", which matches the indexes read above.
									FNSet.edit.putString("thm_" + file_name + ".cache", file_name + DEFAULT_KEY_VALUE_SEPARATOR
										+ file.getPath() + DEFAULT_KEY_VALUE_SEPARATOR
										+ bd.getInt("duration", -1) + DEFAULT_KEY_VALUE_SEPARATOR
										+ bd.getString("type", "unknown") + DEFAULT_KEY_VALUE_SEPARATOR
										+ date + DEFAULT_KEY_VALUE_SEPARATOR + "0" + DEFAULT_KEY_VALUE_SEPARATOR + "-99").commit();
									sendHandlerMessage(HANDLER_UPDATE_ITEM, bd);
								}
							}
						}
					}
				}

			}).start();
		}

		// Counts list_item, which excludes title rows. After front/rear merging, each pair counts
		// as one file.
		txt_count.setText(list_item.size() + " " + getString(R.string.string_file_count));// update
																							// file
																							// count

	}

	/**
	 * Switches the action bar, selection flags and bottom menu between browsing and selection
	 * mode, then redraws the rows.
	 */
	private void btn_action(int which) {

		switch (which) {
		// Entering selection stops the loader and thumbnail threads and clears every selection and
		// the selected size.
		case BUTTON_SELECT:
			if (!flag_select) {// on select mode
				FNSet.startCheckTimmer(1000);
				stop_load = true;
			}
			flag_select = true;
			mSelSize = 0;

			actionBar.setButtonsVisible(false, false, false, true);
			actionBar.setRightButton3Action(R.drawable.header_select_h,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btn_action(BUTTON_CANCEL);
					}
				});

			for (String key : list_item.keySet()) {
				list_item.get(key).flag_select = false;
			}
			txt_count.getLayoutParams().height = 0;
			select_count = 0;
			actionBar.updateTitleText(getString(R.string.string_select) + " (0)");
			showMenu(MENU_SELECT_ALL);
			break;
		case BUTTON_CANCEL:
			// Leaving selection after it was active turns loading back on and reloads from
			// scratch, because entering selection stopped paging partway through.
			if (flag_select) {
				stop_load = false;
				sendHandlerMessage(HANDLER_RELOAD_VIEW, null);
			}
			flag_select = false;

			actionBar.setButtonsVisible(true, false, false, true);
			actionBar.setLeftButton(R.drawable.actionbar_button_style_back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendHandlerMessage(HANDLER_BACK, null);
					}
				}, null);
			actionBar.setRightButton3Action(R.drawable.header_select,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						btn_action(BUTTON_SELECT);
					}
				});

			for (String key : list_item.keySet()) {
				list_item.get(key).flag_select = false;
			}
			txt_count.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			select_count = 0;
			actionBar.updateTitleText(folder_name);
			showMenu(MENU_CLOSE);
			break;
		}
		fileListAdapter.listItemUpdated(); // clear select highlight
	}

	/**
	 * Showing starts the rotate animation. Hiding stops it and removes the icon from the layout.
	 */
	private void showLoadMoreView(boolean isVisiable) {
		if (isVisiable) {
			Animation rotate_animation = AnimationUtils.loadAnimation(cont, R.anim.filelist_rotate_anim);
			load_more_iv.startAnimation(rotate_animation);
		} else {
			load_more_iv.clearAnimation();
			load_more_iv.setVisibility(View.GONE);
		}
	}

	/**
	 * The counter text and the bottom menu share the space. The count text takes its natural
	 * height only when the menu is closed, and the menu is collapsed to zero height.
	 */
	private void showMenu(int state) {

		switch (state) {
		case MENU_CLOSE:
			btn_forward.setVisibility(View.GONE);
			btn_delete.setVisibility(View.GONE);
			btn_selectall.setVisibility(View.GONE);
			btn_selectno.setVisibility(View.GONE);
			menu.getLayoutParams().height = 0;
			txt_count.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			break;
		case MENU_SELECT_ALL:
			btn_forward.setBackgroundResource(
				isDevice ? R.drawable.control_download
					: R.drawable.control_share);
			// forward button only shown for device files
			btn_forward.setVisibility(isDevice ? View.VISIBLE : View.INVISIBLE);
			btn_delete.setVisibility(View.VISIBLE);
			btn_selectall.setVisibility(View.VISIBLE);
			btn_selectno.setVisibility(View.GONE);
			menu.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			txt_count.getLayoutParams().height = 0;
			break;
		case MENU_SELECT_NO:
			btn_forward.setBackgroundResource(
				isDevice ? R.drawable.control_download
					: R.drawable.control_share);
			// forward button only shown for device files
			btn_forward.setVisibility(isDevice ? View.VISIBLE : View.INVISIBLE);
			btn_delete.setVisibility(View.VISIBLE);
			btn_selectall.setVisibility(View.GONE);
			btn_selectno.setVisibility(View.VISIBLE);
			menu.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			txt_count.getLayoutParams().height = 0;
			break;
		}
	}

	/**
	 * Sends work to the UI thread from any thread. Calls made before init() creates mHandler are
	 * dropped.
	 */
	public void sendHandlerMessage(int _what, Bundle bd) {
		if (mHandler != null) {
			Message m = new Message();
			m.what = _what;
			m.setData(bd);
			mHandler.sendMessage(m);
		}
	}

	/** add  a new Day item to List **/
	private ArrayList<String> addDateTitle2List(ArrayList<String> list) {
		// Sorts newest first and inserts a title before the first entry of each local day.
		// Existing titles reset the current day, and each remaining entry is cut to
		// "time<sep>name".
		sortListDescending(list);

		int size = list.size();
		String getTime = "";
		for (int i = 0; i < size; i++) {
			String[] data = list.get(i).split(DEFAULT_KEY_VALUE_SEPARATOR);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(Long.parseLong(data[0]));
			// The title key is the day's 23:59:59 in local time. For example, an entry at 10:00 on
			// a given day gets a title keyed to 23:59:59 of that same day.
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			long long_time = calendar.getTimeInMillis();

			String time = new SimpleDateFormat("yyyy/MM/dd").format(long_time);
			if (data[1].equals("title")) {
				getTime = time;
			} else if (!getTime.equals(time)) {
				getTime = time;
				// Inserting at i moves the current entry to i+1. Growing size makes the loop reach
				// that entry again, where it now matches getTime and is trimmed.
				list.add(i, long_time + DEFAULT_KEY_VALUE_SEPARATOR + "title");
				list_title.put(Long.valueOf(long_time), new DateTitle(cont, time));
				size++;
			} else {
				// The fields after the name are dropped, so rows from earlier pages take the
				// two-field reuse path in makeFileListItems.
				list.set(i, data[0] + DEFAULT_KEY_VALUE_SEPARATOR + data[1]);
			}
		}
		return list;
	}

	/**
	 * for List item
	 **/
	private class FileListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			// A new ItemView is built for every call, so the recycled view passed in arg1 is not
			// reused.
			View view = null;
			String[] data = list.get(arg0).split(DEFAULT_KEY_VALUE_SEPARATOR);
			if (data[1].equals("title")) {
				view = list_title.get(Long.parseLong(data[0])).getView();
			} else {
				final Item item = list_item.get(data[1]);
				ItemView itemView = new ItemView(cont, arg2);
				// Marks whether the row directly follows a date title. Row 0 keeps whatever flag
				// the item already has.
				if (arg0 > 0) {
					String[] preData = list.get(arg0 - 1).split(DEFAULT_KEY_VALUE_SEPARATOR);
					if (preData.length > 1 && preData[1].equals("title")){
						item.isbelowTitle = true;
					}
					else
						item.isbelowTitle = false;
				}
				itemView.update(item);
				itemView.getView().setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// The item toggles its own flag. mSelSize is adjusted only in selection
						// mode, by adding or subtracting the item's size according to the new
						// state.
						item.itemSelected();

						if (flag_select) {
							if (item.flag_select) {
								mSelSize += item.size;
							} else {
								mSelSize -= item.size;
							}
						}
					}
				});
				view = itemView.getView();
			}
			return view;
		}


		/**
		 * Makes the ListView re-read the rows and rebuild the visible views.
		 */
		public void listItemUpdated() {
			notifyDataSetChanged();
		}

	}

	/** helper **/
	private String format_time(int second) {
		// Seconds become zero-padded "mm:ss". Minutes are not capped, so 3725 gives "62:05".
		int min = second / 60;
		int sec = second % 60;
		return String.format("%02d:%02d", min, sec);
	}

	/** helper **/
	private String getString(int resId){
		// Resolves strings through the shared activity, so it works only while
		// MainListActivity.wla is set.
		return MainListActivity.wla.getString(resId);
	}

	/** helper **/
	private int getFileIndexInList(String file_name) {
		// Returns the index in the current page's raw maps of the first map holding file_name as
		// any value, or -1 when there is none or no page has loaded.
		int index = -1;
		if (temp_ls != null) {
			for (int i = 0; i < temp_ls.size(); i++) {
				if (temp_ls.get(i).containsValue(file_name)) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	/**
	 * Merges front and rear file items into one item and strips the file
	 * extension from the names of the other items
	 * **/
	private ConcurrentHashMap<String, Item> normalizeItems(ConcurrentHashMap<String, Item> itemsInMap,
		ArrayList<String> itemsInList) {
		// Pairs front and rear files into one item keyed by the shared base name, for example
		// "0101F.mp4" and "0101R.mp4" into "0101". Unpaired items lose their extension. The
		// display rows are changed in place to match.
		ConcurrentHashMap<String, Item> mergedListItem = new ConcurrentHashMap<String, Item>();

		// make list for search target and searching purpose
		List<String> rawList = new ArrayList<String>(list_item.keySet());

		// Sorting list to make searching criteria become the top of the rest
		// files
		Collections.sort(rawList, Collections.reverseOrder());

		// List for searching purpose
		List<String> searchList = new ArrayList<String>(rawList);
		// Each loop takes the first filename in searchList and uses it to
		// match the wildcard pattern (filename*) to find the complement one
		// in itemsInMap
		while (searchList.size() > 0) {
			Item frontItem;
			Item rearItem;
			Item mergedItem;
			String rearFilename;
			String originalFilename;

			// The head of searchList is handled on each pass, and both partners are removed when a
			// pair is found, so the loop ends once every key has been taken.
			originalFilename = searchList.get(0);
			frontItem = itemsInMap.get(originalFilename);

			// Partners are looked for in the full sorted key list, so a rear file can be found
			// even after it was removed from searchList.
			int indexOfMatchedPair = findPairedFilenameIndexInList(frontItem.name, rawList);
			if (indexOfMatchedPair > -1) {
				rearFilename = rawList.get(indexOfMatchedPair);
				rearItem = itemsInMap.get(rearFilename);

				// Get the pairing two video items
				if (isFrontFilename(frontItem.name)) {
					// The merged item is a clone of the front file's item. When the head was the
					// rear file, the two references are swapped so that "F" and "R" below point at
					// the right paths.
					mergedItem = frontItem.clone();
				} else { // isRearFilename()
					mergedItem = rearItem.clone();

					// swap
					Item tmpItem = frontItem;
					frontItem = rearItem;
					rearItem = tmpItem;
				}

				// change name to normalized name
				mergedItem.name = normalizedFilename(frontItem.name);
				// Clearing path and filling filePaths with "F" and "R" marks the item as a pair.
				// Transfer, delete and thumbnail code check for that.
				mergedItem.filePaths.clear();
				mergedItem.filePaths.put("F", frontItem.path);
				mergedItem.filePaths.put("R", rearItem.path);
				mergedItem.path = null;
				mergedListItem.put(mergedItem.name, mergedItem);

				// Also changed the same filename in UI list items
				normalizeFilenameInUIList(frontItem.name, rearItem.name, mergedItem.name, itemsInList);

				// Remove the matched pairing two video items from searchList
				searchList.remove(originalFilename);
				// Removing the partner stops it from being processed again as an unpaired item.
				searchList.remove(rearFilename);
			} else {
				originalFilename = searchList.get(0);
				frontItem = itemsInMap.get(originalFilename);
				String rawFilename = frontItem.name;
				// remove the suffix of file extension
				frontItem.name = FilenameUtils.getBaseName(frontItem.name);
				// The unpaired item is renamed in place and keyed by its base name, for example
				// "photo1.mp4" becomes "photo1".
				mergedListItem.put(frontItem.name, frontItem);

				normalizeFilenameInUIList(rawFilename, null, frontItem.name, itemsInList);
				searchList.remove(originalFilename);
			}
		}

		return mergedListItem;
	}

	/**
	 * Replaces the front file name with the normalized filename in the list
	 * displayed in the listview and removes the entries of the rear file name
	 *
	 * @param frontFileNameToReplace    - Front file name
	 * @param rearFileNameToReplace    - Rear file name
	 * @param normalizedFilename - Normalized filename
	 * @param itemsInList - List for displaying items in listview
	 * @return - the number of removed entries
	 * **/
	private int normalizeFilenameInUIList(String frontFileNameToReplace, String rearFileNameToReplace,
		String normalizedFilename, ArrayList<String> itemsInList) {
		// Rewrites the first row that mentions the front name, and any other such row, to use the
		// normalized name, and deletes every row that mentions the rear name. It returns the
		// number of rows deleted.
		if (frontFileNameToReplace == null || normalizedFilename == null) {
			return 0;
		}

		String fileString;
		List<Integer> index2Remove = new ArrayList<Integer>();

		for (int i = 0; i < itemsInList.size(); i++) {
			fileString = itemsInList.get(i);

			// A row that contains the front name is renamed and never deleted, even if it also
			// contains the rear name.
			if (fileString.contains(frontFileNameToReplace)) {
				fileString = fileString.replaceFirst(frontFileNameToReplace, normalizedFilename);
				itemsInList.set(i, fileString);
			} else if (rearFileNameToReplace != null && fileString.contains(rearFileNameToReplace)) {
				index2Remove.add(i);
			}
		}

		// Need to delete in reverse order of sequence
		Collections.sort(index2Remove, Collections.<Integer> reverseOrder());

		// Indexes are removed highest first so that earlier removals don't shift later ones. The
		// unboxed int selects remove by index rather than by value.
		for (int i : index2Remove) {
			itemsInList.remove(i);
		}

		return index2Remove.size();
	}

	/**
	 * Remove the newly recording item from list
	 * */
	private void removeCurrentRecordingItemFromList(ArrayList<String> list) {
		// Assumes the list is sorted newest first. Drops row 0 and its map item when the row has a
		// name field, and does nothing on an empty list.
		if (list.size() > 0 && list.get(0) != null) {

			String[] data = list.get(0).split(DEFAULT_KEY_VALUE_SEPARATOR);

			if (data.length > 1) {
				String filename = data[1];
				list_item.remove(filename);
				list.remove(0);
			}
		}
	}

	private boolean isFrontFilename(String filename) {
		// Case-insensitive check on the base name, so "0101F.MP4" counts as a front file.
		String baseName = FilenameUtils.getBaseName(filename.toLowerCase());
		return baseName.endsWith("f");
	}

	private boolean isRearFilename(String filename) {
		String baseName = FilenameUtils.getBaseName(filename.toLowerCase());
		return baseName.endsWith("r");
	}

	private String normalizedFilename(String filename) {
		// Strips the extension and, for front or rear names longer than one character, the
		// trailing F/R. "0101R.mp4" becomes "0101", while "F.mp4" stays "F".
		String normalizedFilename = FilenameUtils.getBaseName(filename);

		if ((isFrontFilename(filename) || isRearFilename(filename)) && normalizedFilename.length() > 1) {
			normalizedFilename = normalizedFilename.substring(0, normalizedFilename.length() - 1);
		}

		return normalizedFilename;
	}

	private int findPairedFilenameIndexInList(String filename, List<String> itemsInList) {
		String filenameInList;
		String matchString;

		boolean isFrontFilename = isFrontFilename(filename);
		boolean isRearFilename = isRearFilename(filename);

		if (!isFrontFilename && !isRearFilename) {
			return -1;
		}

		// add * in rear of target filename for finding the reciprocal part of
		// file name
		matchString = normalizedFilename(filename) + "*";

		// Skips the file itself and any file of the same side. A front name is matched only with
		// rear names, and a rear name only with front names.
		for (int i = 0; i < itemsInList.size(); i++) {
			filenameInList = itemsInList.get(i);
			if (filenameInList.equals(filename)) {
				continue;
			}

			if (isFrontFilename) {
				if (!isRearFilename(filenameInList)) {
					continue;
				}
			} else if (isRearFilename) {
				if (!isFrontFilename(filenameInList)) {
					continue;
				}
			} else {
				assert (false);
				break;
			}

			// Matches the partner against "base*". For example "0101*" matches "0101R.mp4", but it
			// would also match any other opposite-side name that starts with "0101".
			if (FilenameUtils.wildcardMatch(filenameInList, matchString)) {
				return i;
			}
		}

		return -1;
	}
}
