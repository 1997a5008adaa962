package ui;

import android.view.View;

import androidx.core.util.Consumer;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

/**
 * Reports window insets of a fragment's view as int[]{bottom inset of the observed type, bottom
 * inset of the navigation bar}, in pixels, each time the insets change.
 */
public abstract class InsetsHelper {

    private static final WeakHashMap<View, List<Object[]>> observers = new WeakHashMap<>();

    public static void observeNavigationInsets(Fragment fragment, Consumer<Object> callback) {
        observe(fragment.requireView(), WindowInsetsCompat.Type.navigationBars(), callback);
    }

    /**
     * With the keyboard shown, [0] - [1] is the part of the keyboard above the navigation bar.
     */
    public static void observeImeInsets(Fragment fragment, Consumer<Object> callback) {
        observe(fragment.requireView(), WindowInsetsCompat.Type.ime(), callback);
    }

    private static void observe(View view, int type, Consumer<Object> callback) {
        List<Object[]> list = observers.get(view);
        if (list == null) {
            // One listener per view serves every callback registered on it.
            final List<Object[]> all = new ArrayList<>();
            list = all;
            observers.put(view, all);
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                final int navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
                for (Object[] o : all) {
                    final int bottom = insets.getInsets((Integer) o[0]).bottom;
                    ((Consumer<Object>) o[1]).accept(new int[]{bottom, navigation});
                }
                return insets;
            });
        }
        list.add(new Object[]{type, callback});
        ViewCompat.requestApplyInsets(view);
    }
}
