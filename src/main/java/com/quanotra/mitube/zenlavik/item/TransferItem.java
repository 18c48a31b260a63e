/*
 * Tracks one camera-to-phone file transfer and the transfer list's shared state for it. The
 * constructor sorts the file into a TYPE_* category, adds its name to the "DownloadList"
 * preference and writes a "transfer_<name>" record, then hands off to setState. setState persists
 * every state change and tells the transfer view and FNSet to refresh. The two selection methods
 * act on the current state: they cancel, retry, remove or open the file, and they change the same
 * FNSet preferences, FNSet.list_transferitem and TransferView.list that other screens read.
 */
package com.quanotra.mitube.zenlavik.item;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.quanotra.mitube.MainListActivity;
import com.quanotra.mitube.zenlavik.AllConfig;
import com.quanotra.mitube.zenlavik.AllConfig.DeviceFolderType;
import com.quanotra.mitube.zenlavik.FNSet;
import com.quanotra.mitube.zenlavik.FolderListView;
import com.quanotra.mitube.zenlavik.PhotoPlayView;
import com.quanotra.mitube.zenlavik.TransferView;
import com.quanotra.mitube.zenlavik.VideoPlayView;
import com.quanotra.mitube.zenlavik.YoutubeUpload;
import com.quanotra.mitube.ui.MainListUtils;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Fields are public so list and transfer code can read and write progress and state directly;
 * state should be changed through setState so the stored record and the views stay in sync.
 */
public class TransferItem {
	public String name;
	public long date;
	public String day;
	public String time;
	public String path_device;
	public String path_phone;
	/**
	 * One of the STATE_* values; it picks the branch taken in itemBtnSelected, itemSelected and
	 * setState.
	 */
	public int state;
	public boolean upload;
	public int type; // one of the TYPE_* values
	public String sourceType;
	public int progress;
	public long sizeNow;
	public Bitmap imgBitmap;
	public String duration;
	/**
	 * Set back to 0 when a manual retry restarts an incomplete download.
	 */
	public int retryCount = 0;
	/**
	 * Used to build the playback views and to stop or start the upload service.
	 */
	private Context cont;
	public long temp_date;

	public static final int TYPE_EVENT = 10;
	public static final int TYPE_VIDEO = 11;
	public static final int TYPE_PHOTO = 12;
	public static final int TYPE_PARKING = 13;
	public static final int TYPE_OTHER_VIDEO = 14;
	public static final int TYPE_OTHER_PHOTO = 15;
	public static final int TYPE_OTHER = 16;

	
	public static final int STATE_WAITING_FOR_DOWNLOAD = 1;
	public static final int STATE_DOWNLOADING = 2;
	public static final int STATE_DOWNLOADED = 3;
	public static final int STATE_DOWNLOAD_INCOMPLETE = 4;
	public static final int STATE_WAITING_FOR_UPLOAD = 5;
	public static final int STATE_UPLOADING = 6;
	public static final int STATE_UPLOADED = 7;
	public static final int STATE_UPLOAD_INCOMPLETE = 8;
	public static final int STATE_NOT_LOGIN = 9;
	public static final int STATE_NOT_EXIST = 10;
	
	/**
	 * Gives a duration of "-1", which is then stored in the transfer record like any other
	 * duration.
	 */
	public TransferItem(Context cont, String name, long date, String devicePath, String phonePath, int state, boolean upload) {
		this(cont, name, date, devicePath, phonePath, state, upload, "-1");
	}
	
