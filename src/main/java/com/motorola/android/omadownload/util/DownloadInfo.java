package com.motorola.android.omadownload.util;

/**
 * One row of the Downloads table, as the OMA download threads read and update it. mStatus and
 * mControl are also set from the row's content observer while a transfer runs.
 */
public class DownloadInfo {
	public long mId;
	public String mUri;
	public String mHint;
	public String mFileName;
	public String mMimeType;
	public int mDestination;
	public volatile int mControl;
	public volatile int mStatus;
	public int mNumFailed;
	public int mRedirectCount;
	public String mPackage;
	public String mClass;
	public String mExtras;
	public String mCookies;
	public String mUserAgent;
	public String mReferer;
	public int mTotalBytes;
	public int mCurrentBytes;

	/**
	 * Arguments in the order of the Downloads columns that getDownloadInfoFromDB reads.
	 */
	public DownloadInfo(long id, String uri, boolean noIntegrity, String hint, String fileName,
			String mimeType, int destination, int visibility, int control, int status,
			int numFailed, int retryAfter, int redirectCount, long lastMod, String pkg,
			String clazz, String extras, String cookies, String userAgent, String referer,
			int totalBytes, int currentBytes, String eTag, boolean mediaScanned) {
		mId = id;
		mUri = uri;
		mHint = hint;
		mFileName = fileName;
		mMimeType = mimeType;
		mDestination = destination;
		mControl = control;
		mStatus = status;
		mNumFailed = numFailed;
		mRedirectCount = redirectCount;
		mPackage = pkg;
		mClass = clazz;
		mExtras = extras;
		mCookies = cookies;
		mUserAgent = userAgent;
		mReferer = referer;
		mTotalBytes = totalBytes;
		mCurrentBytes = currentBytes;
	}
}
