// Stand-in for Material's ShapeableDelegate (com.google.android.material.shape), which material
// 1.4.0 does not have; members under the names that q8.s_2 uses.
package q8;

import android.graphics.RectF;
import android.view.View;

import com.google.android.material.shape.ShapeAppearanceModel;

abstract class r_2 {
    /** Forces clipping through the compat path instead of the view outline. */
    boolean a = false;
    /** Lets the mask bounds be pushed out past edges whose corners are square. */
    boolean b = false;
    /** The shape to clip to; null until one is set. */
    ShapeAppearanceModel c;
    /** The bounds of the mask, in view coordinates. */
    RectF d = new RectF();

    /** Updates how the view is clipped after the shape or the bounds changed. */
    abstract void b(View view);

    /** True when the view must be clipped by drawing a path instead of by its outline. */
    abstract boolean j();
}
