/*
 * Shows the gifts the user has received in a two-column grid and can play a gift's animation on
 * top of the screen. The grid has no list of its own: the adapter reads the static
 * GiftListRequest.gifts, onCreate starts the first load, and the scroll listener asks for more
 * when the end of the list comes into view. loadingMore stops the scroll listener from starting a
 * request while one is pending, and loadListener clears it and refreshes the grid. Tapping a cell
 * stores the gift's key, sender and item, then opens dialog 0, which either plays the animation or
 * opens the sender's profile. To play it, an AnimationSet and a bitmap are looked up, GiftAnimator
 * adds a centered image to the container, and the listener classes tint the container and remove
 * the image when the animation ends.
 */
package com.velbetro.sayhi.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import callback.UpdateListener;

import app.chat.ServerUrls;

import com.velbetro.sayhi.SwipeActionBarActivity;

import java.io.File;
import java.util.List;

import live.hala.R;

import chat.model.GiftItem;
import chat.model.GiftRecord;

import app.request.GiftListRequest;

import app.theme.ThemeHelper;

import app.chat.ui.ChatListBinder;

import app.util.AnimationLoader;
import app.util.LogUtil;
import app.util.NavTransitions;
import app.util.Util;

public class ReceivedGiftsActivity extends SwipeActionBarActivity {

    private View emptyView;
    private String selectedKey;
    private String senderId;
    private GiftItem selectedGift;
    private RecyclerView recyclerView;
    private GiftAdapter adapter;
    private AnimationLoader animationSetCache;
    private FrameLayout giftLayout;

    /**
     * Set to true just before each page request and set back to false by loadListener; while it is
     * true, scrolling does not request another page.
     */
    public boolean loadingMore = false;

