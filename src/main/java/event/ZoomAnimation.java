/*
 * Animates one view between the on-screen bounds of a smaller view and its own full bounds.
 * enlarge moves, scales and fades the large view up from the small view's rectangle, and shrink
 * runs the same change back and then reports completion. The two rectangles and the two scale
 * factors live in fields that the first enlarge fills, so shrink needs an earlier enlarge on the
 * same instance to have a real target.
 */
package event;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ZoomAnimation {
    /**
     * Milliseconds; the duration field starts from this value.
     */
    private final int DURATION = 300;
    private View viewSmall;
    private Rect rcLarge;
    private Rect rcSmall;
    /**
     * Screen position of the large view's visible area, captured once; while it is null the bounds
     * have not been measured.
     */
    private Point offset;
    /**
     * Small-to-large size ratios per axis; they stay -1 until calculateScale runs during enlarge.
     */
    private float zoomScaleX = -1f, zoomScaleY = -1f;
    private int duration = DURATION;
    public interface OnDoneListener {
        void onDone();
    };

    public ZoomAnimation(View viewSmall, int duration) {
        this.viewSmall = viewSmall;
        rcLarge = new Rect();
        rcSmall = new Rect();
    }

    public void enlarge(final View viewLarge) {

        // The work is posted to the large view's queue instead of running in this call, so the
        // visible rectangles are read on a later UI-thread pass, and the method returns before any
        // animation starts.
        viewLarge.post(new Runnable() {
            @Override
            public void run() {
                // Raised above its siblings so the growing view is drawn over the small one.
                viewLarge.bringToFront();

                AnimatorSet as = new AnimatorSet();
                // calculate bounds once, relative to the large view's origin
                if (offset == null) {
                    offset = new Point();
                    viewSmall.getGlobalVisibleRect(rcSmall);
                    viewLarge.getGlobalVisibleRect(rcLarge, offset);
                    rcSmall.offset(-offset.x, -offset.y);
                    rcLarge.offset(-offset.x, -offset.y);
                    // A top-left pivot makes scaling grow from the same corner that the X and Y
                    // animators move, so that corner travels from rcSmall to rcLarge.
                    viewLarge.setPivotX(0);
                    viewLarge.setPivotY(0);
                }
                // Recomputed on every call, but from the cached rectangles, so the ratios never
                // change after the first call.
                calculateScale(rcSmall, rcLarge);

                viewLarge.setVisibility(View.VISIBLE);

                // Starts at the small rectangle's corner, at half opacity and at the small/large
                // ratio, and ends at the large corner, fully opaque and at natural size; all five
                // animators run together.
                as.play(ObjectAnimator.ofFloat(viewLarge, View.X, rcSmall.left, rcLarge.left))
                        .with(ObjectAnimator.ofFloat(viewLarge, View.Y, rcSmall.top, rcLarge.top))
                        .with(ObjectAnimator.ofFloat(viewLarge, View.ALPHA, 0.5f, 1.0f))
                        .with(ObjectAnimator.ofFloat(viewLarge, View.SCALE_X, zoomScaleX, 1f))
                        .with(ObjectAnimator.ofFloat(viewLarge, View.SCALE_Y, zoomScaleY, 1f));
                as.setDuration(duration);
                as.setInterpolator(new DecelerateInterpolator());
                as.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }
                });
                as.start();
            }
        });
        }

    public void shrink(final View viewLarge, final OnDoneListener doneListener) {
        AnimatorSet as = new AnimatorSet();
        // Single-value animators start from the view's current properties, so a shrink begun
        // mid-enlarge continues from wherever the view is; the end state mirrors enlarge's start
        // values.
        as.play(ObjectAnimator.ofFloat(viewLarge, View.X, rcSmall.left))
                .with(ObjectAnimator.ofFloat(viewLarge, View.Y, rcSmall.top))
                .with(ObjectAnimator.ofFloat(viewLarge, View.ALPHA, 0.5f))
                .with(ObjectAnimator.ofFloat(viewLarge, View.SCALE_X, zoomScaleX))
                .with(ObjectAnimator.ofFloat(viewLarge, View.SCALE_Y, zoomScaleY));
        as.setDuration(duration);
        as.setInterpolator(new DecelerateInterpolator());

        as.addListener(new AnimatorListenerAdapter() {
            // Android also calls onAnimationEnd after a cancel, so the caller is notified either
            // way.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (doneListener != null) {
                    doneListener.onDone();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });

        as.start();
    }

    private void calculateScale(Rect rcSmall, Rect rcLarge) {
        // Float division: a 200x100 small rect and a 1000x800 large one give 0.2 and 0.125. A
        // zero-width or zero-height large rect yields an infinite or NaN scale instead of an
        // exception.
        zoomScaleX = (float) rcSmall.width() /rcLarge.width();
        zoomScaleY = (float) rcSmall.height() / rcLarge.height();
    }
}