	/**
	 * Each construction rewrites the persisted record, so rebuilding an item from storage also
	 * saves it again.
	 */
	public TransferItem(Context cont, String name, long date, String devicePath, String phonePath, int state, boolean upload, String duration) {
		this.cont = cont;
		this.name = name;
		this.date = date;
		// date is epoch milliseconds, formatted in the device's default time zone, so an item and
		// its day or time strings can differ between devices in different zones.
		day = new SimpleDateFormat("yyyy/MM/dd").format(date);
		time = new SimpleDateFormat("HH:mm").format(date);
		this.path_device = devicePath;
		this.path_phone = phonePath;
		this.state = state;
		this.upload = upload;
		this.duration = duration;
		
		// A null device path is treated as empty, so only the name checks can match.
		String add_s = devicePath != null ? devicePath : "";
		// Checks run in order and the first match wins: "FILE0001.MP4" becomes TYPE_VIDEO even
		// though it also ends in mp4. These name checks are case-sensitive, and a folder check
		// only applies when AllConfig returns a non-null path.
		if(name.contains("FILE") || 
				(AllConfig.getDeviceFolderPath(DeviceFolderType.VIDEO) != null
				&& add_s.contains(AllConfig.getDeviceFolderPath(DeviceFolderType.VIDEO)))) {
			type = TYPE_VIDEO; 
		}
		else if(name.contains("EVEN") || name.contains("EMER") || 
				(AllConfig.getDeviceFolderPath(DeviceFolderType.EVENT) != null
					&& add_s.contains(AllConfig.getDeviceFolderPath(DeviceFolderType.EVENT)))) {
			type = TYPE_EVENT; 
		}
		else if(name.contains("PARK") || 
				(AllConfig.getDeviceFolderPath(DeviceFolderType.PARKING) != null
				&& add_s.contains(AllConfig.getDeviceFolderPath(DeviceFolderType.PARKING)))) {
			 type = TYPE_PARKING;
		}
		else if(name.contains("IMG") || 
				(AllConfig.getDeviceFolderPath(DeviceFolderType.PHOTO) != null
				&& add_s.contains(AllConfig.getDeviceFolderPath(DeviceFolderType.PHOTO)))) {
			 type = TYPE_PHOTO; 
		}
		else if(name.toLowerCase().contains("mp4")) {
			type = TYPE_OTHER_VIDEO;
		}
		else if(name.toLowerCase().contains("jpg")) {
			type = TYPE_OTHER_PHOTO;
		}
		else
			type = TYPE_OTHER;

		//DownloadList
		String list_download = FNSet.settings.getString("DownloadList", "");
		if(!("　" + list_download).contains("　" + name + "　"))
			FNSet.edit.putString("DownloadList", name + "　" + list_download);
		
		// The record holds date, device path, phone path, state, upload flag and duration in that
		// order, joined by the same separator; commit also saves the pending DownloadList edit.
		FNSet.edit.putString("transfer_" + name,
				this.date + "　" + devicePath + "　" + phonePath + "　" + state + "　" + upload + "　" + duration).commit();
		
		// Writes the record again and sends the view and FNSet refresh messages for the first
		// time.
		setState(state);
	}
	
