/*
 * Downloads a row's URI over HTTP on the caller's thread. The client is set up with the row's user
 * agent, cookies, referer and the configured proxy. Only a 200 answer creates a save file, and the
 * body is then copied to it in 4096-byte chunks while isStopped stays false. The outcome is
 * reduced to a Downloads status plus a separate OMA status code, and any save file is removed
 * unless the status is success. Both codes then go to downloadCompleted.
 */
package com.motorola.android.omadownload.util;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.provider.Downloads;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * One HTTP GET of a Downloads row's URI into the file that Helpers.generateSaveFile gives for the
 * row's hint. The listener hears, in order: headersReceived, downloadOngoing as data comes, and
 * downloadCompleted once. The transfer stops when info.mStatus turns STATUS_CANCELED or
 * info.mControl CONTROL_PAUSED; a transfer that does not succeed leaves no file behind.
 */
public class HttpDownload {
	private static final String TAG = "HttpDownload";

	private Context mContext;
	private DownloadInfo mInfo;
	private IHttpDownloadListener mListener;

	public HttpDownload(Context context, DownloadInfo info, IHttpDownloadListener listener) {
		mContext = context;
		mInfo = info;
		mListener = listener;
	}

	/**
	 * Runs the transfer on the caller's thread and returns when it has ended.
	 */
	public void run() {
		// These defaults stand unless a branch below replaces them.
		int status = Downloads.Impl.STATUS_UNKNOWN_ERROR;
		int omaStatus = 954;
		String fileName = null;
		String mimeType = null;
		String fullMimeType = null;
		int bytesSoFar = 0;
		AndroidHttpClient client = null;

		try {
			client = AndroidHttpClient.newInstance(
					mInfo.mUserAgent != null ? mInfo.mUserAgent : "AndroidDownloadManager");
			OMADownloadUtil.setProxy(client, mContext);
			HttpGet request = new HttpGet(mInfo.mUri);
			if (mInfo.mCookies != null) {
				request.addHeader("Cookie", mInfo.mCookies);
			}
			if (mInfo.mReferer != null) {
				request.addHeader("Referer", mInfo.mReferer);
			}
			Log.d(TAG, "GET " + mInfo.mUri);
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			// Any code other than 200 becomes the status itself. No file is made and omaStatus
			// stays 954.
			if (code != HttpStatus.SC_OK) {
				Log.d(TAG, "server answered " + code);
				status = code;
			} else {
				fullMimeType = headerValue(response, "Content-Type");
				if (fullMimeType != null) {
					// Parameters after ";" are dropped, so "text/plain; charset=utf-8" gives
					// "text/plain", while fullMimeType keeps the whole header.
					mimeType = fullMimeType.split(";")[0].trim();
				}
				String disposition = headerValue(response, "Content-Disposition");
				String length = headerValue(response, "Content-Length");

				DownloadFileInfo file = Helpers.generateSaveFile(mContext, mInfo.mUri,
						mInfo.mHint, disposition, headerValue(response, "Content-Location"),
						mimeType, mInfo.mDestination,
						length != null ? Integer.parseInt(length) : 0);
				// No file could be made: generateSaveFile's status is kept and omaStatus becomes
				// 901.
				if (file.mFileName == null) {
					status = file.mStatus;
					omaStatus = 901;
				} else {
					fileName = file.mFileName;
					try {
						mListener.headersReceived(fileName, disposition, mimeType, length);
						InputStream in = response.getEntity().getContent();
						byte[] buffer = new byte[4096];
						int count;
						// isStopped is checked before each read, so a cancel or pause set from
						// another thread ends the copy after the current chunk at most. bytesSoFar
						// counts only bytes already written.
						while (!isStopped() && (count = in.read(buffer)) != -1) {
							file.mStream.write(buffer, 0, count);
							bytesSoFar += count;
							mListener.downloadOngoing(bytesSoFar);
						}
					} finally {
						// The stream is closed even if a read or write throws, before the file may
						// be deleted below.
						file.mStream.close();
					}

					// The copy ended either by a stop or by end of stream. When both a cancel and
					// a pause are set, cancel wins.
					if (mInfo.mStatus == Downloads.Impl.STATUS_CANCELED) {
						status = Downloads.Impl.STATUS_CANCELED;
						omaStatus = 902;
					} else if (mInfo.mControl == Downloads.Impl.CONTROL_PAUSED) {
						status = Downloads.Impl.STATUS_PAUSED_BY_APP;
						omaStatus = 902;
					} else {
						status = Downloads.Impl.STATUS_SUCCESS;
						omaStatus = 900;
					}
				}
			}
		} catch (IOException e) {
			Log.d(TAG, "connection lost: " + e.getMessage());
			// Covers failures in execute and in reading or writing the body.
			status = Downloads.Impl.STATUS_HTTP_DATA_ERROR;
			omaStatus = 903;
		} catch (Exception e) {
			Log.d(TAG, "download failed: " + e);
			status = Downloads.Impl.STATUS_UNKNOWN_ERROR;
			omaStatus = 954;
		} finally {
			if (client != null) {
				client.close();
			}
		}

		// Any status other than success deletes the partial file, including a pause, so the
		// listener then gets a null name.
		if (status != Downloads.Impl.STATUS_SUCCESS && fileName != null) {
			new File(fileName).delete();
			fileName = null;
		}
		Log.d(TAG, "download ended, status=" + status + ", oma status=" + omaStatus);
		// This call is reached after every caught exception as well as on success, with bytesSoFar
		// > 0 telling whether any data arrived.
		mListener.downloadCompleted(status, false, 0, mInfo.mRedirectCount, bytesSoFar > 0,
				fileName, null, mimeType, omaStatus, fullMimeType);
	}

	private boolean isStopped() {
		// Reads the volatile fields that the row's observer sets while the transfer runs.
		return mInfo.mStatus == Downloads.Impl.STATUS_CANCELED
				|| mInfo.mControl == Downloads.Impl.CONTROL_PAUSED;
	}

	private static String headerValue(HttpResponse response, String name) {
		Header header = response.getFirstHeader(name);
		return header != null ? header.getValue() : null;
	}
}
