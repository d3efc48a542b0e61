/*
 * Static helpers for the download flow. They keep a table of status-code messages and open a URL
 * in a viewer. They can check whether a MIME type has an activity or a Dispatch service to handle
 * it, and check free space on external storage. Others join and split string lists for parceling,
 * and apply a stored proxy setting to an HttpClient.
 */
package com.motorola.android.omadownload.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;

public class OMADownloadUtil {
	/**
	 * Keys are the decimal text of the status codes, so a lookup must use Integer.toString(code).
	 * For example, get("901") gives "Insufficient memory". The map is public and can be changed by
	 * any caller.
	 */
	public static HashMap<String, String> sMessage = 
		new HashMap<String, String>();
	
	static {		
		sMessage.put(Integer.toString(900), "Success");
		sMessage.put(Integer.toString(901), "Insufficient memory");
		sMessage.put(Integer.toString(902), "User Cancelled");
		sMessage.put(Integer.toString(903), "Loss of Service");
		sMessage.put(Integer.toString(905), "Attribute mismatch");		
		sMessage.put(Integer.toString(906), "Invalid descriptor");
		sMessage.put(Integer.toString(951), "Invalid DDVersion");
		sMessage.put(Integer.toString(952), "Device Aborted");
		sMessage.put(Integer.toString(953), "Non-Acceptable Content");
		sMessage.put(Integer.toString(954), "Loader Error");		
	}
	
	public static void launchBrowser(Context context, String sNextURL) {
		Log.d("OMADownloadUtil", "enter launchBrowser");
		if(sNextURL == null || sNextURL.length() == 0) {
			return;
		}
		Log.d("OMADownloadUtil", "Send intent to launch  Browser");
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(sNextURL));
		// The new-task flag is needed because the context passed in may not be an Activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
	
	/**
	 * The two DRM types are accepted outright. Any other type is supported only if some activity
	 * resolves a VIEW intent for a file: URI carrying that MIME type.
	 */
	public static boolean isSupportedType(Context context, String type) {
		if ("application/vnd.oma.drm.message".equalsIgnoreCase(type)) {
			return true;
		}
		if ("application/vnd.oma.drm.content".equalsIgnoreCase(type)) {
			return true;
		}
		
		Intent view = new Intent(Intent.ACTION_VIEW);
		PackageManager pm = context.getPackageManager();
		// An empty file: URI is used so that matching depends on the scheme and the MIME type
		// alone.
		view.setDataAndType(Uri.fromParts("file", "", null), type);
	
		List<ResolveInfo> list = pm.queryIntentActivities(view, PackageManager.MATCH_DEFAULT_ONLY);
		Log.v("OMADownloadUtil", "OMA Info: the list size is " + list.size());
		if (list.size() == 0) {
			Log.d("OMADownloadUtil", "OMA Info: no handler found for type " + type);
			return false;
		}
		return true;
	}
	
	public static boolean isSupportedOMADownloadType(Context context, String type) {
		Intent view = new Intent("com.motorola.android.omadownload.action.Dispatch");
		PackageManager pm = context.getPackageManager();
		view.setDataAndType(Uri.fromParts("file", "", null), type);
	
		// Mirrors isSupportedType, but looks for services that handle the Dispatch action instead
		// of activities.
		List<ResolveInfo> list = pm.queryIntentServices(view, 0);
		Log.v("OMADownloadUtil", "OMA Info: the list size is " + list.size());
		if (list.size() == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns true only when external storage is mounted, its download directory exists or can be
	 * created, and the space left after keeping 4 blocks in reserve is at least size. For example,
	 * 4096-byte blocks with 1000 available give 4096 × 996 = 4,079,616 bytes, so size "5000000"
	 * returns false.
	 */
	public static boolean isEnoughMemory(String size) {
		boolean ok = false;

		// Check for SD card availability
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File baseDir = Environment.getExternalStorageDirectory();
			String path = baseDir.getPath();
			File dir = new File(path + "/download");

			// mkdir() returns false when the directory already exists, so isDirectory() covers
			// that case.
			if (dir.mkdir() || dir.isDirectory()) {
				// get the stats for this ext storage
				StatFs stat = new StatFs(dir.getPath());

				Log.v("OMADownloadUtil", "OMA Info: the size is " + size);
				// remaining size in bytes
				long remaining = stat.getBlockSize()
						* (stat.getAvailableBlocks() - 4L);
				// This parse is not caught, so a size that is not a number throws to the caller
				// instead of returning false.
				long value = Long.parseLong(size);

				if (remaining < value) {
					Log.d("OMADownloadUtil", "OMA Info: no enough free space");
				} else {
					ok = true;
				}
			} else {
				Log.d("OMADownloadUtil",
						"OMA Info: can't create base directory " + dir.getPath());
			}
		} else {
			Log.d("OMADownloadUtil", "OMA info:  no external storage");
		}

		return ok;
	}
	
	// joins the entries with "\n" between them
	public static String fromStringArrayList(ArrayList<String> arr) {
		// Null and empty both give "", which fromString turns back into null.
		if (arr == null || arr.size() == 0) return "";
		StringBuffer sb = new StringBuffer("");
		int cnt = arr.size();
		
		for (int i = 0; i < cnt; i++) {
			if ((i + 1) < cnt) {
				sb.append(arr.get(i)).append("\n");
			} else {
				sb.append(arr.get(i));
			}
		}
		
		return sb.toString();
	}
	
	public static ArrayList<String> fromString(String val) {
		// Returns null for null or "" instead of an empty list. Trailing empty pieces are dropped
		// by split, so "a\n\nb\n" gives ["a","","b"].
		if (val == null || val.length() == 0) return null;
		
		String[] values = val.split("\n");
		// A string made only of newlines, such as "\n", splits into zero pieces and also returns
		// null.
		if (values == null || values.length == 0) return null;
		
		ArrayList<String> arr = new ArrayList<String>();
		for (int i = 0; i < values.length; i++) {
			arr.add(values[i]);
		}
		
		return arr;
	}
	
	/**
	 * Reads a "host:port" value under the "proxy" key in the private "omadownloadconfig"
	 * preferences and sets it as the client's default HTTP proxy. An absent key or the value
	 * "unknown" leaves the client unchanged. For example, "host:8080" gives host "host" and port
	 * 8080.
	 */
	public static void setProxy(HttpClient cli, Context cxt) {
		Log.d("OMADownloadUtil", "Enter set proxy");
		try {
			SharedPreferences prefs = cxt.getSharedPreferences("omadownloadconfig",
					Context.MODE_PRIVATE);

			if (prefs.contains("proxy")) {
				String proxy = prefs.getString("proxy", "unknown");
				if (proxy.equals("unknown"))
					return;

				String proxyhost;
				int port;
				// Splits at the first colon. A value with no colon makes substring throw, and a
				// non-numeric port makes parseInt throw. Both are caught below and only logged,
				// and the client is left without a proxy.
				int i = proxy.indexOf(":");
				proxyhost = proxy.substring(0, i);
				port = Integer.parseInt(proxy.substring(i + 1));

				Log.d("OMADownloadUtil", "proxy=" + proxy + ",proxyhost="
						+ proxyhost + ", port=" + port);

				HttpHost httpProxy = new HttpHost(proxyhost, port, "http");
				cli.getParams().setParameter(
						org.apache.http.conn.params.ConnRoutePNames.DEFAULT_PROXY,
						httpProxy);
			}
		} catch (Exception e) {
			Log.d("OMADownloadUtil", "exception during omadownload:"
					+ e.getMessage());
		}
	}
	
}
