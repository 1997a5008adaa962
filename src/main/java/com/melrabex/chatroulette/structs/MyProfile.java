package com.melrabex.chatroulette.structs;

import android.os.Parcel;
import android.os.Parcelable;

import chat.model.BaseModel;

public class MyProfile extends BaseModel implements Parcelable {
	private int level2;
	
	public int getLevel() {
		return level2;
	}

	public void setLevel(int level) {
		this.level2 = level;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * The base fields are written first through writeBaseToParcel, then level2. The Parcel
	 * constructor reads them in the same order.
	 */
	public synchronized void writeToParcel(Parcel dest, int flags) {
		writeBaseToParcel(dest);
		dest.writeInt(level2);
	}

	public static final Parcelable.Creator<MyProfile> CREATOR = new Parcelable.Creator<MyProfile>() {
		public synchronized MyProfile createFromParcel(Parcel in) {
			return new MyProfile(in);
		}

		public synchronized MyProfile[] newArray(int size) {
			return new MyProfile[size];
		}
	};
	
	/**
	 * level2 must be read only after readFromParcel has consumed the base fields.
	 */
	private MyProfile(Parcel in){
		readFromParcel(in);
		level2 = in.readInt();
	}
}
