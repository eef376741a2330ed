/*
 * Carries one file or folder across processes. writeToParcel() writes the fields in a fixed order,
 * and the private constructor, reached through CREATOR, reads them back in that same order, so a
 * field added to one must be added at the same place in the other.
 */
package com.privenex.filemanager.webstorage.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One file or folder as the service hands it to the file manager.
 */
public class FileInfoParcel implements Parcelable {

	public String id;
	public String name;
	public String path;
	public long size;
	public long modifiedTime;
	public boolean isFolder;
	/**
	 * The link that downloads the file's content.
	 */
	public String contentSource;

	public FileInfoParcel() {
	}

	private FileInfoParcel(Parcel in) {
		id = in.readString();
		name = in.readString();
		path = in.readString();
		size = in.readLong();
		modifiedTime = in.readLong();
		isFolder = in.readInt() != 0;
		contentSource = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(path);
		dest.writeLong(size);
		dest.writeLong(modifiedTime);
		// isFolder travels as 1 or 0, and the reader takes any nonzero int as true.
		dest.writeInt(isFolder ? 1 : 0);
		dest.writeString(contentSource);
	}

	public static final Parcelable.Creator<FileInfoParcel> CREATOR = new Parcelable.Creator<FileInfoParcel>() {
		public FileInfoParcel createFromParcel(Parcel in) {
			return new FileInfoParcel(in);
		}

		public FileInfoParcel[] newArray(int size) {
			return new FileInfoParcel[size];
		}
	};
}
