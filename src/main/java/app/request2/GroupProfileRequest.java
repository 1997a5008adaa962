/*
 * Fetches a group's basic info from the "group" service with operation "ggbi" and turns the
 * response into a Group. Two constructors use the normal session path. The groupId-only one is for
 * use while disconnected and builds its own encrypted payload with a fixed session value.
 * getMyProfile reads json, so it must run after execute: it either updates the stored Group from
 * the whole response or builds a new one from the "d" object.
 */
package app.request2;

import app.chat.ServerUrls;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.LogUtil;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import org.json.JSONObject;

public class GroupProfileRequest extends JsonRequest {

    private final Group group;

    public GroupProfileRequest(String hash, Group group) {
        super(true, true);
        this.group = group;
        requester.putString("gt",
                "ggbi");
        requester.putString("gid", group.getGroupId());
        // Only this constructor sends img=0.
        requester.putInt("img", 0);
    }

    public GroupProfileRequest(String hash, String groupId) {
        super(true, true);
        group = null;
        requester.putString("gt",
                "ggbi");
        requester.putString("gid", groupId);
    }

    public GroupProfileRequest(String groupId) {
        super(false, true);
        group = null;
        if (ServerStub.isConnected()) {
            // Calling this constructor while the server stub is connected throws
            // IllegalStateException.
            throw new IllegalStateException();
        }
        final StringBuilder params = new StringBuilder();
        params.append("s").append("=sayhi&")
                .append("gt").append("=").append("ggbi").append("&")
                .append("gid").append("=").append(groupId).append("&")
                .append("vts").append("=")
                .append(IMWrapper.getInstance().getUptime());
        final String plainText = params.toString();
        requester.putString("ed", LoginRequest.encryptRequest("H5JD0vXoo+Q6BjEDdSy6C8Pvpp/24znbw37Z5TEJ+vgdYKFzUcIrVzuggirFPewcli3rbXwrRxeI781weefqYw==",
                plainText));
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "group";
    }

    public Group getMyProfile() {

        try {
            final Group group = this.group;
            if (group == null) {

                final JSONObject response = json.getJSONObject("d");
                final Group out = Group.fromJson(response);
                // When disconnected, the new Group is also passed through updateFromJson with the
                // same "d" object.
                if (!ServerStub.isConnected())
                    Group.updateFromJson(out, response);
                return out;
            }
            return Group.updateFromJson(group, json);
        } catch (Exception e) {
            // Any failure, such as a missing "d", is logged and makes the method return null.
            LogUtil.logErrorWithException("IRequest", "ERROR in getMyProfile!!", e);
        }
        return null;
    }
}
