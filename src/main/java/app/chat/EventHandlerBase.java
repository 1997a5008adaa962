/*
 * Turns server events into local chat state. Each event is dispatched by its body type: buddies
 * and messages are written through ChatDataHelper, text goes to the ChatEventListener, and
 * broadcasts keep screens up to date. Group events become GroupMsg rows through buildEventMsg,
 * which also changes ServerStub's group lists and sends update broadcasts as side effects.
 * fetchGroupMessages pages group history on ServerStub.executor and merges server events with rows
 * from the group content provider. It is coordinated by the static groupFetching flag and the
 * lastMsgTimes map, so a what==0 call must store a group's start time before an isFirst pull reads
 * it. Static helpers also report the outcome of group sends and handle "aha" events such as calls,
 * gifts and rewards.
 */
package app.chat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melrabex.chatroulette.structs.Group;
import com.melrabex.chatroulette.structs.GroupMsg;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.HistoryGroupActivity;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import app.request.BaseRequest;
import app.request.GiftListRequest;
import app.request.JsonRequest;
import app.request.ProfileRequest;
import app.request.BinaryDownloader;

import app.request2.DeclineFriendRequest;
import app.request2.GroupEventsRequest;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

import chat.model.Buddy;
import chat.model.Event;
import chat.model.GiftRecord;
import chat.model.UserProfile;
import chat.model.UserSnapshot;

import live.aha.n.SoloReceivingActivity;
import live.hala.R;
import live.hala.Tracking;

import app.util.AnimationLoader;
import app.util.LogUtil;
import app.util.Util;

import notesdb.GroupPadContract;

import callback.GroupInfoCallback;
import callback.ListCallback;
import listener.SendCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app, context and listener used by the instance handlers; the static members serve
 * callers that have no instance.
 */
public abstract class EventHandlerBase {
    protected final ServerStub app;
    protected final Context context;
    /**
     * Receives every text, encoded text, picture notice and group reload that the instance
     * handlers produce.
     */
    protected final ChatEventListener sender;

    public EventHandlerBase(final Context aContext, final ServerStub app, final ChatEventListener sender) {
        this.app = app;
        this.context = aContext;
        this.sender = sender;
    }

	/**
	 * Reports the server's answer to a pending group send, keyed by guid and msgTempId, and
	 * returns true only when the send succeeded and the local row was updated.
	 */
	public static boolean sendMsgResult(final Context ctx,final int result, final String guid, final String msgTempId, final long timeOffet,final String text,
			final SendCallback callback,final JsonRequest response) {
		GroupMsg msg;
    	try{
    		// Each nonzero code calls the callback with null data and returns false. Only 122 and
    		// unrecognised codes also broadcast an error and set the local row's status to 4; 44
    		// and 101 leave the row as it is.
    		if (result != 0) {
    			if(result == 44){
    				LogUtil.i("EvnHandler", "send failed dead pid so reconnect");	
    				callback.onResult(result, null, null);
        			return false;
    			}
    			if(result == 101){
    				LogUtil.i("EvnHandler", "send failed no user for pid");	
    				callback.onResult(result, null, null);
        			return false;
    			}
    			if(result == 122){
    				ChatEventListener.broadcastError(ctx, ctx.getString(R.string.error_daily_limit_reached));
    				ChatDataHelper.updateGroupMessageStatus(ctx.getContentResolver(), guid, msgTempId, (short) 4, timeOffet);
    				callback.onResult(result, null, null);
        			return false;
    			}
    			ChatEventListener.broadcastError(ctx, "Unknow Error");
    			ChatDataHelper.updateGroupMessageStatus(ctx.getContentResolver(), guid, msgTempId, (short) 4, timeOffet);
    			callback.onResult(result, null, null);
    			return false;
    		}
            // On success the response timestamp becomes the server id stored on the pending row,
            // and the returned message carries status 6.
            final long msgId = response.getTimestamp();
            ChatDataHelper.markGroupMessageRead(ctx.getContentResolver(), guid, msgTempId, timeOffet, msgId);
			msg=new GroupMsg(guid, text, msgTempId, timeOffet, msgId, (short) 6);
    	}catch(Exception e){
    		return false;
    	}
    	// Exceptions from the success callback are swallowed, so the method still returns true
    	// once the row was updated.
    	try{
			callback.onResult(result, null,msg);
    	}catch(Exception e){
    	}
    	return true;
	}
	
	/**
	 * Returns the shared map itself, and callers change it directly.
	 */
	static HashMap getLastMsgTimes(){
	   	return lastMsgTimes;
	}

	static void setGroupFetching(boolean fetching){
		groupFetching=fetching;
	}

	/**
	 * Set to true while a fetch task runs on the executor; fetchGroupMessages returns early, with
	 * no callback, while it is true.
	 */
	private static boolean groupFetching=false;
	/**
	 * Maps a group id to the local message time recorded by the first what==0 fetch. The isFirst
	 * branch reads it as its lower bound and removes it once local history is reached.
	 */
	private static final HashMap lastMsgTimes=new HashMap();
	
	
	/**
	 * queryLastMsgTime reads index 1 as a status and index 2 as the message time.
	 */
	public static final String[] MSG_COLUMNS={"_id" ,"myself", "mid" };
	/**
	 * Walks the group's rows newest first by mid and returns the mid of the first row whose second
	 * column is neither 4 nor 5. It returns 0 when the group has no rows, when every row is
	 * skipped, or when the query throws. Example: statuses 4, 5, 1 with mids 900, 880, 850 give
	 * 850.
	 */
	private static long queryLastMsgTime(Context ctx,String guid){
    	long ret=0;
    	Cursor cursor = null;
    	ContentResolver resolver=ctx.getContentResolver();
		try {
			cursor =resolver.query(
					GroupPadContract.CONTENT_URI, MSG_COLUMNS
					, "title="+guid, null, "mid DESC");
			if(cursor != null && cursor.getCount()>0){
				cursor.moveToFirst();    			

				while(!cursor.isAfterLast()){
	    			final short  st=cursor.getShort(1);
	    			
	    			if(st==4 || st==5){
	    				cursor.moveToNext();
	    			}
	    			else{
	    				ret=cursor.getLong(2);
	    				break;
	    			}
				}
			}
		} catch (Exception e) {
			LogUtil.e("EvnHandler", "ERROR in retrieveLastMsg()!!", e);
		}finally{
		if(cursor!=null)
			cursor.close();
		}
		return ret;
    }
	
