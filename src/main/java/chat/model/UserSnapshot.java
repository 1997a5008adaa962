/*
 * Copies a Buddy's id, display name, image name, gender and extra info into fixed fields, records
 * when the snapshot was made, and keeps score, level and online status in fields callers may
 * change.
 */
package chat.model;

public class UserSnapshot {
	public final String userId;
	public final String nickname;
	public final String photo;
	public final int gender;
	public final long createdAt;
	public final String location;
	public int score;
	public int level;
	public boolean online;

	public UserSnapshot(final Buddy buddy, final int score, final int level,
					 final boolean online) {
		this.userId = buddy.getBuddyId();
		this.nickname = buddy.getDisplayName();
		this.photo = buddy.getImageName();
		this.gender = buddy.getGender();
		this.location = buddy.getExtraInfo();
		// Wall-clock time in epoch milliseconds when the snapshot is built, not a time taken from
		// the Buddy.
		this.createdAt = System.currentTimeMillis();
		this.score = score;
		this.level = level;
		this.online = online;
	}

}
