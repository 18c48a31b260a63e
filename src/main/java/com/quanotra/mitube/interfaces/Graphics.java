package com.quanotra.mitube.interfaces;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

public class Graphics {
	private static final int MAX_UPLOAD_SIDE = 1280;
	private static final int MAX_PREVIEW_SIDE = 800;

	private static int sampleSize(String path, int maxSide) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, bounds);
		int sample = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide)
			sample *= 2;
		return sample;
	}

	private static Bitmap decode(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize(path, maxSide);
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Writes a JPEG copy of the photo, at most MAX_UPLOAD_SIDE pixels a side, into the cache
	 * folder and returns its path, or "" when the photo cannot be read or written.
	 */
	public static String compressUploadImage(String path) {
		Bitmap bitmap = decode(path, MAX_UPLOAD_SIDE);
		if (bitmap == null)
			return "";
		Public.initCacheFolder();
		File out = new File(Environment.getExternalStorageDirectory() + "/mivue_cache/", "temp_upload.jpg");
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(out);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos))
				return "";
			return out.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			bitmap.recycle();
			try {
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * A preview of the photo at most MAX_PREVIEW_SIDE pixels a side, or null.
	 */
	public static Bitmap readBitmapFromSD(String path) {
		if (!Public.isFileExist(path))
			return null;
		return decode(path, MAX_PREVIEW_SIDE);
	}
}
