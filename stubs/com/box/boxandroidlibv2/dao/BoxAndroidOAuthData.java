// Stand-in for the Box Android SDK's OAuth data: no token, only the signed-in account and where its store lies.
package com.box.boxandroidlibv2.dao;

import android.os.Parcel;
import android.os.Parcelable;

public class BoxAndroidOAuthData implements Parcelable {
	public String login;
	public String store;

	public BoxAndroidOAuthData() {
	}

	public BoxAndroidOAuthData(String login, String store) {
		this.login = login;
		this.store = store;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(login);
		dest.writeString(store);
	}

	public static final Creator<BoxAndroidOAuthData> CREATOR = new Creator<BoxAndroidOAuthData>() {
		@Override
		public BoxAndroidOAuthData createFromParcel(Parcel source) {
			return new BoxAndroidOAuthData(source.readString(), source.readString());
		}

		@Override
		public BoxAndroidOAuthData[] newArray(int size) {
			return new BoxAndroidOAuthData[size];
		}
	};
}
