/*
 * Decodes drawable resources into Bitmaps, keeps them in an LruCache under string keys, and builds
 * NinePatchDrawables from them. Block images are picked from imageIds by index, with the second
 * half of the list used for the small size, and blank bitmaps for the widget are created once per
 * key. Every cache lookup and store synchronizes on memCache, and destroy recycles and removes
 * every cached bitmap.
 */
package main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.support.v4.util.LruCache;

import com.telrivo.p103_2.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyImageCacheCompact {
	
	/**
	 * Number of images per size in imageIds: indices 0..13 form the normal set and 14..27 the
	 * small set.
	 */
	protected static final int BLOCK_DRAWABLE_SIZE = 14;
	
	private static MyImageCacheCompact _myImageCache;
	
	public static final String BLOCK_NORMAL = "normal";
	public static final String BLOCK_SMALL = "small";
	
	protected String blockKey;
	
	protected Context context;
	protected LruCache<String, Bitmap> memCache;
	protected List<Integer> imageIds = new ArrayList<Integer>() {{
		this.add(R.drawable.ai_12);
		this.add(R.drawable.ai_11);
		this.add(R.drawable.ai_10);
		this.add(R.drawable.ai_9);
		this.add(R.drawable.ai_8);
		this.add(R.drawable.ai_7);
		this.add(R.drawable.ai_6);
		this.add(R.drawable.ai_5);
		this.add(R.drawable.ai_2);
		this.add(R.drawable.ai_1);
		this.add(R.drawable.ai_4);
		this.add(R.drawable.ai_3);
		this.add(R.drawable.ai_holiday);
		this.add(R.drawable.bd_button);
		
		this.add(R.drawable.ai_12_2);
		this.add(R.drawable.ai_11_2);
		this.add(R.drawable.ai_10_2);
		this.add(R.drawable.ai_9_2);
		this.add(R.drawable.ai_8_2);
		this.add(R.drawable.ai_7_2);
		this.add(R.drawable.ai_6_2);
		this.add(R.drawable.ai_5_2);
		this.add(R.drawable.ai_2_2);
		this.add(R.drawable.ai_1_2);
		this.add(R.drawable.ai_4_2);
		this.add(R.drawable.ai_3_2);
		this.add(R.drawable.ai_holiday_2);
		this.add(R.drawable.bd_button_2);
		
	}};
	
	/*Return MyImageCache instance*/
	public static MyImageCacheCompact getInstance(Context context) {
		if (_myImageCache == null) {
			
			_myImageCache = new MyImageCacheCompact(context);			
		}		
		
		return _myImageCache;
	};
	
	public MyImageCacheCompact(Context context) {
		this.context = context;
		// LruCache's default sizeOf counts each entry as 1, so 5120 limits the number of entries,
		// not bytes.
		this.memCache = new LruCache<String, Bitmap>(5120);
		this.blockKey = "compact";
	}
	
	public static void initialize(Context context) {
		if (_myImageCache == null) {
			
			_myImageCache = new MyImageCacheCompact(context);
		}
	}
	
	public void destroy() {
		
		// Iterates a snapshot copy so entries can be removed inside the loop; drawables handed out
		// earlier wrap these same Bitmaps, so they must not be drawn after this runs.
		Map<String, Bitmap> values = this.memCache.snapshot();
		for (String k : values.keySet()) {			
			Bitmap bmp = this.memCache.get(k);
			bmp.recycle();
			this.memCache.remove(k);
		}
	}
	
	/**
	 * Returns null when bi is outside 0..13. Any blockSize other than "small" (compared
	 * ignoring case) selects the normal image.
	 */
	public NinePatchDrawable getBlockDrawable(int bi, String blockSize) {
		
		NinePatchDrawable ret = null;
		if (bi >= 0 && bi < BLOCK_DRAWABLE_SIZE) {
			String key = this.getBlockKey(bi, blockSize);
			
			// Example: bi 12 with "Small" gives i = 12 + 14 = 26, the entry added as
			// R.drawable.ai_holiday_2. The key uses blockSize as passed, so "Small" and "small"
			// are cached separately. blockSize must not be null once bi is in range.
			int i = bi + (blockSize.equalsIgnoreCase(BLOCK_SMALL) ? BLOCK_DRAWABLE_SIZE : 0);
			ret = this.loadNinePatch(key, this.imageIds.get(i));
		}
		
		return ret;
	}
	
	public Bitmap getLastBitmap() {
		// This loadBitmap overload does not look in the cache, so each call decodes again and
		// replaces the entry under this key.
		return this.loadBitmap(R.drawable.last, "widget last button");
	}
	
	public Bitmap getNextBitmap() {
		
		return this.loadBitmap(R.drawable.next, "widget next button");		
	}
	
	public Bitmap getTodayBitmap(int width, int height) {
	
		return this.getBitmap(width, height, "widget today button");
	}
	
	/*Get widget cell bitmap*/
	public Bitmap getWidgetCellBitmap(int cellIndex, int cellWidth, int cellHeight) {
		String key = String.format("widget cell image at index:%d", cellIndex);
		return this.getBitmap(cellWidth, cellHeight, key);
	}
	
	private Bitmap getBitmap(int width, int height, String key) {
				
		synchronized(this.memCache) {
			Bitmap bmp = this.memCache.get(key);
			
			// Only the first call for a key sets the size; later calls return the cached bitmap
			// whatever width and height they pass, so 100x50 followed by 200x80 returns the 100x50
			// bitmap both times.
			if (bmp == null) {
				bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				this.memCache.put(key, bmp);
			}
			
			return bmp;
		}
	}
	
	private String getBlockKey(int bi, String blockSize) {
		
		return String.format("%s block drawable %d, %s", this.blockKey, bi, blockSize);
	}
	
	/*Force to load 9-patch image*/
	protected NinePatchDrawable forceLoadNinePatch(String key, int imageId) {
		
		final Rect rc = new Rect();
		
		Bitmap bmp;	
		
		synchronized(this.memCache) {
			bmp = this.memCache.get(key);
			
			// The cached bitmap, if any, is recycled and a new one is decoded and stored under the
			// same key, so a decode happens on every call.
			if (bmp != null) {
				bmp.recycle();
			}
			
			bmp = this.loadBitmap(imageId, key, rc);
		}
		
		byte[] chunk = bmp.getNinePatchChunk();
		NinePatchDrawable npd = new NinePatchDrawable(this.context.getResources(), bmp, chunk, rc, null);
		return npd;
	}
	
	protected NinePatchDrawable loadNinePatch(String key, int imageId) {
		
		final Rect rc = new Rect();
		
		Bitmap bmp;
		
		synchronized(this.memCache) {
			bmp = this.memCache.get(key);
			
			if (bmp == null) {				
				bmp = this.loadBitmap(imageId, key, rc);
			}
			else {
				// A cache hit still needs the padding, which the cache does not hold, so the
				// resource is read again with inJustDecodeBounds to fill rc without decoding
				// pixels.
				try {
					BitmapFactory.Options o = new BitmapFactory.Options();
					o.inJustDecodeBounds = true;
					InputStream is = context.getResources().openRawResource(imageId);
					BitmapFactory.decodeStream(is, rc, o);
					is.close();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		byte[] chunk = bmp.getNinePatchChunk();
		NinePatchDrawable npd = new NinePatchDrawable(this.context.getResources(), bmp, chunk, rc, null);
		return npd;
	}
	
	private Bitmap loadBitmap(int imageId, String key) {
		
		return this.loadBitmap(imageId, key, new Rect());
	}
	
	private Bitmap loadBitmap(int imageId, String key, Rect rc) {
		Bitmap bmp = null;
		
		// Java monitors are reentrant, so callers that already hold memCache's monitor do not
		// block here; rc receives the padding decoded with the image.
		synchronized(this.memCache) {				
			
			try {
				InputStream is = this.context.getResources().openRawResource(imageId);
				bmp = BitmapFactory.decodeStream(is, rc, null);
				this.memCache.put(key, bmp);
				is.close();
				
			}
			catch (Exception e) {
				
				// On failure the trace is printed and bmp is returned as it stands, possibly null.
				e.printStackTrace();
			}
			
			return bmp;			
		}	
	}
}
