/*
 * Keeps the app's single active theme in static state and applies its colors and drawables to
 * views, toolbars, lists and chat screens. The first call to inflateAndApplyTheme reads the theme
 * package name from OptionStore and loads ThemeData from it; every other helper reads that shared
 * state and returns early, clears filters or falls back to a default when no theme is loaded.
 * themePackage is null until that first load and empty when there is no theme; clearCache resets
 * it to null along with the caches, so the next inflate loads the theme again. Drawables from the
 * theme package are looked up by name and fall back to the app's own resource ids.
 */
package app.theme;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.chat.OptionStore;
import app.util.AndroidVersion;
import app.util.LogUtil;
import app.util.Util;

import com.google.android.material.navigation.NavigationView;
import com.velbetro.sayhi.ChatDataHelper;
import com.velbetro.sayhi.ServerStub;

import common.customview.DisabledDimDrawable;
import common.customview.SlidingTabLayout;

import adapter.ChildRowBinding;

import java.io.InputStream;
import java.util.HashMap;

import live.hala.R;

public abstract class ThemeHelper {

	/**
	 * Loaded theme, or null when no theme is active or loading failed; every helper that reads it
	 * checks for null first.
	 */
	private static ThemeData theme = null;
	/**
	 * Null means the theme has not been loaded yet and the next inflateAndApplyTheme call will
	 * load it; an empty string means no theme is in use.
	 */
	private static String themePackage = null;
	/**
	 * Drawables from loadDrawable, keyed by the fallback resource id passed in, not by the
	 * drawable name.
	 */
	private static final SparseArray drawableCache = new SparseArray();
	/**
	 * Public caches that are only emptied here, by clearCache; imageCache can be passed as the
	 * cache argument of loadScaledDrawable.
	 */
	public static final HashMap colorCache = new HashMap();
	public static final HashMap imageCache = new HashMap();

    /**
     * Returns -1 when no theme is loaded; otherwise it passes through the theme's tab unselected
     * text color.
     */
    public static int getThemeStyle(Context context) {
        if(theme == null) {
            return -1;
        }
        return theme.getTabUnselectedTextColor();
    }

    public static boolean hasTheme() { return theme != null; }

    /**
     * Tab coloring is left entirely to ThemeData.applyTabColors; with no theme the row keeps its
     * layout colors.
     */
    public static void applyTheme(ChildRowBinding tab) {
        if(theme == null) {
            return;
        }
        theme.applyTabColors(tab);
    }

