/*
 * Drives the main screen of an AppCompatActivity: it sets the status bar and insets, the toolbar,
 * the start drawer with its header, a ViewPager of icon tabs, a FAB, a toolbar that hides on
 * scroll, and a header for selection mode. The constructor looks up views by id, so it must be
 * built after the activity's layout is set, and initViewPager must be called afterwards to attach
 * the pager adapter. Page changes refresh the title and the tab icons, move the single scroll
 * listener to the current tab's RecyclerView, and end selection mode. Unread counts are read on
 * ServerStub.executor and posted back to the UI thread, where they become a badge on tab 1.
 */
package app.match;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.IMWrapper;
import com.velbetro.sayhi.ServerStub;

import common.customview.BadgeDrawable;
import common.customview.SlidingTabLayout;

import androidx.activity.EdgeToEdge;

import live.aha.n.AddBuddyZeroActivity;
import live.hala.GroupCreateActivity;
import live.hala.GroupListActivity;
import live.hala.HalaSettingsNewActivity;
import live.hala.R;

import app.chat.OptionStore;
import app.chatlist.MainPagerAdapter;
import app.home.tabs.ChatsFragment;
import app.home.tabs.ContactsFragment;
import app.home.tabs.EndlessScrollListener;
import app.home.tabs.ExploreFragment;
import app.home.tabs.HistoryFragment;
import app.theme.ThemeHelper;
import app.util.NavTransitions;
import app.util.Util;
import chat.model.Buddy;
import adapters.Selectable;

/**
 * Also acts as the click listener for the avatar in the drawer header; updateDrawerHeader
 * registers it there.
 */
public class MainScreenController implements View.OnClickListener {

    private final View layoutTop;
    private final Toolbar toolbar;
    public final DrawerLayout drawerLayout;
    public final ActionBarDrawerToggle drawerToggle;
    private final AppCompatActivity activity;
    private final SlidingTabLayout tabLayout;
    private final ViewPager viewPager;
    private final MainPagerAdapter pagerAdapter;
    private PopupMenu optionsMenu;
    private final FloatingActionButton fab;


    /**
     * Set only by applyInsets from the top inset and zero until then; getHeaderHeight adds it to
     * the toolbar and tab heights.
     */
    private int statusBarHeight;


    /**
     * The one RecyclerView that currently has scrollListener attached; updateScrollListener
     * detaches it from the old list before attaching it to a new one.
     */
    private RecyclerView scrollTarget = null;
    /**
     * setupStatusBar returns true on both of its paths, so the constructor always applies the
     * status bar height as the top inset.
     */
    private boolean insetsApplied = false;

    /**
     * onControlsShown calls setHeaderVisible(false), which slides the top layout up and hides the
     * FAB; onControlsHidden brings both back. Its threshold is set to the toolbar height once
     * layout has run.
     */
    private final EndlessScrollListener scrollListener = new EndlessScrollListener() {
        @Override
        public void onControlsShown() {
            setHeaderVisible(false);
        }

        @Override
        public void onControlsHidden() {
            setHeaderVisible(true);
        }

    };
    private NavigationView navigationView;

    /**
     * Fragments that implement this expose their list so the header can react to its scrolling;
     * any other fragment leaves the header fixed.
     */
    public interface RecyclerProvider {
        RecyclerView getRecyclerView();
    }

