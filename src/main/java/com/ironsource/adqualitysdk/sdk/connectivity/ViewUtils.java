/*
 * Depth-first search of Android view trees for views of a given class, narrowed by an id list,
 * excluded class names and an optional class-name prefix. findViews, findView, findFirstView and
 * searchView all reach searchChildren, either directly or through searchActivity and
 * searchFromRoot, which choose the starting view. Results are appended to a list the caller
 * supplies, and firstOnly stops the walk at the first hit. Other helpers climb to the top of a
 * hierarchy, test on-screen visibility and find the Activity behind a view.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public final class ViewUtils {
    /**
     * Scratch rectangle shared by every isVisibleOnScreen call.
     */
    private static Rect hitRect = new Rect();

    /**
     * Collects all matches under the activity's top view, with no single id and no class prefix.
     */
    public static <E extends View> void findViews(Activity activity, Class<E> cls, boolean recurseIntoMatches, List<Integer> ids, List<String> excludedClasses, List<E> results) {
        searchActivity(activity, cls, -1, null, false, recurseIntoMatches, ids, excludedClasses, results);
    }

    /**
     * Climbs through ViewGroup parents to the topmost one and searches below it; that top view
     * itself is never tested.
     */
    private static <E extends View> void searchFromRoot(View view, Class<E> cls, String classPrefix, boolean firstOnly, boolean recurseIntoMatches, List<Integer> ids, List<String> excludedClasses, List<E> results) {
        View root = view;
        while (root.getParent() != null && (root.getParent() instanceof ViewGroup)) {
            root = (View) root.getParent();
        }
        searchChildren(root, cls, classPrefix, firstOnly, recurseIntoMatches, ids, excludedClasses, results);
    }

    public static View getContentView(Activity activity) {
        return activity.findViewById(16908290);
    }

    private static boolean isNullOrEmpty(List<?> list) {
        return (list == null || list.isEmpty());
    }

    /**
     * First match, checking the view with the given id and its children before the whole window;
     * -1 skips that step. No id list is applied, only the exclusions and the prefix.
     */
    public static <E extends View> E findView(Activity activity, Class<E> cls, int id, List<String> excludedClasses, String classPrefix) {
        List<E> arrayList = new ArrayList<>();
        searchActivity(activity, cls, id, classPrefix, true, false, null, excludedClasses, arrayList);
        if (arrayList.size() > 0) {
            return arrayList.get(0);
        }
        return null;
    }

    /**
     * getGlobalVisibleRect overwrites hitRect with the visible area, and its return value alone
     * decides the result: false when no part of the view is visible on screen.
     */
    public static boolean isVisibleOnScreen(View view) {
        view.getHitRect(hitRect);
        return view.getGlobalVisibleRect(hitRect);
    }

    /**
     * Only descendants are tested, never view itself; non-ViewGroup or null views add nothing.
     */
    public static <E extends View> void searchChildren(View view, Class<E> cls, String classPrefix, boolean firstOnly, boolean recurseIntoMatches, List<Integer> ids, List<String> excludedClasses, List<E> results) {
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int i = 0;
            while (i < viewGroup.getChildCount()) {
                View childAt = viewGroup.getChildAt(i);
                if (matches(childAt, cls, classPrefix, ids, excludedClasses)) {
                    ((List) results).add(childAt);
                    if (firstOnly) {
                        return;
                    }
                    if (recurseIntoMatches) {
                        searchChildren(childAt, cls, classPrefix, firstOnly, recurseIntoMatches, ids, excludedClasses, results);
                    }
                } else {
                    searchChildren(childAt, cls, classPrefix, firstOnly, recurseIntoMatches, ids, excludedClasses, results);
                    // A stop inside a deeper call returns only from that level, so this size check
                    // carries it upward; it also counts entries the list held before the call.
                    if (results != null && results.size() > 0 && firstOnly) {
                        return;
                    }
                }
                i++;
            }
        }
    }

    public static <E extends View> E findFirstView(View view, Class<E> cls, boolean recurseIntoMatches) {
        List<E> arrayList = new ArrayList<>();
        searchView(view, cls, true, recurseIntoMatches, null, null, arrayList);
        return !arrayList.isEmpty() ? arrayList.get(0) : null;
    }

    /**
     * With an id other than -1, the view with that id is tested by class alone, without the id,
     * exclusion or prefix filters, and then its children are searched; a missing view is skipped,
     * since null fails isInstance and is no ViewGroup. Unless firstOnly has already found a view,
     * the search then runs again from the top of the window.
     */
    public static <E extends View> void searchActivity(Activity activity, Class<E> cls, int id, String classPrefix, boolean firstOnly, boolean recurseIntoMatches, List<Integer> ids, List<String> excludedClasses, List<E> results) {
        if (id != -1) {
            View findViewById = activity.findViewById(id);
            if (cls.isInstance(findViewById)) {
                ((List) results).add(findViewById);
                if (firstOnly) {
                    return;
                }
            }
            searchChildren(findViewById, cls, classPrefix, firstOnly, recurseIntoMatches, ids, excludedClasses, results);
            if (results.size() > 0 && firstOnly) {
                return;
            }
        }
        View contentView = getContentView(activity);
        if (contentView != null) {
            searchFromRoot(contentView, cls, classPrefix, firstOnly, recurseIntoMatches, ids, excludedClasses, results);
        }
    }

    private static boolean isExcluded(List<String> excludedClasses, View view) {
        // Exact match on the fully qualified runtime class name, so subclasses of an excluded
        // class are not excluded.
        return excludedClasses != null && excludedClasses.contains(view.getClass().getName());
    }

    /**
     * Climbs while the parent is a View and returns the last View reached, or view itself if its
     * parent is not a View.
     */
    public static View findTopView(View view) {
        View current = view;
        while (current.getParent() instanceof View) {
            current = (View) current.getParent();
        }
        return current;
    }

    public static <E extends View> void searchView(View view, Class<E> cls, boolean firstOnly, boolean recurseIntoMatches, List<Integer> ids, List<String> excludedClasses, List<E> results) {
        searchChildren(view, cls, null, firstOnly, recurseIntoMatches, ids, excludedClasses, results);
    }

    /**
     * All four filters must pass; a null or empty ids list accepts any id, and a null prefix
     * accepts any class name.
     */
    public static <E extends View> boolean matches(View view, Class<E> cls, String classPrefix, List<Integer> ids, List<String> excludedClasses) {
        return cls.isInstance(view) && (isNullOrEmpty(ids) || ids.contains(Integer.valueOf(view.getId()))) && !isExcluded(excludedClasses, view) && (classPrefix == null || view.getClass().getName().startsWith(classPrefix));
    }

    /**
     * Climbs to the ancestor with id 16908290, or to the top, and unwraps its context through
     * ContextWrapper layers until an Activity appears. Failing that, it looks for id 16908290 in
     * view and its descendants and uses that view's context if it is an Activity; otherwise, and
     * for a null view, returns null.
     */
    public static Activity getActivity(View view) {
        if (view != null) {
            View current = view;
            while (current.getId() != 16908290 && (current.getParent() instanceof View)) {
                current = (View) current.getParent();
            }
            Context context = current.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            View contentView = view.findViewById(16908290);
            if (contentView != null && contentView.getContext() instanceof Activity) {
                return (Activity) contentView.getContext();
            }
        }
        return null;
    }
}
