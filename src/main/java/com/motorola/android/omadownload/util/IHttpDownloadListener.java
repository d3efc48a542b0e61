/*
 * Callbacks an HTTP download reports through: received headers, progress as a downloaded byte
 * count, and a final result carrying status, retry, redirect, data and MIME details.
 */
package com.motorola.android.omadownload.util;

public interface IHttpDownloadListener {
	
	public void headersReceived(String filename, String contentDisposition, String mimeType, String contentLength);
	public void downloadOngoing(int downloadedBytes);
	public void downloadCompleted(int finalStatus, boolean countRetry, int retryAfter, int redirectCount, boolean gotData, String filename, String newUri, String mimeType, int errCode, String fullMimeType);
	
}