    /**
     * Order matters here: setupStatusBar runs before the views are read, setSupportActionBar must
     * come before getSupportActionBar further down, and applyInsets needs drawerLayout, viewPager
     * and navigationView to be assigned first.
     */
    public MainScreenController(final AppCompatActivity a) {
        insetsApplied = setupStatusBar(a);
// Ensure the fullscreen flag is not set
        a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        activity = a;

        drawerLayout = a.findViewById(R.id.drawer_layout);
        navigationView = a.findViewById(R.id.start_drawer);
        layoutTop = a.findViewById(R.id.layout_top);
        final Toolbar t = a.findViewById(R.id.toolbar);
        a.setSupportActionBar(t);
        toolbar = t;
        tabLayout = a.findViewById(R.id.sliding_tabs);
        viewPager = a.findViewById(R.id.viewpager);

        if (insetsApplied) {
            // The array is read as left, top, right, bottom; only the top is non-zero, so
            // applyInsets sizes the status view and skips the bottom padding branch.
            applyInsets(new int[]{
                    0,
                    getStatusBarHeight(a),
                    0,
                    0
            });
        }

        // Every tab inflates the same layout; the icon is picked by index 0 to 3, and any other
        // index reuses the hotlist icon.
        tabLayout.setCustomTabViewBuilder(new SlidingTabLayout.TabViewBuilder() {
            @Override
            public int getTabLayoutId(int i) {
                return R.layout.fragment_main_tab_img_view;
            }

            @Override
            public void customizeTab(View view, int tabIndex, CharSequence tabTitle) {
                ImageView tabIconView = view.findViewById(R.id.tab_iv);

                final int tabIconRes;
                switch (tabIndex) {
                    case 0:
                        tabIconRes = R.drawable.tab_history_x;
                        break;
                    case 1:
                        tabIconRes = R.drawable.tab_message_x;
                        break;
                    case 2:
                        tabIconRes = R.drawable.tab_hotlist_x;
                        break;
                    case 3:
                        tabIconRes = R.drawable.tab_explore_x;
                        break;
                    default:
                        tabIconRes = R.drawable.tab_hotlist_x;
                        break;
                }
                tabIconView.setImageResource(tabIconRes);
            }
        });

        // ARGB colour for the strip under the selected tab.
        tabLayout.setSelectedIndicatorColors(0xFF0EC8F1);

        // The adapter is created here but attached to the pager only in initViewPager.
        pagerAdapter = new MainPagerAdapter(a, this);

        fab = a.findViewById(R.id.fab);
        // onPageScrolled fires many times during a swipe, so selection mode ends as soon as the
        // user starts dragging between pages.
        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Trigger whenever the user scrolls partially between pages
                exitSelectionMode();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                updateTabTitle(position);
                updateScrollListener(position);
            }
        });

        // Posted so it runs after the first layout pass, when toolbar.getHeight() is measured; the
        // threshold then equals the distance setHeaderVisible slides the header. It also sets the
        // title and scroll listener for the page the pager starts on.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                updateTabTitle(viewPager.getCurrentItem());
                scrollListener.threshold = toolbar.getHeight();
                updateScrollListener(viewPager.getCurrentItem());
            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(activity, AddBuddyZeroActivity.class);

                // Request code 1002 lets the activity tell this result apart from the settings
                // result (999).
                activity.startActivityForResult(it, 1002);
                NavTransitions.overrideSlideTransition(activity);
            }
        });

        navigationView.setItemBackground(
                a.getDrawable(R.drawable.drawer_item_selector)
        );
        ThemeHelper.applyNavigationTint(navigationView);
        // Every drawer item goes through onDrawerItemSelected, which also closes the drawer.
        navigationView.setNavigationItemSelectedListener(item -> onDrawerItemSelected(a, item));


        //Drawer setup
        drawerLayout.setDrawerTitle(GravityCompat.START, a.getString(R.string.app_name));

        final var actionbar = a.getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(true);
        // This subclass refreshes the drawer header: the first drag does a refresh that queues a
        // retry when offline, and each close does a plain refresh unless a drag just did one.
        drawerToggle = new ActionBarDrawerToggle(
                a, drawerLayout, toolbar, R.string.app_name, R.string.app_name
        ) {
            // Set on the first drag and never cleared, so only that first drag refreshes the
            // header; all later state changes just reach super.
            private boolean stateLocked = false;
            private boolean skipHeaderUpdate = false;

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);


                // skipHeaderUpdate makes the next onDrawerClosed(View) call skip its own header refresh,
                // because the drag that set it has already done one.
                if (skipHeaderUpdate) {
                    skipHeaderUpdate = false;
                } else {
                    View view = navigationView.findViewById(R.id.layout_header);
                    updateDrawerHeader(view, false);
                }
                // Makes the activity rebuild its options menu so the menu matches whether the
                // drawer is open or closed.
                a.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                a.supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);
                if (stateLocked) {
                    return;
                }
                if (newState == DrawerLayout.STATE_DRAGGING) {
                    stateLocked = true;
                    // Set together with stateLocked, so the close after this first drag skips its
                    // refresh.
                    skipHeaderUpdate = true;
                    View view = navigationView.findViewById(R.id.layout_header);
                    // true asks updateDrawerHeader to queue a retry through ServerStub if it is
                    // offline now.
                    updateDrawerHeader(view, true);
                }
            }
        };
        // Uses the toggle's hamburger/arrow drawable as the up indicator so it animates with the
        // drawer slide.
        actionbar.setHomeAsUpIndicator(drawerToggle.getDrawerArrowDrawable());
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.addDrawerListener(drawerToggle);
        a.supportInvalidateOptionsMenu();
    }

    /**
     * Extra try/catch around a refresh that runs later from a queued task, where an exception
     * would otherwise escape into the caller's thread.
     */
    private void updateDrawerHeaderSafely(View view) {

        try {
            updateDrawerHeader(view, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queued with ServerStub.addPendingTask while offline; runOnUiThread keeps the view work on
     * the UI thread, whatever thread runs the task.
     */
    private void postDrawerHeaderUpdate(View view) {

        activity.runOnUiThread(() -> updateDrawerHeaderSafely(view));
    }


    /**
     * Loads the avatar again with no callback, so a successful load leads to one reload and not to
     * a loop.
     */
    private void loadAvatar(ImageView iv_avatar, String localUid) {
        try {
            Buddy.loadAvatar(activity, IMWrapper.getInstance(), iv_avatar,
                    localUid,
                    0,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only err == 0 triggers the reload, on the UI thread; any other error leaves the image view
     * as it is.
     */
    private void onAvatarLoaded(ImageView iv_avatar, String localUid, int err, Object o) {
        if (err == 0) {
            activity.runOnUiThread(() -> loadAvatar(iv_avatar, localUid));
        }
    }

    /**
     * Returns true for every id, including ids it does not handle, and closes the drawer in every
     * case. Settings opens with request code 999 and the slide transition.
     */
    private boolean onDrawerItemSelected(AppCompatActivity a, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_my_profile:
                Navigator.openMyProfile(activity);
                break;
            case R.id.menu_friend_requests:
                Navigator.openAddRequestHistory(activity);
                break;
            case R.id.menu_contacts_finder:
                Navigator.openContactsFinder(a);
                break;
            case R.id.menu_my_groups:
                activity.startActivity(new Intent(activity, GroupListActivity.class));
                break;
            case R.id.menu_group_create:
                activity.startActivity(new Intent(activity, GroupCreateActivity.class));
                break;
            case R.id.menu_share:
                ChatDataHelper.shareApp(a);
                break;
            case R.id.menu_settings:
                final var it = new Intent(activity, HalaSettingsNewActivity.class);
                activity.startActivityForResult(it, 999);
                NavTransitions.overrideSlideTransition(activity);
                break;
        }
        drawerLayout.closeDrawers();
        return true;
    }


    /**
     * Updates the badge on the second tab and refreshes the list of the current tab
     */
    private void refreshCurrentTabContent(int contactCount, int friendRequestCount) {

        int totalRequests = contactCount + friendRequestCount;
        try {
            updateTabBackground(1, totalRequests);
            Fragment f = pagerAdapter.getCurrentFragment();
            if (f instanceof ContactsFragment) {
                ((ContactsFragment) f).getAdapter().notifyDataSetChanged();
            } else if (f instanceof ChatsFragment) {
                ((ChatsFragment) f).getAdapter().notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on ServerStub.executor (see loadContactsAsync), so the content resolver query stays off
     * the UI thread; the request count is just 1 or 0 depending on whether any exist.
     */
    private void loadDrawerCounts() {
        try {
            int contactCount = ChatDataHelper.getUnreadCount(activity.getContentResolver());
            int friendRequestCount = OptionStore.hasFriendRequests(activity) ? 1 : 0;

            // Run the drawer refresh on the UI thread
            activity.runOnUiThread(() -> refreshCurrentTabContent(contactCount, friendRequestCount));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * E.g. a 24 px status bar, 56 px toolbar, 48 px tabs and 10 px padding give 138 px; the
     * heights are only valid after layout, which is why postHeaderHeight posts this call.
     */
    private void setHeaderHeight(View headerLayout, int verticalPadding) {
        ViewGroup.LayoutParams lp = headerLayout.getLayoutParams();
        lp.height = getHeaderHeight() + verticalPadding;
        headerLayout.setLayoutParams(lp);
    }

    /**
     * Child 1 of each tab view is taken as the badge ImageView, so the tab layout must keep that
     * position. A count of 0 clears the background instead of drawing a badge.
     */
    private void updateTabBackground(int mTabIndex, int mount) {
        final BadgeDrawable bd = BadgeDrawable.create(activity,
                mount);
        final ViewGroup vg = (ViewGroup) tabLayout.getTabAt(mTabIndex);
        final ImageView btn = (ImageView) vg.getChildAt(1);
        if (mount == 0) {
            btn.setBackgroundDrawable(null);
        } else {
            btn.setBackgroundDrawable(bd);
        }
    }

    /**
     * API 35 and later go through EdgeToEdge. Older versions use layout flags with a
     * transparent status bar so content draws beneath it.
     */
    public static boolean setupStatusBar(Activity activity) {
        // On API 35+ the activity is drawn edge to edge
        if (activity instanceof ComponentActivity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {

            EdgeToEdge.enable((ComponentActivity) activity);
            WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(
                    activity.getWindow(),
                    activity.getWindow().getDecorView()
            );
            wic.setAppearanceLightStatusBars(false);
            return true;
        } else {

            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            return true;
        }
    }


    /**
     * The header moves by exactly the toolbar height and back to 0; showing eases out and hiding
     * eases in.
     */
    private void setHeaderVisible(boolean visible) {

        if (visible) {
            ViewCompat.animate(layoutTop).translationY(0.0f).setInterpolator(new DecelerateInterpolator(2.0f));
            fab.show();
        } else {
            ViewCompat.animate(layoutTop).translationY(-toolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2.0f));
            fab.hide();
        }
    }

    /**
     * instantiateItem returns the pager's fragment for that index, creating it if needed. The
     * listener moves only when a different non-null list is found, and resetVisibility starts the
     * new list from a known state; tabs without a RecyclerProvider detach the listener entirely.
     */
    private void updateScrollListener(int tabIndex) {
        Fragment f = (Fragment) pagerAdapter.instantiateItem(viewPager, tabIndex);
        if (f instanceof RecyclerProvider) {
            RecyclerView recyclerView = ((RecyclerProvider) f).getRecyclerView();
            if (recyclerView != null && scrollTarget != recyclerView) {
                if (scrollTarget != null) {
                    scrollTarget.removeOnScrollListener(scrollListener);
                }
                recyclerView.addOnScrollListener(scrollListener);
                scrollTarget = recyclerView;
                scrollListener.resetVisibility();
            }
        } else {
            if (scrollTarget != null) {
                scrollTarget.removeOnScrollListener(scrollListener);
                scrollTarget = null;
            }
            scrollListener.resetVisibility();
        }

    }


    /**
     * The title follows the fragment type, and the fallback covers HistoryFragment and any other
     * type. The selected tab's icon is disabled and all the others enabled, so the icon drawable
     * can show its disabled state for the current tab.
     */
    private void updateTabTitle(int tabIndex) {
        Fragment f = (Fragment) pagerAdapter.instantiateItem(viewPager, tabIndex);
        int id;
        if (f instanceof ChatsFragment) {
            ((ChatsFragment) f).getAdapter().notifyDataSetChanged();
            id = R.string.tab_buddy;
        } else if (f instanceof ContactsFragment) {
            ((ContactsFragment) f).getAdapter().notifyDataSetChanged();
            id = R.string.tab_contacts;
        } else if (f instanceof ExploreFragment) {
            id = R.string.explore_more;
        } else {
            id = R.string.tab_calls;
        }
        final var bar = activity.getSupportActionBar();
        bar.setTitle(id);

        final var vg = tabLayout.getTabStrip();
        for (int i = 0; i < vg.getChildCount(); i++) {
            final var tab = tabLayout.getTabAt(i);
            final ImageView iv = (ImageView) tab.findViewById(R.id.tab_iv);
            iv.setEnabled(i != tabIndex);
        }
    }

    /**
     * The strip position is set before the adapter so the indicator starts on the saved page;
     * setViewPager comes last so the tabs are built from an adapter that is already attached.
     */
    public void initViewPager() {
        final var adapter = pagerAdapter;
        final var startPosition = adapter.getCurrentPosition();
        tabLayout.getTabStrip().setPosition(startPosition);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(startPosition);
        tabLayout.setViewPager(viewPager);
    }


    /**
     * Queries the content resolver on the calling thread, so it should not be called from the UI
     * thread.
     */
    public int getContactCount(boolean isChecked) {
        return ChatDataHelper.getUnreadCount(activity.getContentResolver());
    }

    public void loadContactsAsync(boolean isChecked) {

        // Counts are read on the executor thread and loadDrawerCounts posts the UI update back.
        ServerStub.executor.execute(() -> loadDrawerCounts());
    }

    /**
     * The header is found by id first, and the stub is inflated only if the header is not there
     * yet. The title comes from mTabIndex_next, while the menu items follow the adapter's current
     * position: 0 calls, 1 buddy, anything else contacts.
     */
    public void setEditMode(boolean selectMode, int mTabIndex_next) {
        View header = activity.findViewById(R.id.layout_edit);
        if (selectMode) {
            final int txtTitle;
            if (mTabIndex_next == 0) {
                txtTitle = R.string.tab_calls;
            } else if (mTabIndex_next == 1) {
                txtTitle = R.string.tab_buddy;
            } else {
                txtTitle = R.string.tab_contacts;
            }
            if (header == null) {
                header = ((ViewStub) activity.findViewById(R.id.stub_edit_history)).inflate();
            }
            // Must come before optionsMenu is used below, because createEditMenu creates the popup
            // the first time it is called.
            View more = createEditMenu(activity, header, getCurrentTabHelper());

            final int index = pagerAdapter.getCurrentPosition();
            // "Mark as read" (menu_mark_as_unread) is offered only on index 1. The more button is
            // visible on indexes 0 and 1 and hidden on every other index.
            if (index == 1) {
                optionsMenu.getMenu().findItem(R.id.menu_mark_as_unread).setVisible(true);
                more.setVisibility(View.VISIBLE);
            } else {
                optionsMenu.getMenu().findItem(R.id.menu_mark_as_unread).setVisible(false);
                if (index == 0) {
                    more.setVisibility(View.VISIBLE);
                } else if (index == 2) {
                    more.setVisibility(View.GONE);
                } else {
                    more.setVisibility(View.GONE);
                }
            }
            final TextView tv = header.findViewById(R.id.tv_edit_title);
            tv.setText(txtTitle);
            header.setVisibility(View.VISIBLE);
            header.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
        } else {
            header.setVisibility(View.GONE);
            header.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_out));
        }
    }


    public void postHeaderHeight(View view, int pngHeight) {
        viewPager.post(() -> setHeaderHeight(view, pngHeight));
    }

    /**
     * Index 1 is the top inset and index 3 the bottom. E.g. [0, 63, 0, 0] makes the status colour
     * view 63 px tall, sets statusBarHeight to 63 and leaves padding as it is; a positive bottom
     * inset pads the pager, container and drawer.
     */
    public void applyInsets(int[] windowInsets) {
        final var v = drawerLayout.findViewById(R.id.status_color_view);
        final ViewGroup.LayoutParams lp = v.getLayoutParams();
        lp.height = statusBarHeight = windowInsets[1];
        v.setLayoutParams(lp);
        v.setVisibility(View.VISIBLE);
        if (windowInsets[3] > 0) {
            viewPager.setPadding(0, 0, 0, windowInsets[3]);
            drawerLayout.findViewById(R.id.container).setPadding(0, 0, 0, windowInsets[3]);
            navigationView.setPadding(0, 0, 0, windowInsets[3]);
        }
    }


    @Override
    public void onClick(View v) {
        // Only the drawer avatar is handled: it opens the user's profile and closes the drawer.
        if (v.getId() == R.id.iv_avatar) {
            Navigator.openMyProfile(activity);
            this.closeDrawerIfOpen();
        }
    }

    /**
     * The popup is created once and anchored to the first "more" button found. Each call replaces
     * the button's click listener, and each click resets the menu listener, so the menu acts on
     * the selectable passed in the latest call.
     */
    public View createEditMenu(Activity a, View mHeader, final Selectable selectable) {


        final View more = mHeader.findViewById(R.id.bt_edit_more);
        if (optionsMenu == null) {
            optionsMenu = new PopupMenu(activity, more);
            optionsMenu.getMenuInflater().inflate(R.menu.menu_edit_more, optionsMenu.getMenu());
        }

        more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        final int id = item.getItemId();
                        if (id == R.id.menu_mark_as_unread) {
                            selectable.markSelectedRead();
                        } else if (id == R.id.menu_remove_selected) {
                            selectable.deleteSelected();
                        } else if (id == R.id.menu_select_all) {
                            selectable.selectAll();
                        }

                        return true;
                    }
                });
                optionsMenu.show();
            }
        });
        return more;
    }

    /**
     * Closes only the start drawer and reports whether it was open before the call.
     */
    public boolean closeDrawerIfOpen() {
        final boolean opened = drawerLayout.isDrawerOpen(GravityCompat.START);
        if (opened) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
        return opened;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Positions 0, 1 and 2 map to the History, Chats and Contacts adapters; any other position
     * gives null, and so does a fragment of an unexpected type, since the failed cast is caught.
     */
    public Selectable getCurrentTabHelper() {

        try {
            switch (pagerAdapter.getCurrentPosition()) {
                case 0:
                    return ((HistoryFragment) pagerAdapter.getCurrentFragment()).getAdapter();
                case 1:
                    return ((ChatsFragment) pagerAdapter.getCurrentFragment()).getAdapter();
                case 2:
                    return ((ContactsFragment) pagerAdapter.getCurrentFragment()).getAdapter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Looks up the platform's status_bar_height dimension and returns 0 if the id is not found; if
     * the lookup throws, it falls back to 25 dp converted to pixels.
     */
    public static int getStatusBarHeight(Context context) {
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
        } catch (Exception e) {
            // Fallback: typical status bar height
            return Util.dpToPx(context, 25);
        }
    }

    /**
     * Before layout the toolbar and tabs measure 0, so only the status bar height counts.
     */
    public int getHeaderHeight() {
        return statusBarHeight + toolbar.getHeight() + tabLayout.getHeight();
    }

    /**
     * Mode 1 is treated as selection and setMode(0, 0) leaves it; returns true only when it
     * actually left, and false on null, any other mode or an exception.
     */
    public boolean exitSelectionMode() {
        try {
            final Selectable sel = getCurrentTabHelper();
            if (sel != null && sel.getMode() == 1) {
                sel.setMode(0, 0);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Updates the Drawer Header view with the user's avatar, name, and mobile number.
     */
    private void updateDrawerHeader(View view, boolean checkConnection) {
        try {
            final ImageView iv_avatar = view.findViewById(R.id.iv_avatar);
            final ImageView iv_bg = view.findViewById(R.id.iv_background);

            iv_bg.setImageResource(R.drawable.bkg_repeat);
            iv_avatar.setOnClickListener(this);
            if (!ServerStub.isConnected()) {
                if (checkConnection) {
                    ServerStub.addPendingTask(() -> postDrawerHeaderUpdate(view));
                }
                return;
            }
            IMWrapper.getInstance();
            String userName = IMWrapper.getNickname();

            // If nothing is cached, fall back to the stored option
            if ((userName == null || userName.length() == 0) && !ServerStub.isConnected()) {
                String[] cur = OptionStore.getLocationPair(activity);
                userName = cur[0];
            }
            final String tName = userName;
            Buddy.loadAvatar(activity, IMWrapper.getInstance(), iv_avatar,
                    userName,
                    0,
                    (err, o) -> onAvatarLoaded(iv_avatar, tName, err, o));

            // Show the saved name and mobile number
            final String savedName = OptionStore.getDisplayName(activity);
            if (savedName != null) {
                TextView tv = view.findViewById(R.id.drawer_name);
                tv.setText(savedName);
                String savedMobile = LoginManager.getAccountKey(activity);
                if (!savedMobile.equals(savedName)) {
                    if (!savedMobile.startsWith("+")) {
                        savedMobile = "+" + savedMobile;
                    }
                    TextView mobileView = view.findViewById(R.id.drawer_mobile);
                    mobileView.setText(savedMobile);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
