/*
 * A chat message in a group, immutable except for its type, passed between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same field order,
 * with time first and type last.
 */
package com.melrabex.chatroulette.structs;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupMsg implements Parcelable {

    public int            type;
    public final String   content;
    public final String   senderName;
    public final String   senderId;
    public final long     msgId;
    public final long     time;

    /**
     * type is taken as a short and widened to int for storage and parcelling.
     */
    public GroupMsg(String content, String senderName, String senderId, long msgId, long time, short type) {
        super();
        this.content = content;
        this.senderName = senderName;
        this.senderId = senderId;
        this.msgId = msgId;
	this.time = time;
	this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public final static Parcelable.Creator<GroupMsg> CREATOR = new Parcelable.Creator<GroupMsg>() {

        @Override
        public GroupMsg createFromParcel(Parcel source) {
            return new GroupMsg(source);
        }

        @Override
        public GroupMsg[] newArray(int size) {
            return new GroupMsg[size];
        }
    };

    /**
     * This order differs from the declaration order; only agreement with the Parcel constructor
     * below matters.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(time);
        dest.writeLong(msgId);
        dest.writeString(senderId);
        dest.writeString(senderName);
        dest.writeString(content);
        dest.writeInt(type);
    }

    private GroupMsg(Parcel in) {
        time    = in.readLong();
        msgId   = in.readLong();
        senderId = in.readString();
        senderName   = in.readString();
        content= in.readString();
        type = in.readInt();
    }
}
