/*
 * Holds screen-dependent sizes in one static instance built by initialize(); every static getter
 * dereferences it, so initialize must run first. Construction measures the diagonal in inches and
 * a scale ratio. initialize then picks cell and widget sizes from a small-screen set below 6
 * inches or a larger set otherwise. get() scales any dimension resource by the ratio, and the
 * remaining static helpers replace a view's layout params.
 */
package main;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telrivo.p103_2.R;

public class MyDimension {
	
	private static MyDimension _dimension;
	
	public static void initialize(Context context) {
    	if (null == _dimension) {
			_dimension = new MyDimension(context);
			
			if (_dimension.screenSize < 6) {
				// get() works here because _dimension was just assigned. Cell sizes go through the
				// ratio, while widget sizes are read unscaled.
				_dimension.blockDimension = get(R.dimen.ED_CELL_SIZE_LESS_THAN_6_INCHES);
				_dimension.cellTextSize = get(R.dimen.ED_CELL_TEXT_SIZE_LESS_THAN_6_INCHES);
				
				_dimension.widgetCellWidth = context.getResources().getDimension(R.dimen.W_CELL_WIDTH_LESS_THAN_6_INCHES);
				_dimension.widgetCellHeight = context.getResources().getDimension(R.dimen.W_CELL_HEIGHT_LESS_THAN_6_INCHES);
				_dimension.widgetMonthDayTextSize = context.getResources().getDimension(R.dimen.W_MONTH_DATE_LESS_THAN_6_INCHES_TEXT_SIZE);
				// Below 4.5 inches the smaller block resource is chosen; otherwise the one for
				// under 6 inches is used.
				_dimension.widgetBlockSize = context.getResources().getDimension(
						_dimension.screenSize < 4.5 ? R.dimen.W_BLOCK_SIZE_LESS_THAN_5_INCHES : R.dimen.W_BLOCK_SIZE_LESS_THAN_6_INCHES);
			}
			else {
				_dimension.blockDimension = get(R.dimen.ED_CELL_SIZE);
				_dimension.cellTextSize = get(R.dimen.ED_CELL_TEXT_SIZE);
				
				_dimension.widgetCellWidth = context.getResources().getDimension(R.dimen.W_CELL_WIDTH);
				_dimension.widgetCellHeight = context.getResources().getDimension(R.dimen.W_CELL_HEIGHT);
				_dimension.widgetMonthDayTextSize = context.getResources().getDimension(R.dimen.W_MONTH_DATE_TEXT_SIZE);
				_dimension.widgetBlockSize = context.getResources().getDimension(R.dimen.W_BLOCK_SIZE);
			}
		}
    }
	
	/**
	 * Sizes are kept as floats and truncated on read, so 47.8 becomes 47.
	 */
	public static int getCellTextSize() { return (int)_dimension.cellTextSize; }
	public static int getBlockDimension() { return (int)_dimension.blockDimension; }
	public static int getWidgetCellWidth() { return (int)_dimension.widgetCellWidth; }
	public static int getWidgetCellHeight() { return (int)_dimension.widgetCellHeight; }
	public static int getWidgetMonthDayTextSize() { return (int)_dimension.widgetMonthDayTextSize; }
	public static int getWidgetBlockSize() { return (int)_dimension.widgetBlockSize; }
	public static int get(int id) { return _dimension.getDimension(id); }
	
	/*
	 * individual member
	 * */
	private Context context;
	
	private double screenSize;
	private float ratio;
	
	private float widgetCellWidth;
	private float widgetCellHeight;
	private float widgetMonthDayTextSize;
	private float widgetBlockSize;
	private float cellTextSize;
	private float blockDimension;	
	
	public MyDimension(Context context) {
		this.context = context;
		
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenSize = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2) + Math.pow(dm.heightPixels / dm.ydpi, 2));		
		// Density times smallestScreenWidthDp is roughly the short side in pixels, and dividing by
		// 1200 turns it into a scale. For example, density 3 and 360 dp give 1080 / 1200 = 0.9, so
		// a 100 px resource becomes 90.
		ratio = dm.density * context.getResources().getConfiguration().smallestScreenWidthDp;
		ratio /= 1200;
	}
	
	private int getDimension(int id) {
		return (int)(ratio * context.getResources().getDimension(id));
	}
	
	public static void setMargins(View view, int width, int height, int gravity, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
		ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(width, height);
		mlp.leftMargin = leftMargin;
		mlp.topMargin = topMargin;
		mlp.rightMargin = rightMargin;
		mlp.bottomMargin = bottomMargin;
		
		// The parent's class must be exactly FrameLayout; a subclass or any other parent leaves
		// the view's params unchanged.
		if (view.getParent().getClass().equals(FrameLayout.class)) {
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mlp);
			lp.gravity = gravity;
			view.setLayoutParams(lp);
		}
	}
	
	public static void setWidthHeight(View view, int width, int height) {
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
		
		// Only parents of exactly LinearLayout or FrameLayout get new params, and those params
		// carry width and height alone.
		if (view.getParent().getClass().equals(LinearLayout.class)) {
			view.setLayoutParams(new LinearLayout.LayoutParams(lp));
		}
		else if (view.getParent().getClass().equals(FrameLayout.class)) {
			view.setLayoutParams(new FrameLayout.LayoutParams(lp));
		}
	}
	
	public static void setLinearChildWidthHeight(View view, int width, int height) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
		view.setLayoutParams(lp);
	}
	
	/**
	 * The int weight is widened to the float weight that LinearLayout uses.
	 */
	public static void setLinearChildWidthHeight(View view, int width, int height, int weight) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height, weight);
		view.setLayoutParams(lp);
	}
}
