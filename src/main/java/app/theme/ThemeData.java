/*
 * Reads a theme's JSON "config" asset from another installed package. It copies some color keys
 * into static defaults of the sliding tab widgets and into public fields, and keeps the parsed
 * object so later getters and apply methods can read more keys on demand. load must run first,
 * because every instance method reads config. Methods that need TabColors build them from config
 * once and cache them in colors. resetDefaults puts the shared tab widget statics back when no
 * theme package is given, and each reader swallows failures so a bad or missing key yields a
 * default.
 */
package app.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import common.customview.SlidingTabLayout;
import common.customview.SlidingTabStrip;

import adapter.ChildRowBinding;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class ThemeData {

    /**
     * Parsed config asset, set by load; on an instance not built by load it is null, and every
     * method that reads it then ends in its catch block.
     */
    public JSONObject config;
    public Drawable background;
    public int accentColor;
    /**
     * Holds the lsc value with its top byte ANDed with 0x5F, so RGB is kept and alpha shrinks:
     * 0xFF112233 becomes 0x5F112233, while an alpha of 0x80 becomes 0x00, fully transparent.
     */
    public int selectedColor;
    private int alpha = 0;
    public int mainBackgroundColor;
    /**
     * Built from config on first use and reused afterwards; stays null until a TabColors-based
     * method runs.
     */
    private TabColors colors;
    public int iconColor;

    /**
     * Sibling and indicator colors read from config, where 0 stands for an absent key except
     * activeIndicatorColor, which falls back to white.
     */
    public static class TabColors {
        private int siblingDefaultColor = 0;
        public int siblingMainColor = 0;
        public int siblingNameColor = 0;
        private int activeIndicatorColor = 0;
        private int checkedBackgroundIconColor = 0;

        static int getCheckedIconColor(TabColors tabColors) {
            return tabColors.checkedBackgroundIconColor;
        }

        static TabColors fromJson(JSONObject jsonObject) throws JSONException {
            TabColors colors = new TabColors();
            // getInt also accepts numeric strings and throws JSONException for other values, which
            // propagates to the caller's catch.
            if(jsonObject.has("sibcd")) colors.siblingDefaultColor = jsonObject.getInt("sibcd");
            if(jsonObject.has("sibcn")) colors.siblingNameColor = jsonObject.getInt("sibcn");
            if(jsonObject.has("sibcm")) colors.siblingMainColor = jsonObject.getInt("sibcm");
            if(jsonObject.has("aic")) colors.activeIndicatorColor = jsonObject.getInt("aic");
            else {
                colors.activeIndicatorColor = Color.WHITE;
            }
            if(jsonObject.has("cbic")) colors.checkedBackgroundIconColor = jsonObject.getInt("cbic");
            return colors;
        }
    }

    /**
     * Returns null both for an empty package name, after restoring tab defaults, and for any
     * failure such as a missing package, no config asset or invalid JSON, so callers cannot tell
     * these apart. Static tab settings written before a later failure keep their new values.
     */
    public static ThemeData load(Context context, String packageName) {

        if (packageName == null || packageName.length() == 0) {
            resetDefaults();
            return null;
        }

        try {
            ThemeData themeData = new ThemeData();

            // Throws when the package is not installed, which lands in the outer catch.
            Resources resources = context.getPackageManager().getResourcesForApplication(packageName);

            InputStream inputStream = resources.getAssets().open("config");
            InputStreamReader inputStreamReader =
                    new InputStreamReader(inputStream);

            StringBuilder stringBuilder = new StringBuilder();

            BufferedReader reader =
                    new BufferedReader(inputStreamReader);

            // Lines are joined with no separator, which JSON tolerates because line breaks are
            // only whitespace between tokens.
            String line = reader.readLine();
            while (line != null) {
                stringBuilder.append(line);
                line = reader.readLine();
            }

            String result = stringBuilder.toString();

            try {
                inputStream.close();
                inputStreamReader.close();
            } catch (Exception ignored) {
            }

            JSONObject jsonObject = new JSONObject(result);
            themeData.config = jsonObject;

            if(jsonObject.has("mbc")) themeData.mainBackgroundColor = jsonObject.getInt("mbc");

            // These writes change static fields shared by every tab strip and tab layout, not just
            // this theme instance.
            if(jsonObject.has("mptsc")) SlidingTabStrip.defaultIndicatorColor = jsonObject.getInt("mptsc");
            if(jsonObject.has("mptbbc")) SlidingTabStrip.defaultDividerColor = jsonObject.getInt("mptbbc");
            if(jsonObject.has("mptbc")) SlidingTabStrip.defaultBackgroundColor = jsonObject.getInt("mptbc");
            if(jsonObject.has("mpttc")) SlidingTabLayout.INVALID_POSITION = jsonObject.getInt("mpttc");

            // The tab layout keeps the raw value, the selected color is masked
            if(jsonObject.has("lsc")) themeData.selectedColor = (SlidingTabLayout.tabTintColor = jsonObject.getInt("lsc")) & 0x5fffffff;
            if(jsonObject.has("mac")) themeData.accentColor = jsonObject.getInt("mac");
            else themeData.accentColor = 0;

            themeData.background =
                    ThemeHelper.loadDrawable(context, "bkg_tab", 0, false);

            if(jsonObject.has("as")) themeData.alpha = jsonObject.getInt("as");

            if(jsonObject.has("icd")) themeData.iconColor = jsonObject.getInt("icd");

            return themeData;
        } catch (Exception e) {
            LogUtil.logException("ThemeData", e);
            return null;
        }
    }

    /**
     * Restores the tab statics that load may have overwritten, so colors from an earlier theme do
     * not linger.
     */
    private static void resetDefaults() {
        common.customview.SlidingTabStrip.defaultIndicatorColor = 0x5FFFFFFF;
        common.customview.SlidingTabStrip.defaultDividerColor = Color.TRANSPARENT;
        common.customview.SlidingTabStrip.defaultBackgroundColor = Color.TRANSPARENT;
        SlidingTabLayout.INVALID_POSITION = -1;
        SlidingTabLayout.tabTintColor = 0;
    }

    /**
     * Expects children 1, 2 and 3 of layout to be TextViews. A color of 0 is skipped, so fully
     * transparent black cannot be set through config. If a child is missing or of another type,
     * the exception stops the remaining steps but colors already applied stay.
     */
    public void applyTextColors(ViewGroup layout) {
        try {

            if(colors == null) colors = TabColors.fromJson(config);

            if(colors.siblingMainColor != 0) {
                ((TextView) layout.getChildAt(3))
                        .setTextColor(colors.siblingMainColor);
            }

            if(colors.siblingNameColor != 0) {
                ((TextView) layout.getChildAt(1))
                        .setTextColor(colors.siblingNameColor);
            }

            // Reads lgtc from config, 0 when absent.
            int color = getListGroupTextColor();

            if(color != 0) {
                ((TextView) layout.getChildAt(2))
                        .setTextColor(color);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets one or two refresh spinner colors: pbc then ppc when both exist, whichever exists
     * alone, and leaves the layout untouched when neither key is present.
     */
    public void applySwipeColors(SwipeRefreshLayout layout) {
        try {
            if(config.has("pbc")) {
                if(config.has("ppc")) {
                    layout.setColorSchemeColors(
                            config.getInt("pbc"),
                            config.getInt("ppc")
                    );
                } else {
                    layout.setColorSchemeColors(
                            config.getInt("pbc")
                    );
                }
            } else {
                if(config.has("ppc")) {
                    layout.setColorSchemeColors(
                            config.getInt("ppc")
                    );
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the cbic value, 0 when it is absent, or transparent when config is null or the value
     * cannot be read as an int.
     */
    public int getSelectedBackgroundColor() {
        try {
            if(colors == null) colors = TabColors.fromJson(config);
            return TabColors.getCheckedIconColor(colors);
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * Returns ebc, or 0 when it is missing or unreadable; the next three getters follow the same
     * pattern with their own keys.
     */
    public int getEditTextColor() {
        try {
            if(config.has("ebc")) {
                return config.getInt("ebc");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getGroupHeaderBackgroundColor() {
        try {
            if(config.has("ghbc")) {
                return config.getInt("ghbc");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getGroupHeaderTextColor() {
        try {
            if(config.has("ghtc")) {
                return config.getInt("ghtc");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getListGroupTextColor() {
        try {
            if(config.has("lgtc")) {
                return config.getInt("lgtc");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getSelectedColor() {
        return selectedColor;
    }


    /**
     * Unlike the getters above, falls back to a fixed opaque color instead of 0.
     */
    public int getTabUnselectedBackgroundColor() {
        try {
            if(config.has("mptbuc")) {
                return config.getInt("mptbuc");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0xFFEE524D;
    }

    /**
     * Falls back to white when mptbut is absent or unreadable.
     */
    public int getTabUnselectedTextColor() {
        try {
            if(config.has("mptbut")) {
                return config.getInt("mptbut");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Color.WHITE;
    }

    /**
     * Applies the same sibling colors as applyTextColors, to the binding's preview and name views
     * instead of child indices, with the same skip-on-zero rule.
     */
    public void applyTabColors(ChildRowBinding binding) {
        try {
            if(colors == null) colors = TabColors.fromJson(config);

            if(colors.siblingMainColor != 0) {
                binding.previewView
                        .setTextColor(colors.siblingMainColor);
            }

            if(colors.siblingNameColor != 0) {
                binding.nameView
                        .setTextColor(colors.siblingNameColor);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
