/*
 * Wraps a TBServiceData as a Parcelable that travels as one serialized value, so the reader gets
 * its own copy rather than the sender's object.
 */
package com.solnovik.toreba.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.solnovik.toreba.data.TBServiceData;

/**
 * A TBServiceData that can cross a binder (ITorebaService.setServiceData/getServiceData).
 */
public class SServiceData implements Parcelable
{
	private final TBServiceData data;

	public SServiceData(TBServiceData data) {
		this.data = data;
	}

	public TBServiceData getData() {
		return data;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(data);
	}

	public static final Parcelable.Creator<SServiceData> CREATOR = new Parcelable.Creator<SServiceData>() {
		public SServiceData createFromParcel(Parcel source) {
			// The cast relies on the writer having put a TBServiceData, the only thing
			// writeToParcel writes.
			return new SServiceData((TBServiceData)source.readSerializable());
		}

		public SServiceData[] newArray(int size) {
			return new SServiceData[size];
		}
	};
}