    /**
     * Package-level entry to the same query; each call goes to the provider again.
     */
    static long getLastMsgTime(Context context,String guid){
    	return queryLastMsgTime(context,guid);
    }
	
	/**
	 * Returns at most remain messages with mid at or below fromTimes. Rows are taken newest first
	 * by created and then reversed into ascending order. It returns null, not an empty list, when
	 * nothing matches or the query fails. Example: remain 3 with rows created at 50, 40, 30 and 20
	 * yields 30, 40, 50.
	 */
	private static List queryGroupMsgs(Context ctx,String gid,int remain, long fromTimes){
    	List ret=null;
    	Cursor cursor = null;
    	ContentResolver resolver=ctx.getContentResolver();
		try {
			String q = "title=" + 
					gid + " AND " 
			+ "mid<=" + fromTimes;
			cursor = resolver.query(GroupPadContract.CONTENT_URI,HistoryGroupActivity.projection, q, null, "created DESC");
			if(cursor != null && cursor.getCount()>0){
				cursor.moveToFirst();
				ret=new ArrayList();

				while(!cursor.isAfterLast() && remain>0){
	    			// Column positions follow HistoryGroupActivity.projection: 1 is the text, 2
	    			// the status, 3 the time and 5 the server id. Column 4 fills the slot that
	    			// sendMsgResult fills with msgTempId.
	    			final String msg=cursor.getString(1);
	    			final long dt=cursor.getLong(3);
	    			final String s=cursor.getString(4);
	    			final short st= cursor.getShort(2);
	    			final long serverId = cursor.getLong(5);
	    			ret.add(new GroupMsg(gid,msg,s,dt,serverId,st));
	    			remain--;
	    			cursor.moveToNext();
				}
				Collections.reverse(ret);
			}
		} catch (Exception e) {
			LogUtil.e("EvnHandler", "ERROR in retrieveLastMsg()!!", e);
		}finally{
			if(cursor!=null)
				cursor.close();
		}

		return ret;
    }
	

    /**
     * Same as buildEventMsg, including its side effects on group lists and its broadcasts.
     */
    static GroupMsg toGroupMsg(Context context, final Event event,final boolean myself) {
    	return buildEventMsg(context, event, myself);
    }
   /**
    * Sends a global broadcast, not a LocalBroadcastManager one, with the group id as its extra;
    * the second extra is added only when hiddenSession is true.
    */
   public static void sendGroupUpdateBroadcast(final Context context,final String groupid,boolean hiddenSession){
    	final Intent intent = new Intent("agud");
    	intent.putExtra("live.aha.dt", groupid);
    	if(hiddenSession){
    		intent.putExtra("live.aha.dt2", true);
    	}
    	context.sendBroadcast(intent);
    }
   
