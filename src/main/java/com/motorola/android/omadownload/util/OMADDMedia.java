/*
 * Carries the fields of one download descriptor's media entry as strings and moves them between
 * components as a Parcelable. The public constructor sets every string field to "" and state to -1
 * but leaves types null. The parser relies on those empty strings to tell which fields it has not
 * yet filled. The parcel holds the eleven strings, then the types list joined into one string,
 * then state, and the parcel constructor reads them back in that exact order.
 */
package com.motorola.android.omadownload.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

public class OMADDMedia implements Parcelable {
	
	public String objectURI;
	public String size;
	/**
	 * Stays null after the public constructor, and print() iterates it, so it must be set before
	 * print() is called.
	 */
	public ArrayList<String> types;
	public String installNotifyURI;
	public String name;
	public String DDVersion;
	public String vendor;
	public String description;
	public String nextURL;
	public String infoURL;
	public String iconURI;
	public String installParam;
	
	public int state;
	
	public OMADDMedia() {
		objectURI = "";
		size = "";
		installNotifyURI = "";
		name = "";
		DDVersion = "";
		vendor = "";
		description = "";
		nextURL = "";
		infoURL = "";
		iconURI = "";
		installParam = "";
		state = -1;
	}
	
	public void print() {
		Log.d("OMADDMedia", "objectURI is:" + objectURI);
		Log.d("OMADDMedia", "size is:" + size);
		for (int i = 0; i < types.size(); i++) {
			Log.d("OMADDMedia", "type is:" + types.get(i));
		}
		Log.d("OMADDMedia", "name is:" + name);
		Log.d("OMADDMedia", "DDVersion is:" + DDVersion);
		Log.d("OMADDMedia", "vendor is:" + vendor);
		Log.d("OMADDMedia", "description is:" + description);
		Log.d("OMADDMedia", "installNotifyURI is:" + installNotifyURI);
		Log.d("OMADDMedia", "nextURL is:" + nextURL);
		Log.d("OMADDMedia", "infoURL is:" + infoURL);
		Log.d("OMADDMedia", "iconURI is:" + iconURI);
		Log.d("OMADDMedia", "installParam is:" + installParam);
		Log.d("OMADDMedia", "state is:" + state);		
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeString(objectURI);
		out.writeString(size);
		out.writeString(installNotifyURI);
		out.writeString(name);
		out.writeString(DDVersion);
		out.writeString(vendor);
		out.writeString(description);
		out.writeString(nextURL);
		out.writeString(infoURL);
		out.writeString(iconURI);
		out.writeString(installParam);
		// Joins the list with "\n", so ["a","b"] is written as "a\nb" and read back as ["a","b"].
		// A null or empty list is written as "", which reads back as null rather than as an empty
		// list.
		out.writeString(OMADownloadUtil.fromStringArrayList(types));
		out.writeInt(state);
	}

	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator<OMADDMedia> CREATOR = new Parcelable.Creator<OMADDMedia>() {
		public OMADDMedia createFromParcel(Parcel in) {
			return new OMADDMedia(in);
		}

		public OMADDMedia[] newArray(int size) {
			return new OMADDMedia[size];
		}

	};

	/**
	 * Reads must match the order in writeToParcel field for field; reordering either method
	 * scrambles the fields.
	 */
	private OMADDMedia(Parcel in) {
		objectURI = in.readString();
		size = in.readString();
		installNotifyURI = in.readString();
		name = in.readString();
		DDVersion = in.readString();
		vendor = in.readString();
		description = in.readString();
		nextURL = in.readString();
		infoURL = in.readString();
		iconURI = in.readString();
		installParam = in.readString();
		types = OMADownloadUtil.fromString(in.readString());
		state = in.readInt();
	}

}
