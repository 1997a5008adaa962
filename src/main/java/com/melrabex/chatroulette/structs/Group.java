/*
 * Holds one chat group's server record along with its member, admin, pinned and image lists, and
 * travels between components as a Parcelable and as a Serializable. fromJson builds a group from a
 * server JSON object but reads only the scalar fields and the location. updateFromJson then fills
 * the lists and the title from a second object. mergeFrom copies a freshly fetched copy into a
 * cached one and reports whether anything changed. toJsonString writes back only what the JSON
 * constructor reads, while the Parcel pair carries every field, including title, seq and the
 * lists.
 */
package com.melrabex.chatroulette.structs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.widget.ImageView;

import com.velbetro.sayhi.IMWrapper;

import app.chat.ServerUrls;

import chat.model.Buddy;

import callback.UpdateListener;

import app.theme.ThemeHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import live.hala.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Group implements Parcelable , Serializable {

    /**
     * A list is rebuilt only when its key is present, except admins, which is emptied when "adm"
     * is missing. For example, an "mem" array of 5 ids sets members to those ids and memberCount
     * to 5. "img2" wins over "img". A malformed "img" is printed and ignored, but an error under
     * any other key throws JSONException after the earlier keys have already been applied.
     */
    public static Group updateFromJson (Group g, JSONObject jo) throws JSONException {
        if(jo.has("mem")) {
            JSONArray mem = jo.getJSONArray("mem");
            int len = mem.length();
            g.members.clear();
            for(int i=0; i<len; i++) {
                g.members.add(mem.getString(i));
            }
            g.memberCount = len;
        }

        if (jo.has("plk")) {
            JSONArray plk = jo.getJSONArray("plk");
            int len = plk.length();
            g.pinned.clear();
            for (int i = 0; i < len; i++) {
                g.pinned.add(plk.getString(i));
            }
        }

        if(jo.has("adm")) {
            JSONArray adm = jo.getJSONArray("adm");
            int len = adm.length();
            g.admins.clear();
            for(int i=0; i<len; i++) {
                g.admins.add(adm.getString(i));
            }
        }else{
            g.admins.clear();
        }

        // The "d" object must contain "des", and that value fills title here, not description.
        if(jo.has("d")) {
            final JSONObject nested = jo.getJSONObject("d");
            g.title = nested.getString("des");
            if(nested.has("sts")) {
                g.status = nested.getLong("sts");
            }
        }

        if(jo.has("img2")) {
            final JSONArray mem = jo.getJSONArray("img2");
            final int len = mem.length();
            g.images.clear();
            for(int i=0; i<len; i++) {
                g.images.add(mem.getString(i));
            }
        }else {
            try {
                if (jo.has("img")) {
                    final JSONArray mem = jo.getJSONArray("img");
                    final int len = mem.length();
                    g.images.clear();
                    for (int i = 0; i < len; i++) {
                        g.images.add(mem.getString(i));
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
        return g;
    }

    public static Group fromJson(JSONObject jo) throws JSONException {
        return new Group(jo);
    }
    public String getName() {
        return name;
    }

    public String getOwnerId() {
        return ownerId;
    }

    private String title = "";

    /**
     * This is a fixed limit, and isFull compares it with the members list rather than with
     * memberCount.
     */
    public int getMaxMembers() {
        return 200;
    }

    private int seq =0;
    public int getSeq() {
        return seq;
    }

    /**
     * Pre-increments, so a fresh group returns 1 on its first call. seq is carried only in the
     * Parcel, not in JSON.
     */
    public int nextSeq() {
        return ++seq;
    }

    public boolean isFull() {
        return members.size()>=getMaxMembers();
    }

    public boolean isAdmin(String userId) {
        return admins.contains(userId);
    }

    public boolean isOwner(String userId) {
        return ownerId.equals(userId);
    }

    public boolean hasMembers() {
        return members.size()>0;
    }

    /**
     * Returns false and changes nothing when the group ids differ. Otherwise each field of bg is
     * copied over this group, and the result is true once any difference counted below is seen.
     */
    public boolean mergeFrom(Group bg) {
        if(!groupId.equals(bg.groupId)) {
            return false;
        }
        boolean dirty = false;
        if(!title.equals(bg.title)) {
            title = bg.title;
            dirty = true;
        }
        if(!description.equals(bg.description)) {
            description= bg.description;
            dirty = true;
        }
        if(!location.equals(bg.location)) {
            location=bg.location;
            dirty = true;
        }

        int pSize = pinned.size();
        if(bg.pinned.size() == pSize) {
            int i=0;
            for(; i<pSize; i++) {
                if(!pinned.get(i).equals(bg.pinned.get(i))) {
                    break;
                }
            }
            // a content change in an equally sized list is copied without marking the group dirty
            if(i<pSize) {
                pinned.clear();
                pinned.addAll(bg.pinned);
            }
        }else {
            pinned.clear();
            pinned.addAll(bg.pinned);
            dirty = true;
        }

        if(!name.equals(bg.name)) {
            name=bg.name;
            dirty = true;
        }

        // Equal-size lists are compared element by element, so a reordering counts as a change.
        // memberCount is recomputed when the size differs, and taken from bg when bg has no member list.
        int size = members.size();
        boolean sameSize = (bg.members.size()==size);
        if(sameSize) {
            int i;
            for(i=0; i<size; i++) {
                if(!members.get(i).equals(bg.members.get(i))) {
                    dirty=true;
                    break;
                }
            }
            if(i<size) {
                members.clear();
                members.addAll(bg.members);
            }
        }else {
            members.clear();
            members.addAll(bg.members);
            memberCount = members.size();
            dirty=true;
        }
        // Example: this group holds 3 members and bg holds none but has memberCount 10. The size
        // branch empties members and sets memberCount to 0, then this step sets it to 10.
        if(bg.members.isEmpty() && memberCount != bg.memberCount) {
            memberCount = bg.memberCount;
            dirty = true;
        }

        size = admins.size();
        sameSize = (bg.admins.size()==size);
        if(sameSize) {
            int i=0;
            for(; i<size; i++) {
                if(!admins.get(i).equals(bg.admins.get(i))) {
                    dirty=true;
                    break;
                }
            }
            if(i<size) {
                admins.clear();
                admins.addAll(bg.admins);
            }
        }else {
            admins.clear();
            admins.addAll(bg.admins);
            dirty = true;
        }
        if(this.flags != bg.flags) {
            dirty = true;
            this.flags = bg.flags;
        }

        if(this.activeTime != bg.activeTime) {
            dirty = true;
            this.activeTime = bg.activeTime;
        }

        if(this.createdTime != bg.createdTime) {
            dirty = true;
            this.createdTime = bg.createdTime;
        }

        // Images are compared by count only, so a list of the same length with different names is
        // left as it is.
        if(this.images.size()!=bg.images.size()) {
            this.images.clear();
            this.images.addAll(bg.images);
            dirty = true;
        }

        if(!bg.ownerId.equals(this.ownerId)) {
            this.ownerId = bg.ownerId;
            dirty=true;
        }

        // A nonzero status is always copied and marks the group dirty even when it is equal to the
        // current one. A zero status in bg leaves this one untouched.
        if(bg.status != 0){
            this.status = bg.status;
            dirty = true;
        }

        // A null key in bg keeps the current key.
        if(bg.key != null && !bg.key.equals(this.key)){
            this.key = bg.key;
            dirty = true;
        }

        return dirty;
    }

    /**
     * Clears only name, description and pinned; the id, the other lists and the counters stay.
     */
    public void reset() {
        name = "";
        description="";
        pinned.clear();
    }

    /**
     * Removes only the first occurrence and leaves memberCount unchanged.
     */
    public boolean removeMember(String userId) {
        int index = members.indexOf(userId);
        if(index != -1) {
            members.remove(index);
            return true;
        }
        return false;
    }

    /**
     * Copies into the existing list, so a list returned earlier by getAdmins sees the new
     * contents.
     */
    public void setAdmins(List<String> list) {
        admins.clear();
        admins.addAll(list);
    }

    public void setImages(List<String> list) {
        this.images.clear();
        this.images.addAll(list);
    }

    public void setMembers(List<String> list) {
        this.members.clear();
        this.members.addAll(list);
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public final static Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {

        @Override
        public Group createFromParcel(Parcel source) {
            return new Group(source);
        }

        @Override
        public Group[] newArray(int size) {
            return new Group[size];
        }
    };

    /**
     * This is the group's identity: equals and mergeFrom compare only this id.
     */
    private final String groupId;
    private String description = "";
    private String ownerId;
    private MyLocation location;
    private ArrayList<String> pinned = new ArrayList<String>();
    private String name = "";
    private ArrayList<String> members = new ArrayList<String>();
    private ArrayList<String> images = new ArrayList<String>();
    private ArrayList<String> admins = new ArrayList<String>();
    /**
     * The lowest three bits hold the level that getLevel reads.
     */
    private long flags;
    private long activeTime;
    private long createdTime;
    /**
     * Member total as reported by the server through "gnum", the "mem" length or a merge. It can
     * differ from members.size().
     */
    private int memberCount;
    private long status = 0;
    private String key = "";

    public Bitmap getBitmap() {
        // The first member picture stands for the group: null until it has been downloaded.
        return images.isEmpty() ? null
                : BitmapFactory.decodeFile(new File(ServerUrls.SP_DIR_IMAGES_B, images.get(0)).getPath());
    }

    /**
     * Reads from location, which is set only by the JSON constructor or the Parcel constructor.
     */
    public String getAddress() {
        return location.address;
    }

    @Override
    public boolean equals(Object o) {
        Group other = (Group) o;
        return groupId.equals(other.getGroupId());
    }

    /**
     * Returns the internal list itself, so changes made through it alter this group.
     */
    public List<String> getAdmins() {
        return admins;
    }

    public String getSubtitle() {
        return "";
    }

    /**
     * Gives a relative span such as "5 minutes ago", measured against the server time from
     * IMWrapper.getUptime, at minute resolution.
     */
    public String getTimeText() {
        return DateUtils.getRelativeTimeSpanString(createdTime,
                IMWrapper.getUptime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns "" when title is null or empty.
     */
    public String getTitle(Activity activity) {
        if(title!=null &&title.length()!=0) {
            return title;
        }
        return "";
    }

    public void loadIcon(Activity context, ImageView v, UpdateListener listener){
        Buddy.loadAvatar(context, IMWrapper.getInstance(), v, images.isEmpty() ? "" : images.get(0), 0, listener);
    }


    public String getGroupId() {
        return groupId;
    }

    public int getLevel() {
        // the level is kept in the lowest three bits of the flags
        return (int)(flags&0x07);
    }

    /**
     * Levels 0 to 2 each have their own drawable, and levels 3 to 7 share the last one. For
     * example, flags 0x0D gives level 5 and the level-3 icon.
     */
    public Drawable getLevelIcon(Activity activity){
        int level = getLevel();
        switch(level) {
            case 0:
                return ThemeHelper.getDrawableOrNull(activity, R.drawable.zgroup_level0);
            case 1:
                return ThemeHelper.getDrawableOrNull(activity, R.drawable.zgroup_level1);
            case 2:
                return ThemeHelper.getDrawableOrNull(activity, R.drawable.zgroup_level2);
            default:
                return ThemeHelper.getDrawableOrNull(activity, R.drawable.zgroup_level3);
        }
    }

    public int getMemberCount()
    {
        return memberCount;
    }

    public MyLocation getLocation() {
        return location;
    }

    @Override
    public String toString(){
        return "GroupId:"+groupId+" name:"+name;
    }

    /**
     * Returns the same value as getMemberCount.
     */
    public int getMemberTotal() {
        return memberCount;
    }

    /**
     * Reads the required keys _id, h, n, st, ta, tc, c, lc, li and ln, and throws JSONException if
     * any is missing; the lists start empty. "lc" holds longitude at index 0 and latitude at index
     * 1, which is the order toJsonString writes.
     */
    private Group(JSONObject jo) throws JSONException {
        groupId = jo.getString("_id");
        ownerId = jo.getString("h");
        name = jo.getString("n");
        flags = jo.getLong("st");
        activeTime = jo.getLong("ta");
        createdTime = jo.getLong("tc");
        String city = jo.getString("c");
        JSONArray ja = jo.getJSONArray("lc");
        location = new MyLocation(ja.getDouble(1), ja.getDouble(0),city,
                jo.getString("li"),
                jo.getString("ln"));

        // An absent optional key keeps its field default: an empty description or key, memberCount
        // 0, or status 0.
        if(jo.has("des")) {
            description = jo.getString("des");
        }
        if(jo.has("gnum")) {
            memberCount = jo.getInt("gnum");
        }
        if(jo.has("sts")) {
            status = jo.getLong("sts");
        }
        if(jo.has("k")) {
            key = jo.getString("k");
        }
    }

    /**
     * Optional fields are written only when set, so a value of 0 or "" that is left out reads back
     * as the same default through the JSON constructor. Title, seq and the lists are not written.
     * Any exception is printed and null is returned.
     */
    public String toJsonString() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("_id",groupId);
            jo.put("h",ownerId);
            jo.put("n",name);
            jo.put("st",flags);
            jo.put("ta", activeTime);
            jo.put("tc", createdTime);
            jo.put("c",location.city);
            JSONArray  ja = new JSONArray();
            ja.put(location.longitude);
            ja.put(location.latitude);
            jo.put("lc",ja);
            jo.put("li",location.district);
            jo.put("ln",location.address);
            if(description!=null
                    && description.length()>0) {
                jo.put("des", description);
            }
            if(memberCount>0) jo.put("gnum", memberCount);
            if(status>0) jo.put("sts", status);
            if(key!=null && key.length()>0) {
                jo.put("k", key);
            }
            return jo.toString();

        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    public List<String> getImages() {
        return images;
    }
    public List<String> getMembers() {
        return members;
    }
    /**
     * The write order must match the Parcel constructor field by field, so a new field goes at the
     * same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(groupId);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(ownerId);
        dest.writeParcelable(location, 0);
        dest.writeList(pinned);
        dest.writeString(name);

        dest.writeList(members);
        dest.writeList(admins);
        dest.writeLong(this.flags);
        dest.writeLong(activeTime);
        dest.writeLong(createdTime);
        dest.writeInt(seq);
        dest.writeList(images);
        dest.writeInt(memberCount);
        dest.writeLong(status);
        dest.writeString(key);
    }

    private Group(Parcel in) {
        groupId = in.readString();
        title = in.readString();
        description = in.readString();
        ownerId = in.readString();
        location = in.readParcelable(MyLocation.class.getClassLoader());
        // readArrayList returns a new list, which replaces the one created by the field
        // initializer.
        pinned = in.readArrayList(String.class.getClassLoader());
        name = in.readString();

        members  = in.readArrayList(String.class.getClassLoader());
        admins = in.readArrayList(String.class.getClassLoader());
        flags = in.readLong();
        activeTime = in.readLong();
        createdTime = in.readLong();
        seq = in.readInt();
        images = in.readArrayList(String.class.getClassLoader());
        memberCount = in.readInt();
        status = in.readLong();
        key = in.readString();
    }
}
