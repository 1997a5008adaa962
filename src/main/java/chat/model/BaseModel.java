/*
 * Holds profile fields shared by subclasses and copies them to and from an Android Parcel. The
 * five string fields start as empty strings and status and points start at zero, so a fresh object
 * writes no null strings.
 */
package chat.model;

import android.os.Parcel;

public abstract class BaseModel {
	
    protected BaseModel() {
    	
    }
	private int gender;

	private String name = "";
	protected String image = "";
	protected String country="";
	private String tag="";
	protected int status = 0;
	private int level;

	private int version;
	public long points=0L;
	protected long lastSeen;
	private String note="";

	/**
	 * Reads fields in exactly the order writeBaseToParcel writes them. Changing one method without
	 * the other shifts every later value.
	 */
	protected void readFromParcel(Parcel in) {
		name = in.readString();
		image = in.readString();
		gender = in.readInt();
		country = in.readString();
		version = in.readInt();
		level = in.readInt();
		lastSeen = in.readLong();
		status = in.readInt();
		points = in.readLong();
		note = in.readString();
		tag = in.readString();
	}

	/**
	 * Writes eleven values in a fixed order. Any fields a subclass adds must come after these,
	 * both when writing and when reading.
	 */
	protected void writeBaseToParcel(Parcel out) {
		out.writeString(name);
		out.writeString(image);
		out.writeInt(gender);
		out.writeString(country);
		out.writeInt(version);
		out.writeInt(level);
		out.writeLong(lastSeen);
		out.writeInt(status);
		out.writeLong(points);
		out.writeString(note);
		out.writeString(tag);
	}
	
	
}
