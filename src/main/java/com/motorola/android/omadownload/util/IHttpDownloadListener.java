package com.motorola.android.omadownload.util;

/**
 * Callbacks for one HTTP download, in order: headers, progress, then completion.
 */
public interface IHttpDownloadListener {
	
	public void headersReceived(String tempFileName, String encoding, String contentType,String contentDisp);
	public void downloadOngoing(int downloadedBytes);
	public void downloadCompleted(int state, boolean isDD, int ddErrCode, int httpCode, boolean isAggFlag,	String filePath, String url, String method, int totalDownloads, String part2);
	
}
