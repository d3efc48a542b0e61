/*
 * Plain mutable holder grouping a download's file name, its open output stream and a status code.
 */
package com.motorola.android.omadownload.util;

import java.io.FileOutputStream;

public class DownloadFileInfo {
	public String mFileName;
	public FileOutputStream mStream;
	public int mStatus;
	
	public DownloadFileInfo(String fileName, FileOutputStream stream, int status) {
		mFileName = fileName;
		mStream = stream;
		mStatus = status;
	}
}
