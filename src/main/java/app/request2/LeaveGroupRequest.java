/*
 * Leaves a group through the "group" service with operation "lg". leaveGroup checks the network
 * and the server connection, then runs the request on the shared executor. On success it removes
 * the group from ServerStub.eventList, broadcasts the update, notifies the listener and deletes
 * the group's stored messages. Failures map to 159 with an empty message or 195 with a localized
 * invalid message. The constructor sends session id, group id, the session token as h and the hash
 * as gh, encoded under "ed".
 */
package app.request2;

import android.content.Context;

import app.chat.EventHandlerBase;
import app.chat.ServerUrls;
import callback.UpdateListener;
import app.request.BaseRequest;
import app.request.JsonRequest;
import app.request.LoginRequest;
import app.util.LogUtil;
import app.util.Util;

import com.melrabex.chatroulette.structs.Group;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import live.hala.R;

public class LeaveGroupRequest extends JsonRequest {

    public static void leaveGroup(final Context context, final String groupId,
                                  final String hash,
                                  final UpdateListener l) {
        // The listener must be non-null. Precondition failures pass 19235 or 103 together with a
        // localized error string.
        if (!Util.isNetworkConnected(context)) {
            l.onUpdate(19235, context.getString(R.string.error_network_not_available));
            return;
        }

        if (!ServerStub.isConnected()) {
            l.onUpdate(103, context.getString(R.string.error_not_connected));
            return;
        }

        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int r = new LeaveGroupRequest(context, groupId, hash, ServerStub.sessionToken).execute();
                    if (r == 0) {
                        // remove the group from the cached list
                        if (ServerStub.eventList != null) {

                            int index = -1;
                            // The linear search stops at the first Group whose id matches. Each
                            // element is cast to Group, so any other type would throw and end up
                            // in the catch below.
                            for (int i = 0; i < ServerStub.eventList.size(); i++) {
                                final Group g = (Group) ServerStub.eventList.get(i);

                                if (g.getGroupId().equals(groupId)) {
                                    index = i;
                                    break;
                                }

                            }
                            // The broadcast is sent only when the group was found and removed from
                            // the list.
                            if (index != -1) {
                                ServerStub.eventList.remove(index);
                                EventHandlerBase.sendGroupUpdateBroadcast(context, groupId,
                                        false);
                            }
                        }
                        // The listener hears of success before the messages are deleted, which
                        // uses the group id as the title.
                        l.onUpdate(0, null);
                        // delete all messages
                        ChatDataHelper.deleteMessagesByTitle(context.getContentResolver(), groupId);
                        return;
                    }
                    switch (r) {
                        case 159:
                            // Code 159 is passed through with an empty string rather than a
                            // localized message.
                            l.onUpdate(159, "");
                            break;
                        default:
                            l.onUpdate(195, context.getString(R.string.error_invalid));
                            break;
                    }
                } catch (Exception e) {
                    LogUtil.logErrorWithException("IRequest", "ERROR in GrpCreat", e);
                }
            }
        });
    }

    @Override
    protected String getUrl() {
        return ServerUrls.serviceUrl + "group";
    }

    private LeaveGroupRequest(Context context, String groupId, String event, String token) {
        super(false, true);
        final StringBuilder params = new StringBuilder();
        params.append("s").append("=").append(BaseRequest.sessionId).append("&")
                .append("gt").append("=").append("lg").append("&")
                .append("gid").append("=").append(groupId).append("&")
                .append("h").append("=").append(token).append("&")
                .append("gh").append("=").append(event).append("&");
        final StringBuilder request = Util.appendAppParams(context, params);
        requester.putString("ed", LoginRequest.encodeRequest(request.toString()));
    }
}
