package transition;

import android.graphics.drawable.Drawable;

/**
 * Definition of callback used to perform animated transitions between {@link android.graphics.drawable.Drawable}s
 * in {@link android.widget.ImageView}s for new resources.
 */
public interface Transition {
    /**
     * Transition callback for an {@link android.widget.ImageView}.
     */
    interface ViewAdapter {
        /**
         * Get the current {@link android.graphics.drawable.Drawable} set on the underlying {@link android.widget.ImageView}.
         */
        android.graphics.drawable.Drawable getCurrentDrawable();
        /**
         * Set the {@link android.graphics.drawable.Drawable} on the underlying {@link android.widget.ImageView}.
         */
        void setDrawable(Drawable drawable);
    }
    /**
     * Returns true if an implementation set a drawable on adapter, false if it left the adapter
     * untouched. CrossFadeTransition requires current to be a Drawable.
     */
    boolean transition(Object current, ViewAdapter adapter);
}
