/*
 * Wraps an ItemData as a Parcelable by writing it as one serialized value, so an item list can be
 * handed across a binder and rebuilt as a separate object on the other side.
 */
package com.solnovik.toreba.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import ocg.database.data.ItemData;

/**
 * An ItemData that can cross a binder (CraneService.getPrizeList, PlayActivity.showPrizes).
 */
public class SItemData implements Parcelable
{
	private final ItemData itemData;

	public SItemData(ItemData itemData) {
		this.itemData = itemData;
	}

	public ItemData getItemData() {
		return itemData;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Needs ItemData to be Serializable at run time; the reader casts the result back.
		dest.writeSerializable(itemData);
	}

	public static final Parcelable.Creator<SItemData> CREATOR = new Parcelable.Creator<SItemData>() {
		public SItemData createFromParcel(Parcel source) {
			return new SItemData((ItemData)source.readSerializable());
		}

		public SItemData[] newArray(int size) {
			return new SItemData[size];
		}
	};
}
