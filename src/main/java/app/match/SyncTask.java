/*
 * Runs on the executor as the body of ContactSync.sync. It reads two contact sources, normalizes
 * and groups them through ContactSync, uploads them with GetContactsFriendReq and attaches the
 * returned ids and flags to the entries. It then asks IMWrapper for profiles it has not seen, with
 * UploadCallback as the receiver, and sorts the entries with EntryComparator. Finally it posts
 * ResultDelivery, or NoDataNotifier when there is no data or a step throws, to the UI thread,
 * which clears busy. The listener can therefore also be called from UploadCallback.
 */
package app.match;

import android.app.Activity;

import app.chat.MessageParser;

import app.request3.GetContactsFriendReq;

import callback.UpdateListener;

import chat.model.ImageCache;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import contacts.ContactEntry;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import phonebook.ContactReader;
import phonebook.PhoneBookReader;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

class SyncTask implements Runnable {
    final ContactSync contactSync;
    final Activity activity;
    final PhoneNumberUtil phoneUtil;
    final PhoneNumber phoneNumber;
    final UpdateListener listener;

    SyncTask(ContactSync contactSync, Activity activity, PhoneNumberUtil util, PhoneNumber phoneNumber, UpdateListener listener) {
        this.contactSync = contactSync;
        this.activity = activity;
        this.phoneUtil = util;
        this.phoneNumber = phoneNumber;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            ContactReader contactReader = ContactReader.from(activity.getContentResolver());
            PhoneBookReader abReader = new PhoneBookReader(
                    activity.getContentResolver());

            List cl = contactReader.getContacts();
            // Each source is capped at 1800 entries, with subList returning a view of the first
            // ones.
            if (cl.size() > 1800) {
                cl = cl.subList(0, 1800);
            }
            List pbcl = abReader.getContacts();
            if (pbcl.size() > 1800) {
                pbcl = pbcl.subList(0, 1800);
            }

            // The region of the user's own number is the default for contact numbers written
            // without a "+".
            final String countyCode = phoneUtil.getRegionCodeForNumber(phoneNumber);
            List avcl = ContactSync.matchContacts(cl, pbcl,
                    phoneUtil, countyCode);

            // group by name
            avcl = ContactSync.groupContacts(avcl, LoginManager.getAccountKey(activity));
            // With nothing to upload, no request is sent, and the notifier reports code 0 and
            // clears busy.
            if (avcl.size() == 0) {
                // no data
                activity.runOnUiThread(new NoDataNotifier(SyncTask.this));
                return;
            }

            GetContactsFriendReq r = new GetContactsFriendReq(phoneUtil.getRegionCodeForNumber(phoneNumber), avcl);
            int rCode = r.execute();
            ArrayList onlines = new ArrayList();

            // On a failure code, matching and sorting are skipped, and ResultDelivery receives the
            // code with the grouped list.
            if (rCode == 0) {// if success
                RequestCache.saveUploadTime(activity, System.currentTimeMillis());

                JSONObject result = r.json;
                // Stays -1 when the response has no "j", which makes UploadCallback skip its sync
                // key step.
                int tmpSyncKey = -1;
                if (result.has("j")) {
                    long version = result.getLong("j");
                    ServerStub.syncVersion = version;
                    tmpSyncKey = MessageParser.extractTypeBits(version);
                }

                JSONArray arr = result.getJSONArray("d");
                ArrayList uuids = new ArrayList();
                final List temp = new ArrayList();

                final int cleCount = arr.length();
                // Each item has an id "h", a flag "st" and a number "d". Ids with flag 2 or 3 go
                // into onlines, which UploadCallback receives as its flagged list.
                for (int i = 0; i < cleCount; i++) {
                    JSONObject jcle = arr.getJSONObject(i);
                    String suuid = jcle.getString("h");
                    int flag = jcle.getInt("st");
                    if (flag == 2 || flag == 3) {
                        // blocked me
                        onlines.add(suuid);
                    }

                    final String telNum = jcle.getString("d");
                    // Ids already in ImageCache.loadingMap are left out of the profile fetch.
                    if (!ImageCache.loadingMap.containsKey(suuid)) {
                        uuids.add(suuid);
                    }

                    final int size = avcl.size();
                    for (int j = 0; j < size; j++) {
                        ContactEntry source = (ContactEntry) avcl.get(j);
                        // Matching is an exact string comparison, so the server's "d" must be in
                        // the same format that matchPhones produced.
                        int index = source.numbers.indexOf(telNum);

                        if (index > -1) {
                            // A matched entry with several numbers is split: numbers 1 onward
                            // become separate entries with the same name in temp, and the source
                            // keeps only its first number. The source takes the id only if the
                            // match was that first number. Example: Ann[A,B,C] matched on B gives
                            // Ann[A] unmatched, plus Ann[B] and Ann[C] in temp.
                            if (source.numbers.size() > 1) {
                                // contains multiple phone numbers, belong to the
                                // same name
                                for (int k = 1; k < source.numbers.size(); k++) {
                                    // extract from source
                                    ContactEntry extracted = new ContactEntry(source.name);
                                    extracted.addNumber(source.numbers.get(k), source.codes.get(k));
                                    temp.add(extracted);
                                }
                                source.numbers = source.numbers.subList(0, 1);
                                source.codes = source.codes.subList(0, 1);
                                if (index == 0) {

                                    source.uuid = suuid;
                                    source.matchedNumber = telNum;
                                    source.status = (flag == 3 || flag == 2) ? 1 : 0;
                                }
                            } else {
                                // save hino/uuid to source
                                source.uuid = suuid;
                                source.matchedNumber = telNum;
                                source.status = (flag == 3 || flag == 2) ? 1 : 0;
                            }
                        }
                    }
                }

                // Split-off entries are created after earlier items have already been checked, so
                // every item is scanned again to assign ids to them.
                if (temp.size() > 0) {
                    for (int i = 0; i < cleCount; i++) {
                        JSONObject item = arr.getJSONObject(i);
                        final String suuid = item.getString("h");
                        final String num = item.getString("d");
                        final int flag = item.getInt("st");
                        final int size = temp.size();
                        for (int j = 0; j < size; j++) {
                            ContactEntry extra = (ContactEntry) temp.get(j);
                            if (extra.numbers.indexOf(num) > -1) {
                                extra.uuid = suuid;
                                extra.matchedNumber = num;
                                extra.status = (flag == 3 || flag == 2) ? 1 : 0;
                            }
                        }
                    }

                    avcl.addAll(temp);
                }

                // Profiles are requested only when the server returned at least one item; the raw
                // list is copied into a typed one for IMWrapper.
                if (arr.length() > 0) {
                    List<String> buuids = new ArrayList<>();
                    for (int i = 0; i < uuids.size(); i++) {
                        buuids.add((String) uuids.get(i));
                    }

                    IMWrapper imWrapper = IMWrapper.getInstance();
                    imWrapper.fetchBuddyList(activity, buuids,
                            new UploadCallback(SyncTask.this, tmpSyncKey, onlines),
                            true);
                }

                Collator ddCollator = Collator.getInstance(Locale.getDefault());
                Collections.sort(avcl, new EntryComparator(SyncTask.this, ddCollator));
            }

            // Posted whatever rCode is, so busy is always cleared through ResultDelivery.
            activity.runOnUiThread(new ResultDelivery(SyncTask.this, rCode, avcl));

        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(new NoDataNotifier(SyncTask.this));
        }
    }

}
