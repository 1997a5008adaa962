package callback;

import com.melrabex.chatroulette.structs.Group;

import java.util.List;

/**
 * Result of a group request: onList for a list of groups, onGroup for a single group. The code
 * is 0 on success; the message explains a failure and may be null.
 */
public interface GroupInfoCallback {
    void onList(int code, List<Group> groups, String message);

    void onGroup(int code, Group group, String message);
}
