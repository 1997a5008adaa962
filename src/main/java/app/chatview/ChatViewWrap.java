/*
 * Drives the in-call overlay of a video chat screen: it wires the call buttons, keeps a per-peer
 * text chat in memory and shows a grid of received gifts. Socket events arrive through
 * onSocketEvent. It routes text into addMessage, room matches into setRoom and gift lists into the
 * host's call events. Outgoing text goes through sendChatMessage over the socket given to
 * setSocket. The chat panel is built lazily by initChatView on the first toggle or message, so
 * chatView, chatList, chatAdapter, bottomPanel and inputEdit stay null until then, and the host
 * activity must implement CallActivity for the call buttons and overlays.
 */
package app.chatview;

import android.app.Activity;
import android.app.Dialog;
import android.hardware.Camera;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chat.ui.SmileyHelper;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

import chat.model.Buddy;
import chat.model.Event;
import chat.model.GiftItem;
import chat.model.VideoEffect;

import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import app.chat.OptionStore;
import app.request.SendStampRequest;
import app.request.ZanUserRequest;

import callback.BuddyListCallback;
import callback.CallActivity;
import callback.UpdateListener;

import androidx.core.util.Pair;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import live.aha.n.SoloCallingActivity;
import live.hala.R;

import org.appspot.apprtc.AppRTCAudioManager;
import org.appspot.apprtc.WebSocketRTCClient;
import org.json.JSONObject;

/**
 * 与聊天窗口一些view共用的调用操作封装
 */
public class ChatViewWrap implements View.OnClickListener {

    /**
     * 表情框
     */
    public SmileyHelper emojiPanel;

    /**
     * View holder for one chat row: an avatar image and the message text.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView text;

        ChatViewHolder(View item) {
            super(item);
            icon = item.findViewById(R.id.iv);
            text = item.findViewById(R.id.tv);
        }
    }

    /**
     * Takes the opposite visibility of the chat panel; null for the owner, so every use checks for
     * null first.
     */
    private final View endCallButton;
    private RecyclerView chatList;

    private final ImageView soundDeviceButton;
    /**
     * Created in initChatView and null until the chat panel is first built.
     */
    private ChatAdapter chatAdapter;
    /**
     * 每个房间的聊天纪录存在内存里面。
     * <pre>
     *
     *     key = 对方的 buddy id;
     *     val = 消息列表
     *         消息列表的每一项：
     *             第0项 = 是否是自己发送
     *             第1项 = 消息文本内容
     * </pre>
     */
    private final HashMap messagesByRoom = new HashMap();

    public final int mode;

    public final Uri roomUri;
    /**
     * 房间的实体类
     */
    public Buddy room;
    public View chatView;
    private View bottomPanel;
    public EditText inputEdit;

    public long lastSeen;

    /**
     * Set by setSocket and compared with the room id carried in an "aha" match event, so matches
     * for another room are dropped.
     */
    private String roomId;

    /**
     * Socket used by sendChatMessage; null until setSocket is called.
     */
    private WebSocketRTCClient socketClient;

    public boolean connected = false;


    private final Activity activity;

    public final boolean isOwner;

    public Dialog dialog;


