package live.hala;

import app.util.HalaUtils;

/**
 * The friend-request inbox: the conversation of the friend-requests account "10004", where each
 * incoming request is a row that offers to accept it.
 */
public class HalaAddRequestHistoryActivity extends HalaChatOfficialActivity {

    @Override
    protected String getChatId() {
        // Opened from the drawer without an id; the account is created on first use.
        return HalaUtils.ensureFriendRequestsBuddy(this).getBuddyId();
    }

}
