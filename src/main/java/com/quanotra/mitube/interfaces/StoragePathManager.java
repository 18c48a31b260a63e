/*
 * Finds usable storage locations by reading the kernel mount table and records the total size of
 * each, behind a lazily created singleton. refreshPathList rebuilds everything when external
 * storage is mounted or unmounted. It derives a root prefix from the default external directory
 * and keeps mount points that pass the device, directory, file system and rw checks. It then adds
 * the default path, maps other mounts onto the app's own files directory and measures them. The
 * resulting size map backs every lookup, and a refresh ends by telling FNSet.fileControl and the
 * registered listener.
 */
package com.quanotra.mitube.interfaces;

import android.content.Context;
import android.os.Environment;

import com.quanotra.mitube.data.SettingsUtil;
import com.quanotra.mitube.zenlavik.FNSet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class StoragePathManager {

	/**
	 * Matched by exact equality against a mount line's first column.
	 */
	private final String[] AVOIDED_DEVICES = { "rootfs", "tmpfs", "dvpts", "proc", "sysfs", "none" };
	private static final String DEFAULT_ANDROID_STORAGE_PATH1 = "/storage/emulated/0";
	private static final String DEFAULT_ANDROID_STORAGE_PATH2 = "/storage/emulated/legacy";

	/**
	 * Matched as substrings anywhere in a mount point, so any path containing "obb" or "asec" is
	 * skipped.
	 */
	private final String[] AVOIDED_DIRECTORIES = { "obb", "asec" };
	private final String[] DISALLOWED_FILE_SYSTEMS = { "tmpfs", "rootfs", "romfs", "devpts", "sysfs", "proc", "cgroup", "debugfs" };

	private Context mContext = null;

	private List<String> mStoragePaths = null;
	private HashMap<String, Long> mStorageSizeList = null;
	
	private static StoragePathManager mStoragePathManager = null;
	private String mDefaultStoragePath = null;
	private String mRootPath = null;
	
	private OnStorageMountChangedListener mOnStorageMountChangedListener = null;
	private static final String MOUNT_LIST_PATH = "/proc/mounts";
	private static final String FLAG_READ_WRITE = "rw";
	
	public interface OnStorageMountChangedListener {
		public void onChanged();
	}

	private StoragePathManager(Context context) {
		mContext = context;
		mStorageSizeList = new HashMap<String, Long>();
		refreshPathList();
	}
	public void setOnStorageMountChangedListener(OnStorageMountChangedListener listener)
	{
		mOnStorageMountChangedListener = listener;
	}
	/**
	 * The context from the first call is kept; contexts passed on later calls are ignored.
	 */
	public static StoragePathManager getInstance(Context context) {
		if(mStoragePathManager == null)
			mStoragePathManager = new StoragePathManager(context);

		return mStoragePathManager;
	}

	public String getDefaultStoragePath() {
		return mDefaultStoragePath;
	}

	/**
	 * Returns null, after a refresh, as soon as any recorded path no longer exists, so callers
	 * must then ask again. Returning at once matters because refreshPathList clears the very map
	 * this loop is iterating.
	 */
	public HashMap<String, Long> getStorageSizeList() {
		
		Set<String> pathList = mStorageSizeList.keySet();
		Iterator<String> iter = pathList.iterator();
		while (iter.hasNext())
		{
			String absolutePath = iter.next();
			File file = new File(absolutePath);
			if(file.exists() == false)
			{
				refreshPathList();
				return null;
			}
			
		}
		return mStorageSizeList;
	}

	public void refreshPathList()
	{
		String state = Environment.getExternalStorageState();
		// Other storage states leave the previous lists and default path as they were.
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_UNMOUNTED.equals(state))
		{
			if (mStoragePaths != null)
				mStoragePaths.clear();
	
			if (mStorageSizeList != null)
				mStorageSizeList.clear();
	
			mDefaultStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Needs mDefaultStoragePath set first, since the root prefix is cut from it.
			mRootPath = getRootPath();
	
			initStoragePathList();
			initStorageSizeList();
	
			if (FNSet.fileControl != null) {
				FNSet.fileControl.refreshFilePath();
			}
			if (mOnStorageMountChangedListener != null)
				mOnStorageMountChangedListener.onChanged();
		}
	}

	/**
	 * Keeps the first path with strictly greater size, so ties go to HashMap iteration order;
	 * returns null only for an empty map, because stored sizes are always positive.
	 */
	public String getLargestSpacePath() {
		long largestSize = 0;
		String largestSizePath = null;

		Iterator<String> iter = mStorageSizeList.keySet().iterator();
		while (iter.hasNext()) {
			String key = iter.next();
			if (mStorageSizeList.get(key) > largestSize) {
				largestSize = mStorageSizeList.get(key);
				largestSizePath = key;
			}
		}

		return largestSizePath;
	}

	public void savePath(String savePath) {
		SettingsUtil.setStoragePath(mContext, savePath);
	}

	public String getSavedPath() {
		String savePath = SettingsUtil.getStoragePath(mContext);

		// Verify the validity of storage
		if (savePath == null || !mStorageSizeList.containsKey(savePath)) {
			// A missing or no-longer-listed path falls back to the largest one and is saved; with
			// an empty map this saves and returns null.
			savePath = getLargestSpacePath();
			savePath(savePath);
		}

		return savePath;
	}

	public long getStorageSpace(String path) {
		Long space = mStorageSizeList != null ? mStorageSizeList.get(path) : null;
		return space != null ? space : -1;
	}

	/**
	 * Keeps the first path segment with its trailing separator: "/storage/emulated/0" has its
	 * second '/' at index 8, giving "/storage/"; a path with no second separator gives "/".
	 */
	private String getRootPath() {
		int rootIndex = mDefaultStoragePath.indexOf(File.separatorChar, 1);
		String rootPath = (rootIndex != -1) ? mDefaultStoragePath.substring(0, rootIndex + 1) : File.separator;

		return rootPath;
	}

	private void initStoragePathList() {
		mStoragePaths = new ArrayList<String>();

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(MOUNT_LIST_PATH));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Mount lines are space separated: device, mount point, file system type, then
				// comma separated options.
				StringTokenizer lineTokenizer = new StringTokenizer(line, " ");
				String device = lineTokenizer.nextToken();
				String path = lineTokenizer.nextToken();
				String fileSystemType = lineTokenizer.nextToken();
				String flags = lineTokenizer.nextToken();

				if (isAvailableStorage(device, path, fileSystemType, flags))
				{
					mStoragePaths.add(path);
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// The duplicate check compares raw mount points, so it has to run before
		// updatePathForPermission rewrites them.
		filterStoragePath();
		updatePathForPermission();
	}

	private boolean isAvailableStorage(String device, String path, String fileSystemType, String flags) {
		boolean ret = (!isArrayContained(AVOIDED_DEVICES, device) && !isPathContained(path, AVOIDED_DIRECTORIES) && path.startsWith(mRootPath)
				&& !isArrayContained(DISALLOWED_FILE_SYSTEMS, fileSystemType) && isStorageWritable(path, flags));
		return ret;
	}

	private boolean isArrayContained(String[] array, String value) {
		boolean contained = false;

		for (int i = 0; i < array.length; i++) {
			if (array[i].equals(value)) {
				contained = true;
				break;
			}
		}

		return contained;
	}

	private boolean isPathContained(String sourcePath, String[] pathArray) {
		boolean contained = false;

		for (int i = 0; i < pathArray.length; i++) {
			if (sourcePath.contains(pathArray[i])) {
				contained = true;
				break;
			}
		}

		return contained;
	}

	// Check whether the path is writable
	private boolean isStorageWritable(String path, String flags) {
		File file = new File(path);
		StringTokenizer flagsTokenizer = new StringTokenizer(flags, ",");

		// Needs execute (search) permission on the directory and an options field whose first
		// entry is exactly "rw": "rw,nosuid" passes, "ro,relatime" fails.
		boolean isWritable = (file.canExecute() && flagsTokenizer.hasMoreTokens() && flagsTokenizer.nextToken().equals(FLAG_READ_WRITE));
		return isWritable;
	}

	private void filterStoragePath() {
		// The default external directory is always listed, even when no mount line passed the
		// checks.
		if (!mStoragePaths.contains(mDefaultStoragePath)) {
			mStoragePaths.add(mDefaultStoragePath);
		}
		
		// /storage/emulated/0 and /storage/emulated/legacy are the same storage, so keep only one of them.
		if (mStoragePaths.contains(DEFAULT_ANDROID_STORAGE_PATH1) && mStoragePaths.contains(DEFAULT_ANDROID_STORAGE_PATH2)) {
			mStoragePaths.remove(DEFAULT_ANDROID_STORAGE_PATH2);
		}		
	}

	private void updatePathForPermission() {
		// Each non-default mount is swapped into the app files path: with that path at
		// "/storage/emulated/0/Android/data/app/files", a mount "/storage/sdcard1" becomes
		// "/storage/sdcard1/Android/data/app/files". If getExternalFilesDir returns null the raw
		// mount points stay.
		File file = mContext.getExternalFilesDir(null);
		if (file != null) {
			String appStoragePath = file.getAbsolutePath();
			for (int i = 0; i < mStoragePaths.size(); i++) {
				String storagePath = mStoragePaths.get(i);
				if (!storagePath.equals(mDefaultStoragePath)) {
					String newPath = appStoragePath.replace(mDefaultStoragePath, storagePath);
					mStoragePaths.set(i, newPath);
				}
			}
		}
	}

	private void initStorageSizeList() {
		mStorageSizeList.clear();
		for (String path : mStoragePaths) {
			File file = new File(path);
			long size = file.getTotalSpace();
			// Only existing paths with positive total space become keys, so the map can hold fewer
			// paths than mStoragePaths.
			if (file.exists() && size > 0) {
				mStorageSizeList.put(path, size);
			}
		}
	}
}
