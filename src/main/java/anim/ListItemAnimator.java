package anim;

import androidx.recyclerview.widget.DefaultItemAnimator;

/**
 * Item animator of the group-create lists: added and removed rows fade in and out and the others
 * slide to their new places, while a row that only changes (a selection tick) is rebound in place,
 * without the cross-fade that would make it flicker.
 */
public class ListItemAnimator extends DefaultItemAnimator {

    public ListItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
