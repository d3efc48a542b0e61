package com.motorola.android.omadownload.util;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Downloads;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class Helpers {
	public static Random sRandom = new Random(SystemClock.uptimeMillis());

	/**
	 * Creates the file a download is saved to, in the download folder of the external storage
	 * (the folder that OMADownloadUtil.isEnoughMemory checks). The name is the last segment of
	 * the hint, a leading "." kept, else one guessed from the URL and the MIME type; a name that
	 * is taken gets "-1", "-2", ... before its extension. Where no file can be made, the name is
	 * null and the status Downloads.Impl.STATUS_FILE_ERROR.
	 */
	public static DownloadFileInfo generateSaveFile(Context context, String url, String hint,
			String contentDisposition, String contentLocation, String mimeType,
			int destination, int contentLength) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Log.d("Helpers", "no external storage");
			return new DownloadFileInfo(null, null, Downloads.Impl.STATUS_FILE_ERROR);
		}
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/download");

		String name = null;
		if (hint != null) {
			name = new File(hint).getName();
		}
		if (name == null || name.length() == 0) {
			name = URLUtil.guessFileName(url, contentDisposition, mimeType);
		}
		String prefix = name;
		String extension = "";
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex > 0) {
			prefix = name.substring(0, dotIndex);
			extension = name.substring(dotIndex);
		}

		try {
			dir.mkdirs();
			if (!dir.isDirectory()) {
				Log.d("Helpers", "can't create " + dir.getPath());
				return new DownloadFileInfo(null, null, Downloads.Impl.STATUS_FILE_ERROR);
			}
			File file = new File(dir, name);
			for (int sequence = 1; !file.createNewFile(); sequence++) {
				file = new File(dir, prefix + "-" + sequence + extension);
			}
			Log.d("Helpers", "save file is " + file.getPath());
			return new DownloadFileInfo(file.getPath(), new FileOutputStream(file), 0);
		} catch (IOException e) {
			Log.d("Helpers", "can't create the save file: " + e.getMessage());
			return new DownloadFileInfo(null, null, Downloads.Impl.STATUS_FILE_ERROR);
		}
	}
}