	/**
	 * Acts as cancel, open, retry or remove depending on state; STATE_UPLOADED has no case here,
	 * so for it only the empty-list check at the end runs.
	 */
	public void itemBtnSelected() {
		switch(state) {
		// Cancelling a queued or running download removes the item from both preferences and both
		// in-memory lists before deleting the partial file and calling checkStartRecord.
		case STATE_WAITING_FOR_DOWNLOAD:
		case STATE_DOWNLOADING:
			FNSet.edit.putString("DownloadList", FNSet.downloadListWithout(name));
			FNSet.edit.remove("transfer_" + name);
			FNSet.edit.commit();
			FNSet.list_transferitem.remove(name);
	    	TransferView.list.remove(name);
	    	if(TransferView.transferview.get(0) != null)
	    		TransferView.transferview.get(0).sendHandlerMessage(0, null);
	    	
	    	FNSet.clearDownloadFile(path_device, true);
			FNSet.checkStartRecord();
			break;
		case STATE_DOWNLOADED:
			// Only mp4 and jpg names open a viewer; a downloaded file of any other type does
			// nothing here.
			if(name.toLowerCase().contains("mp4")) {
				if(new File(path_phone).exists()) {
					View layout_view = new VideoPlayView(cont, name, path_phone).getView();
					MainListUtils.layout_list.add(new Object[] {"VideoPlayView", layout_view});
		        	MainListActivity.wla.setContentView(layout_view);
				}
				else {// not exist
					setState(TransferItem.STATE_NOT_EXIST);
					if(TransferView.transferview != null && TransferView.transferview.get(0) != null) {
						Bundle b = new Bundle();
						b.putBoolean("notExist", true);
						b.putString("name", name);
						TransferView.transferview.get(0).sendHandlerMessage(3, b);
					}
				}
			}
			else if(name.toLowerCase().contains("jpg")) {
				if(new File(path_phone).exists()) {
					View layout_view = new PhotoPlayView(cont, name, path_phone).getView();
					MainListUtils.layout_list.add(new Object[] {"PhotoPlayView", layout_view});
		        	MainListActivity.wla.setContentView(layout_view);
				}
				else {// not exist
					setState(TransferItem.STATE_NOT_EXIST);
					if(TransferView.transferview != null && TransferView.transferview.get(0) != null) {
						Bundle b = new Bundle();
						b.putBoolean("notExist", true);
						b.putString("name", name);
						TransferView.transferview.get(0).sendHandlerMessage(3, b);
					}
				}
			}
			break;
		// A retry only starts when FNSet.state_now is 1; otherwise the item stays incomplete.
		// Event files pass 3 to downloadFile and all others pass 4.
		case STATE_DOWNLOAD_INCOMPLETE:
			// retry the download
			if(FNSet.state_now == 1) {
				File file = new File(path_phone);
				if(type == TransferItem.TYPE_EVENT)
					FNSet.remoteCamera.downloadFile(null, file, path_device, false, 3, true);
				else
					FNSet.remoteCamera.downloadFile(null, file, path_device, false, 4, true);
				retryCount = 0;
				setState(STATE_WAITING_FOR_DOWNLOAD);
			}
			break;
		// Removing a queued, running or not-logged-in upload; if it is the upload in progress, the
		// upload service is stopped and the transfer check is started again so the next item can
		// go.
		case STATE_WAITING_FOR_UPLOAD:
		case STATE_UPLOADING:
		case STATE_NOT_LOGIN:
			FNSet.edit.putString("DownloadList", FNSet.downloadListWithout(name));
			FNSet.edit.remove("transfer_" + name);
			FNSet.edit.commit();
			FNSet.list_transferitem.remove(name);
	    	TransferView.list.remove(name);
	    	if(TransferView.transferview.get(0) != null)
	    		TransferView.transferview.get(0).sendHandlerMessage(0, null);
	    	
	    	if(FNSet.name_upload != null && FNSet.name_upload.equals(name)) {
		    	cont.stopService(new Intent(cont, YoutubeUpload.class));
		    	FNSet.name_upload = null;
	    		FNSet.startCheckTransfer(cont, false);
	    	}
			break;
		// Requeues the upload and starts the transfer check; setState has already cleared
		// name_upload when the item became incomplete.
		case STATE_UPLOAD_INCOMPLETE:
			setState(STATE_WAITING_FOR_UPLOAD);
			FNSet.startCheckTransfer(cont, false);
			break;
		// Drops the item from storage and lists; the local file was already deleted when setState
		// moved it to STATE_NOT_EXIST.
		case STATE_NOT_EXIST:
			FNSet.edit.putString("DownloadList", FNSet.downloadListWithout(name));
			FNSet.edit.remove("transfer_" + name);
			FNSet.edit.commit();
			FNSet.list_transferitem.remove(name);
			TransferView.list.remove(name);
	    	if(TransferView.transferview.get(0) != null)
	    		TransferView.transferview.get(0).sendHandlerMessage(0, null);
			break;
		}
		
		// After any removal that empties the list, both the folder list view and the transfer view
		// are told to refresh.
		if(FNSet.list_transferitem.size() == 0) {
			if(FolderListView.folderlistview.get(0) != null)
				FolderListView.folderlistview.get(0).sendHandlerMessage(0, null);
			if(TransferView.transferview.get(0) != null)
				TransferView.transferview.get(0).sendHandlerMessage(2, null);
		}
	}
	
