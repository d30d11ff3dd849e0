/*
 * Hands out the app's button, radio, check box, text field, icon and weather images as Android
 * drawables, built on the bitmap cache of MyImageCacheCompact. Plain images go through
 * loadBitmapDrawable and nine-patch images through the inherited loadNinePatch or
 * forceLoadNinePatch, all storing decoded bitmaps in the shared memCache under a descriptive
 * string key; loadBitmapDrawable and loadNinePatch decode pixels only on a cache miss. The
 * state-list getters build a new StateListDrawable on every call, and its entries are tried in the
 * order added, so the entry order decides which image shows. initialize and getOrCreateInstance
 * keep one instance in a static field.
 */
package main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.telrivo.p103_2.R;

import java.io.InputStream;

public class MyImageCache extends MyImageCacheCompact {

	/**
	 * Positions in the inherited imageIds list that getBlockDrawable accepts: 12 and 13 pick the
	 * entries added as R.drawable.ai_holiday and R.drawable.bd_button, or 26 and 27 when the small
	 * size is asked for.
	 */
	public final static int INDEX_HOLIDAY = 12;
	public final static int INDEX_BIRTHDAY = 13;
	
	/**
	 * Separate from the same-named field in MyImageCacheCompact, so this class's singleton and the
	 * base class's singleton are two objects with two separate caches.
	 */
	private static MyImageCache _myImageCache;
	
	/*Return MyImageCache instance*/
	public static MyImageCacheCompact getInstance(Context context) {
		// Hides the base class's static getInstance(Context); the declared return type is the base
		// type, but the object returned is the MyImageCache from getOrCreateInstance.
		return MyImageCache.getOrCreateInstance(context);
	};
	
	public MyImageCache(Context context) {
		super(context);
		// Replaces the base prefix "compact" with "normal", so block drawables from this class are
		// cached under keys that differ from those of a MyImageCacheCompact instance.
		blockKey = MyImageCacheCompact.BLOCK_NORMAL;
	}
	
	/**
	 * Creates the singleton only if none exists; a later call with another Context keeps the first
	 * instance and the Context it was built with.
	 */
	public static void initialize(Context context) {
		if (_myImageCache == null) {
			_myImageCache = new MyImageCache(context);
		}		
	}
	
	/**
	 * This returns null until initialize or getOrCreateInstance has run once.
	 */
	public static MyImageCache getInstance() {
		
		return _myImageCache;
	}
	
	/**
	 * Same lazy creation as initialize, but also returns the instance; the Context is ignored once
	 * an instance exists.
	 */
	public static MyImageCache getOrCreateInstance(Context context) {
		if (_myImageCache == null) {
			_myImageCache = new MyImageCache(context);
		}
		return _myImageCache;
	}
	
	public NinePatchDrawable getMyButtonNormalDrawable() {
		return this.loadNinePatch("mybutton normal", R.drawable.mybutton_normal);
	}
	
	public NinePatchDrawable getMyButtonPressedDrawable() {
		return this.loadNinePatch("mybutton pressed", R.drawable.mybutton_pressed);
	}
	
	public NinePatchDrawable getMyButtonCheckedDrawable() {
		return this.loadNinePatch("mybutton checked", R.drawable.mybutton_checked);
	}
	
	public NinePatchDrawable getCheckedButtonDrawable() {
		// Entries are cached by key, not by resource id: this getter and the first entry of
		// getButtonDefaultSmall share "button default small normal" and so one Bitmap, while the
		// same image loaded under another key, as by getUncheckedButtonDrawable and the second
		// entry there, is decoded and stored a second time.
		return this.loadNinePatch("button default small normal", R.drawable.btn_default_small_normal);
	}
	
	public NinePatchDrawable getUncheckedButtonDrawable() {
		return this.loadNinePatch("button default small normal disable", R.drawable.btn_default_small_normal_disable);
	}
	
