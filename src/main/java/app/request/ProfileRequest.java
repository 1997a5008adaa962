/*
 * Fetches another user's profile and spreads the result through shared state. loadProfile checks
 * the network, then on ServerStub's executor sends the encoded request, parses a UserProfile and,
 * when connected, syncs the user's active flag into ImageCache.pendingKeys. It then caches the
 * user, refreshes the stored buddy, and calls back. updateHaveMe keeps that in-memory set and its
 * copy, saved as a JSON array under "haveME" in the "rxs" preferences, in step.
 */
package app.request;

import android.content.Context;
import android.content.SharedPreferences;

import callback.UpdateListener;
import app.chat.OptionStore;
import app.chat.ServerUrls;

import chat.model.ImageCache;
import chat.model.UserProfile;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import java.util.HashSet;

import org.json.JSONArray;

import app.util.LogUtil;
import app.util.Util;

public class ProfileRequest extends JsonRequest {
    @Override
    protected String getUrl() {
        return ServerUrls.cdnUrl + "aha.live/gp";
    }

    public static void updateHaveMe(Context context, boolean active, String id) {
        // Active ids are added and inactive ids removed, and preferences are rewritten only when
        // the set really changed; the whole set is stored, e.g. ["a","b"].
        if (active) {
            if (ImageCache.pendingKeys.add(id)) {
                SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
                JSONArray ja = new JSONArray();
                for (String s : (HashSet<String>) ImageCache.pendingKeys) {
                    ja.put(s);
                }
                sp.edit().putString("haveME", ja.toString()).apply();
            }
        } else {
            if (ImageCache.pendingKeys.remove(id)) {
                SharedPreferences sp = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
                JSONArray ja = new JSONArray();
                for (String s : (HashSet<String>) ImageCache.pendingKeys) {
                    ja.put(s);
                }
                sp.edit().putString("haveME", ja.toString()).apply();
            }
        }
    }

    public static void loadProfile(final Context context, final String otherId, final UpdateListener asyncResult) {
        // Only the network is checked here, not ServerStub.isConnected as checkPreconditions does;
        // the error code 19235 matches that check.
        if (!Util.isNetworkConnected(context)) {
            if (asyncResult != null) {
                asyncResult.onUpdate(19235, null);
            }
            return;
        }
        ServerStub.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ProfileRequest request = new ProfileRequest(context, otherId);
                    final int code = request.execute();
                    if (code == 0) {
                        final UserProfile profile = request.getProfile();
                        // The pending set is changed only while connected to the server.
                        if (ServerStub.isConnected()) {
                            ProfileRequest.updateHaveMe(context, profile.isActive(), otherId);
                        }
                        // The user is cached by buddy id before the stored buddy is refreshed and
                        // before the callback runs.
                        ServerStub.userCache.put(profile.getUser().getBuddyId(), profile.getUser());
                        ChatDataHelper.refreshBuddy(context.getContentResolver(), profile.getUser());
                        // The callback is used without a null check here, so asyncResult must be
                        // non-null whenever the network is up.
                        asyncResult.onUpdate(code, profile);
                    } else {
                        asyncResult.onUpdate(code, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    public UserProfile getProfile() {
        try {
            // Parses the json field left by execute; it returns null, after logging, when parsing
            // fails.
            return UserProfile.fromJson(json);
        } catch (Exception e) {
            LogUtil.logErrorWithException("IRequest", "ERROR in getOthersProfile!!", e);
        }
        return null;
    }

    private ProfileRequest(Context context, String otherId) {
        super(false, true);
        StringBuilder sb = new StringBuilder();

        sb.append("d").append("=").append(otherId).append("&");
        String id = sessionId;
        if (id == null) {
            // When the static session id is still null, the one kept by OptionStore is used.
            id = OptionStore.getSessionId(context);
        }
        sb.append("s").append("=").append(id).append("&");
        sb = Util.appendAppParams(context, sb);
        // Unlike the other requests, this one encodes through encodeParams, which also takes the
        // context.
        requester.addParam("ed", LoginRequest.encodeParams(context, sb.toString()));
    }
}
