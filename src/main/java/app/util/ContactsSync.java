/*
 * Runs a buddy-list sync on ServerStub.executor and reports the outcome as an int code to an
 * UpdateListener. It checks the network and the server connection first, then sets the shared
 * fetching flag so overlapping calls are dropped. A full sync stores every returned buddy. An
 * incremental sync resolves the ids listed under "d" from the local store and fetches the missing
 * ones remotely. Each successful branch derives a new sync key from "j" and saves it. Ids whose
 * "st" entry is 3 are then added to ImageCache.pendingKeys and saved to preferences.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import callback.BuddyListCallback;
import callback.FetchCallback;
import callback.UpdateListener;

import app.chat.MessageParser;
import app.chat.OptionStore;

import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import chat.model.Buddy;
import chat.model.ImageCache;

import org.json.JSONArray;
import org.json.JSONObject;

import app.request.ContactsRequest;

public class ContactsSync {

	/**
	 * One-shot callback: onReady is invoked after a successful full sync, or after the incremental
	 * fetch callback, and the field is then cleared.
	 */
	private FetchCallback listener;

	private static ContactsSync instance;

	/**
	 * True from scheduling until a branch resets it; while it is true, further calls return
	 * without notifying their listener.
	 */
	private boolean fetching = false;

	private ContactsSync(){}


	public static ContactsSync getInstance(){
		if (instance == null) {
			instance = new ContactsSync();
		}
		return instance;
	}

	/**
	 * 在后台线程同步好友列表，结果通过 updateListener 回调
	 */
	public void fetchContacts(final Context context, final boolean fullSync,
	                          final UpdateListener updateListener) {
		LogUtil.logInfo("ContactsWrap", "zfetch contactsList...");

		// These early exits report 19235 (offline) or 103 (server not connected) before fetching
		// is set, so they never leave the flag stuck.
		if (!Util.isNetworkConnected(context)) {
			if (updateListener != null) {
				updateListener.onUpdate(19235, null);
			}
			return;
		}
		if (!ServerStub.isConnected()) {
			if (updateListener != null) {
				updateListener.onUpdate(103, null);
			}
			return;
		}

		// A duplicate request is dropped silently, and its updateListener is never called.
		if(fetching){
			return;
		}

		fetching = true;

		ServerStub.executor.execute(new Runnable() {

			@Override
			public void run() {
				try {
					final ContactsRequest req = new ContactsRequest(context,
							ServerStub.sessionToken, fullSync);
					int statusCode;

					// Only a full sync calls execute(); an incremental sync reads the result code
					// the request already holds.
					if (fullSync) {
						statusCode = req.execute();
					} else {
						statusCode = req.getResultCode();
					}
					//这里需要判断状态码
					final ArrayList<String> bidList = new ArrayList<>();
					if (statusCode == 0) {

						JSONObject json = req.getJson();
						if (fullSync) {
							// Order matters here: bidList index j must line up with index j of the
							// "st" array read below.
							final JSONArray jar = json.getJSONArray("l");
							final int N = jar.length();
							for (int i = 0; i < N; i++) {
								String buddyId = jar.getString(i);
								bidList.add(buddyId);
							}
							final List<Buddy> contactList = req.getItems();
							final int jj = contactList.size();
							//这里更新同步的联系人
							long now = System.currentTimeMillis();
							// Every buddy gets the same timestamp, so all refreshed recent entries
							// share one time.
							for (int i = 0; i < jj; i++) {
								Buddy contact = contactList.get(i);
								ChatDataHelper.refreshBuddy(context
										.getContentResolver(), contact);
								ChatDataHelper
										.refreshRecentEntry(context, contact, 0,
												now);
							}
							// getLong throws if "j" is absent; the outer catch then reports 195
							// and clears fetching.
							ServerStub.syncVersion = json.getLong("j");
							final int myNewSyncKey = MessageParser.extractTypeBits(ServerStub.syncVersion);
							OptionStore.saveSyncKey(context, myNewSyncKey);

							if (updateListener != null) {
								updateListener.onUpdate(statusCode, null);
							}
							if(listener != null){
								listener.onReady();
								listener = null;
							}
							// The flag is cleared and the listener notified before the "st" block
							// runs, so an exception there produces a second onUpdate with 195.
							fetching = false;
						} else {
							final ContentResolver cr = context
									.getContentResolver();
							final ArrayList<String> bidsToFetch = new ArrayList<String>();

							final Map<String, Buddy> map = new HashMap<String, Buddy>();
							// "d" is optional. Ids found locally go straight into map, and ids not
							// found are queued in bidsToFetch for the remote fetch.
							if (json.has("d")) {
								final JSONArray jar2 = json.getJSONArray("d");
								final int N = jar2.length();
								for (int i = 0; i < N; i++) {
									final String buddyId = jar2.getString(i);
									bidList.add(buddyId);

									final Buddy contact = ChatDataHelper
											.retrieveBuddy(cr,
													buddyId);
									if (contact == null) {
										bidsToFetch.add(buddyId);
										continue;
									}

									map.put(contact.getBuddyId(),
											contact);

								}
							}

							// The callback runs later, so fetching stays true until it fires,
							// while the "st" block below runs without waiting for it.
							IMWrapper.fetchBuddyList(context,
									bidsToFetch, new BuddyListCallback() {

										@Override
										public final void onResult(
												int statusCode,
												List<Buddy> buddies) {
											try {
												if (statusCode == 0) {
													final long now = System
															.currentTimeMillis();
													// Fetched buddies are merged into map so bidList ids
													// can be looked up in one place.
													for (Buddy buddy : buddies) {
														map.put(buddy.getBuddyId(),
																buddy);
													}
													for (String buddyId : bidList) {
														ChatDataHelper
																.refreshRecentEntry(
																		context,
																		map.get(buddyId),
																		0, now);
													}
													ServerStub.syncVersion = json
															.getLong("j");
													final int myNewSyncKey = MessageParser.extractTypeBits(ServerStub.syncVersion);
													OptionStore.saveSyncKey(context, myNewSyncKey);
												} else {
													LogUtil.logError(
															"ContactsWrap",
															"error fetchBuddylist:"
																	+ statusCode);
												}

												if (updateListener != null) {
													updateListener.onUpdate(
															statusCode,
															null);
												}

												// On this path the flag is reset whatever statusCode
												// is, and before the one-shot listener runs.
												fetching = false;
												if(listener != null){
													listener.onReady();
													listener = null;
												}
											} catch (Exception e) {
												e.printStackTrace();
												if (updateListener != null) {
													updateListener.onUpdate(195, null);
												}
												fetching = false;
											}
										}
									}, true);
						}
						//记录 st 状态为 3 的好友，并保存到 haveME
						final JSONArray jsonArray = req.json.getJSONArray("st");
						final int M = jsonArray.length();
						for(int j = 0; j < M; j++){
							int status = jsonArray.getInt(j);
							if(status == 3){
								ImageCache.pendingKeys.add(bidList.get(j));
							}
						}
						// pendingKeys is static and accumulates across syncs, so the whole set is
						// rewritten each time. For example, {"a","b"} is stored as ["a","b"] under
						// "haveME" in "rxs".
						if(ImageCache.pendingKeys.size() > 0) {
							final SharedPreferences prefs = context.getSharedPreferences("rxs", Context.MODE_PRIVATE);
							final JSONArray ja = new JSONArray();
							final HashSet<String> set = ImageCache.pendingKeys;
							for (String s : set) {
								ja.put(s);
							}
							final String data = ja.toString();
							prefs.edit().putString("haveME", data).apply();
						}
					} else {
						// A failed request reports its code and releases the flag like an exception does.
						if (updateListener != null) {
							updateListener.onUpdate(statusCode, null);
						}
						fetching = false;
					}

				} catch (Exception e) {
					// Any JSON or store failure in the worker becomes code 195 and releases the
					// flag.
					e.printStackTrace();
					if (updateListener != null) {
						updateListener.onUpdate(195, null);
					}
					fetching = false;
				}

			}
		});

	}
}