    /**
     * Header background and text color are set independently, so a theme may set only one of them;
     * any exception is printed and the header stays partly themed.
     */
    public static void applyTextTheme(TextView group) {
        if(theme == null) {
            return;
        }
        try {
            int bkgColor = theme.getGroupHeaderBackgroundColor();
            if (bkgColor != 0) { // 0 means the theme leaves this unchanged
                Drawable background = group.getBackground();
                if (background != null) {
                    background.setColorFilter(bkgColor, PorterDuff.Mode.SRC_ATOP);
                }
            }
            int text = theme.getGroupHeaderTextColor();
            if (text != 0) {  // 0 means the theme leaves this unchanged
                group.setTextColor(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the view to ThemeData.applyTextColors, so the argument must be a ViewGroup or the
     * cast throws.
     */
    public static void applyGroupBackground(View group) {
        if(theme == null) {
            return;
        }
        theme.applyTextColors((ViewGroup)group);
    }

    /**
     * Only runs for API levels above 20 and for roots that fit system windows. With no theme the
     * default background resource is used; with a theme the accent color is blended and made
     * opaque, and an accent of 0 leaves the background untouched.
     */
    public static void applyWindowBackground(Activity activity, View root) {
        if(AndroidVersion.getSdkInt() > 20 && root.getFitsSystemWindows()) {
            if (theme == null) {
                root.setBackgroundResource(R.drawable.background_total);
            } else {
                int bkg = theme.accentColor;
                if (bkg != 0) {
                    // Drops the alpha byte before blending, and the OR below forces full opacity
                    // afterwards; for example an accent of 0x80336699 becomes 0x00336699, is
                    // blended by -0.15, and is then ORed with 0xff000000.
                    bkg &= 0x00ffffff;
                    root.setBackgroundColor(Util.blendColor(bkg, -.15f) | 0xff000000);
                }
            }
        }
    }


    /**
     * Finds the toolbar with id toolbar in the inflated root; if the layout has none, nothing is
     * set up and null is returned.
     */
    private static Toolbar setupToolbar(AppCompatActivity activity, View root, boolean shouldAddHomeButton, boolean hasShadow) {
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            if(shouldAddHomeButton) {
                // setSupportActionBar was called just above, so the support action bar exists here
                // and can show the up arrow.
                activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            // The shadow drawable takes priority over theme colors; otherwise a theme with a
            // non-zero accent color paints the toolbar with that accent.
            if (hasShadow) {
                toolbar.setBackgroundResource(R.drawable.shadow);
            } else if(theme != null) {
                // Change toolbar shade
                int clr = theme.accentColor;
                if (clr != 0) {
                    if (hasShadow) {
                        toolbar.setBackgroundColor(clr & 0xcfffffff);
                    } else {
                        toolbar.setBackgroundColor(clr);
                    }
                } else if(hasShadow) {
                    toolbar.setBackgroundColor(0xcf303030);
                }
            } else if(hasShadow) {
                toolbar.setBackgroundColor(0xcf303030);
            }
        }
        return toolbar;
    }
	
	public static View inflateThemed(AppCompatActivity activity, int resId) {
		return inflateThemedView(activity, resId, true);
	}

    public static View inflateThemedView(AppCompatActivity activity, int resId, boolean bSetContentView) {
        return inflateAndApplyTheme(activity, resId, bSetContentView, false);
    }
        /**
         * Inflate a view, apply theme, 
         * @param activity to invoke setContentView to set this new view
         * @param resId layout to inflate
         * @param bSetContentView whether the new view is set as content view
         * @param hasShadow will have shadow in the toolbar.
         */
    public static View inflateAndApplyTheme(AppCompatActivity activity, int resId, boolean bSetContentView, boolean hasShadow) {
        // Stays null until inflation succeeds, so the catch block below can tell whether the
        // layout still has to be inflated.
        View root = null;
        try {
            // load the theme only once
            if (themePackage == null) {
                // A missing stored package is stored here as an empty string, which marks the
                // theme as loaded but absent so later calls skip this block.
                String pkg = OptionStore.getKeyPack(activity);
                if (pkg == null) {
                    themePackage = "";
                } else {
                    themePackage = pkg;
                }
                // ThemeData.load runs only on this first call; later inflates reuse the static
                // theme until clearCache resets themePackage to null.
                theme = ThemeData.load(activity, themePackage);
            }
            // Inflated with a null parent because the view becomes the activity's content view or
            // is handed back to the caller.
            root = activity.getLayoutInflater().inflate(resId, null);
			// Without a theme the view is installed and its toolbar set up right away, and
			// applyWindowBackground is never called.
			if (themePackage.length() == 0 || theme == null) {
                // no theme: keep the default look
                if (bSetContentView) {
                    activity.setContentView(root);
                }
                setupToolbar(activity, root, true, hasShadow);
                return root;
            }
            // Runs before setContentView, so the themed background is already set when the view is
            // shown.
            applyWindowBackground(activity, root);
        } catch (Exception e) {
            // the theme package failed, so forget it
            themePackage = "";// reset it
            theme = null;
            OptionStore.saveKeyPack(activity, "");
            LogUtil.logException("ThemeInfo", e);
        }
        // The layout is inflated again only if the failure came before the first inflation; a root
        // that was already inflated is reused.
        if (root == null) {
            root = activity.getLayoutInflater().inflate(resId, null);
        }
        if (bSetContentView) {
            activity.setContentView(root);
        }
        setupToolbar(activity, root, true, hasShadow);
        return root;
    }
	
	/**
	 * Resets every piece of shared theme state, including the SlidingTabLayout statics and the
	 * cached chat background entry in ServerStub, so the next inflateAndApplyTheme reloads the
	 * theme from OptionStore.
	 */
	public static void clearCache() {
		colorCache.clear();
		imageCache.clear();
		drawableCache.clear();
		theme = null;
		themePackage = null;
        SlidingTabLayout.INVALID_POSITION = 0;
        SlidingTabLayout.tabTintColor = 0;
		ServerStub.removeFromHaveMeCache("chat_bkg");
	}
	public static int getNoColor(){
		return Color.WHITE;
	}

    /**
     * Returns 1 with no theme, the theme's iconColor field otherwise, and 0 only if reading that
     * field throws.
     */
    public static int getOpacity() {
        if(theme == null) {
            return 1;
        }
        try {
            return theme.iconColor;
        }catch(Exception ignored) {}
        return 0;
    }

    /**
     * White is the fallback both with no theme and when the theme's main background color is 0.
     */
    public static int getPrimaryColor() {
        if (theme == null) {
            return Color.WHITE;
        }
        int t = theme.mainBackgroundColor;
        if (t==0) {
            return Color.WHITE;
        }
        return t;
    }

    /** 
     * Get the color that will be tinted by theme.
     * return 0 means no tint.
     */
    public static int getTintColor() {
        if (theme == null) {
            return 0;
        }
        return theme.getSelectedColor();
    }

    /**
     * Looks up idName as a drawable in the theme package first and falls back to the app drawable
     * id. A fallback id of 0 means there is no fallback and null is returned. With useCache, the
     * result is stored under id, so every call with the same id shares one cache slot whatever
     * idName it passes.
     */
    public static Drawable loadDrawable(Context context, String idName, int id, boolean useCache) {
        if (useCache) {
            Drawable drawable = (Drawable) drawableCache.get(id);
            if (drawable != null) {
                return drawable;
            }
        }
        try {
            // Throws NameNotFoundException when the theme package is not installed, which leads to
            // the app-resource fallback in the catch block.
            Resources resources = context.getPackageManager().getResourcesForApplication(themePackage);
            int resId = resources.getIdentifier(idName, "drawable", themePackage);
            if (resId != 0) {  // 0 means theme don't have it
                Drawable d = resources.getDrawable(resId);
                if (useCache) {
                    drawableCache.put(id, d);
                }
                return d;
            }
            // The theme has no drawable by this name, so only the app resource can be used, and 0
            // means there is none.
            if (id == 0) {
                return null;
            }
            Drawable d = context.getDrawable(id);
            if (useCache) {
                drawableCache.put(id, d);
            }
            return d;

        }catch(PackageManager.NameNotFoundException e) {
            if (id == 0) {
                return null;
            }
            Drawable d = context.getDrawable(id);
            if (useCache) {
                drawableCache.put(id, d);
            }
            return d;
        }
    }
    /**
     * Without a theme a fixed ARGB color is returned; with a theme the tab unselected background
     * color is used.
     */
    public static int getDefaultColor(Context context) {
        if (theme == null) {
            return 0xffee524d;
        } else {
            return theme.getTabUnselectedBackgroundColor();
        }
    }
    public static Drawable getDrawableOrNull(Context context, int resId) {
        return resId == 0 ? null : context.getDrawable(resId);
    }
    /**
     * On API levels above 20 a RippleDrawable gets its ripple color set to the tint for the
     * pressed, enabled and disabled states, instead of a color filter. StateListDrawables always
     * use SRC mode whatever shouldUseSRC says; other drawables use SRC when it is true and
     * SRC_ATOP when it is false. The drawable must not be null.
     */
    public static void tintDrawable(final Drawable x, final int tint, boolean shouldUseSRC) {
        if(AndroidVersion.getSdkInt() > 20) {
            if (x instanceof RippleDrawable) {
                RippleDrawable d = (RippleDrawable) x;
                // All three states map to the same tint, so the ripple color does not change
                // between pressed, enabled and disabled.
                ColorStateList stateList = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_pressed},
                                new int[]{android.R.attr.state_enabled},
                                new int[]{-android.R.attr.state_enabled}
                        },
                        new int[]{
                                tint, tint, tint
                        }
                );
                d.setColor(stateList);
            } else if (x instanceof StateListDrawable) {
                x.setColorFilter(tint, PorterDuff.Mode.SRC);
            } else {
                x.setColorFilter(tint, shouldUseSRC ? PorterDuff.Mode.SRC : PorterDuff.Mode.SRC_ATOP);
            }
        }else {
            if (x instanceof StateListDrawable) {
                x.setColorFilter(tint, PorterDuff.Mode.SRC);
            } else {
                x.setColorFilter(tint, shouldUseSRC ? PorterDuff.Mode.SRC : PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    public static Drawable getResourceDrawable(Context c, int resId) {
        return resId == 0 ? null : c.getDrawable(resId);
    }

    public static void setDialogContent(Dialog dialog, int resId) {
        dialog.setContentView(resId);
    }


    public static ThemeData getTheme() {
        return theme;
    }


    /** 
     * Sets the theme's main background color on the view, if the theme has one.
     */
    public static void applyBackgroundColor(View v) {
        // A theme main background color of 0 leaves the view's background as it is.
        if(theme == null || v == null) return;

        try {
            int t = theme.mainBackgroundColor;
            if (t != 0) {
                v.setBackgroundColor(t);
            }
        }catch(Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Looks up the theme's chat_bkg drawable, which has no app fallback, and chooses a layout from
     * its type. With no drawable, the list and send bar get the theme's main background color.
     * Otherwise they turn transparent and the drawable goes on the iv_bkg view in root, which must
     * exist and, for bitmaps of at least 360 pixels per side and other drawable types, must be an
     * ImageView.
     */
    public static void applyChatBackground(Activity activity, View root, View listView, View sendBar) {
        if(theme == null || listView == null) return;
        try {
            // Fallback id 0 with caching on, so the chat background is cached under key 0 and
            // comes back from drawableCache on later calls until clearCache.
            Drawable chatBkg = loadDrawable(activity, "chat_bkg", 0, true);
            if(chatBkg == null) {
                int t = theme.mainBackgroundColor;
                if (t !=0) {
                    listView.setBackgroundColor(t);
                    if(sendBar != null) {
                        sendBar.setBackgroundColor(t);
                    }
                }
            }else if(chatBkg instanceof NinePatchDrawable) {
                listView.setBackgroundColor(Color.TRANSPARENT);
                root.findViewById(R.id.iv_bkg).setBackgroundDrawable(chatBkg);
                if(sendBar != null) {
                    sendBar.setBackgroundColor(Color.TRANSPARENT);
                }
            }else if(chatBkg instanceof BitmapDrawable) {
                listView.setBackgroundColor(Color.TRANSPARENT);
                BitmapDrawable bd = (BitmapDrawable) chatBkg;
                final Bitmap bitmap = bd.getBitmap();
                final int w = bitmap.getWidth();
                final int h = bitmap.getHeight();
                // Bitmaps at least 360 pixels in both dimensions are shown as the ImageView
                // content; a 200x400 image fails the width test and is tiled instead.
                if(w>=360 && h >= 360) {
                    ((ImageView) root.findViewById(R.id.iv_bkg)).setImageDrawable(chatBkg);
                }else {
                    // Tiling in both directions fills the background with copies of the small
                    // bitmap instead of stretching it.
                    bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                    root.findViewById(R.id.iv_bkg).setBackgroundDrawable(chatBkg);
                }
                if(sendBar != null) {
                    sendBar.setBackgroundColor(Color.TRANSPARENT);
                }
            }else {    // any other kind of drawable
                listView.setBackgroundColor(Color.TRANSPARENT);
                ((ImageView) root.findViewById(R.id.iv_bkg)).setImageDrawable(chatBkg);
                if(sendBar != null) {
                    sendBar.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * With no theme both image filters are cleared, which undoes any tint set by an earlier theme.
     * With a theme the edit text background gets the edit text color, and both images get the
     * selected background color or have their filters cleared when that color is 0. Both
     * ImageViews must already have drawables.
     */
    public static void applyImageTint(ImageView sendImage, ImageView badgeForImage, EditText sendText) {
        if(theme == null) {
            sendImage.getDrawable().clearColorFilter();
            badgeForImage.getDrawable().clearColorFilter();
            return;
        }
        try {
            int t = theme.getEditTextColor();
            if (t != 0) {
                sendText.getBackground().setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
            }
            t = theme.getSelectedBackgroundColor();
            if (t != 0) {
                sendImage.getDrawable().setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
                badgeForImage.getDrawable().setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
            } else {
                sendImage.getDrawable().clearColorFilter();
                badgeForImage.getDrawable().clearColorFilter();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * With a theme package set, the bubble background comes only from the theme's chat_bubble_me
     * or chat_bubble_others drawable and is left unchanged if the theme lacks it. The text color
     * is changed only on the default path below. Every background set here is wrapped in
     * DisabledDimDrawable.
     */
    public static void applyBubbleBackground(Activity activity, ChatDataHelper.BuddyViewHolder holder, boolean isMyself) {
        Drawable bubbleBkg = null;
        final TextView bubble = holder.subtitleView;
        // Checks the package name rather than theme, so this also runs when the package name is
        // set but ThemeData failed to load.
        if(themePackage!=null && themePackage.length() != 0) {
            if (isMyself) {
                bubbleBkg = loadDrawable(activity, "chat_bubble_me", 0, false);
            } else {
                bubbleBkg = loadDrawable(activity, "chat_bubble_others", 0, false);
            }
            if (bubbleBkg != null) {
                bubble.setBackgroundDrawable(new DisabledDimDrawable(bubbleBkg));
            }
            return;
        }
        // Without a theme only the user's own bubble gets white text; other bubbles keep their
        // layout text color.
        if (isMyself) {
            bubble.setTextColor(Color.WHITE);
            bubble.setBackgroundDrawable(new DisabledDimDrawable(getDrawableOrNull(activity, R.drawable.chat_bubble_me)));
        } else {
            bubble.setBackgroundDrawable(new DisabledDimDrawable(getDrawableOrNull(activity, R.drawable.chat_bubble_others)));
        }
    }

    /**
     * Only the background is tinted, and an edit text color of 0 leaves it unchanged.
     */
    public static void tintEditText(EditText sendText) {
        if(theme == null) {
            return;
        }
        try {
            int t = theme.getEditTextColor();
            if (t != 0) {
                sendText.getBackground().setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
            }

        } catch(Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The accent color is applied with its alpha byte replaced: for an accent of 0xff336699, state
     * lists get 0xdd336699 on the current child and 0xf7336699 on child 2, and plain backgrounds
     * get 0xdd336699. Ripple backgrounds get the accent as it is, alpha included, on their first
     * layer when that is a GradientDrawable.
     */
    public static void applyDimBackground(View buddyContainer) {
        if(theme == null) return;
        Drawable d = buddyContainer.getBackground();
        int t = theme.accentColor;
        if(d instanceof StateListDrawable) {
            if(t != 0) {
                final StateListDrawable states = (StateListDrawable) d;
                // set the color of the current drawable
                GradientDrawable gd = (GradientDrawable) states.getCurrent();
                t &= 0x00ffffff;
                gd.setColor(0xdd000000 | t);
                // then the drawable at index 2
                states.selectDrawable(2);
                gd = (GradientDrawable) states.getCurrent();
                gd.setColor(0xf7000000 | t);
            }
        } else if (AndroidVersion.getSdkInt() > 20) {
            if (d instanceof RippleDrawable) {
                // Only layer 0 of the ripple is recolored, and only if it is a GradientDrawable;
                // any other layer type is left alone.
                d = ((RippleDrawable) d).getDrawable(0);
                if(d instanceof  GradientDrawable) {
                    ((GradientDrawable) d).setColor(t);
                }
            }else {
                t &= 0x00ffffff;
                buddyContainer.setBackgroundColor(0xdd000000 | t);
            }
        }else {
            t &= 0x00ffffff;
            buddyContainer.setBackgroundColor(0xdd000000 | t);
        }
    }

    /**
     * The refresh indicator colors are left to ThemeData.applySwipeColors.
     */
    public static void applySwipeRefreshTint(SwipeRefreshLayout swipeRefresh) {
        if(theme == null) {
            return;
        }
        theme.applySwipeColors(swipeRefresh);
    }

    /**
     * Applies the selected color to the view tint.
     *
     */
    public static void applyViewTint(View view) {
        // The kind of view decides what gets tinted: an ImageView gets a filter on its image,
        // Buttons and TextViews have their backgrounds tinted through tintDrawable, and a CardView
        // has its foreground tinted. Any other view gets its background filtered with SRC for
        // state lists and SRC_ATOP otherwise. A selected color of 0 leaves the view unchanged.
        if(theme == null) { return; }
        try {
            int t = theme.getSelectedColor();
            if (t != 0) {
                if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
                } else if (view instanceof Button) {
                    tintDrawable(view.getBackground(), t, false);
                } else if (view instanceof TextView) {
                    tintDrawable(view.getBackground(), t, false);
                } else if (view instanceof EditText) {
                    t = theme.getEditTextColor();
                    if (t != 0) {
                        view.getBackground().setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
                    }
                } else if (view instanceof CardView) {
                    // The foreground can be null, in which case the card is left untouched.
                    Drawable d = ((CardView) view).getForeground();
                    if (d != null) {
                        tintDrawable(d, t, false);
                    }
                } else {
                    Drawable d = view.getBackground();
                    if(d != null) {
                        if(d instanceof StateListDrawable) {
                            d.setColorFilter(t, PorterDuff.Mode.SRC);
                        }else {
                            d.setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                }
            }
        } catch(Exception e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Real Spinners are tinted only when their background is a StateListDrawable, using SRC_ATOP.
     * Other ViewGroups use SRC on state lists, or on API levels above 20 get the ripple color set
     * for all three states; any other background is left as it is.
     */
    public static void applySpinnerTint(ViewGroup spinner) {
        if(theme == null) { return; }
        try {
            int t = theme.getSelectedColor();
            if (t != 0) {
                if (spinner instanceof Spinner) {
                    Drawable d = spinner.getBackground();
                    if(d instanceof StateListDrawable) {
                        d.setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
                    }
                } else {
                    Drawable d = spinner.getBackground();
                    if (d instanceof StateListDrawable) {
                        d.setColorFilter(t, PorterDuff.Mode.SRC);
                    } else {
                        if (AndroidVersion.getSdkInt() > 20 && d instanceof RippleDrawable) {
                            RippleDrawable rd = (RippleDrawable) d;
                            ColorStateList stateList = new ColorStateList(
                                    new int[][]{
                                            new int[]{android.R.attr.state_pressed},
                                            new int[]{android.R.attr.state_enabled},
                                            new int[]{-android.R.attr.state_enabled}
                                    },
                                    new int[]{
                                            t, t, t
                                    }
                            );
                            rd.setColor(stateList);
                        }
                    }
                }
            }
        }catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void applyListSelectorTint(AbsListView list) {
        // The list selector is tinted in SRC mode, so the selected color replaces the selector's
        // own pixels instead of only covering its opaque ones.
        if(theme == null || list == null) { return; }
        try {
            int t = theme.getSelectedColor();
            if (t!= 0) {
                tintDrawable(list.getSelector(), t, true);
            }
        }catch(Exception e1) {
            e1.printStackTrace();
        }
    }


    public static void applyNavigationTint(NavigationView navigationView) {
        // getTintColor already returns 0 when there is no theme, so no separate null check is
        // needed here.
        int t = getTintColor();
        if(t != 0) {
            Drawable d = navigationView.getItemBackground();
            if (d != null) {
                d.setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    // tints the view's background with the selected color
    public static void applyForegroundTint(View view) {
        if(theme == null) { return; }
        try {
            int t = theme.getSelectedColor();
            if (t != 0) {
                Drawable d = view.getBackground();
                if (d != null) {
                    d.setColorFilter(t, PorterDuff.Mode.SRC_ATOP);
                }
            }
        } catch(Exception e2) {
            e2.printStackTrace();
        }
    }


    /**
     * Uses the tab tint stored in SlidingTabLayout instead of the theme, so it works only after
     * that field has been set and does nothing once clearCache resets it to 0. On API levels above
     * 20 ripple backgrounds get the tint as their ripple color; any other background gets an
     * SRC_ATOP filter.
     */
    public static void applyDefaultTint(final View v) {
        int tint = SlidingTabLayout.tabTintColor;
        if(tint != 0) {
            final Drawable newD = v.getBackground();
            if(AndroidVersion.getSdkInt() > 20) {
                if (newD instanceof RippleDrawable) {
                    RippleDrawable d = (RippleDrawable) newD;
                    ColorStateList stateList = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_pressed},
                                    new int[]{android.R.attr.state_enabled},
                                    new int[]{-android.R.attr.state_enabled}
                            },
                            new int[]{
                                    tint, tint, tint
                            }
                    );
                    d.setColor(stateList);
                } else {
                    newD.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
                }
            }else {
                newD.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            }
        }
    }

    /**
     * Returns 1 with no theme, when the theme config lacks sph, or when reading the config throws.
     * When sp is present the pack icon gets that color filter, and when sph is present its value
     * is converted from dp to pixels and returned.
     */
    public static int applyStyleDrawable(Context context, Drawable packIcon) {
        try {
            if(theme == null) return 1;
            if(theme.config.has("sp")) {
                packIcon.setColorFilter(theme.config.getInt("sp"), PorterDuff.Mode.SRC_ATOP);
            }
            if(theme.config.has("sph")) {
                // The config value is read as dp and turned into pixels with Util.dpToPx.
                return Util.dpToPx(context, theme.config.getInt("sph"));
            }
        }catch(Exception e) {}
        return 1;
    }

    /**
     * The activity must already show a layout with a view of id toolbar, or findViewById returns
     * null.
     */
    public static void setToolbarShadow(AppCompatActivity activity) {
        activity.findViewById(R.id.toolbar).setBackgroundResource(R.drawable.shadow);
    }

    /**
     * Results are cached by name only, so two packs asking for the same name share one cache
     * entry.
     */
    public static Drawable loadScaledDrawable(Context ctx, String pack
            , String name, int fallbackResId, HashMap cache) {
        if(cache.containsKey(name)) {
            return (Drawable) cache.get(name);
        }
        InputStream is = null;
        Bitmap bmp;
        try{
            // Opens the theme package's own resources so its assets can be read from the scale
            // folder.
            final Context c = ctx.createPackageContext(pack, Context.CONTEXT_IGNORE_SECURITY);
            final Resources res = c.getResources();
            is = res.getAssets().open("scale/" + name);
            bmp = BitmapFactory.decodeStream(is);
            final Drawable result = new BitmapDrawable(res, bmp);
            // Only a successful decode is cached; after a failure the fallback below is returned
            // but not stored, so the next call tries the package again.
            cache.put(name, result);
            return result;
        } catch(Exception e) {
            LogUtil.logErrorWithException("ThemeInfo", "ERROR in getAnimDrawable", e);
        } finally {
            if(is != null) {
                try { is.close(); } catch(Exception e2) {}
            }
        }
        // Reached only when reading or decoding the asset failed; the stream has already been
        // closed by the finally block.
        return ctx.getDrawable(fallbackResId);
    }
}