	/**
	 * Row tap as opposed to the row button: it only opens downloaded mp4 or jpg files, or marks
	 * them STATE_NOT_EXIST if the phone copy is gone.
	 */
	public void itemSelected() {
		if(state == STATE_DOWNLOADED) {
			if(name.toLowerCase().contains("mp4")) {
				if(new File(path_phone).exists()) {
					View layout_view = new VideoPlayView(cont, name, path_phone).getView();
					MainListUtils.layout_list.add(new Object[] {"VideoPlayView", layout_view});
		        	MainListActivity.wla.setContentView(layout_view);
				}
				else {// not exist
					setState(TransferItem.STATE_NOT_EXIST);
					if(TransferView.transferview != null && TransferView.transferview.get(0) != null) {
						Bundle b = new Bundle();
						b.putBoolean("notExist", true);
						b.putString("name", name);
						TransferView.transferview.get(0).sendHandlerMessage(3, b);
					}
				}
			}
			else if(name.toLowerCase().contains("jpg")) {
				if(new File(path_phone).exists()) {
					View layout_view = new PhotoPlayView(cont, name, path_phone).getView();
					MainListUtils.layout_list.add(new Object[] {"PhotoPlayView", layout_view});
		        	MainListActivity.wla.setContentView(layout_view);
				}
				else {// not exist
					setState(TransferItem.STATE_NOT_EXIST);
					if(TransferView.transferview != null && TransferView.transferview.get(0) != null) {
						Bundle b = new Bundle();
						b.putBoolean("notExist", true);
						b.putString("name", name);
						TransferView.transferview.get(0).sendHandlerMessage(3, b);
					}
				}
			}
		}
	}
	
	/**
	 * Every STATE_* case writes the full record with the new state; a value outside them is kept
	 * in memory but not written. Whatever the value, progress and size are reset and both views
	 * are notified.
	 */
	public void setState(int ste) {
		state = ste;
		switch(state) {
		case STATE_WAITING_FOR_DOWNLOAD:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			break;
		case STATE_DOWNLOADING:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			break;
		case STATE_DOWNLOADED:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			break;
		case STATE_DOWNLOAD_INCOMPLETE:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			// An incomplete download's local file is deleted, so a retry starts from an empty
			// file.
			delFile(path_phone);
			break;
		case STATE_WAITING_FOR_UPLOAD:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			break;
		case STATE_UPLOADING:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			break;
		case STATE_UPLOADED:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			// Clears the current upload name so another upload can start; STATE_UPLOAD_INCOMPLETE
			// does the same.
			FNSet.name_upload = null;
			break;
		case STATE_UPLOAD_INCOMPLETE:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			FNSet.name_upload = null;
			break;
		case STATE_NOT_LOGIN:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			// Starts the transfer check again so the queue moves past the item that could not
			// upload.
			FNSet.startCheckTransfer(cont, false);
			break;
		case STATE_NOT_EXIST:
			FNSet.edit.putString("transfer_" + name,
					date + "　" + path_device + "　" + path_phone + "　" + state + "　" + upload + "　" + duration).commit();
			
			delFile(path_phone);
			break;
		}
		// Reset on every state change, so progress shown for a new phase starts from zero.
		progress = 0;
		sizeNow = 0;
		// The item name goes in the bundle so the view can find which row to redraw.
		if(TransferView.transferview.get(0) != null) {
			Bundle b = new Bundle();
			b.putString("name", name);
			TransferView.transferview.get(0).sendHandlerMessage(4, b);
		}
		FNSet.sendHandlerMessage(5);
	}
	
	/**
	 * Returns whatever FNSet.deleteLocalFile reports; both callers ignore it.
	 */
	private boolean delFile(String pathFile) {
		return FNSet.deleteLocalFile(pathFile);
	}
}
