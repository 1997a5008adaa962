/*
 * Builds a deduplicated, normalized and name-grouped list of phone contacts, and sends add-buddy
 * requests to the server. sync() starts the contact pass: it checks the cached results and the
 * busy flag, then queues a SyncTask on ServerStub.executor. SyncTask calls matchContacts and
 * groupContacts, which wrap the private helpers here, and the runnables it posts later clear busy
 * through setBusy and fill results. submit() runs its precondition checks on the caller's thread,
 * then queues sendRequest on the same executor. sendRequest reports errors through
 * ServerStub.messageHandler and success through the caller's UpdateListener.
 */
package app.match;

import android.app.Activity;
import android.content.Context;

import app.chat.MessageParser;
import app.chat.OptionStore;

import app.request3.AddBuddyReq;

import app.util.LogUtil;
import app.util.Util;

import callback.UpdateListener;

import chat.model.Buddy;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import contacts.ContactEntry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import live.hala.R;

import notesdb.MobileNumberPadContract;

import phonebook.Contact;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class ContactSync {
    /**
     * Set by sync before the SyncTask is queued and cleared through setBusy by the runnables that
     * finish the pass; while it is true, sync returns without calling its listener.
     */
    private boolean busy = false;

    /**
     * Filled by ResultDelivery after a successful pass; once it is non-empty, sync answers code 0
     * at once and reads no contacts.
     */
    public ArrayList<ContactEntry> results = new ArrayList<>();
    private static ContactSync instance;

    /**
     * Static accessor so the package's UI-thread runnables, which hold only the SyncTask, can
     * clear the private flag.
     */
    static void setBusy(ContactSync contactSync, boolean value) {
        contactSync.busy = value;
    }

    static List matchContacts(List localContacts, List phoneBookContacts, PhoneNumberUtil phoneUtil, String userRegion) {
        return matchPhones(localContacts, phoneBookContacts, phoneUtil, userRegion);
    }

    static List groupContacts(List entries, String selfId) {
        return groupByName(entries, selfId);
    }

    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static ContactSync getInstance() {
        if (instance == null) {
            instance = new ContactSync();
        }
        return instance;
    }

    /**
     * Merges both lists with local contacts first, then parses each number against userRegion and
     * keeps only numbers that libphonenumber accepts as valid. Each kept number becomes a
     * ContactEntry holding the name, the number in international format with spaces and hyphens
     * removed, and its country calling code. For example, "+44 20 1234 5678" becomes
     * "+442012345678" with code 44. Contacts whose numbers fail both parse attempts are dropped
     * without notice.
     */
    private static List matchPhones(List localContacts, List phoneBookContacts, PhoneNumberUtil phoneUtil, String userRegion) {
        LinkedList merged = new LinkedList();

        // Each contact is checked with equals against everything merged so far, so repeats inside
        // the same list are dropped too; the check is linear per contact, quadratic overall.
        checkDuplicate:
        for (Contact c : (List<Contact>) localContacts) {
            for (Contact m : (LinkedList<Contact>) merged) {
                if (m.equals(c)) {
                    continue checkDuplicate;
                }
            }

            // not duplicated
            merged.add(c);
        }

        // Phone-book contacts equal to a local contact are skipped, so the local copy is the one
        // kept.
        checkDuplicate:
        for (Contact c : (List<Contact>) phoneBookContacts) {
            for (Contact m : (LinkedList<Contact>) merged) {
                if (m.equals(c)) {
                    continue checkDuplicate;
                }
            }

            // not duplicated
            merged.add(c);
        }

        final List result = new LinkedList();
        for (Contact e : (LinkedList<Contact>) merged) {
            PhoneNumber phoneNumber = null;
            try {
                phoneNumber = phoneUtil.parse(e.getNumber(), userRegion);
            } catch (NumberParseException ex) {
                ex.printStackTrace();
            }
            // A number that failed or is invalid in the user's region and has no leading "+" is
            // retried with one, so digits that already start with a country code parse as
            // international.
            if ((phoneNumber == null || !phoneUtil.isValidNumber(phoneNumber)) && !e.getNumber().startsWith("+")) {
                try {
                    phoneNumber = phoneUtil.parse("+" + e.getNumber(), userRegion);
                } catch (NumberParseException ex) {
                    ex.printStackTrace();
                }
            }
            if (phoneNumber != null && phoneUtil.isValidNumber(phoneNumber)) {
                final String num = phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL).replaceAll("\\s|-", "");
                result.add(new ContactEntry(e.getName(), num, phoneNumber.getCountryCode()));
            }
        }

        return result;
    }

    /**
     * Runs on the executor. Types 3 and 4 send recipientId as given; type 1 swaps it for the value
     * in ServerStub.cacheMap and any other type for the value in LoginManager.codeMap, and with no
     * entry the request is built with null. Any exception is logged and outside is not called.
     */
    private static void sendRequest(int requestType, Context context, String recipientId, String aliasName,
                                    UpdateListener outside) {
        try {

            String tmpId = null;
            AddBuddyReq req;
            if (requestType == 4) {
                req = new AddBuddyReq(context, recipientId, requestType, aliasName);
            } else if (requestType == 3) {
                req = new AddBuddyReq(context, recipientId, requestType, aliasName);
            } else if (requestType == 1) {
                if (ServerStub.cacheMap.containsKey(recipientId)) {
                    tmpId = (String) ServerStub.cacheMap.get(recipientId);
                }
                req = new AddBuddyReq(context, tmpId, requestType, aliasName);
            } else {
                if (LoginManager.codeMap.containsKey(recipientId)) {
                    tmpId = (String) LoginManager.codeMap.get(recipientId);
                }
                req = new AddBuddyReq(context, tmpId, requestType, aliasName);
            }
            // Blocks until the server answers; 0 means success.
            final int errorCode = req.execute();

            if (errorCode != 0) {
                // Codes 122, 121 and 201 get their own messages, with 201 using the block-list
                // string resource; every other code is broadcast as unknown. On any error the
                // method returns without calling outside.
                switch (errorCode) {
                    case 122:
                        ServerStub.messageHandler.broadcastErrorCode(errorCode, "ERROR max limit reached");
                        return;
                    case 121:
                        ServerStub.messageHandler.broadcastErrorCode(errorCode, "ERROR in");
                        return;
                    case 201:
                        ServerStub.messageHandler.broadcastErrorCode(errorCode, context.getString(R.string.user_in_block_list));
                        return;
                    default:
                        ServerStub.messageHandler.broadcastErrorCode(errorCode, "Unknown error");
                }
                return;
            }

            // success
            if (req.json.has("h")) {
                // insert new buddy
                final Buddy sb = req.getBuddy();
                // A response with "h" carries a buddy, which is written to the content provider
                // first.
                ChatDataHelper.refreshBuddy(context.getContentResolver(), sb);
                // The version is stored as ServerStub.syncVersion, and its type bits become the
                // sync key. Only when IMWrapper accepts that key are the recent entry refreshed,
                // the key saved and the "pn" row deleted.
                long version = req.json.getLong("jj");

                ServerStub.syncVersion = version;
                final int syncKey = MessageParser.extractTypeBits(version);
                if (IMWrapper.isVersionValid(context, syncKey)) {
                    ChatDataHelper.refreshRecentEntry(context, sb, 0, System.currentTimeMillis());
                    OptionStore.saveSyncKey(context, syncKey);

                    if (req.json.has("pn")) {
                        final String id = req.json.getString("pn");
                        // An empty or missing id is skipped, so the delete never runs with a blank
                        // selection argument.
                        if (id != null && id.length() > 0) {
                            context.getContentResolver().delete(MobileNumberPadContract.CONTENT_URI, "_id=?", new String[]{id});
                        }
                    }
                }

                // Type 3 also records the buddy in RequestCache as online, with no key and no
                // timestamp.
                if (requestType == 3) {
                    RequestCache.saveRecord(context, sb, null, 0, true);
                }
            }

            if (outside == null) {
                return;
            }
            try {
                // The second argument tells the listener whether a buddy came back. Listener
                // exceptions are swallowed so they do not reach the outer log.
                outside.onUpdate(0, req.json.has("h"));
            } catch (Exception ignored) {
            }

        } catch (Exception e) {
            LogUtil.logException("IMWRapCts", e);
        }
    }

    /**
     * Collects the distinct names, then builds one ContactEntry per name holding the first number
     * and code of every entry with that name, skipping numbers equal to selfId. Names left with no
     * number are dropped. Output order follows HashSet iteration, not input order. Example:
     * Ann/+1555…, Ann/+4420…, Bob/selfId gives one Ann entry with two numbers, and Bob is dropped.
     */
    private static List groupByName(List entries, final String selfId) {
        List results = new LinkedList();
        Set nameSet = new HashSet();
        for (ContactEntry e : (List<ContactEntry>) entries) {
            nameSet.add(e.name);
        }
        for (String s : (Set<String>) nameSet) {
            ContactEntry ce = new ContactEntry(s);
            for (ContactEntry ce2 : (List<ContactEntry>) entries) {
                if (ce2.name.equals(s)) {
                    // and remove self
                    if (!ce2.numbers.get(0).equals(selfId)) {
                        ce.addNumber(ce2.numbers.get(0), ce2.codes.get(0));
                    }
                }
            }
            if (ce.numbers.size() > 0) {
                results.add(ce);
            }
        }
        return results;
    }

    /**
     * The sync key check (-1 reports 159 with the try-later text), the network check (19235) and
     * the server connection check (103) each return before anything is queued. If one of these
     * checks throws, the exception is only logged and the request is still queued.
     */
    public void submit(final Context context, final String recipientId,
                       final int requestType, final String aliasName, final UpdateListener outside) {

        try {
            if (OptionStore.getSyncKey(context) == -1) {
                if (outside != null) {
                    outside.onUpdate(159, context.getString(R.string.error_try_later));
                }
                return;
            }

            if (!Util.isNetworkConnected(context)) {
                outside.onUpdate(19235, null);
                return;
            }

            if (!ServerStub.isConnected()) {
                outside.onUpdate(103, null);
                return;
            }

        } catch (Exception e) {
            LogUtil.logException("IMWRapCts", e);
        }

        ServerStub.executor.execute(() ->
                sendRequest(requestType, context, recipientId, aliasName, outside));
    }

    /**
     * userPhoneNumber supplies the region used for parsing contact numbers. Setting busy before
     * execute means a second call made before the task finishes returns silently.
     */
    public void sync(final Activity a, PhoneNumber userPhoneNumber, final UpdateListener outside) {
        if (results.size() > 0) {
            outside.onUpdate(0, "");
            return;
        }
        if (busy) {
            return;
        }

        final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        busy = true;
        ServerStub.executor.execute(
                new SyncTask(ContactSync.this, a, phoneUtil, userPhoneNumber, outside));
    }
}
