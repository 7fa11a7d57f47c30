/*
 * Holds one media entry (url, mime type, hash and an optional poster url) and lets it cross
 * Android component boundaries as a Parcelable.
 */
package com.mivavan.richeditor;

import android.os.Parcel;
import android.os.Parcelable;

public class MediaData implements Parcelable {
	public String mMimetype;
	public String mHash;
	public String mUrl;
	public String mPosterUrl;

	public MediaData() {
	}

	

	@Override
	public String toString() {
		return "MediaData [mMimetype=" + mMimetype + ", mHash=" + mHash
				+ ", mUrl=" + mUrl + "]";
	}



	/**
	 * Leaves mPosterUrl null; only the parcel constructor sets it.
	 */
	public MediaData(String url, String mimeType, String hash) {
		super();
		this.mMimetype = mimeType;
		this.mUrl = url;
		this.mHash = hash;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flag) {
		out.writeString(mUrl);
		out.writeString(mHash);
		out.writeString(mMimetype);
		out.writeString(mPosterUrl);
	}

	public MediaData(Parcel in) {
		mUrl = in.readString();
		mHash = in.readString();
		mMimetype = in.readString();
		mPosterUrl = in.readString();
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public MediaData createFromParcel(Parcel in) {
			return new MediaData(in);
		}

		public MediaData[] newArray(int size) {
			return new MediaData[size];
		}
	};

}
