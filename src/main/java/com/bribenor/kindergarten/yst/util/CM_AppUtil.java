/*
 * Holds two static helpers: one rescales a bitmap to an exact size, and one creates a directory
 * under external storage.
 */
package com.bribenor.kindergarten.yst.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class CM_AppUtil
{
	/**
	 * The scale factors are target size divided by source size. For example, a 200x100 bitmap
	 * shrunk to 100x100 gives 0.5 and 1.0, so the aspect ratio is not kept.
	 */
	public static Bitmap ShrinkBitmap(Bitmap bit, float newWidth, float newHeight) {
		int width = bit.getWidth();
		int height = bit.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;

		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		Bitmap resizedBitmap = Bitmap.createBitmap(bit, 0, 0, width, height,
				matrix, true);

		return resizedBitmap;
	}

	/**
	 * Returns the absolute path with a trailing slash, or null when storage is not mounted, mkdirs
	 * fails, or an exception is caught.
	 */
	public static String createDir(String dir) {
		String result = null;

		Log.i("createDir", "createDir dir = " + dir);

		try {
			String status = Environment.getExternalStorageState();

			if (status.equals(Environment.MEDIA_MOUNTED)) {
				
				dir = Environment.getExternalStorageDirectory() + "/" + dir
						+ "/";

				{
					boolean isSuccessed = true;

					File destDir = new File(dir);
					if (!destDir.exists()) {
						isSuccessed = destDir.mkdirs();
					}

					if (isSuccessed) {
						result = dir;
					}
				}
			} else {
				Log.e("createDir", "external storage status error, status is " + status);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
