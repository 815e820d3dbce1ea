/*
 * Carries the preview, large and original URLs of a hub image. The @Expose fields are filled from
 * JSON, and the object travels between components as a Parcelable.
 */
package com.elbedor.android.lib.hub.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;

/** An image on the hub, in its sizes. */
public class HubImage implements Parcelable {

	public static final Parcelable.Creator<HubImage> CREATOR = new Parcelable.Creator<HubImage>() {
		@Override
		public HubImage createFromParcel(Parcel in) {
			// Reads the three strings in the same order that writeToParcel writes them; changing
			// one order without the other would swap the URLs.
			HubImage image = new HubImage();
			image.urlPreview = in.readString();
			image.urlLarge = in.readString();
			image.urlOriginal = in.readString();
			return image;
		}

		@Override
		public HubImage[] newArray(int size) {
			return new HubImage[size];
		}
	};

	@Expose
	String urlPreview;
	@Expose
	String urlLarge;
	@Expose
	String urlOriginal;

	public String getUrlPreview() {
		return urlPreview;
	}

	public String getUrlLarge() {
		return urlLarge;
	}

	public String getUrlOriginal() {
		return urlOriginal;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(urlPreview);
		out.writeString(urlLarge);
		out.writeString(urlOriginal);
	}
}