	public StateListDrawable getButtonDefaultSmall() {
		
		StateListDrawable sld = new StateListDrawable();
		// Checked and enabled goes first. Any later entry applies only when none of the earlier
		// sets match; the two enabled sets leave out pressed and focused, which come below.
		sld.addState(new int[] {
			android.R.attr.state_checked,
			android.R.attr.state_enabled,
			-android.R.attr.state_pressed,
			-android.R.attr.state_focused
		}, 
		this.loadNinePatch("button default small normal", R.drawable.btn_default_small_normal));
		
		// Unchecked counterpart of the entry above, with the same rule that pressed and focused
		// must be off.
		sld.addState(new int[] {
				-android.R.attr.state_checked,
				android.R.attr.state_enabled,
				-android.R.attr.state_pressed,
				-android.R.attr.state_focused
			}, 
			this.loadNinePatch("button default small normal unchecked", R.drawable.btn_default_small_normal_disable));
		
		// Tests only unchecked and disabled, so an unchecked disabled button shows this image even
		// when pressed or focused, because the two entries above need enabled and this one is
		// reached first.
		sld.addState(new int[] {
				-android.R.attr.state_checked,
				-android.R.attr.state_enabled
			}, 
			this.loadNinePatch("button default small normal disable focused 2", R.drawable.btn_default_small_normal_disable_focused_2));
		
		// Pressed and focused come after the checked/enabled combinations, so they show on an
		// enabled button, which the two enabled sets above let through.
		sld.addState(new int[] {
				android.R.attr.state_pressed
			}, 
			this.loadNinePatch("button default small pressed", R.drawable.btn_default_small_pressed));
		
		// Example: an enabled, unchecked, focused, unpressed button fails the first entry for not
		// being checked, the second because it needs not focused, the third because the button is
		// enabled, and the pressed one, so it lands here.
		sld.addState(new int[] {
				android.R.attr.state_focused
			}, 
			this.loadNinePatch("button default small selected", R.drawable.btn_default_small_selected));				
		
		return sld;
	}
	
	/**
	 * Entries are matched in the order they are added. The checked and unchecked entries come
	 * first but hold only for an enabled, unpressed button, so the disabled and pressed entries
	 * that follow them still show.
	 */
	public StateListDrawable getButtonDefault() {
		
		StateListDrawable sld = new StateListDrawable();
		sld.addState(new int[] { 
			android.R.attr.state_checked,
			android.R.attr.state_enabled,
			-android.R.attr.state_pressed
		}, 
		this.loadNinePatch("button default normal", R.drawable.btn_default_normal));
		
		sld.addState(new int[] { 
				-android.R.attr.state_checked,
				android.R.attr.state_enabled,
				-android.R.attr.state_pressed
			}, 
			this.loadNinePatch("button default normal disable", R.drawable.btn_default_normal_disable));
		
		sld.addState(new int[] { 
				-android.R.attr.state_enabled
			}, 
			this.loadNinePatch("button default normal disable focused", R.drawable.btn_default_normal_disable_focused));
		
		// An enabled, pressed button fails the first two entries, which need not pressed, and the
		// disabled one, so it lands here; a disabled, pressed button stops at the entry above
		// instead.
		sld.addState(new int[] { 
				android.R.attr.state_pressed
			}, 
			this.loadNinePatch("button default selected", R.drawable.btn_default_selected));		
		
		return sld;
	}
	
	public StateListDrawable getMyEditTextDrawable() {
		
		StateListDrawable sld = new StateListDrawable();
		// The two entries are complementary, so every state matches exactly one of them and their
		// order has no effect.
		sld.addState(new int[] {
				android.R.attr.state_focused
			},
			this.loadNinePatch("my edit text focused", R.drawable.ed2_selected));
		
		sld.addState(new int[] {
				-android.R.attr.state_focused
			},
			this.loadNinePatch("my edit text normal", R.drawable.textfield_default_holo_light));
		
		return sld;
	}
	
	public Drawable getCancelDrawable() {
		// Each icon getter returns a new BitmapDrawable over the one cached Bitmap for its key, so
		// each caller gets its own drawable bounds while the pixels are shared.
		return this.loadBitmapDrawable("cancel button", R.drawable.my_cancel);
	}		
	
	public Drawable getDeleteWhiteDrawable() {
		
		return this.loadBitmapDrawable("white delete button", R.drawable.my_delete_white);		
	}
	
	public Drawable getSaveDrawable() {
		
		return this.loadBitmapDrawable("save button", R.drawable.my_save);
	}
	
	public Drawable getTitleBarAddDrawable() {
		
		return this.loadBitmapDrawable("titlebar add button", R.drawable.my_add_white);
	}
	
	public Drawable getFlipLeftDrawable() {
		
		return this.loadBitmapDrawable("flip left button", R.drawable.flip_left);
	}
	
	public Drawable getFlipRightDrawable() {
		
		return this.loadBitmapDrawable("flip right button", R.drawable.flip_right);
	}
	
	public Drawable getAddDrawable() {
		
		return this.loadBitmapDrawable("add button", R.drawable.my_add_default);
	}
	