    /**
     * Shared by the first request and every later page request. Status 0 with a non-null result
     * counts as success: the adapter re-reads the shared list and the empty view is hidden. A
     * nonzero status only clears loadingMore, so the next scroll can try again. Views are touched
     * only through runOnUiThread.
     */
    private UpdateListener loadListener = new UpdateListener() {
        @Override
        public void onUpdate(int status, Object obj) {
            if (status != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingMore = false;
                    }
                });
                return;
            }
            if (obj == null) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        loadingMore = false;
                        adapter.notifyDataSetChanged();
                        if (emptyView.getVisibility() == View.VISIBLE) {
                            emptyView.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        LogUtil.logExceptionOnly(getClass(), e);
                    }
                }
            });
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeHelper.inflateThemed(this, R.layout.received_gifts);

        recyclerView = findViewById(android.R.id.list);
        // Span count 2 gives two cells per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));

        final GiftAdapter.OnGiftClickListener listener = new GiftAdapter.OnGiftClickListener() {
            @Override
            public void onItemClick(int pos) {
                // The adapter position indexes the shared static list directly, because the
                // adapter reads its items from that same list.
                GiftRecord gift = (GiftRecord) GiftListRequest.gifts.get(pos);
                ReceivedGiftsActivity.this.selectedKey = gift.item.getKey();
                senderId = gift.sender;
                selectedGift = gift.item;
                // showDialog(0) reaches onCreateDialog(int), which delegates to the two-argument
                // overload. The dialog's click handler reads selectedGift and senderId when it is
                // clicked, so the values stored above are the ones used, even if the dialog was
                // built for an earlier tap.
                ReceivedGiftsActivity.this.showDialog(0);
            }
        };
        giftLayout = findViewById(R.id.container);

        adapter = new GiftAdapter(this, listener);
        recyclerView.setAdapter(adapter);
        // 2dp is converted to pixels and the decoration adds it on all four sides of every cell,
        // so two neighbouring cells end up 2 + 2 = 4dp apart.
        final int spacingInPixels = Util.dpToPx(this, 2);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spacingInPixels, spacingInPixels));

        // The flag is raised before the first request, so a scroll during that load does not start
        // a second one. The first call passes true, and later pages pass false.
        this.loadingMore = true;
        GiftListRequest.loadGifts(this, true, loadListener);

        final List<GiftRecord> gifts = GiftListRequest.gifts;

        emptyView = findViewById(android.R.id.empty);
        // The list is static, so entries loaded on an earlier visit stay in it; the empty view is
        // shown only if it is still empty right after the request starts.
        if (gifts.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@androidx.annotation.NonNull RecyclerView recyclerView, int dx, int dy) {
                final GridLayoutManager layoutManager = (GridLayoutManager) ReceivedGiftsActivity.this.recyclerView.getLayoutManager();

                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();

                // The end counts as reached when the first visible position plus the number of
                // attached children covers the total. For example, 6 visible children from
                // position 14 in a list of 20 gives 14 + 6 = 20 >= 20, so a page is requested.
                if ((visibleItemCount + layoutManager.findFirstVisibleItemPosition()) >= totalItemCount) {
                    if (ReceivedGiftsActivity.this.loadingMore) {
                        return;// wait for loading
                    }
                    LogUtil.logInfo("ReceivedGiftsActivity", "zzz need load more!!!");
                    ReceivedGiftsActivity.this.loadingMore = true;
                    GiftListRequest.loadGifts(ReceivedGiftsActivity.this, false, loadListener);
                }
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(final int id, final Bundle args) {
        // Only id 0 is built; any other id yields no dialog.
        if (id == 0) {
            final String[] ss = getResources().getStringArray(R.array.select_chat_or_view_profile);
            // Only entries 0 and 2 of the string array are shown, so choice 0 plays the gift
            // animation and choice 1 (array entry 2) opens the sender's profile.
            return new AlertDialog.Builder(this).setTitle(R.string.title_select_action).setItems(new String[] { ss[0], ss[2] }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    if (which == 0) {
                        playGiftAnimation(selectedGift);
                    } else if (which == 1) {
                        NavTransitions.openProfileByName(ReceivedGiftsActivity.this, ReceivedGiftsActivity.this.senderId);
                    }
                }
            }).create();
        }
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_redeem, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        if (id == android.R.id.home) {
            NavTransitions.finishWithTransition(this);
            return true;
        } else if (id == R.id.redeem) {
            com.velbetro.sayhi.ChatDataHelper.openCrystalChat(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registering in onStart and unregistering in onStop means broadcasts are handled only
        // while the screen is visible. RECEIVER_EXPORTED also lets other apps deliver to this
        // receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(receiver);
    }

    /**
     * Sends the one-argument overload through the same builder, so both overloads produce the same
     * dialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        return onCreateDialog(id, null);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                final String action = intent.getAction();
                // A null action throws inside the try block and is logged instead of crashing the
                // receiver.
                if (action.equals("live.aha.emsg")) {
                    ChatListBinder.showIntentError(ReceivedGiftsActivity.this, intent);
                }

            } catch (Exception e) {
                LogUtil.logErrorWithException("ReceivedGiftsActivity", "ERROR in onReceive", e);

            }
        }
    };

    /**
     * Filled in the instance initializer, which runs while the activity is being constructed, so
     * the filter is ready before onStart registers the receiver.
     */
    private final IntentFilter filter;
    {
        filter = new IntentFilter();
        filter.addAction("live.aha.emsg");
    }

    /**
     * Holds no data of its own: the item count and each bound cell come from
     * GiftListRequest.gifts, so notifyDataSetChanged is enough to show whatever that list holds
     * now.
     */
    public static class GiftAdapter extends RecyclerView.Adapter<GiftViewHolder> {
        private final Activity activity;
        private final LayoutInflater inflater;
        private final OnGiftClickListener clickListener;

        public GiftAdapter(Activity activity, OnGiftClickListener listener) {
            this.activity = activity;
            this.inflater = LayoutInflater.from(activity);
            this.clickListener = listener;
        }

        @Override
        public GiftViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View v = inflater.inflate(R.layout.sub_gift_received_view, parent, false);
            final GiftViewHolder giftViewHolder = new GiftViewHolder(v);

            // With a null listener the cells get no click handler and do nothing when tapped.
            if (clickListener != null) {
                v.setOnClickListener(view -> onItemClick(giftViewHolder, view));
            }
            return giftViewHolder;
        }

        private void onItemClick(GiftViewHolder vh, View view) {
            // The position is read when the click happens rather than when the holder is created,
            // so a recycled holder reports the item it currently shows.
            clickListener.onItemClick(vh.getBindingAdapterPosition());
        }

        @Override
        public void onBindViewHolder(GiftViewHolder holder, int pos) {
            bindGift(holder, pos);
        }

        /**
         * Passed to GiftItem.bindTo for each cell. On status 0 it redraws the whole grid on the UI
         * thread; any other status is ignored, and exceptions thrown while redrawing are
         * swallowed.
         */
        private final UpdateListener refreshListener = new UpdateListener() {
            @Override
            public void onUpdate(int status, Object obj) {
                if (status != 0) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            GiftAdapter.this.notifyDataSetChanged();
                        } catch (Exception e) {

                        }
                    }
                });
            }
        };

        @SuppressLint("SetTextI18n")
        public void bindGift(GiftViewHolder itemViewHolder, int pos) {
            final GiftRecord gift = (GiftRecord) GiftListRequest.gifts.get(pos);
            gift.item.bindTo(activity, itemViewHolder.giftContainer, refreshListener);

            itemViewHolder.senderView.setText(activity.getString(R.string.gift_sent_by_aha, gift.name));
            // Shows the rank when it is positive, otherwise unit price times count. For example,
            // rank 0, price 50 and count 3 shows "150".
            itemViewHolder.priceView.setText(String.valueOf(gift.rank > 0 ? gift.rank : gift.item.getPrice() * gift.num));
            itemViewHolder.timeView.setText(DateUtils.getRelativeTimeSpanString(activity, gift.timestamp));
            // A count of 3 is shown as "x3".
            itemViewHolder.countView.setText("x" + String.valueOf(gift.num));

        }

        @Override
        public int getItemCount() {
            return GiftListRequest.gifts.size();
        }

        public interface OnGiftClickListener {
            void onItemClick(int position);
        }
    }

    /**
     * Posted to the container when the animation starts, to apply the animator's background color.
     */
    private static class BackgroundColorTask implements Runnable {
        final GiftAnimationListener parent;

        public BackgroundColorTask(GiftAnimationListener listener) {
            this.parent = listener;

        }

        @Override
        public void run() {
            GiftAnimator animator = parent.animator;
            animator.layout.setBackgroundColor(animator.bgColor);

        }

    }

    public static class GiftViewHolder extends RecyclerView.ViewHolder {
        private ImageView giftImage;
        private TextView senderView;
        private TextView timeView;
        private TextView countView;
        private ViewGroup giftContainer;
        private TextView priceView;

        public GiftViewHolder(View v) {
            super(v);
            giftImage = v.findViewById(R.id.iv_gift);

            senderView = v.findViewById(R.id.tv_gift_send_by);
            timeView = v.findViewById(R.id.tv_time);
            countView = v.findViewById(R.id.tv_gift_count);
            giftContainer = v.findViewById(R.id.gift_container);
            priceView = v.findViewById(R.id.tv_price);

        }
    }

    /**
     * A null gift does nothing. The loader is created and its JSON loaded only on the first play,
     * and later plays in this activity reuse it.
     */
    private void playGiftAnimation(GiftItem giftItem) {
        if (giftItem == null) {
            return;
        }

        if (animationSetCache == null) {
            animationSetCache = new AnimationLoader(this, getPackageName());
            animationSetCache.loadJson();
        }

        // No completion listener is passed. The tint color is not zero, so the container is tinted
        // while the animation runs and reset afterwards.
        showGiftAnimation(this, giftLayout, animationSetCache, giftItem.getKey(), null, Color.parseColor("#60000000"));
    }

    /**
     * GiftAnimator adds views, so it is always run on the UI thread. This matters because the
     * fetch callback below also calls this method.
     */
    private static void runAnimationOnUi(Activity activity, Bitmap bitmap, FrameLayout layout, AnimationSet set, OnAnimationDoneListener listener, int bgColor) {
        activity.runOnUiThread(new GiftAnimator(activity, bitmap, layout, set, bgColor, listener));
    }

    public interface OnAnimationDoneListener {
        void onAnimationDone();
    }

    /**
     * Falls back to the "default" animation when the id has none. It returns null when neither
     * exists, and the caller then plays nothing. Reassigning animId here does not change the
     * caller's copy.
     */
    private static AnimationSet loadAnimationSet(AnimationLoader cache, String animId) {
        AnimationSet giftAnimation = cache.getViewAnimation(animId);
        if (giftAnimation == null) {
            animId = "default";
            giftAnimation = cache.getViewAnimation(animId);
        }
        return giftAnimation;
    }

    public static void showGiftAnimation(Activity activity, FrameLayout layout, AnimationLoader cache, String transitionKey, OnAnimationDoneListener listener, int bgColor) {
        // The key must have at least two characters, and its last two become the animation id; a
        // key ending in "ab" gives "ab". The image URL below is built from this id even when the
        // "default" animation was chosen.
        String animId = transitionKey.substring(transitionKey.length() - 2, transitionKey.length());// last2 character is the code
       final AnimationSet giftAnimation = loadAnimationSet(cache, animId);
        if (giftAnimation == null) {
            return;
        }
        final String urlString = ServerUrls.fileCdnUrl + animId;
        // The bitmap is looked up in two places, both keyed by the MD5 hex of the URL: first the
        // in-memory cache, then a file with that name in cacheDir. A bitmap decoded from the file
        // is put into the memory cache.
        String md5 = Util.md5Hex(urlString);
        Bitmap cachedBitmap = com.velbetro.sayhi.ServerStub.getCachedBitmap(md5);
        if (cachedBitmap == null) {
            final File imageFile = new File(ServerUrls.cacheDir, md5);
            if (imageFile.exists() && imageFile.isFile()) {
                cachedBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                com.velbetro.sayhi.ServerStub.cacheBitmap(md5, cachedBitmap);
            }
        }
        if (cachedBitmap != null) {
            runAnimationOnUi(activity, cachedBitmap, layout, giftAnimation, listener, bgColor);
        } else {
            // If neither place has the bitmap, it is fetched. Only code 0 with a non-empty String
            // file name in cacheDir leads to a decoded bitmap and a played animation; any other
            // result is dropped silently. This branch does not add the bitmap to the memory cache.
            com.velbetro.sayhi.IMWrapper.getInstance().fetchImage(activity, urlString, new UpdateListener() {
                @Override
                public void onUpdate(int code, Object result) {
                    if (code != 0)
                        return;
                    if (result instanceof String) {
                        final String filename = (String) result;
                        if (TextUtils.isEmpty(filename)) {
                            return;
                        }

                        final File imageFile = new File(ServerUrls.cacheDir, filename);
                        if (imageFile.exists() && imageFile.isFile()) {
                            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                            if (bitmap != null) {
                                runAnimationOnUi(activity, bitmap, layout, giftAnimation, listener, bgColor);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Carries everything one play needs. The listener classes reach the layout, color and
     * completion listener through GiftAnimationListener.animator.
     */
    static class GiftAnimator implements Runnable {
        final Activity activity;

        final Bitmap bitmap;
        final FrameLayout layout;
        final OnAnimationDoneListener listener;
        final AnimationSet set;
        final int bgColor;

        GiftAnimator(Activity a, Bitmap b, FrameLayout l, AnimationSet s, int c, OnAnimationDoneListener dl) {
            activity = a;
            bitmap = b;
            layout = l;
            set = s;
            bgColor = c;
            listener = dl;

        }

        @Override
        public void run() {
            // Converts 150dp to pixels for a square view; at a density of 2.0 that is 300 x 300
            // px.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, activity.getResources().getDisplayMetrics());
            ImageView imageView = new ImageView(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(px, px);
            params.gravity = Gravity.CENTER;
            imageView.setImageBitmap(bitmap);
            layout.addView(imageView, params);
            // Setting the listener again on every run replaces any listener left on this set by an
            // earlier play.
            set.setAnimationListener(new GiftAnimationListener(this, imageView));
            imageView.startAnimation(set);

        }

    }

    /**
     * Removes the animated image, clears the tint only when one was applied, then tells the
     * completion listener, if there is one. Exceptions are printed and not rethrown.
     */
    private static class RemoveViewTask implements Runnable {
        final GiftAnimationListener parent;

        public RemoveViewTask(GiftAnimationListener listener) {
            this.parent = listener;

        }

        @Override
        public void run() {
            try {
                parent.animator.layout.removeView(parent.view);
                if (parent.animator.bgColor != 0) {
                    parent.animator.layout.setBackgroundColor(Color.TRANSPARENT);
                }
                if (parent.animator.listener != null) {
                    parent.animator.listener.onAnimationDone();
                }
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

    }

    private static class GiftAnimationListener implements Animation.AnimationListener {
        final GiftAnimator animator;
        final ImageView view;

        public GiftAnimationListener(GiftAnimator animator, ImageView imageView) {
            this.animator = animator;
            this.view = imageView;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // A bgColor of 0 means no tint. RemoveViewTask uses the same test, so the background
            // is reset only when it was changed.
            if (animator.bgColor != 0) {
                animator.layout.post(new BackgroundColorTask(this));
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Removal is posted rather than done here, so the view is detached after the current
            // animation callback returns and not while the framework is still finishing with it.
            animator.layout.post(new RemoveViewTask(this));
        }
    }

    /**
     * Gives every cell the same inset on all four sides; each side's gap is the sum of both
     * neighbours' insets.
     */
    public static class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private final int verticalSpacing;
        private final int horizontalSpacing;

        public GridSpacingDecoration(int verticalSpace, int horizontalSpace) {
            this.verticalSpacing = verticalSpace;
            this.horizontalSpacing = horizontalSpace;
        }

        @Override
        public void getItemOffsets(
                @NonNull Rect outRect, @NonNull View view,
                @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Add vertical and horizontal spacing to all items
            outRect.top = verticalSpacing;
            outRect.bottom = verticalSpacing;
            outRect.left = horizontalSpacing;
            outRect.right = horizontalSpacing;
        }
    }
}
