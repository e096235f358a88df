/*
 * Pairs a product id with its price and currency code and parcels all three, so the list a client
 * sends can come back with prices filled in.
 */
package com.solnovik.toreba.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One in-app product a client asks BillingHelper about (ITorebaService.setPurchaseList); the
 * helper fills in its price and currency from the store.
 */
public class SPurchaseData implements Parcelable
{
	private final Product product;

	public SPurchaseData(String productID) {
		this.product = new Product(productID);
	}

	public Product getProduct() {
		return product;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		// Written as string, double, string; createFromParcel reads them back in that same order.
		dest.writeString(product.productID);
		dest.writeDouble(product.price);
		dest.writeString(product.priceCurrencyCode);
	}

	public static final Parcelable.Creator<SPurchaseData> CREATOR = new Parcelable.Creator<SPurchaseData>() {
		public SPurchaseData createFromParcel(Parcel source) {
			// The id goes through the constructor because productID is final; price and currency
			// are then set on the new Product directly.
			SPurchaseData data = new SPurchaseData(source.readString());
			data.product.price = source.readDouble();
			data.product.priceCurrencyCode = source.readString();
			return data;
		}

		public SPurchaseData[] newArray(int size) {
			return new SPurchaseData[size];
		}
	};

	/**
	 * Its constructor is package-private, so outside this package a Product comes only from an
	 * SPurchaseData; price stays 0.0 and the currency null until set.
	 */
	public static class Product
	{
		private final String productID;
		private double price;
		private String priceCurrencyCode;

		Product(String productID) {
			this.productID = productID;
		}

		public String getProductID() {
			return productID;
		}

		public double getPrice() {
			return price;
		}

		public void setPrice(double price) {
			this.price = price;
		}

		public String getPriceCurrencyCode() {
			return priceCurrencyCode;
		}

		public void setPriceCurrencyCode(String priceCurrencyCode) {
			this.priceCurrencyCode = priceCurrencyCode;
		}

		/**
		 * An unset product p1 prints as "p1 0.0 null".
		 */
		public String toString() {
			return productID + " " + price + " " + priceCurrencyCode;
		}
	}
}