    /**
     * Results arrive through callback on the executor thread, except in the isFirst with
     * finishList case, which answers at once with "NOMOREPULL". A call made while another fetch
     * task is running returns with no callback at all.
     */
    public static void fetchGroupMessages(final Context context, final String groupId,final int what
    		,final ListCallback callback,final boolean isFirst,final long fromTimes,final long fromTimesView,final boolean finishList){
		if(groupFetching){
			LogUtil.i("EvnHandler", "is groupFetchingEvent! return!");
			return;
		}
			// The !isFirst branch pulls events newer than a base time. The isFirst branch pulls
			// older server events between the stored lastMsgTimes value and fromTimes.
			if(!isFirst){
				long lastTime=fromTimesView;
				// With what==0 the base becomes the newest local message time. It is stored only
				// if the group has no entry yet, so the first value stays until the isFirst branch
				// removes it.
				if(what==0){
					lastTime= queryLastMsgTime(context,groupId);
					final HashMap lastMsgTimes=getLastMsgTimes();
					if(!lastMsgTimes.containsKey(groupId)){
						lastMsgTimes.put(groupId, lastTime);
					}
				}
				final long timestamp=lastTime;
				ServerStub.executor.execute(new Runnable() {
					public void run() {
						boolean noMoreDB = true;
						try {
							
							setGroupFetching(true);
							IMWrapper.getInstance();
							final String userKey = IMWrapper.getUserKey();
							final GroupEventsRequest r = new GroupEventsRequest(userKey, groupId, timestamp,-1);
							int resultCode = r.execute();
							List datalist=null;
							if (resultCode == 0) {
								final List<Event> list = r.getItems();
								// The received order is reversed before conversion. Events that
								// buildEventMsg turns into null are dropped, but their side
								// effects have already happened.
								Collections.reverse(list);
								final ArrayList<GroupMsg> update=new ArrayList<GroupMsg>();
								for(final Event event :list){
									final GroupMsg msg=toGroupMsg(context,event,false);
									if(msg!=null){
										update.add(msg);
									}
								}
								
								// A page of 30 or more new messages, or a fromTimes other than -1,
								// means no local rows are merged and noMoreDB becomes false.
								// Otherwise local rows fill the list up to 300: with 12 new
								// messages, up to 288 rows at or below the newest local time are
								// loaded.
								if(update.size() >=30 || fromTimes!=-1){
									noMoreDB=false;
								}
								else{
									int remain =300 - update.size();
									final long times=getLastMsgTime(context,groupId);
									datalist = queryGroupMsgs(context, groupId,remain,times);
								}
								if(update.size()>0){
									// Only the server messages are inserted, since the local rows
									// are already stored. The list passed back puts the local rows
									// first and the new ones after them.
									ChatDataHelper.bulkInsertGroupMessages(context.getContentResolver(), ServerStub.deviceKey, update);
									final ArrayList combine=new ArrayList();
									if(datalist!=null){
										combine.addAll(datalist);
									}
									combine.addAll(update);
									// The status string is "true" or "false", computed as noMoreDB
									// OR finishList.
									callback.onResult(0, String.valueOf(noMoreDB|finishList), combine);
								}
								else{
									callback.onResult(0, String.valueOf(noMoreDB|finishList), datalist);
								}
								// The unread count is cleared on every successful pull, even one
								// that returns nothing.
								IMWrapper.setGroupUnread(context, groupId, 0);	
								
							} else {
								// A failed request reports a null list, and the fetching flag is
								// still reset after it.
								callback.onResult(resultCode, "ERROR", null);									
							}
							setGroupFetching(false);
							
						} catch (Exception ex) {
							LogUtil.e("EvnHandler", "ERROR in GrpCreat", ex);
							setGroupFetching(false);
						}
					}
				});

			}
			else if(finishList){
				// Reports the end of the list right away, without any request.
				callback.onResult(0, "NOMOREPULL", null);							
			}
			else{
				LogUtil.i("EvnHandler", "fromts in view/totsinview:" + fromTimes + "/" + fromTimesView);
			
				ServerStub.executor.execute(new Runnable() {
					public void run() {
						try {
							
							// Needs an earlier what==0 call to have stored this group's time. If
							// the entry is missing, unboxing null throws before the flag is set,
							// and the catch logs it with no callback.
							long localOffset=(Long) getLastMsgTimes().get(groupId);
							setGroupFetching(true);
							IMWrapper.getInstance();
							final String userKey = IMWrapper.getUserKey();
							final GroupEventsRequest r = new GroupEventsRequest(userKey, groupId, localOffset, fromTimes);
							int resultCode = r.execute();
							if (resultCode == 0) {
								final List<Event> list = r.getItems();
								Collections.reverse(list);
								final ArrayList<GroupMsg> update=new ArrayList<GroupMsg>();
								for(final Event event :list){
									final GroupMsg msg=toGroupMsg(context,event,false);
									if(msg!=null){
										update.add(msg);
									}
								}
								final ArrayList combine=new ArrayList();
								String status=null;
								// Fewer than 30 events means the server side has no more: the
								// status becomes NOMOREPULL, local rows below the first fetched
								// message are merged, and the stored time is removed so the next
								// what==0 call records a new one. Example: 5 events whose first
								// has time 1000 load up to 295 local rows with mid at most 999.
								if(update.size() <30){
									List datalist=null;
									status="NOMOREPULL";
									int remain =300 - update.size();
									final long tstime;
									// With no events, the boundary falls back to the newest local
									// message time.
									if(update.size()==0){
										tstime=getLastMsgTime(context,groupId);
									}
									else{
										tstime=update.get(0).time-1;
									}
									datalist = queryGroupMsgs(context, groupId,remain,tstime);
									if(datalist!=null){
										combine.addAll(datalist);
									}
									getLastMsgTimes().remove(groupId);
									
								}
								else{
									// A full page means more server history may remain, so the
									// caller can pull again.
									status="PULL";
								}
								// Both arms report the same status and list; the insert only runs
								// when there are new messages.
								if(update.size()>0){
									ChatDataHelper.bulkInsertGroupMessages(context.getContentResolver(), ServerStub.deviceKey, update);
									combine.addAll(update);
									callback.onResult(0, status, combine);
								}
								else{
									callback.onResult(0, status, combine);
								}
								
							} else {
								callback.onResult(resultCode, "ERROR", null);									
							}
							setGroupFetching(false);
							
						} catch (Exception ex) {
							LogUtil.e("EvnHandler", "ERROR in GrpCreat", ex);
							setGroupFetching(false);
						}
					}
				});
				
			}
			
		
    }
    /**
     * Maps the event's "gt" value to a GroupMsg with status 1, or to null when nothing should be
     * stored. Several cases also change ServerStub's group lists, send broadcasts or start
     * requests before returning, and this happens even when the caller discards the result.
     */
    private static GroupMsg buildEventMsg(final Context context, Event event,boolean myself) {
        final int enventType=event.getInt("gt");
        switch(enventType){
        case 1:
        {
        	final String groupid= event.getString("gid");
        	
        	// The profile arrives asynchronously; the returned message does not wait for it.
        	IMWrapper.getInstance().fetchGroupProfile(context, groupid, new GroupInfoCallback(){

				@Override
				public void onList(int resultCode,
						List groups, String errorData) {
					
				}

				@Override
				public void onGroup(final int resultCode, final Group info,
						final String errorData) {
					// ServerStub.eventList is created on first use. An existing entry equal to
					// info is replaced in place; otherwise info is appended, so a group appears
					// once as far as Group.equals decides.
					if(info!=null){
						final List eventList = ServerStub.eventList;
						if(eventList==null){
							ServerStub.eventList = new ArrayList<>();
							ServerStub.eventList.add(info);
						}
						else{
							int idx = eventList.indexOf(info);
							if (idx == -1) {
								ServerStub.eventList.add(info);
							}
							else{
								ServerStub.eventList.set(idx, info);
							}
						}
						sendGroupUpdateBroadcast(context, groupid,false);
					}
					
				}
        		
        	});
        	// Only events about another member produce a stored message; with myself true, only
        	// the profile refresh happens.
        	if(!myself){
        		return new GroupMsg(
        			groupid, 
        			context.getString(R.string.group_new_member_joined), 
        			event.getString("h"), 
        			event.getTimestampOrNow(), 
        			event.getTimestamp(),
        			(short) 1);

        	}
        	return null;
        }
        // Cases 4 and 7 store the description as the message text. Cases 5 and 6 wrap it into
        // picture or record URLs, and 6 also passes the "du" value as the length.
        case 4:
        {
        	return new GroupMsg(
				event.getString("gid"), 
				event.getDescription(), 
				event.getString("h"), 
				event.getTimestampOrNow(), 
				event.getTimestamp(),
    			(short) 1);
        }
		case 5:
        {
        	return new GroupMsg(
				event.getString("gid"), 
				MessageParser.buildPicUrl(event.getDescription()), 
				event.getString("h"), 
				event.getTimestampOrNow(), 
				event.getTimestamp(),
    			(short) 1);
        }
        case 6:
        {
        	final String guid=event.getDescription();
        	final int length=event.getInt("du");

        	return new GroupMsg(
				event.getString("gid"), 
				MessageParser.buildRecordUrl(guid,length), 
				event.getString("h"), 
				event.getTimestampOrNow(), 
				event.getTimestamp(),
    			(short) 1);
        }
        case 7:
        {
        	return new GroupMsg(
    			event.getString("gid"), 
    			event.getDescription(), 
    			event.getString("h"), 
    			event.getTimestampOrNow(), 
    			event.getTimestamp(),
    			(short) 1);
        }
        // When this user is the one removed, the group entry and its stored messages are deleted
        // and the hidden-session broadcast is sent before the kick is notified; nothing is stored.
        // When someone else is removed, a system message built from "REM" and the member id is
        // stored.
        case 12:
        {
			String groupId = event.getString("gid");
			if(myself)
			{
				String notice = event.getString("d");
                if (ServerStub.eventList != null)
                {
                    int index = -1;
                    // Matches by group id rather than by Group.equals, and removes only the first
                    // match.
                    for(int i=0; i<ServerStub.eventList.size(); i++)
                    {
                        Group o = (Group) ServerStub.eventList.get(i);
						if(o.getGroupId().equals(groupId)){
							index = i;
							break;
	                    }
					}
					if(index != -1)
                    {
						ServerStub.eventList.remove(index);
                    }
                }
                ChatDataHelper.deleteGroupMessages(context, groupId);
				sendGroupUpdateBroadcast(context, groupId,true);
				ServerStub.messageHandler.notifyGroupKickOff(groupId,notice,event);
				return null;
			}
			else{
				sendGroupUpdateBroadcast(context, groupId,false);
				String h = event.getString("h");

				return new GroupMsg(
					groupId, 
					MessageParser.buildSystemUrl("REM" + h), 
					h, 
					event.getTimestampOrNow(), 
					event.getTimestamp(),
					(short) 1);					
			}
        }
        // The leaving member is dropped from the session copy and from the matching eventList
        // entry. The update broadcast fires only when removal from the eventList entry reports
        // success.
        case 13:
        {
        	final String guid = event.getString("gid");
        	final String host=event.getString("h");
			HashMap sessionMap = ServerStub.sessionMap;
			if (sessionMap.containsKey(guid))
			{
				final Group info = (Group) sessionMap.get(guid);
				if (info.hasMembers())
				{
					info.removeMember(host);
				}
			}
			if (ServerStub.eventList != null)
			{
				// The loop stops at the first group with this id.
				for (final Object o : ServerStub.eventList)
				{
					final Group info = (Group) o;
					if (info.getGroupId().equals(guid))
					{
						if (info.hasMembers())
						{
							if (info.removeMember(host))
							{
								sendGroupUpdateBroadcast(context, guid,false);
							}
						}
						break;
					}
				}
			}
        	
        	return new GroupMsg(
        			guid, 
        			MessageParser.buildSystemUrl("LFT" + host), 
        			host, 
        			event.getTimestampOrNow(), 
        			event.getTimestamp(),
        			(short) 1);
        }
        // For this user, the group id comes from "d", the message center gets a notice and the
        // group is reloaded; for others, the id comes from "gid". In both cases a group that is
        // found is reset, and a system message with the removal text is stored.
        case 14:
        {
			String removemsg = context.getString(R.string.group_info_removed);
			String  groupId;
			if(myself)
			{
				groupId = event.getString("d");
				Buddy buddy = Util.getMessageCenterChat(context);
				ServerStub.messageHandler.sendEncodedText(buddy, context.getString(R.string.group_info_removed),
						System.currentTimeMillis());
				ServerStub.messageHandler.loadGroup(groupId, context);
			}
			else{
				groupId=event.getString("gid");
			}

			Group group = IMWrapper.getInstance().findGroup(context, groupId);
			if (group != null)
			{
				group.reset();
				sendGroupUpdateBroadcast(context, groupId,false);
			}

	        	return new GroupMsg(
        			groupId, 
        			MessageParser.buildSystemUrl(removemsg), 
        			"10003", 
        			event.getTimestampOrNow(), 
        			event.getTimestamp(),
        			(short) 1);
        }
        // Unknown types store nothing.
        default:
        	{
        		return null;
        	}
        }
        
    }
    /**
     * Dispatches on the "k" field and returns true for handled keys and false for any other key.
     * Any exception, including one from a missing field, is logged and also returns true.
     */
    public static boolean handleAhaEvent(final Context context, final Event event) {
        try {
        	final String key = event.getString("k");
        	if (key.equals("friendcall")) {
        	    final long acallTime = event.getTimestampOrNow();
				// friend call
				final String callId = event.getType();
				final String sid = event.hasField("s") ? event.getString("s") : null;

				// The call is declined with reason 1 during a phone call or a WebRTC call, and
				// with reason 2 when offline. The phone check runs first, so an offline device in
				// a phone call gets reason 1.
				if (Util.isCallActive(context)) {
					LogUtil.w("EvnHandler", "in phone call, ignore it!");
					DeclineFriendRequest.declineFriend(context, callId, 1, sid);
				} else if(!Util.NetworkHelper.isOnline(context)) {
					LogUtil.w("EvnHandler", "network too slow, ignore it!");
					DeclineFriendRequest.declineFriend(context, callId, 2, sid);
				} else {
					if(Tracking.isInCall()){
						LogUtil.w("EvnHandler", "in webrtc call, ignore it!");
						DeclineFriendRequest.declineFriend(context, callId, 1, sid);
					}
					else{
						// The caller's profile is cached and saved before the age check, so even
						// an outdated call leaves the buddy refreshed.
						final JSONObject json=new JSONObject(event.getJson().getString("u"));
						final boolean isVideo = event.getInt("gt") == 0;
						
						final long times=event.getTimestampOrNow();
						
						final UserProfile profile =UserProfile.fromJson(json);
						ServerStub.userCache.put(profile.getUser().getBuddyId(), profile.getUser());
						ChatDataHelper.refreshBuddy(context.getContentResolver(), profile.getUser());
						
						// Compares the call time with the current time corrected by the stored
						// server offset. Example: now 100000, offset 2000 and a call at 50000 give
						// 48000, which is over 45000, so the call is only recorded with status 6
						// and the buddy snapshot is inserted.
						if(Math.abs(System.currentTimeMillis()-BaseRequest.getTimeOffset(context) - acallTime) > 45000) {
				        	LogUtil.i("EvnHandler", "more than 45 secs..outdated return");
				        	
				        	ChatDataHelper.resolveMessageUri(context.getContentResolver(), profile.getUser().getBuddyId(), isVideo, 6, times, null);
				        	
				        	Buddy user=profile.getUser();
							final UserSnapshot snap=new UserSnapshot(user,6,0,isVideo);
							ChatDataHelper.insertBuddy(context.getContentResolver(), snap);
						}
						else{
							// A fresh call is recorded with status 3; a null URI means the call
							// was already recorded, so no receiving screen opens.
							final Uri msgUri = ChatDataHelper.resolveMessageUri(context.getContentResolver(), profile.getUser().getBuddyId(), isVideo, 3, times, null);
							
							if(sid != null){
				            	BaseRequest.sessionIdFallback = sid;
				            }
							if (msgUri != null) {
								ChatDataHelper.openSoloReceiving(context, profile, callId, isVideo, 3, msgUri);
								
							}else{
								LogUtil.i("EvnHandler","got dup calling msg!!");
							}
						}
						
					}
				}
				return true;
			}
			// Decline, end-call and offline-cancel events only relay the remote id as local
			// broadcasts, adding the "gt" value for decline and cancel.
			if (key.equals("frienddecline")) {
				final String remoteId=event.getType();
				final int gt=event.getInt("gt");
				final Intent intent = new Intent("aha.friend.decline");
				
				intent.putExtra("live.aha.dt", remoteId);
				intent.putExtra("live.aha.dt2", gt);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return true;
			}
			if (key.equals("friendendcall")) {
				final String remoteId=event.getType();
				final Intent intent = new Intent("aha.friend.remotecel");
				intent.putExtra("live.aha.dt", remoteId);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return true;
			}
			if(key.equals("offcall_cancel")){
				final String remoteId=event.getType();
				final Intent intent = new Intent("aha.friend.oflncel");
				intent.putExtra("live.aha.dt", remoteId);
				intent.putExtra("live.aha.dt2", event.getInt("gt"));
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				// The open receiving screen is closed only when it belongs to the same remote id.
				SoloReceivingActivity solo=SoloReceivingActivity.current;
				if(solo!=null && solo.getRemoteId().equals(remoteId)){
					SoloReceivingActivity.current.finish();
					SoloReceivingActivity.current=null;
				}
				return true;
			}
			if (key.equals("g")) {
				// gift message
				final JSONObject json = event.getJson();
				final GiftRecord record=GiftRecord.fromJson(context, json);
				// The cached gift list is emptied on every gift, and the "c2" value is stored with
				// the event time before branching.
				if(GiftListRequest.gifts.size() >0){
					GiftListRequest.gifts.clear();
				}
        	    
				ServerStub.updateLastCode(json.getInt("c2"), event.getTimestampOrNow());
				int enableTimes = json.getInt("c1");
				
				final int sType=json.getInt("gt");
				
				// A "gt" of 1 is relayed as raw JSON. Any other value notifies through the message
				// handler, and a buddy is built from the record and saved when none is stored.
				if(sType==1){
					final Intent intent = new Intent("aha.gift.receive");
					
					intent.putExtra("live.aha.dt", json.toString());						
					
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					
				}else{
					String userid=record.sender;
					Buddy buddy=IMWrapper.getBuddyByHiNo(context, userid);
					
					if(buddy==null){
						buddy= new Buddy(userid, record.name,0);
						
						if(event.hasField("img")) {
		                	buddy.setImageName(event.getImage());
		                }
						ChatDataHelper.refreshBuddy(context.getContentResolver(),buddy);
					}
					ServerStub.messageHandler.notifyGift(
							buddy, 
							record.item.getKey(), 
							record.rank, 
							enableTimes, 
							event.getTimestampOrNow());
				}

				return true;
			}
			if (key.equals("exit")) {
				// friend exit remote device login
				final String dt = event.getString("d");
				final Intent intent = new Intent("aha.rmex");
				intent.putExtra("live.aha.dt", dt);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return true;
			}
			if (key.equals("zan")) {
				final long ts = event.getTimestampOrNow();
				// Notifies only when advanceLastSeen accepts the time, so a repeated or older
				// event stays silent.
				if (OptionStore.advanceLastSeen(context, ts)) {
					NotificationHelper.showSimpleNotification(context, context.getString(R.string.zan_got_new_likes_aha));
					context.sendBroadcast(new Intent("aha.nlks"));
				}
				return true;
			} else if (key.equals("ac")) {
				final int addTime = event.getInt("c1");
				// The new "c2" value is stored first, so the message shows the updated getLastCode
				// value next to the "c1" amount.
				ServerStub.updateLastCode(event.getInt("c2"), event.getTimestampOrNow());
				final StringBuilder sb = new StringBuilder(context.getString(R.string.watch_video_got_free_crystal,
						String.valueOf(addTime), String.valueOf(ServerStub.getLastCode())));
				sb.append(" ");
				sb.append(context.getString(R.string.crystal_explain));
				ServerStub.messageHandler.sendEncodedText(Util.getMessageCenterChat(context), sb.toString(),
						event.getTimestampOrNow());
				LogUtil.i("EvnHandler", "receive crystal add msg!!");
				return true;
			} else if (key.equals("rab")) {
				final int points = event.getInt("d");
				// The "pts" value is stored as the new total; "d" is only shown in the message.
				ServerStub.updateEventIndex(event.getInt("pts"), event.getTimestampOrNow());
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("aha.ptschngd"));
				ServerStub.messageHandler.sendEncodedText(Util.getMessageCenterChat(context),
						context.getString(R.string.points_reward_by_report, String.valueOf(points)),
						event.getTimestampOrNow());
				return true;
			} else if (key.equals("low")) {

				// A missing "low" value stores 0.
				ServerStub.lastSentTime = event.getJson().optLong("low", 0);
				LogUtil.i("EvnHandler", "got low event! user is in low list now!");
				return true;
			}
			return false;

		} catch (Exception e) {
			LogUtil.i("EvnHandler", "ERRRO in teset");
			e.printStackTrace();
			return true;
		}
    }
    
	

    private void handleStampMsg(final Buddy buddy, final String msg, final String pid, final Event event) {
        if (msg.charAt(0) == 'W') {	
            final String guid = msg.substring(4);
            if (!guid.startsWith("STAMP")) {
                sender.sendTextMessage(buddy, msg, event.getTimestampOrNow());
                return;
            }
            final String t = guid.substring(6);
			final int spot = t.indexOf('_');
			// Names with no underscore, or with a slash, a backslash or "..", are delivered as
			// plain text without touching any file.
			if (spot <= -1 || t.indexOf('/') >= 0 || t.indexOf('\\') >= 0 || t.contains("..")) {
                sender.sendTextMessage(buddy, msg, event.getTimestampOrNow());
                return;
            }
			final String group = t.substring(0, spot);
            final String packageName = "com.renlevik.plugin." + group;
            // With the plugin package installed, the message goes out at once.
            if (ChatDataHelper.isPackageInstalled(context, packageName)) {
                sender.sendTextMessage(buddy, msg, event.getTimestampOrNow());
                return;
            }

			// plugin not installed: make sure the stamp file is present before showing the message
            ServerStub.executor.execute(new Runnable() {
                @Override
                public void run() {
                    new AnimationLoader(context, packageName);
                    boolean exists;
					try {
						// Opening the private file is only a presence check, and the stream is
						// closed right away.
						InputStream in = context.openFileInput(t);
						try {
							in.close();
						} catch (Exception e) {
						}
						exists = true;
					} catch(FileNotFoundException ex){
						exists = false;
					}
					if (exists) {
						sender.sendTextMessage(buddy, msg, event.getTimestampOrNow());
						return;
					}
					try {
						// file missing, download it first
						Util.downloadStamp(context, group, t);
					} catch (Exception ex) {
                        LogUtil.e(TAG, "ERROR got stamp msg", ex);
                    }
					// delivered even when the download failed, so the message isn't lost
					sender.sendTextMessage(buddy, msg, event.getTimestampOrNow());
                }
            });
        } else {
            sender.sendTextMessage(buddy, msg, event.getTimestampOrNow());
        }
    }

    /**
     * Dispatches on the event body. "o", "esm", "lp", "gsm", "aha", "nb" and "na" are handled
     * specially, and any other type is treated as coming from the user given by getFrom. A
     * JSONException from reading fields propagates to the caller.
     */
    protected void handleEvent(final Event event) throws JSONException {
        final String type = event.getBody();
        LogUtil.i("EvnHandler", "got event! type:"+type+" event.toString():"+event.toString());
      

        if (type.equals("o")) {
        	LogUtil.i("EvnHandler", "got timeout...continue");
        } 
        else if(type.equals("esm")){

        	// system message
        	final JSONObject json=event.getJson();
        	final int category=json.getInt("gt");
        	switch(category){
        	case 3:
        		// points added
	        	int addPoints= event.getInt("d");
	    		// Negative point values are ignored. "pts" gives the new total directly; without
	    		// it, the amount is added to the current index.
	    		if(addPoints>-1){	    			
	    			if(event.hasField("pts")){
	    				ServerStub.updateEventIndex(event.getInt("pts"), event.getTimestamp());
	    			}
	    			else{
	    				ServerStub.updateEventIndex(ServerStub.getEventIndex()+addPoints,event.getTimestamp());
	    			}
	    			
	    			
	    			
	    			final long timestamp=event.getTimestampOrNow();
					final Buddy buddy=Util.getMessageCenterChat(context);
					// With a "k" field, text is sent only when points are above 0, and a k of 5
					// switches to the invite wording. Without "k", the message is sent even for 0
					// points.
					if(event.hasField("k")){
						int msgRes=R.string.sys_msg_new_points_added;
						if(event.getInt("k")==5){
							event.getJson().getJSONObject("t");
							// Runs on the executor: if the sync key reads -1, it waits 8 seconds
							// and reads it again, and the value read is not kept.
							ServerStub.executor.execute(new Runnable(){
								public void run() {									
									try {
										if(OptionStore.getSyncKey(context)==-1){
											Thread.sleep(8000);
										}
										OptionStore.getSyncKey(context);

									} catch (Exception e) {
										e.printStackTrace();
									}	
								}
								
							});	
							
							msgRes=R.string.bonus_message_invite_phone;
						}
						if(addPoints>0){
							sender.sendEncodedText(buddy, context.getString(msgRes, String.valueOf(addPoints)), timestamp);
						}
					}
					else{
						
						sender.sendEncodedText(buddy, context.getString(R.string.sys_msg_new_points_added, String.valueOf(addPoints)), timestamp);
					}
	    			
				}
	    		break;
        	case 5:
	        	{
	        		// abuse report result
	        		final long timestamp=event.getTimestampOrNow();
	        		final Buddy buddy=Util.getMessageCenterChat(context);
	        		int reason = event.getInt("d");
	        		final String msg;
	        		// Reasons 2 to 6 put the matching removal text in front of the warning; any
	        		// other value sends the warning alone.
	        		switch(reason){
	        		case 2:
	        		{
	        			msg=context.getString(R.string.profile_removed_introduction)+context.getString(R.string.sys_msg_abuse_warning);
	        		    break;
	        		}
	        		case 3:
	        		{
	        			msg=context.getString(R.string.profile_removed_name)+context.getString(R.string.sys_msg_abuse_warning);
	        			break;
	        		}
	        		case 4:
	        		{
	        			msg=context.getString(R.string.profile_removed_avatar)+context.getString(R.string.sys_msg_abuse_warning);
	        			break;
	        		}
	        		case 5:
	        		{
	        			msg=context.getString(R.string.profile_removed_photo)+context.getString(R.string.sys_msg_abuse_warning);
	        			break;
	        		}
	        		case 6:
	        		{
	        			msg=context.getString(R.string.profile_removed_others)+context.getString(R.string.sys_msg_abuse_warning);
	        			break;
	        		}
	        		default:
	        			msg=context.getString(R.string.sys_msg_abuse_warning);
	        		}
					sender.sendEncodedText(buddy, msg, timestamp);
		        }
	        	break;
        	case 7:
	        	{
	        		// account suspended
	        		final Buddy buddy=Util.getMessageCenterChat(context);
	        		// The message center buddy's last-seen time is set before the suspension
	        		// notice is sent.
	        		buddy.setLastSeen(System.currentTimeMillis());
	        	
		    		final long timestamp=event.getTimestampOrNow();
		    		final String email=Util.getSupportEmail();
					sender.sendEncodedText(buddy, context.getString(R.string.sys_msg_account_suspended,email),timestamp);
		    		
					// The session id is cleared 5 seconds later on a new thread, not the executor;
					// an interrupt ends the wait early and the id is still cleared.
					new Thread(new Runnable(){
						public void run() {
				    		try {
								Thread.sleep(5000);
							} catch (Exception e) {
							}
							BaseRequest.setSessionId(null);
						}
						
					}).start();
	    			break;
	    		}
	        case 9:
	        {
	        	// account deletion result
	        	final int ecode=event.getInt("d");
	        	// A "d" of 0 means the deletion failed; any other value reports code 407 and marks
	        	// the app logged out.
	        	if(ecode==0){
	        		sender.broadcastErrorText(context.getString(R.string.delete_account_result_failed));
	        	}
	        	else{
	        		sender.broadcastErrorCode(407, context.getString(R.string.account_deleted));
	        		app.setLoggedIn(false);
	        	}

	        	break;
	        }
	        case 14:
	        {
	        	final long timestamp=event.getTimestampOrNow();
	        	final Buddy buddy=Util.getMessageCenterChat(context);
				sender.sendEncodedText(buddy, context.getString(R.string.report_abuse_response_banned,event.getString("d")), timestamp);
				break;
	        }
	        case 15:
	        {
	        	final long timestamp=event.getTimestampOrNow();
	        	final Buddy buddy=Util.getMessageCenterChat(context);
				sender.sendEncodedText(buddy, context.getString(R.string.sys_msg_abuse_warning_video), timestamp);
				break;
	        }
        	default:
        		break;
        	}
        } else if (type.equals("lp")) {
        	Buddy buddy=Util.getMessageCenterChat(context);
        	String json=event.getString("d");
        	ExecutorService pool = ServerStub.executor;
        	// The "d" JSON is wrapped into a zone URL and shown as text in the message center
        	// chat.
        	sender.sendTextMessage(buddy, MessageParser.buildZoneUrl(json), event.getTimestampOrNow());

        } else if (type.equals("gsm")) {
        	// A group's message or change, sent to its other members: the group is pulled
        	// (notice, "agpse" to its open chat); the rows come with the group's fetch.
        	if (toGroupMsg(context, event, false) != null) {
        		// buildEventMsg runs here with myself false, so its side effects always happen;
        		// only a non-null result triggers the reload.
        		sender.loadGroup(event.getString("gid"), context);
        	}
        } else if (type.equals("aha")) {
        	handleAhaEvent(context, event);
        } else if (type.equals("nb")) {
        	Buddy buddy = Buddy.fromJson(event.getJson());

			ProfileRequest.updateHaveMe(context, true, buddy.getBuddyId());
			ServerStub.userCache.put(buddy.getBuddyId(),buddy);
			ChatDataHelper.refreshBuddy(context.getContentResolver(), buddy);

        	sender.sendTextMessage(buddy, "n://" + buddy.getBuddyId(), event.getTimestampOrNow());
        } else if (type.equals("na")) {
        	Buddy buddy = Buddy.fromJson(event.getJson());

			ProfileRequest.updateHaveMe(context, true, buddy.getBuddyId());
			ServerStub.userCache.put(buddy.getBuddyId(),buddy);
			ChatDataHelper.refreshBuddy(context.getContentResolver(), buddy);

        	sender.sendTextMessage(buddy, "a://", event.getTimestampOrNow());
        } else {
            final String pid = event.getFrom();
			// The sender is looked up in the cache or store; when it is missing, a buddy is built
			// from the event's fields.
			Buddy buddy = ServerStub.getUserOrCached(context, pid);
			
            if (buddy == null) {
            	buddy = new Buddy(pid, event.getName(), event.getGender());
            	if(event.hasField("img")) {
                	buddy.setImageName(event.getImage());
                }
            	if(event.hasField("hob")){
            		buddy.setHobby(event.getString("hob"));
            	}
            	if (event.hasField("c"))
				{
					buddy.setExtraInfo(event.getString("c"));
				}
            	
            	// preset accounts are not cached or fetched
				if(!Util.isPresetUserId(pid)){
					ServerStub.userCache.put(pid,buddy);
					IMWrapper.getInstance().fetchBuddy(context, pid, null);
				}
            }
            
            final Buddy target = buddy;
            // The last-seen time is set for every event from a user, whether the buddy was found
            // or created.
            target.setLastSeen(System.currentTimeMillis());
            // The hobby is saved only when it was empty or differs from the new value, so an
            // unchanged hobby causes no write.
            if (event.hasField("hob"))
            {
                String newHobby = event.getString("hob");
                if(target.getHobby() ==null || target.getHobby().length()==0){
                	target.setHobby(newHobby);
					ChatDataHelper.refreshBuddy(context.getContentResolver(),target);
                }
                else{
                	if (!newHobby.equals(target.getHobby()))
                	{
                	    target.setHobby(newHobby);
						ChatDataHelper.refreshBuddy(context.getContentResolver(),target);
                	}
                }
            }
            if (type.equals("n")) {
                final String msg = event.getDescription();
                // At least five characters with "://" at positions 1 to 3 mark a URL-like message.
                // handleStampMsg handles it, and any scheme other than 'W' falls through to plain
                // text there.
                if(msg.length()>4 && msg.charAt(1)==':' && msg.charAt(2)=='/' && msg.charAt(3)=='/'){
                    handleStampMsg(target, msg, pid, event);	
                }else{
                	// A "d2" field is passed along as extra data.
                	if(event.hasField("d2")){
                		sender.sendMessageWithExtra(target, msg, event.getTimestampOrNow(),event.getString("d2"));
                	}else{
                		sender.sendTextMessage(target, msg, event.getTimestampOrNow());
                	}
                }
            } else if (type.equals("np")) {
                final String guid = event.getString("d");
                final long timestamp = event.getTimestampOrNow();
                // Pictures download on the executor; types other than "n" and "np" only update the
                // buddy.
                ServerStub.executor.execute(() -> savePicture(guid, target, timestamp));
            }  
        }

    }

    /**
     * Downloads the "_s" file for guid and notifies only when the download reports success;
     * failures are logged and produce no message.
     */
    private void savePicture(String guid, Buddy buddy, long timestamp) {
        try {
            final boolean isOK = BinaryDownloader.downloadFileByUrl(ServerUrls.unusedB, guid + "_s",
                    ServerUrls.ahaDirUrl + guid + "_s");
            if (isOK) {
                LogUtil.i(TAG, "new save pic ok!!!!!!!");
                sender.notifyStatusPic(buddy, guid, timestamp);
            }
        } catch (Exception ex) {
            LogUtil.e(TAG, "ERROR recv EVENT_NEW_PIC", ex);
            ex.printStackTrace();
        }
    }
    static final String TAG="EvnHandler";

    /**
     * Handles events in list order on the calling thread. A JSONException from one event stops the
     * loop and skips the rest, while work already handed to the executor continues.
     */
    public void handleEvents(final List events) throws JSONException {
        for(final Object o:events) {
            final Event ev=(Event)o;
            handleEvent(ev);
        }
    }

}
