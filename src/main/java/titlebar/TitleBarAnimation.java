/*
 * Slides a view vertically over 500 ms by changing its top margin. It starts from the view's top
 * when the animation is constructed and moves down or up by the difference of two dimension
 * values, then notifies a listener on the final frame.
 */
package titlebar;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.telrivo.p103_2.R;

import main.MyDimension;

public class TitleBarAnimation extends Animation {
	private boolean isDown;
	private View targetView;
	private OnAnimationCompleteListener listener;
	private int originY;
	private float dropDepth;
	
	public TitleBarAnimation(Context context, View view, boolean isDown, OnAnimationCompleteListener listener) {
		this.targetView = view;
		this.isDown = isDown;
		this.listener = listener;
		setDuration(500);
		// Captured once, so the offset is measured from where the view sat when the animation was
		// created.
		originY = view.getTop();
		dropDepth = MyDimension.get(R.dimen.TB_HEIGHT) - MyDimension.get(R.dimen.TBB_HEIGHT);
	}
	
	public void applyTransformation(float interpolatedTime, Transformation transformation) {
		// The target's layout params must be MarginLayoutParams, or this cast throws.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) targetView.getLayoutParams();  
		// Example: with dropDepth 60 moving down, interpolated time 0.5 gives originY + 30, and
		// 1.0 gives originY + 60.
		mlp.topMargin = originY + (int) ((isDown? dropDepth : -dropDepth) * interpolatedTime);
		targetView.setLayoutParams(mlp);
		
		// Completion fires only if a frame reports exactly 1.0.
		if (1 == interpolatedTime && listener != null) {
			listener.onComplete();
		}
	}

	public interface OnAnimationCompleteListener {
		public void onComplete();
	}
}
