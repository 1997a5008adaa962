package chat;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.MessageParser;

import com.melrabex.chatroulette.structs.Group;
import com.melrabex.chatroulette.structs.GroupMsg;
import com.velbetro.sayhi.ChatDataHelper;

import common.customview.ItemViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps messages in an in-memory list rather than a cursor, so the base is built with hasLoader
 * false.
 */
public class GroupMessageAdapter extends GroupCursorAdapter {
	// ids of type 12 messages already handed to ChatDataHelper.showStampEffect
	private static final HashSet notifiedIds = new HashSet();
	private ArrayList<GroupMsg> msgs;


	public GroupMessageAdapter(Activity activity, Group group, RecyclerView recyclerView) {
		super(activity, group, recyclerView, false);
		msgs = new ArrayList<GroupMsg>();

	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		this.bindView((ItemViewHolder) viewHolder, position);
	}

	@Override
	public void clearEmojiCache() {
		emojiCache.recycleAll();
	}

	@Override
	public String getText(int position) {
		return msgs.get(position).senderName;
	}

	@Override
	public long getTime(int position) {
		return msgs.get(position).time;
	}

	@Override
	public boolean isSent(int position) {
		GroupMsg m = msgs.get(position);
		return m.senderId.equals(myUserKey);
	}

	@Override
	public void bindView(final ItemViewHolder holder, final int position) {
		final GroupMsg msg = msgs.get(position);
		final String text = msg.senderName;
		final long msgtime =  msg.time;
			final int type = MessageParser.getMessageType(text);
			// A time header is shown for the first row, or when this message is more than 480000
			// ms (8 minutes) after the one before it.
			bindContent(holder, position, text, type, msg.senderId, msgtime, position
					> 0 ? (msgtime - msgs.get(position - 1).time) > 480000L : true);
			// only the newest message of type 12 is handed over, once per message id
			if (type == 12 && position == msgs.size() - 1) {
				// The set is static, so an id handed over by any adapter instance is not handed
				// over again by another.
				if (!notifiedIds.contains(msg.msgId)) {
					ChatDataHelper.openAnimShow(activity, text);
					notifiedIds.add(msg.msgId);
				}
			}

	}

	@Override
	public int getItemCount() {
		return msgs.size();
	}

	@Override
	public long getItemId(int position) {
		return msgs.get(position).msgId;
	}

	/**
	 *
	 * @return the first msgid
	 */
	public long getFirstMessageId(){
		// Returns -1 when the list is empty.
		if(msgs.size() == 0)return -1;
		return msgs.get(0).msgId;
	}

	@Override
	public int getItemViewType(int position) {
		GroupMsg msg = msgs.get(position);
		boolean isSent = msg.senderId.equals(myUserKey);
		return ChatDataHelper.getMessageTypeCode(msg.senderName, isSent);
	}

	// The server's id (mid, kept in time), from which the next fetch goes on: an own message's
	// msgId is its local creation time, earlier, so the fetch would bring it back a second time.
	public long getLastMessageId(){
		if(msgs.size()==0)return -1;
		return msgs.get(msgs.size()-1).time;
	}

	public void addMessage(GroupMsg msg){
		if(msg == null)return;
		msgs.add(msg);
		notifyDataSetChanged();
	}


	public void addMessages(List<GroupMsg> newItems, boolean top){
		if(newItems == null)return;
		if(newItems.size()==0)return;
		// With top, the batch goes before existing messages and keeps its own order. A null or
		// empty batch returns early with no refresh.
		if(top){
			msgs.addAll(0, newItems);
		}
		else{
			msgs.addAll(newItems);
		}
		notifyDataSetChanged();
	}

}
