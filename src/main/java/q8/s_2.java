/*
 * Gives a view an outline provider that outlines the rect d as a round rect of radius g, and turns
 * clipping to that outline on or off from the shape in c. b(view) must run after c or d change: it
 * resets g to the top-right corner size, sets f when the shape is already a single-radius round
 * rect or p can make it one by widening d, then enables setClipToOutline only while f holds and a
 * is false.
 */
package q8;

import android.graphics.Outline;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

class s_2 extends r_2 {

    private boolean f = false;
    private float g = 0f;

    s_2(View view) {
        n(view);
    }

    private float m() {
        if (c == null || d == null) return 0f;
        return c.getTopRightCornerSize().getCornerSize(d);
    }

    private void n(View view) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                // The int casts truncate d's float edges; with no shape or empty bounds the
                // outline is left as given.
                if (c == null || d.isEmpty()) return;
                outline.setRoundRect(
                        (int) d.left,
                        (int) d.top,
                        (int) d.right,
                        (int) d.bottom,
                        g);
            }
        });
    }

    private boolean o() {
        return !d.isEmpty()
                && c != null
                && c.isRoundRect(d);
    }

    /**
     * Handles shapes with two square corners on one side and two equal rounded corners opposite: d
     * is pushed out past the square side by the radius so those rounded corners fall outside the
     * view, e.g. d (0,0,100,50) with tl=bl=0 and tr=br=8 becomes (-8,0,100,50) with g 8.
     */
    private boolean p() {
        if (d.isEmpty() || c == null || !b) return false;
        if (c.isRoundRect(d)) return false;
        if (!q(c)) return false;

        float topLeft = c.getTopLeftCornerSize().getCornerSize(d);
        float topRight = c.getTopRightCornerSize().getCornerSize(d);
        float bottomLeft = c.getBottomLeftCornerSize().getCornerSize(d);
        float bottomRight = c.getBottomRightCornerSize().getCornerSize(d);

        // Use shape's corner size as radius; adjust bounds so View clips properly
        if (topLeft == 0 && bottomLeft == 0 && topRight == bottomRight) {
            d.set(d.left - topRight, d.top, d.right, d.bottom);
            g = topRight;
        } else if (topLeft == 0 && topRight == 0 && bottomLeft == bottomRight) {
            d.set(d.left, d.top - bottomLeft, d.right, d.bottom);
            g = bottomLeft;
        } else if (topRight == 0 && bottomRight == 0 && topLeft == bottomLeft) {
            d.set(d.left, d.top, d.right + topLeft, d.bottom);
            g = topLeft;
        } else if (bottomLeft == 0 && bottomRight == 0 && topLeft == topRight) {
            d.set(d.left, d.top, d.right, d.bottom + topLeft);
            g = topLeft;
        } else {
            return false;
        }

        return true;
    }

    private static boolean q(ShapeAppearanceModel shape) {
        return shape.getTopLeftCorner() instanceof RoundedCornerTreatment
                && shape.getTopRightCorner() instanceof RoundedCornerTreatment
                && shape.getBottomLeftCorner() instanceof RoundedCornerTreatment
                && shape.getBottomRightCorner() instanceof RoundedCornerTreatment;
    }

    @Override
    void b(View view) {
        g = m();
        // p runs only when o is false, so d is widened only for shapes that are not already round
        // rects.
        f = o() || p();
        view.setClipToOutline(!j());
        if (j()) {
            view.invalidate();
        } else {
            view.invalidateOutline();
        }
    }

    @Override
    boolean j() {
        return !f || a;
    }
}
