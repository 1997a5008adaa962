/*
 * Singleton that keeps a list of visible views in step with ViewCollector and tells registered
 * listeners about each view that appears or disappears. Adding a listener registers the diff
 * routine with FrameDispatcher, so the diff runs through the frame loop, and also replays the
 * views already known to the new listener. Removing the last listener unregisters that routine.
 */
package com.ironsource.adqualitysdk.sdk.connectivity;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ViewTracker {
    private static ViewTracker instance;
    private List<ViewListener> listeners = new ArrayList<>();
    /**
     * Scratch list used only inside update; it is empty between calls.
     */
    private List<View> previousViews = new ArrayList<>();
    private Updater updateTask;
    private List<View> visibleViews = new ArrayList<>();

    private ViewTracker() {
        updateTask = new Updater() {
            // Diffs the collected views against the tracked ones and notifies listeners.
            @Override
            public final void update() {
                List<View> views = ViewCollector.collect();
                // The pass starts from every tracked view, and each one collected again is struck
                // off, so whatever remains has vanished. Example: with tracked [A, B] and
                // collected [B, C], C is added and reported, B is struck off, and A is then
                // removed and reported.
                previousViews.clear();
                previousViews.addAll(visibleViews);
                for (int i = 0; i < views.size(); i++) {
                    View view = views.get(i);
                    previousViews.remove(view);
                    if (!visibleViews.contains(view)) {
                        visibleViews.add(view);
                        notifyViewAdded(view);
                    }
                }
                // Removals run after the add loop, so a view present in both lists is never
                // reported as removed.
                for (int i2 = 0; i2 < previousViews.size(); i2++) {
                    View view2 = previousViews.get(i2);
                    visibleViews.remove(view2);
                    notifyViewRemoved(view2);
                }
                previousViews.clear();
            }
        };
    }

    public static synchronized ViewTracker getInstance() {
        ViewTracker viewTracker;
        synchronized (ViewTracker.class) {
            if (instance == null) {
                instance = new ViewTracker();
            }
            viewTracker = instance;
        }
        return viewTracker;
    }

    public final void addListener(final ViewListener viewListener) {
        synchronized (this) {
            listeners.add(viewListener);
        }
        // AddUpdaterTask keys by updater, so several listeners still share one registration of
        // updateTask.
        TaskRunner.execute(new AddUpdaterTask(FrameDispatcher.getInstance(), updateTask));
        // The replay runs later and reads visibleViews at that time, so the new listener receives
        // the views known when it runs, not those known at registration.
        TaskRunner.executeLater(new ReceiverTask() {
            @Override
            public final void run() {
                for (View view : visibleViews) {
                    viewListener.onViewAdded(view);
                }
            }
        });
    }

    public final void removeListener(ViewListener viewListener) {
        synchronized (this) {
            listeners.remove(viewListener);
            // Only the last removal unregisters the updater; visibleViews keeps its contents.
            if (listeners.size() == 0) {
                TaskRunner.execute(new RemoveUpdaterTask(FrameDispatcher.getInstance(), updateTask));
            }
        }
    }

    /**
     * Synchronized on the same monitor as addListener and removeListener, so the listener list
     * cannot change during iteration.
     */
    private synchronized void notifyViewAdded(View view) {
        for (ViewListener onViewAdded : listeners) {
            onViewAdded.onViewAdded(view);
        }
    }

    private synchronized void notifyViewRemoved(View view) {
        for (ViewListener onViewRemoved : listeners) {
            onViewRemoved.onViewRemoved(view);
        }
    }
}
