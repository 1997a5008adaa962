/*
 * Handles incoming chat events whose body is "aha", turning their JSON payload into cached buddy
 * data, local database updates and generated text messages, and hands any other body to the base
 * handler. handleEvent first offers the event to EventHandlerBase.handleAhaEvent and calls
 * handleAhaMessage only if that call declines it. handleAhaMessage branches on the "k" field, and
 * any other "k" value is ignored. Both handled branches store the parsed buddy in
 * ServerStub.userCache and refresh it through ChatDataHelper before sending anything through the
 * inherited sender.
 */
package app.match;

import android.content.Context;

import app.chat.ChatEventListener;
import app.chat.EventHandlerBase;
import app.chat.MessageParser;
import app.chat.OptionStore;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import chat.model.Buddy;
import chat.model.Event;
import chat.model.UserProfile;

import app.util.HalaUtils;
import app.util.Util;

import notesdb.MobileNumberPadContract;

import org.json.JSONException;
import org.json.JSONObject;

public class AhaMessageHandler extends EventHandlerBase {


    public AhaMessageHandler(Context context, ServerStub stub, ChatEventListener l) {
        super(context, stub, l);
    }


    @Override
    protected void handleEvent(Event e) throws JSONException {

        if(e.getBody().equals("aha")) {
            // A true result means the static handler consumed the event, so handleAhaMessage is
            // skipped.
            if(EventHandlerBase.handleAhaEvent(context, e)) {
                return;
            }
            handleAhaMessage(context, e);
        } else super.handleEvent(e);

    }

    public void handleAhaMessage(final Context c, final Event e) throws JSONException {
        final String k = e.getString("k");

        if(k.equals("add")){

            // Here "u" is JSON held inside a string, unlike the nested object read for "nfj", so
            // it is parsed a second time.
            final JSONObject u = new JSONObject(e.getJson().getString("u"));
            final long timestamp = e.getTimestampOrNow();
            final UserProfile up = UserProfile.fromJson(u);
            final Buddy b = up.getUser();
            ServerStub.userCache.put(b.getBuddyId(), b);
            ChatDataHelper.refreshBuddy(c.getContentResolver(), up.getUser());

            RequestCache.saveRecord(c, b, e.getJson().optString("wd", ""), timestamp, false);

            final Buddy fb = HalaUtils.ensureFriendRequestsBuddy(context);
            sender.sendTextMessage(fb, "n://"+b.getBuddyId(), timestamp);


        } else if(k.equals("nfj")){
            final JSONObject u = e.getJson().getJSONObject("u");
            final Buddy b = Buddy.fromJson(u);
            ServerStub.userCache.put(b.getBuddyId(), b);
            ChatDataHelper.refreshBuddy(context.getContentResolver(), b);
            final int status = e.getInt("st");

            if(status==3) {
                // The sync key wraps modulo 16, so a stored 15 becomes 0 and a stored 4 becomes 5;
                // the new key is saved only if IMWrapper accepts it.
                final int ver = (OptionStore.getSyncKey(c)+1)%16;
                if(IMWrapper.isVersionValid(c, ver)) {
                    ChatDataHelper.refreshRecentEntry(c, b, 0, System.currentTimeMillis());
                    OptionStore.saveSyncKey(c, ver);
                    if (u.has("pn")) {
                        final String pn = u.getString("pn");
                        if (pn.length() > 0) {
                            c.getContentResolver().delete(MobileNumberPadContract.CONTENT_URI, "_id=?", new String[]{pn});
                        }
                    }
                }
                // Sent for status 3 whether or not the sync key check passed; statuses other than
                // 3 and 4 send nothing.
                sender.sendTextMessage(b, "a://", e.getTimestampOrNow());

            } else if(status==4) {
                final long timestamp = e.getTimestampOrNow();
                // getString makes "pn" and "pnn" required here, so a payload missing either throws
                // JSONException before any message is sent.
                final String pn = u.getString("pn");
                final String pnn = u.getString("pnn");

                final Buddy fb = Util.getMessageCenterChat(context);
                sender.sendTextMessage(fb, MessageParser.buildMessageUrl(b.getBuddyId(), pn, pnn), timestamp);
            }

        }

    }

}
