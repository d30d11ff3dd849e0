/*
 * Full-screen panels attach themselves to a parent view group and can stack, with each panel able
 * to hold another panel as childView. Closing, dismissing, raising and instant removal all reach
 * down that chain first. A panel is shown either at once or through a ZoomAnimation, and after an
 * animated show, closing shrinks it back before removing it. Close status codes go to an
 * OnCloseListener, and a pending update turns a plain close into an update.
 */
package event;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telrivo.p103_2.R;

import main.MyDimension;
import main.MyImageCache;

import titlebar.TitleBarButton;

import weather.TitleView;

public abstract class ZoomableLayout extends FrameLayout {

    protected Context context;
    protected ViewGroup parent;
    /**
     * Held as Object, but every use casts it to ZoomableLayout, so storing anything else fails
     * with a ClassCastException.
     */
    protected Object childView;

    // control zooming animation, make it disappear from an initial "point", and then pop-up to the fullscreen
    private ZoomAnimation zoomAnimation;

    protected OnCloseListener listener;

    public static final String DIALOG_INDEX = "dialog index";
    public static final int DIALOG_NONE = 0;
    public static final int DIALOG_EVENT = 1;
    public static final int DIALOG_WEATHER = 2;
    public static final int DIALOG_REVIEW = 3;
    public static final int DIALOG_AGENDA = 4;

    /**
     * Set by subclasses or merged from a dismissed child; it upgrades an ACTION_NONE close to
     * ACTION_UPDATE.
     */
    protected boolean needUpdate;
    // Set while the shrink animation runs, so a second close neither restarts it nor tells the
    // listener again.
    private boolean closing;
    /* interface */
    public interface OnCloseListener {
        /**
         * Status codes passed to onClose; close rewrites only ACTION_NONE to ACTION_UPDATE and
         * passes the others through unchanged.
         */
        int ACTION_NONE = 0, ACTION_UPDATE = 1, ACTION_DELETE = 2, ACTION_TO_WEEK = 3, ACTION_TO_DATE = 4;
        void onClose(int status);
    }

    /**
     * The view-inflation constructors leave context, parent and listener null and attach nothing;
     * only the four-argument constructor wires the panel into a parent.
     */
    public ZoomableLayout(Context context) {
        super(context, null, 0);
    }

    public ZoomableLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ZoomableLayout(Context context, ViewGroup parent, int layoutId, OnCloseListener listener) {
        super(context, null, 0);
        this.context = context;
        this.parent = parent;
        this.listener = listener;

        // Inflated with no root, so layout_ attributes on the inflated root element are not
        // applied before it becomes this frame's only child.
        View v = inflate(context, layoutId, null);
        addView(v);
        // Attached invisible, so a later show or enlarge decides when it appears; the parent holds
        // it from construction on.
        setVisibility(INVISIBLE);
        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        parent.addView(this);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void show(ZoomAnimation za) {
        zoomAnimation = za;
        za.enlarge(this);
    }

    /**
     *
     * @return false if neither this layout nor its child was still shown
     */
    public boolean close(int status) {
        boolean ret;
        // Example: with needUpdate true, ACTION_NONE becomes ACTION_UPDATE, and the rewritten
        // status is also what the child receives.
        if (status == OnCloseListener.ACTION_NONE && needUpdate) {
            status = OnCloseListener.ACTION_UPDATE;
        }
        // The deepest panel still shown closes first. One call removes one level, and a panel
        // closes itself only when its child reports that it was already gone.
        if (childView != null) {
            ret = ((ZoomableLayout)childView).close(status);
            if (!ret) {
                // child is gone already, this will close self
                ret = _close(status);
            }
        } else {
            ret = _close(status);
        }

        return ret;
    }

    private boolean _close(int status) {
        boolean ret = false;
        // A layout that is already detached or shrinking returns false, so repeated close calls do
        // nothing.
        if (this.getParent() != null && !closing) {
            ret = true;
            // With an animation, removal waits for the shrink to end, but the listener below is
            // told at once, before the panel leaves its parent.
            if (zoomAnimation != null) {
                closing = true;
                zoomAnimation.shrink(this, new
                        ZoomAnimation.OnDoneListener() {
                    @Override
                    public void onDone() {
                        parent.removeView(ZoomableLayout.this);
                    }
                });
            } else {
                parent.removeView(this);
            }
            // Runs once for each real close; a false return means no call was made.
            if (listener != null) {
                listener.onClose(status);
            }
        }

        return ret;
    }

    @Override
    public void bringToFront() {
        super.bringToFront();
        // Keeps a stacked child above this panel after this panel is raised.
        if (childView != null) {
            ((ZoomableLayout)childView).bringToFront();
        }
    }

    public boolean hasChild() {
        boolean fHasChild = false;
        if (childView != null) {
            // A closed child stays referenced, so being attached decides whether it still counts.
            if (((ZoomableLayout) childView).getParent() != null) {
                fHasChild = true;
            } else {
                fHasChild = false;
            }
        }
        return fHasChild;
    }

    public boolean hasParent() {
        return (this.getParent() != null);
    }

    protected View.OnClickListener onDismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while a child panel is shown. Once the child is gone its
            // needUpdate is folded in, and close finds that the detached child returns false, so
            // this panel closes.
            if (!hasChild()) {
                ZoomableLayout zl = (ZoomableLayout)childView;
                if (zl != null) {
                    needUpdate |= zl.needUpdate;
                }
                close(needUpdate? OnCloseListener.ACTION_UPDATE: OnCloseListener.ACTION_NONE);
            }
        }
    };
    public void setTitleBar(String title, int color) {
        // The bar gets a fixed height from dimens and a negative top margin of TB_TOLERANCE, which
        // pulls it up by that amount.
        int height = MyDimension.get(R.dimen.TBB_HEIGHT);
        int pad = MyDimension.get(R.dimen.TB_TOLERANCE);
        LinearLayout.MarginLayoutParams params = new LinearLayout.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = -pad;
        findViewById(R.id.eventTitleBar).setLayoutParams(new LinearLayout.LayoutParams(params));

        MyDimension.get(R.dimen.TB_TEXT_SIZE);
        TitleView title_view = (TitleView)findViewById(R.id.title);
        title_view.set(new String[] {title}, color);

        TitleBarButton cancel = (TitleBarButton)findViewById(R.id.cancel);
        cancel.setBackgroundColor(color);
        cancel.setImage(MyImageCache.getInstance().getCancelDrawable(), true);
        // The cancel button acts as dismiss; save and delete are hidden.
        cancel.setOnClickListener(onDismissListener);
        findViewById(R.id.save).setVisibility(View.GONE);
        findViewById(R.id.delete).setVisibility(View.GONE);
    }

    public abstract void saveState(Bundle bundle);

    public void instantClose() {
        // Attached descendants go first, bottom up, with no animation and no listener call;
        // detached children are skipped.
        if (this.childView != null) {
            ZoomableLayout zlChild = (ZoomableLayout) childView;
            if (zlChild.hasParent()) {
                zlChild.instantClose();
            }
        }
        this.parent.removeView(this);
    }
}
