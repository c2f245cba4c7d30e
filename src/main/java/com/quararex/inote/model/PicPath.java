package com.quararex.inote.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A photo file and the rotation, in degrees, it is shown with. Callers pass lists of it both as
 * parcelable and as serializable extras, so it is both.
 */
public class PicPath implements Parcelable, Serializable {
	private static final long serialVersionUID = 1L;

	private final String path;
	private final int degree;

	public PicPath(String path, int degree) {
		this.path = path;
		this.degree = degree;
	}

	public String getPath() {
		return path;
	}

	public int getDegree() {
		return degree;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeInt(degree);
	}

	public static final Parcelable.Creator<PicPath> CREATOR = new Parcelable.Creator<PicPath>() {
		@Override
		public PicPath createFromParcel(Parcel in) {
			return new PicPath(in.readString(), in.readInt());
		}

		@Override
		public PicPath[] newArray(int size) {
			return new PicPath[size];
		}
	};
}