    /**
     * Views are looked up in the activity's current layout, so the content view must be set before
     * construction. The filter button is hidden for both roles.
     */
    public ChatViewWrap(final Activity activity, final int mode, final boolean isOwner, final Uri roomUri, Buddy room) {
        this.activity = activity;
        this.isOwner = isOwner;

        // Only a non-owner has an end-call button tied to the chat panel.
        if (isOwner) {
            endCallButton = null;
        } else {
            endCallButton = activity.findViewById(R.id.bt_end_call);
        }

        soundDeviceButton = activity.findViewById(R.id.bt_sound_device);

        activity.findViewById(R.id.bt_gift).setOnClickListener(this);
        activity.findViewById(R.id.bt_chat).setOnClickListener(this);
        activity.findViewById(R.id.bt_zan).setOnClickListener(this);
        activity.findViewById(R.id.bt_mic).setOnClickListener(this);

        // The owner gets report, exit and a local preview, and the camera switch only with two or
        // more cameras; the audio-device button is hidden.
        if (isOwner) {
            activity.findViewById(R.id.bt_report).setOnClickListener(this);
            activity.findViewById(R.id.bt_filter).setVisibility(View.GONE);
            activity.findViewById(R.id.local_video_layout).setVisibility(View.VISIBLE);

            if (Camera.getNumberOfCameras() < 2) {
                // if only one camera. 当手机有多于1个以上的摄像头的时候，开放摄像头选择
                activity.findViewById(R.id.bt_camera).setVisibility(View.GONE);
            } else {
                activity.findViewById(R.id.bt_camera).setOnClickListener(this);
            }
            activity.findViewById(R.id.bt_exit).setOnClickListener(this);
            soundDeviceButton.setVisibility(View.GONE);
        } else {
            activity.findViewById(R.id.bt_report).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.bt_filter).setVisibility(View.GONE);
            activity.findViewById(R.id.local_video_layout).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.bt_camera).setVisibility(View.GONE);
            activity.findViewById(R.id.layout_bottom).setVisibility(View.VISIBLE);
            soundDeviceButton.setVisibility(View.VISIBLE);
            soundDeviceButton.setOnClickListener(this);
        }

        this.mode = mode;
        this.roomUri = roomUri;
        // A null room leaves the field null until setRoom runs, and the chat list then shows no
        // rows.
        if (room != null) {
            this.room = room;
        }
    }

    /**
     * 初始化聊天窗口
     *
     * @return 如果本次进行了初始化，则返回true；如果聊天窗口已经初始化过，则返回false
     */
    private boolean initChatView() {
        // Built only once; the false return on later calls lets addMessage tell a fresh build from
        // a panel that was merely hidden.
        if (chatView == null) {
            final View stub = activity.findViewById(R.id.stub_video_msg_list);
            // A ViewStub leaves the hierarchy once inflated, so when it is gone the already
            // present chat_total_view is used instead.
            if (stub == null) {
                chatView = activity.findViewById(R.id.chat_total_view);
            } else {
                chatView = ((ViewStub) stub).inflate();
            }
            chatList = chatView.findViewById(R.id.list_chat);
            // The layout manager must be set before the ChatAdapter is created, because the
            // adapter's ScrollToBottomObserver reads and casts it in its constructor.
            LinearLayoutManager manager = new LinearLayoutManager(activity);
            chatList.setLayoutManager(manager);
            chatAdapter = new ChatAdapter(activity);
            chatList.setAdapter(chatAdapter);
            // After each layout change, such as a resize, waits 100 ms and then smooth-scrolls to
            // the last row so the newest message stays in view.
            chatList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    try {
                        chatList.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    chatList.smoothScrollToPosition(chatList.getAdapter().getItemCount() - 1);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }, 100);

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            chatView.findViewById(R.id.bt_send).setOnClickListener(this);
            chatView.findViewById(android.R.id.custom).setOnClickListener(this);
            bottomPanel = chatView.findViewById(R.id.tmp3);
            inputEdit = chatView.findViewById(R.id.et);
            inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Any of these four keyboard actions sends the text, and empty input is
                    // ignored. The listener returns true for every action, so the editor never
                    // runs its own default handling.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_GO
                            || actionId == EditorInfo.IME_ACTION_NEXT) {

                        String text = inputEdit.getText().toString();
                        if (text.length() > 0) {
                            sendChatMessage(text);
                        }

                    }
                    return true;
                }
            });

            emojiPanel = new SmileyHelper(activity, inputEdit, (ViewGroup) chatView.findViewById(R.id.tmp5), false);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends an event of type "m" whose "d" is the UTF-8 URL-encoded text, e.g. "hi there" becomes
     * "hi+there", then appends it locally as sent by me. If socketClient is still null, the
     * exception is caught before the input is cleared, so the typed text stays.
     */
    private void sendChatMessage(final String text) {
        try {
            final JSONObject json = new JSONObject();
            json.put("e", "m");
            if (!isSending()) {
                json.put("d", URLEncoder.encode(text, "UTF-8"));
                socketClient.sendEvent(Event.fromJson(json));
                addMessage(room, text, true);
            }
            inputEdit.setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isSending() {
        return false;
    }

    public void onRoomChanged(final Buddy room) {
    }


    /**
     * Files the message under the room's buddy id, creating the list on its first message, then
     * shows it in one of three ways. A visible panel is only refreshed. A built but hidden panel
     * is shown again, its bottom panel hidden and the rows refreshed. A panel built by this call
     * has its bottom panel flipped. The room must not be null.
     */
    public void addMessage(final Buddy  room, final String msg, final boolean fromMe) {

        final List messages;

        if (!messagesByRoom.containsKey(room.getBuddyId())) {// 如果该房间列表不存在
            messages = new ArrayList();
            messagesByRoom.put(room.getBuddyId(), messages);
        } else {
            messages = (List) messagesByRoom.get(room.getBuddyId());
        }
        // Each entry is a Pair of (Boolean fromMe, String text), read back by bindMessage.
        messages.add(new Pair(fromMe, msg));
        if (isChatVisible()) {
            chatAdapter.notifyDataSetChanged();
        } else if(!initChatView()) {
            toggleChatView();

            if (this.isBottomPanelVisible()) {
                toggleBottomPanel();
            }

            chatAdapter.notifyDataSetChanged();

        }else {

            toggleBottomPanel();
        }
    }


    public Buddy getRoom() {
        return room;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * Shows only the current room's messages; other rooms' lists stay in memory but are not shown.
     */
    class ChatAdapter extends RecyclerView.Adapter {

        private Activity activity;
        private LayoutInflater inflater;

        ChatAdapter(Activity act) {
            activity = act;
            inflater = act.getLayoutInflater();
            registerAdapterDataObserver(new ScrollToBottomObserver(chatList));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMessage((ChatViewHolder) holder, position);
        }

        public void bindMessage(ChatViewHolder holder, int position) {
            if (room == null) {
                return;
            }
            Pair pair = (Pair) ((List) messagesByRoom.get(room.getBuddyId())).get(position);
            // Own messages load the local user's avatar, with updateListener refreshing rows once
            // loading reports code 0; the other side's rows use the room's own image.
            if ((boolean) pair.first) {
                Buddy.loadAvatar(activity, IMWrapper.getInstance(),
                        holder.icon, ServerStub.lastMessageText,
                        0, updateListener);
            } else {
                room.loadImageInto(activity, holder.icon);
            }
            holder.text.setText(Util.processText(activity, (String) pair.second));
        }

        /**
         * Refreshes on the UI thread, and only for result code 0.
         */
        private UpdateListener updateListener = new UpdateListener() {
            @Override
            public void onUpdate(int code, Object result) {
                if (code == 0) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        };


        @Override
        public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View line = inflater.inflate(R.layout.sub_chat_video_msg, parent, false);
            return new ChatViewHolder(line);
        }

        @Override
        public int getItemCount() {
            // Zero rows when no room is set or the room has no messages yet, so bindMessage is
            // never asked for a list that does not exist.
            if (room == null) {
                return 0;
            }
            final String roomId = room.getBuddyId();
            if (ChatViewWrap.this.messagesByRoom.containsKey(roomId)) {
                return ((List) messagesByRoom.get(roomId)).size();
            } else {
                return 0;
            }
        }

        class ScrollToBottomObserver extends RecyclerView.AdapterDataObserver {

            private final RecyclerView recyclerView;
            private final LinearLayoutManager layoutManager;

            public ScrollToBottomObserver(RecyclerView rv) {
                recyclerView = rv;
                layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            }

            /**
             * The adapters here only call notifyDataSetChanged, so this full-change callback is
             * the only one needed.
             */
            @Override
            public void onChanged() {
                int count = getItemCount();
                int visibleLastPosition = layoutManager.findLastVisibleItemPosition();
                // Auto-scroll happens only when the value from findLastVisibleItemPosition() is within two of the end. With
                // 10 items, a value of 8 or 9 scrolls to item 9; anything lower leaves the list
                // where it is.
                if (visibleLastPosition >= count - 2) {
                    recyclerView.scrollToPosition(count - 1);
                }
            }
        }
    }


    /**
     * Inflates the stub into a 4-column grid with an empty GiftAdapter. The stub leaves the
     * hierarchy on inflation, so this works once per layout, and the returned view must be kept
     * for showGiftInView.
     */
    public RecyclerView createGiftView() {
        final RecyclerView giftView = (RecyclerView) ((ViewStub) activity.findViewById(R.id.stub_gift_received)).inflate();
        giftView.setLayoutManager(new GridLayoutManager(activity, 4));
        giftView.setAdapter(new GiftAdapter(activity));
        return giftView;
    }


    /**
     * Parses the gift JSON into effects and hands them to the host's call events as overlays; a
     * null object is ignored.
     */
    private void onGiftListMessage(final JSONObject json) {
        if (json == null) {
            return;
        }
        final List list = VideoEffect.parseList(activity, json);
        ((CallActivity) activity).getCallEvents().updateOverlays(true, list);

    }

    private static class GiftAdapter extends RecyclerView.Adapter {
        private final Activity activity;
        private final LayoutInflater inflater;
        /**
         * One grid cell: a gift and how many times it has arrived.
         */
        private static class GiftEntry {
            GiftItem gift;
            int count;
        }
        private final ArrayList gifts = new ArrayList();

        public GiftAdapter(Activity activity) {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Reads the holder's position at click time, so the right entry is used after earlier
         * changes; only a SoloCallingActivity host shows the gift.
         */
        private void onGiftClick(final GiftViewHolder holder, final View v) {
            final int pos = holder.getBindingAdapterPosition();
            final GiftEntry gift = (GiftEntry) gifts.get(pos);
            final Activity main = activity;
            if (main instanceof SoloCallingActivity) {
                ((SoloCallingActivity) main).showGift(gift.gift, false);
            }
        }

        @Override
        public int getItemCount() {
            return gifts.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindGift((GiftViewHolder) holder, position);
        }

        // 同一礼物累加数量，否则新增一项
        public void addGift(GiftItem gift) {
            // Gifts are matched by getKey(): receiving A, A, B yields two cells, A with count 2
            // and B with count 1, and each change refreshes the whole grid.
            for (GiftEntry eachGift : (ArrayList<GiftEntry>) gifts) {
                if (eachGift.gift.getKey().equals(gift.getKey())) {
                    // 找到了当前礼物，发送礼物数量增一
                    eachGift.count ++;
                    notifyDataSetChanged();
                    return;
                }
            }
            // 如果找不到gift的话，需要将礼物添加
            GiftEntry item = new GiftEntry();
            item.gift = gift;
            item.count = 1;
            gifts.add(item);
            notifyDataSetChanged();
        }

        /**
         * Unlike the chat adapter's listener, this refreshes for every result code.
         */
        private UpdateListener updateListener = new UpdateListener() {
            @Override
            public void onUpdate(int code, Object result) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyDataSetChanged();
                        } catch (Exception e) {
                        }

                    }
                });
            }
        };


        /**
         * The gift draws itself into the cell's container, and the count shows as "x" plus the
         * number, e.g. "x3"; Locale.ENGLISH keeps the digits ASCII on every device.
         */
        public void bindGift(GiftViewHolder holder, int pos) {
            ((GiftEntry)gifts.get(pos)).gift.bindTo(activity, holder.container, updateListener);
            holder.text.setText(String.format(Locale.ENGLISH,"x%d", ((GiftEntry)gifts.get(pos)).count));
        }

        @Override
        public GiftViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View item = inflater.inflate(R.layout.sub_video_gift_item, parent, false);
            final GiftViewHolder holder = new GiftViewHolder(item);
            // The listener keeps the holder rather than a position, so onGiftClick sees the
            // position current at click time.
            item.setOnClickListener((v) -> onGiftClick(holder, v));
            return holder;
        }
    }

    private static class GiftViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView text;
        final ViewGroup container;

        public GiftViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.iv);
            this.text = itemView.findViewById(R.id.tv);
            this.container = itemView.findViewById(R.id.container);
        }
    }


    /**
     * False until the panel has been built, so it can be called before initChatView.
     */
    public boolean isChatVisible() {
        if (chatView == null) {
            return false;
        } else {
            return chatView.getVisibility() == View.VISIBLE;
        }
    }


    public boolean isBottomPanelVisible() {
        if (bottomPanel == null) {
            return false;
        } else {
            return bottomPanel.getVisibility() == View.VISIBLE;
        }
    }

    /**
     * Dispatches on the event name: "m" adds a received text, "zan" clears the activity's
     * transition, and "po" and "pf" are only logged. "aha" handles a match or a gift effect, and
     * any other name shows a toast. Any exception, including a missing JSON field, is caught and
     * printed.
     */
    public void onSocketEvent(String event, JSONObject json) {
        try {
            LogUtil.logInfo("ViewChatWrap",
                    "web socket msg:" + json.toString());

            if (event.equals("m")) {// 如果是普通消息

                // Reverses the encoding in sendChatMessage, e.g. "hi+there" becomes "hi there".
                final String message = URLDecoder.decode(json.getString("d"), "UTF-8");
                LogUtil.logInfo("ViewChatWrap", "got custom msg!!:" + message);

                if (room != null && room.getBuddyId() != null) {
                    // addMessage touches views, so it runs on the UI thread, and the room field is
                    // read again when the task runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addMessage(room, message, false);
                        }
                    });
                }

            } else if (event.equals("zan")) {// like events

                LogUtil.logInfo("ViewChatWrap", "got new likes");

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NavTransitions.clearTransition(activity);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            } else if (event.equals("po")) {// prop on events

                LogUtil.logInfo("ViewChatWrap", "got prop on req!");

            } else if (event.equals("pf")) {// prop off events

                LogUtil.logInfo("ViewChatWrap", "got prop off req!");

            } else if (event.equals("aha")) {
                // aha message
                final String kind = json.getString("k");
                // A match is accepted only when its "d" equals the roomId given to setSocket.
                if (kind.equals("matched")) {
                    final String remoteRoomId = json.getString("d");
                    if (!remoteRoomId.equals(getRoomId())) {
                        LogUtil.logInfo("ViewChatWrap", "wrong room id(maybe stale) will return");
                        return;
                    }
                    String hiNo = json.getString("h");
                    Buddy buddy = IMWrapper.getBuddyByHiNo(activity, hiNo);
                    // A known buddy becomes the room at once. An unknown number gets a placeholder
                    // Buddy first, which the fetched record replaces when the lookup returns error
                    // 0.
                    if (buddy != null) {
                        setRoom(buddy);
                        onRoomChanged(buddy);
                    } else {
                        setRoom(new Buddy(hiNo, "", 0));
                        final List hiNos = new ArrayList();
                        hiNos.add(hiNo);
                        IMWrapper.fetchBuddyList(activity,
                                hiNos, new BuddyListCallback() {
                                    @Override
                                    public void onResult(int err, List buddyList) {
                                        if (err == 0) {
                                            final Buddy room = (Buddy) buddyList.get(0);
                                            setRoom(room);
                                            onRoomChanged(room);
                                        }
                                    }
                                }, true);
                    }

                    json.optInt("type", -1);
                    json.optInt("vn", 0);
                    // On a match the gift list is optional; for an "effect" event "gt" is
                    // required, and a missing one ends in the caught exception.
                    JSONObject giftJson = json.optJSONObject("gt");
                    if (giftJson != null) {
                        onGiftListMessage(giftJson);
                    }

                } else if (kind.equals("effect")) {
                    JSONObject giftJson = json.getJSONObject("gt");
                    onGiftListMessage(giftJson);
                }
            } else {
                Util.showLongToast(activity, "Unknown event type:" + event);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    public void showGiftInView(RecyclerView rv, GiftItem gift) {
        final GiftAdapter adapter = (GiftAdapter) rv.getAdapter();
        adapter.addGift(gift);
    }

    @Override
    public void onClick(View view) {
        try {
            final int id = view.getId();
            // Both toggles are guarded so an already open chat panel or bottom panel is not closed
            // by this button, and the button bar is hidden while chatting.
            if (id == R.id.bt_chat) {
                if (!isChatVisible()) {
                    toggleChatView();
                }
                if (!isBottomPanelVisible()) {
                    toggleBottomPanel();
                }
                activity.findViewById(R.id.layout_bottom).setVisibility(View.GONE);

            } else if (id == R.id.bt_exit) {
                ((CallActivity) activity).onCallHangUp();
            } else if (id == R.id.bt_send) {
                final String text = inputEdit.getText().toString();
                if (text.length() > 0) {
                    sendChatMessage(text);
                }
            } else if (id == android.R.id.custom) {
                emojiPanel.toggle();

            } else if (id == R.id.tv_points || id == R.id.bt_filter) {
                // 无操作
            } else if (id == R.id.bt_camera) {
                ((CallActivity) activity).getCallEvents().onCameraSwitch();
            } else if (id == R.id.bt_mic) {
                // The icon follows the state returned by the toggle, so it stays in step with the
                // microphone.
                final boolean enabled = ((CallActivity) activity).getCallEvents().onToggleMic();
                ((ImageView) view).setImageResource(enabled ? R.drawable.img_toggle_mic_on : R.drawable.img_toggle_mic_off);
            } else if (id == R.id.bt_sound_device) {
                ((CallActivity) activity).getCallEvents().toggleAudioDevice();
            } else if (id == R.id.bt_zan) {
                // A like for the one in the call.
                ZanUserRequest.send(activity, room.getBuddyId(), true, null);
            } else if (id == R.id.bt_gift) {
                // A gift (the first) for the one in the call, which plays it on their call screen.
                final String to = room.getBuddyId();
                // The request runs on the shared executor, away from the UI thread, sending one
                // stamp from the current user with the current time; the toast appears only when
                // it returns 0.
                ServerStub.executor.execute(() -> {
                    if (new SendStampRequest(activity, OptionStore.getCurrentId(activity), to, 1, System.currentTimeMillis()).execute() == 0) {
                        Util.showLongToastRes(activity, R.string.you_send_gift);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setRoom(Buddy room) {
        this.room = room;
    }

    /**
     * Must be called before a message is sent or a match event is checked.
     */
    public void setSocket(String roomId, WebSocketRTCClient socket) {
        this.roomId = roomId;
        this.socketClient = socket;
    }

    /**
     * 切换聊天窗口，并且如果当前聊天窗口没有初始化的话，会进行初始化
     * <br>如果聊天窗口是隐藏，会显示
     * <br>没有隐藏的话，将要隐藏
     *
     * @return 当前聊天窗口的状态
     */
    public boolean toggleChatView() {
        // The first toggle builds the panel and reports it shown without touching its visibility.
        // Any state other than GONE counts as shown, so an INVISIBLE panel is hidden by the next
        // toggle. The end-call button always takes the opposite state.
        if (chatView == null) {
            initChatView();
            if (endCallButton != null) {
                endCallButton.setVisibility(View.GONE);
            }
            return true;
        } else if (chatView.getVisibility() != View.GONE) {
            chatView.setVisibility(View.GONE);

            if (endCallButton != null) {
                endCallButton.setVisibility(View.VISIBLE);
            }
            return false;
        } else {
            chatView.setVisibility(View.VISIBLE);
            if (endCallButton != null) {
                endCallButton.setVisibility(View.GONE);
            }

            return true;
        }
    }

    /**
     * Switches between VISIBLE and INVISIBLE, so the panel keeps its space in the layout; returns
     * the new state, or false before the panel exists.
     */
    public boolean toggleBottomPanel() {
        if (bottomPanel == null) {
            return false;
        }

        if (bottomPanel.getVisibility() == View.VISIBLE) {
            bottomPanel.setVisibility(View.INVISIBLE);
            return false;
        } else {
            bottomPanel.setVisibility(View.VISIBLE);

            return true;
        }
    }

    public void updateSpeakerIcon(final AppRTCAudioManager.AudioDevice device) {
        if (soundDeviceButton == null) {
            return;
        }
        // Speakerphone shows the "mute off" icon; any other device shows the "mute on" icon.
        final boolean spkrOn = device.equals(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        soundDeviceButton.setImageResource(spkrOn ? R.drawable.img_toggle_mute_off_solo : R.drawable.img_toggle_mute_on_solo);
    }
}
