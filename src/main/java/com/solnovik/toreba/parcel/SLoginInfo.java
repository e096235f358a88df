/*
 * Carries the four counters of a LoginInfo through a Parcel as plain ints.
 */
package com.solnovik.toreba.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import asa.server.crane.android.CraneLoginInterface;

/**
 * The numbers of a crane login (ITorebaService.getLoginInfo). The remote service in the LoginInfo
 * stays in the service process; the copy a client reads has none.
 */
public class SLoginInfo implements Parcelable
{
	private final CraneLoginInterface.LoginInfo loginInfo;

	public SLoginInfo(CraneLoginInterface.LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	public CraneLoginInterface.LoginInfo getLoginInfo() {
		return loginInfo;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// The order userCoin, presentNum, stmOffset, cameraEnable must match createFromParcel
		// below, since a Parcel holds values by position only; swapping two lines would swap their
		// values.
		dest.writeInt(loginInfo.userCoin);
		dest.writeInt(loginInfo.presentNum);
		dest.writeInt(loginInfo.stmOffset);
		dest.writeInt(loginInfo.cameraEnable);
	}

	public static final Parcelable.Creator<SLoginInfo> CREATOR = new Parcelable.Creator<SLoginInfo>() {
		public SLoginInfo createFromParcel(Parcel source) {
			// The copy is built with a null service, so getService on it returns null until
			// setService is called.
			CraneLoginInterface.LoginInfo info = new CraneLoginInterface.LoginInfo(null);
			info.userCoin = source.readInt();
			info.presentNum = source.readInt();
			info.stmOffset = source.readInt();
			info.cameraEnable = source.readInt();
			return new SLoginInfo(info);
		}

		public SLoginInfo[] newArray(int size) {
			return new SLoginInfo[size];
		}
	};
}