	public Drawable getWhiteTrashDrawable() {
		
		return this.loadBitmapDrawable("white trash button", R.drawable.my_del_white);
	}
	
	public Drawable getBlackTrashDrawable() {
		
		return this.loadBitmapDrawable("black trash button", R.drawable.my_del_black);
	}
	
	public Drawable getAlarmDrawable() {
		
		return this.loadBitmapDrawable("alarm button", R.drawable.alert_black);
	}
	
	
	public StateListDrawable getRadioDrawable() {
		
		// Entries are tried top to bottom and the first match wins. The first two catch any
		// enabled control whose window lacks focus, even if pressed, and the plain
		// checked/unchecked enabled pair catches every other enabled state, so the later entries
		// without state_enabled are reached only by a disabled control. Example: checked, enabled,
		// pressed, window focused skips the first two and stops at the checked pressed entry;
		// checked, disabled, focused, window focused falls through to the checked focused entry
		// and shows the disabled focused image.
		StateListDrawable sld = new StateListDrawable();
		
		//level 1 
		
		//checked = true, enabled = true, window focus = false
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("radio, checked, enabled, not window focused", R.drawable.btn_radio_on_holo_light));
		
		//checked = flase, enabled = true, window focus = false
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("radio, unchecked, enabled, not window focused", R.drawable.btn_radio_off_holo_light));
		
		//level 2
		 
		// checked = true, enabled = true, pressed = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_pressed}, 
				this.loadBitmapDrawable("radio, checked, enabled, pressed", R.drawable.btn_radio_on_pressed_holo_light));
		
		// checked = flase, enabled = true, pressed = true
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_pressed}, 
				this.loadBitmapDrawable("radio, unchecked, enabled, pressed", R.drawable.btn_radio_off_pressed_holo_light));
		
		// checked = true, enabled = true, focused = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("radio, checked, enabled, focused", R.drawable.btn_radio_on_focused_holo_light));
		
		// checked = flase, enabled = true, focused = true
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("radio, unchecked, enabled, focused", R.drawable.btn_radio_off_focused_holo_light));
		
		//enabled = true
		
		// checked = false, enabled = true
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled}, 
				this.loadBitmapDrawable("radio, unchecked, enabled", R.drawable.btn_radio_off_holo_light));
		
		// checked = true, enabled = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled}, 
				this.loadBitmapDrawable("radio, checked, enabled", R.drawable.btn_radio_on_holo_light));
		
		// 禁用 
		
		// checked = true, window focus = false
		sld.addState(new int[]{android.R.attr.state_checked,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("radio, checked, not window focused", R.drawable.btn_radio_on_disabled_holo_light));
		
		// checked = false, window focus = false
		sld.addState(new int[]{-android.R.attr.state_checked,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("radio, unchecked, not window focused", R.drawable.btn_radio_off_disabled_holo_light));
		
		// checked = true, focused = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("radio, checked, focused", R.drawable.btn_radio_on_disabled_focused_holo_light));
		
		// checked = false, focused = true		
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("radio, unchecked, focused", R.drawable.btn_radio_off_disabled_focused_holo_light));
		
		/** default **/
		// checked = false 
		sld.addState(new int[]{-android.R.attr.state_checked}, 
				this.loadBitmapDrawable("radio, unchecked", R.drawable.btn_radio_off_disabled_holo_light));
		
		// checked = true
		sld.addState(new int[]{android.R.attr.state_checked}, 
				this.loadBitmapDrawable("radio, checked", R.drawable.btn_radio_on_disabled_holo_light));
			
		// Keys differ per entry even where a resource repeats, so the on and off images that
		// several entries use are decoded and cached once for each key.
		return sld;
	}
	
	public StateListDrawable getCheckBoxDrawable() {
		
		// Same entry order and state sets as getRadioDrawable with check box images and keys, so
		// the same first-match rules hold: every enabled state is settled by the plain enabled
		// pair at the latest, and only disabled states reach the entries after it.
		StateListDrawable sld = new StateListDrawable();
		
		//level 1 
		
		//checked = true, enabled = true, window focus = false
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("check box, checked, enabled, not window focused", R.drawable.btn_check_on_holo_light));
		
		//checked = flase, enabled = true, window focus = false
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("check box, unchecked, enabled, not window focused", R.drawable.btn_check_off_holo_light));
		
		//level 2
		 
		// checked = true, enabled = true, pressed = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_pressed}, 
				this.loadBitmapDrawable("check box, checked, enabled, pressed", R.drawable.btn_check_on_pressed_holo_light));
		
		// checked = flase, enabled = true, pressed = true
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_pressed}, 
				this.loadBitmapDrawable("check box, unchecked, enabled, pressed", R.drawable.btn_check_off_pressed_holo_light));
		
		// checked = true, enabled = true, focused = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("check box, checked, enabled, focused", R.drawable.btn_check_on_focused_holo_light));
		
		// checked = flase, enabled = true, focused = true
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("check box, unchecked, enabled, focused", R.drawable.btn_check_off_focused_holo_light));
		
		//enabled = true
		
		// checked = false, enabled = true
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_enabled}, 
				this.loadBitmapDrawable("check box, unchecked, enabled", R.drawable.btn_check_off_holo_light));
		
		// checked = true, enabled = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_enabled}, 
				this.loadBitmapDrawable("check box, checked, enabled", R.drawable.btn_check_on_holo_light));
		
		// 禁用 
		
		// checked = true, window focus = false
		sld.addState(new int[]{android.R.attr.state_checked,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("check box, checked, not window focused", R.drawable.btn_check_on_disabled_holo_light));
		
		// checked = false, window focus = false
		sld.addState(new int[]{-android.R.attr.state_checked,-android.R.attr.state_window_focused}, 
				this.loadBitmapDrawable("check box, unchecked, not window focused", R.drawable.btn_check_off_disabled_holo_light));
		
		// checked = true, focused = true
		sld.addState(new int[]{android.R.attr.state_checked,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("check box, checked, focused", R.drawable.btn_check_on_disabled_focused_holo_light));
		
		// checked = false, focused = true		
		sld.addState(new int[]{-android.R.attr.state_checked,android.R.attr.state_focused}, 
				this.loadBitmapDrawable("check box, unchecked, focused", R.drawable.btn_check_off_disabled_focused_holo_light));
		
		/** default **/
		// checked = false 
		sld.addState(new int[]{-android.R.attr.state_checked}, 
				this.loadBitmapDrawable("check box, unchecked", R.drawable.btn_check_off_disabled_holo_light));
		
		// checked = true
		sld.addState(new int[]{android.R.attr.state_checked}, 
				this.loadBitmapDrawable("check box, checked", R.drawable.btn_check_on_disabled_holo_light));
			
		return sld;
	}
	
	public Drawable getWeatherCloudyDrawable() {
		
		return this.loadBitmapDrawable("weather cloudy", R.drawable.cloudy5);
	}
	
	public Drawable getWeatherOvercaseDrawable() {
		
		return this.loadBitmapDrawable("weather overcase", R.drawable.cloudy6);
	}
	
	public Drawable getWeatherCloudyOvercaseDrawable() {
		return this.loadBitmapDrawable("weather cloudy overcase", R.drawable.cloudy8);
	}
	
	public Drawable getWeatherOvercaseCloudyDrawable() {
		return this.loadBitmapDrawable("weather overcase cloudy", R.drawable.cloudy7);
	}
	
	public Drawable getWeatherDayCloudySunnyDrawable() {
		return this.loadBitmapDrawable("weather day cloudy sunny", R.drawable.cloudy3);
	}
	
	public Drawable getWeatherNightCloudySunnyDrawable() {
		return this.loadBitmapDrawable("weather night cloudy sunny", R.drawable.cloudy3_night);
	}
	
	public Drawable getWeatherDaySunnyCloudyDrawable() {
		return this.loadBitmapDrawable("weather day sunny cloudy", R.drawable.cloudy1);
	}
	
	public Drawable getWeatherNightSunnyCloudyDrawable() {
		return this.loadBitmapDrawable("weather night sunny cloudy", R.drawable.cloudy1_night);
	}
	
	public Drawable getWeatherDayCloudyRainnyDrawable() {
		return this.loadBitmapDrawable("weather day cloudy rainny", R.drawable.shower2);
	}
	
	public Drawable getWeatherNightCloudyRainnyDrawable() {
		return this.loadBitmapDrawable("weather night cloudy rainny", R.drawable.shower2_night);
	}
	
	public Drawable getWeatherDayCloudyRainnyThunderDrawable() {
		return this.loadBitmapDrawable("weather day cloudy rainny thunder", R.drawable.tstorm1);
	}
	
	public Drawable getWeatherNightCloudyRainnyThunderDrawable() {
		return this.loadBitmapDrawable("weather night cloudy rainny thunder", R.drawable.tstorm1_night);
	}
	
	public Drawable getWeatherOvercaseRainnyDrawable() {
		return this.loadBitmapDrawable("weather overcase rainny", R.drawable.light_rain);
	}
	
	public Drawable getWeatherOvercaseRainnyThunderDrawable() {
		return this.loadBitmapDrawable("weather overcase rainny thunder", R.drawable.tstorm3);
	}
	
	public Drawable getForecastClearDayDrawable() {
		return this.loadBitmapDrawable("clear-day", R.drawable.sunny);
	}
	
	public Drawable getForecastClearNightDrawable() {
		return this.loadBitmapDrawable("clear-night", R.drawable.sunny_night);
	}
	
	public Drawable getForecastRainDrawable() {
		return this.loadBitmapDrawable("rain", R.drawable.shower3);
	}
	
	public Drawable getForecastSnowDrawable() {
		return this.loadBitmapDrawable("snow", R.drawable.snow4);
	}
	
	public Drawable getForecastSleetDrawable() {
		return this.loadBitmapDrawable("sleet", R.drawable.sleet);
	}
	
	public Drawable getForecastWindDrawable() {
		return this.loadBitmapDrawable("wind", R.drawable.wind);
	}
	
	public Drawable getForecastFogDrawable() {
		return this.loadBitmapDrawable("fog", R.drawable.fog);
	}
	
	public Drawable getForecastCloudyDrawable() {
		// Reuses the "weather cloudy" key, so both getters share one cached Bitmap.
		return this.getWeatherCloudyDrawable();
	}
	
	public Drawable getForecastPartlyCloudyDayDrawable() {
		// Same resource as getWeatherDaySunnyCloudyDrawable under a different key, so that image
		// is cached twice; the night variant and the thunderstorm image shared with
		// getWeatherOvercaseRainnyThunderDrawable are cached twice in the same way.
		return this.loadBitmapDrawable("partly-cloudy-day", R.drawable.cloudy1);
	}
	
	public Drawable getForecastPartlyCloudyNightDrawable() {
		return this.loadBitmapDrawable("partly-cloudy-night", R.drawable.cloudy1_night);
	}
	
	public Drawable getForecastHailDrawable() {
		return this.loadBitmapDrawable("hail", R.drawable.hail);
	}
	
	public Drawable getForecastThunderStormDrawable() {
		return this.loadBitmapDrawable("thunderstorm", R.drawable.tstorm3);
	}
	
	public Drawable getForecastTornadoDrawable() {
		return this.loadBitmapDrawable("tornado", R.drawable.tornado);
	}
	
	/*Get unbrella icon*/
	public Drawable getUnbrellaDrawable() {
		return this.loadBitmapDrawable("unbrella", R.drawable.unbrella);
	}
	
	/*Get temperature icon*/
	public Drawable getTemperatureDrawable() {
		return this.loadBitmapDrawable("temperature", R.drawable.temp);
	}
	
	/*Get 9 patch agenda date drawable*/
	public NinePatchDrawable getAgendaDateDrawable() {
		return this.loadNinePatch("agenda date", R.drawable.agenda_date);
	}
	
	public NinePatchDrawable getAgendaTodayDrawable() {
		return this.loadNinePatch("agenda today", R.drawable.agenda_date_today);
	}
	
	public NinePatchDrawable getDialogFrameDrawable() {
		// forceLoadNinePatch decodes on every call and recycles whatever bitmap is already cached
		// as "dialog frame"; the image comes from the platform's android.R resources rather than
		// the app's.
		return this.forceLoadNinePatch("dialog frame", android.R.drawable.dialog_holo_light_frame);
	}
	
	/**
	 * Returns a new BitmapDrawable over the Bitmap cached under key, decoding the raw resource
	 * with default options and storing it on a miss. Lookup, decode and store run inside the
	 * memCache monitor, so a second thread asking for the same key waits and then finds the stored
	 * bitmap. No padding is read, unlike loadNinePatch.
	 */
	private Drawable loadBitmapDrawable(String key, int imageId) {
		
		Bitmap bmp;
		
		synchronized(this.memCache) {
			bmp = this.memCache.get(key);
			
			if (bmp == null) {
				try {
					InputStream is = this.context.getResources().openRawResource(imageId);
					bmp = BitmapFactory.decodeStream(is, null, null);
					this.memCache.put(key, bmp);
					is.close();
				}
				catch (Exception e) {
					// On failure the trace is printed and bmp keeps whatever value it had, which
					// may be null, and that value still goes into the returned drawable.
					e.printStackTrace();
				}				
			}
		}	
		
		return new BitmapDrawable(bmp);
	}

}
