package adapters;

import java.util.HashSet;

/**
 * A list tab whose rows can be selected in edit mode (mode 1). The selected adapter positions are
 * shared by the tabs; only one tab is in edit mode at a time.
 */
public interface Selectable {
    HashSet<Integer> selectedPositions = new HashSet<>();

    void selectAll();

    void deleteSelected();

    void setMode(int mode, int position);

    int getMode();

    /**
     * Leaves edit mode.
     */
    default void clearMode() {
        setMode(0, 0);
    }

    /**
     * Tabs without an unread state only leave edit mode.
     */
    default void markSelectedRead() {
        setMode(0, 0);
    }
}
