package app.home.tabs;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * An abstract RecyclerView.OnScrollListener to be used with LinearLayoutManager.
 * <p/>
 * Implementations are expected to override both onControlsShown() and onControlsHidden().
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Compared with the accumulated dy, which is measured in pixels. It is public, so callers can
     * change it.
     */
    public int threshold = 200;
    private int scrolledDistance = 0;
    public boolean controlsVisible = true;

    /**
     * Marks the controls as visible and calls onControlsHidden().
     */
    public void resetVisibility() {
        // scrolledDistance is not reset here.
        controlsVisible = true;
        onControlsHidden();
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // The list must use a LinearLayoutManager or this cast throws.
        int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        int lastVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();

        // if the list is not scrollable at all, just show the controls
        // or, if we get an upward scroll of any distance while scrollbar is at top
        // or, if the scroll distance has exceeded the threshold upwards

        if (firstVisibleItem == 0 && lastVisibleItem == recyclerView.getAdapter().getItemCount() - 1
                && !controlsVisible) {
            // The branches are tested in order and only the first match runs; each one resets
            // scrolledDistance to 0. This one fires when every item fits on screen.
            onControlsHidden();
            controlsVisible = true;
            scrolledDistance = 0;

        } else if (!controlsVisible && firstVisibleItem == 0 && (dy < -20 || scrolledDistance < -20)) {
            // Near the top, an upward move of more than 20 px in one event or in total restores
            // the controls without waiting for the full threshold.
            onControlsHidden();
            controlsVisible = true;
            scrolledDistance = 0;
        } else if (scrolledDistance > threshold && controlsVisible) {
            // State changes are checked before this event's dy is added. With threshold 200,
            // downward moves of 80, 80 and 80 bring the total to 240 on the third event, but the
            // change happens only on the next event.
            onControlsShown();
            controlsVisible = false;
            scrolledDistance = 0;

        } else if (scrolledDistance < -threshold && !controlsVisible) {
            onControlsHidden();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // track the cumulative scroll up or cumulative scroll down
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0)) {
            // Only movement that could flip the state is summed: down while the controls are
            // visible, up while they are hidden.
            scrolledDistance += dy;
        } else if (controlsVisible && dy <= 0) {                     // reset when not scrolling downward
            scrolledDistance = 0;
        }
    }

    /**
     * Called when the list has been scrolled downward past the threshold while the controls
     * were visible; controlsVisible is cleared afterwards.
     */
    public abstract void onControlsShown();

    /**
     * Called when the controls become visible again: the list fits on screen, it is scrolled upward
     * at the top or past the threshold, or resetVisibility() is called.
     */
    public abstract void onControlsHidden();
}
