/*
 * Draws a calendar grid into off-screen RGB_565 bitmaps, one per flip layer, and animates changes
 * between them on a SurfaceHolder. Subclasses supply the drawing through the init, drawCell and
 * postDrawCells hooks, which createMem runs over a fresh bitmap in that order. Layers live in iis:
 * layer 0 is built in the constructor, initFlip adds null slots for the rest, and getImageInfo
 * builds those on first use. A flip plays 21 frames per cell from DrawKit, showing the current
 * layer for frames 0–9 and the next layer after that. Long flip indices are folded into layer
 * positions by getImageIndex and getFlipType.
 */
package calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.SurfaceHolder;
import android.view.View;

import cells.DrawString;

import com.telrivo.p103_2.R;

import event.EventDb;
import event.EventDrawer;
import event.EventInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import main.MyDimension;
import main.ServiceHandler;

import switcher.MainViewSwitcher;

import weather.WeatherManager;
import weather.WeatherObject;

public abstract class BaseCalendarView {
    // flip layers
    public final static int FLP_GREGORIAN = 0;
    /**
     * Layer positions in iis; getFlipType results and newUpdateListener use these values.
     */
    public final static int FLP_LUNAR = 1;
    public final static int FLP_WEATHER = 2;

    /**
     * The constructor takes away the middle value of each pair (1, 4 or 7), so LAST gives -1 and
     * NEXT gives +1. For example, NEXT_MONTH gives 5-4 = +1 month and LAST_WEEK gives (6-7)*7 = -7
     * days.
     */
    public final static int LAST_YEAR = 0;
    public final static int NEXT_YEAR = 2;
    public final static int LAST_MONTH = 3;
    public final static int NEXT_MONTH = 5;
    public final static int LAST_WEEK = 6;
    public final static int NEXT_WEEK = 8;

    // instance variables
    protected Context context;
    protected int orientation;
    protected int width;
    protected int height;
    protected int colNum;
    protected int rowNum;
    protected Rect rcBackground;
    public int identification;
    protected Paint datePaint;
    protected Paint strokePaint;
    protected Paint fillPaint;
    protected int year;
    protected int month; // 1 ~ 12
    protected int date;
    protected Paint weekPaint;
    protected String title;
    /**
     * Number of flip layers, set by initFlip; while it is zero, flip(holder, drawKit, long, long)
     * draws nothing and returns false.
     */
    protected int flipCount;
    protected DrawString drawString;
    
    protected EventDrawer eventDrawer;
    public List<EventInfo> data;

    public class ImageInfo {
        public int index;
        public Bitmap image;

        public ImageInfo(int index, Bitmap image) {
            this.index = index;
            this.image = image;
        }
    }

    /**
     * Layer bitmaps indexed by layer position; a null entry is built on demand, and destroy sets
     * the list itself to null.
     */
    public ArrayList<ImageInfo> iis;
    /**
     * Layer currently on screen; the flip animation reads its "before" image from here.
     */
    protected int iiIndex;
    /**
     * Total number of cells drawn and hit-tested.
     */
    protected int count;

    public BaseCalendarView(
            Context context,
            int year,       // yyyy
            int month,      // MM (1~12)
            int date,       // dd
            int width,
            int height,
            int count,
            int columnNum,
            boolean isDoorMode) {
        init(context, year, month, date, width, height, count, columnNum, isDoorMode);
    }

    public BaseCalendarView(
            Context context,
            Calendar calendar,
            int width,
            int height,
            int count,
            int columnNum,
            boolean isDoorMode) {
        // Calendar.MONTH is zero-based, so +1 gives the 1–12 month that init expects.
        init(
                context,
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                width,
                height,
                count,
                columnNum,
                isDoorMode);
    }

    public BaseCalendarView(
            Context context,
            Calendar calendar,
            int width,
            int height,
            int count,
            int columnNum,
            boolean isDoorMode,
            int nextLast) {
        // A clone is used so the caller's calendar is not shifted; an unknown nextLast leaves the
        // date unchanged.
        Calendar cal = (Calendar)calendar.clone();
        switch(nextLast) {
        case LAST_YEAR:
        case NEXT_YEAR:
            cal.add(Calendar.YEAR, nextLast-1);
            break;
        case LAST_MONTH:
        case NEXT_MONTH:
            cal.add(Calendar.MONTH, nextLast-4);
            break;
        case LAST_WEEK:
        case NEXT_WEEK:
            cal.add(Calendar.DATE, (nextLast-7)*7);
            break;
        }

        init(
                context,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DATE),
                width,
                height,
                count,
                columnNum,
                isDoorMode);
    }

    // inner method
    private void init(
            Context context,
            int year,       // yyyy
            int month,      // MM (1~12)
            int date,       // dd
            int width,
            int height,
            int count,
            int columnNum,
            boolean isDoorMode) {
        this.context = context;
        this.year = year;
        this.month = month;
        this.date = date;

        this.width = width;
        this.height = height;
        this.count = count;

        orientation = context.getResources().getConfiguration().orientation;

        // In door mode on a portrait surface, rows and columns swap. With count 42 and columnNum 7
        // this gives colNum 6 and rowNum 7; otherwise it gives colNum 7 and rowNum 6.
        if(isDoorMode && width < height) {
            this.colNum = count / columnNum;
            rowNum = columnNum;
        } else {
            this.colNum = columnNum;
            rowNum = count / columnNum;
        }

        // Paints must exist before createMem runs the subclass drawing hooks below.
        setupPaints();

        iis = new ArrayList<ImageInfo>();
        // createMem calls the abstract hooks from inside this constructor, before any subclass
        // field initializers or subclass constructor body have run.
        ImageInfo ii = createMem(0);
        iis.add(ii);
        iiIndex = 0;
    }

    /**
     * Allocates a full-size bitmap and fills it through the three hooks; the caller decides where
     * the returned ImageInfo is stored.
     */
    protected ImageInfo createMem(int index) {
        Bitmap mem = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        init(mem, index);
        drawCells(mem, index);
        postDrawCells(mem, index);
        return new ImageInfo(index, mem);
    }

    private void setupPaints() {
        Typeface tf;
        float ts = 48;

        // for number
        tf = Typeface.create("Eras Bold ITC", Typeface.BOLD);

        datePaint = new Paint();
        datePaint.setAntiAlias(true);
        datePaint.setStyle(Paint.Style.FILL);
        datePaint.setColor(Color.DKGRAY);
        datePaint.setTypeface(tf);
        datePaint.setTextSize(ts);
        datePaint.setTextAlign(Paint.Align.RIGHT);

        // for week text
        tf = Typeface.create("Arial", Typeface.BOLD);

        weekPaint = new Paint();
        weekPaint.setAntiAlias(true);
        weekPaint.setTypeface(tf);
        weekPaint.setTextSize(MyDimension.get(R.dimen.BC_WEEK_TEXT_SIZE));
        weekPaint.setTextAlign(Paint.Align.CENTER);

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.LTGRAY);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);

        // A DrawString is created with an empty Rect; the paints above are shared by every cell
        // and layer drawing.
        drawString = new DrawString(new Rect());
    }

    private void drawCells(Bitmap mem, int index) {
        // Cell sizes use integer division before the float conversion. With width 1080 and 7
        // columns each cell is 154 wide, and the last 2 px stay unused.
        float w = width / colNum;
        float h = height / rowNum;
        for(int i = 0; i < count ; i++) {
            float x = (i % colNum) * w;
            // Cell i sits at column i % colNum and row i / colNum; for example, i = 9 with 7
            // columns is column 2, row 1.
            float y = (i / colNum) * h;
            drawCell(mem, index, i, x, y, w, h);
        }
    }

    protected abstract void init(Bitmap mem, int index);

    protected abstract void postDrawCells(Bitmap mem, int index);

    protected abstract void drawCell(Bitmap mem, int index, int i, float x, float y, float w, float h);

    /**
     * Recycles every built bitmap and drops the list; newUpdateListener checks for the null list
     * afterwards.
     */
    public void destroy() {
        if(iis != null) {
            for(ImageInfo ii : iis) {
                if(ii != null) {
                    ii.image.recycle();
                    ii.image = null;
                }
            }
            iis = null;
        }
    }

    /**
     * Paints white first and then draws the layer that the long index folds to.
     */
    public void draw(Canvas canvas, long index) {
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(getImage(index), 0, 0, null);
    }

    /**
     * Multiplying before dividing spreads the rounding across cells. With width 1080, 7 columns
     * and index 9: left = 2160/7 = 308, right = 462, and after the 2 px inset the cell spans
     * 310–460. The same inset leaves the gaps where getIndexAtCoordinate finds no cell.
     */
    protected Rect getRectAtIndex(int index) {
        int left = width * (index % colNum) / colNum;
        int top = height * (index / colNum) / rowNum;
        int right = left + width / colNum;
        int bottom = top + height / rowNum;
        Rect rc = new Rect(left, top, right, bottom);
        rc.inset(2, 2);
        return rc;
    }

    /**
     * Replaces the whole surface with nextMem in a single frame, with no animation.
     */
    public void switchTo(SurfaceHolder holder,
                         DrawKit drawKit,
                         Bitmap nextMem, boolean isLeft) {
        Canvas canvas = holder.lockCanvas();
        canvas.drawBitmap(nextMem, 0, 0, null);
        holder.unlockCanvasAndPost(canvas);
    }

    /**
     * Animates only cell 10 through frames 0–20; frames below 10 show the current layer and the
     * rest show nextMem.
     */
    public void flipSingle(SurfaceHolder holder,
            DrawKit drawKit,
            Bitmap nextMem, boolean isLeft) {
        Rect rc = getRectAtIndex(10);
        for(int i=0; i<=20; i++) {
            Canvas canvas = holder.lockCanvas();
            Bitmap memBuf;
            if(i < 10) {
                memBuf = getImage(iiIndex);
            } else {
                memBuf = nextMem;
            }
            drawFrame(canvas, memBuf, rc, drawKit, i, true);
            holder.unlockCanvasAndPost(canvas);
            sleep(FLIP_DELAY);
        }
    }

    /**
     * Pause between animation frames, in milliseconds.
     */
    private final int FLIP_DELAY = 15;
    public void flip(SurfaceHolder holder,
                     DrawKit drawKit,
                     Bitmap nextMem, boolean isLeft) {
        // Each cell starts its 21 frames after a delay equal to its diagonal distance, so the loop
        // runs long enough for the farthest cell to reach frame 20. For 7 columns and 6 rows that
        // is n = 0..31, and the bottom-right cell gets k = 31 - 6 - 5 = 20.
        for(int n=0; n<=(colNum-1) + 20 + (rowNum-1); n++) {
            Canvas canvas = holder.lockCanvas(null);
            // The surface is unlocked even when a frame fails, e.g. on views destroyed mid-flip
            // when the activity goes away; a lock left held would hang the UI thread.
            try {
                // draw background first
                drawBackground(canvas);
                // draw each cell
                for(int i=0; i<count; i++) {
                    int k;

                    int col = i % colNum;
                    int row = i / colNum;

                    // Left flips start a wave from the top-left corner. The other formula reduces
                    // to n - (colNum-1-col) - row, so that wave starts at the top-right corner;
                    // with 7 columns, column 6 of row 0 gets k = n.
                    if(isLeft) {
                        k = n - col - row;
                    } else {
                        k = i - colNum + 1 + n - (colNum+1) * row;
                    }

                    Rect rc = getRectAtIndex(i);

                    Bitmap memBuf;
                    // k is clamped to 0..20 because DrawKit has 21 entries. Cells not yet started
                    // show the current layer at full width, and finished cells show nextMem.
                    if(k < 0) {
                        k = 0;
                        memBuf = getImage(iiIndex);
                    } else if(k < 10) {
                        memBuf = getImage(iiIndex);
                    } else if(k <= 20) {
                        memBuf = nextMem;
                    } else {
                        k = 20;
                        memBuf = nextMem;
                    }
                    drawFrame(canvas, memBuf, rc, drawKit, k, isLeft);
                }
            } finally {
                holder.unlockCanvasAndPost(canvas);
            }
            sleep(FLIP_DELAY);
        }
        // A final clean frame of nextMem removes the black fills and overlays left by the last
        // animation frame.
        Canvas canvas = holder.lockCanvas(null);
        try {
            canvas.drawBitmap(nextMem, 0, 0, null);
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    /**
     * An interruption is printed and ignored, so the animation still runs to the end.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawFrame(Canvas canvas,
            Bitmap mem, Rect rc, DrawKit drawKit, int index, boolean isLeft) {
        // This leaves fillPaint black; the cell background helpers set their own colour before
        // they draw.
        fillPaint.setColor(Color.BLACK);
        canvas.drawRect(rc, fillPaint);
        canvas.save();
        float scale = drawKit.getInfo(index).scale;
        // Squeezes the cell horizontally about its centre x. The scale is 1 at frames 0 and 20 and
        // 0 at frame 10, where the bitmap changes. save and restore keep the scale to this cell.
        canvas.scale(scale, 1.0f, rc.left + rc.width()/2, 0);
        canvas.drawBitmap(mem, rc, rc, null);
        // The scale is read before this line, so only the overlay is mirrored for right flips.
        // Because the scale table is symmetric, mirroring it would change nothing.
        if(!isLeft) index = 20-index;
        drawKit.getInfo(index).drawable.setBounds(rc);
        drawKit.getInfo(index).drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String toString() {
        // Month is 1-based and no field is zero-padded.
        return String.format("%d/%d/%d", year, month, date);
    }

    // implement by child class
    public abstract String[] getTitleText(long index);

    /**
     * Returns the first cell whose inset rectangle holds the point, or -1 when the point falls in
     * a 2 px gap or outside the grid.
     */
    protected int getIndexAtCoordinate(int x, int y) {
        int ret = -1;
        for(int i=0; i < count ; i++) {
            Rect rc = getRectAtIndex(i);
            if(rc.contains(x, y)) {
                ret = i;
                break;
            }
        }
        return ret;
    }
    
    public abstract Object getObjectAtCoordinate(int x, int y, long index);

    /**
     * When no cell holds the point, this returns the rectangle of the last cell checked (count-1);
     * it returns null only when count is 0.
     */
    public Rect getRectAtCoordinate(int x, int y) {
        Rect rc = null;
        for(int i=0; i < count ; i++) {
            rc = getRectAtIndex(i);
            if(rc.contains(x, y)) {
                break;
            }
        }
        return rc;
    }

    /**
     * Folds the index by the current list size and builds the layer if it is still null.
     */
    public Bitmap getImage(long index) {
        Bitmap ret = null;
        int fi = getImageIndex(index, iis.size());
        ImageInfo ii = getImageInfo(fi);
        if(ii != null) {
            ret = ii.image;
        }
        return ret;
    }

    public boolean flip(SurfaceHolder holder, DrawKit drawKit,
            long fromFlipIndex, long toFlipIndex) {
        // Indices are folded by flipCount. iiIndex is set to the source layer first because the
        // animation reads its "before" image through iiIndex, and it is moved to the target
        // afterwards. A rising index flips from the left.
        boolean ret = false;
        if(flipCount > 0) {
            iiIndex = getImageIndex(fromFlipIndex, flipCount);
            int fi = getImageIndex(toFlipIndex, flipCount);
            ImageInfo ii = getImageInfo(fi);
            flip(holder, drawKit, ii.image, fromFlipIndex < toFlipIndex);
            iiIndex = fi;
            ret=true;
        }
        return ret;
    }

    /**
     * size must be positive. For example, index -4 with size 3 becomes -1, then 2, and 2 % 3 = 2.
     */
    protected int getImageIndex(long index, int size) {
        while(index < 0) {index += size;}
        return (int)(index % size);
    }
    
    /**
     * Lazily builds and caches a missing layer, so later calls reuse the same bitmap.
     */
    protected ImageInfo getImageInfo(int index) {
        ImageInfo ii = iis.get(index);
        if(ii == null) {
            ii = createMem(index);
            iis.set(index, ii);
        }
        return ii;
    }

    /**
     * Redraws only layers already built; null slots stay null until they are first needed.
     */
    public void reload() {
        for(int i=0; i<iis.size(); i++) {
            if(iis.get(i) != null) {
                iis.set(i, createMem(i));
            }
        }
    }

    public void update() {
        update(iiIndex);
    }

    /**
     * The slot is chosen by getFlipType, which is the index mod 3, not by flipCount. A new bitmap
     * is drawn, and only its image is swapped in while holding the lock of the old bitmap.
     */
    public void update(long index) {
        int fp = getFlipType(index);
        if(iis.get(fp) == null) {
            iis.set(fp, createMem(fp));
        } else {
            synchronized(iis.get(fp).image) {
                iis.get(fp).image = createMem(fp).image;
            }
        }
    }

    /**
     * Compares the calendar day against the current time in the default time zone; the time of day
     * is ignored.
     */
    protected boolean isToday(Calendar cal) {
        boolean ret = false;
        Calendar today = Calendar.getInstance();
        if(cal.get(Calendar.YEAR) == today.get(Calendar.YEAR)
           && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
           && cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
            ret = true;
        }
        return ret;
    }

    protected void drawCellBackground(Canvas canvas, Calendar cal, Rect rc) {
        if(isToday(cal)) {
            drawTodayCellBackground(canvas, rc);
        } else {
            drawWhiteCellBackground(canvas, rc);
        }
    }

    public abstract boolean isFlippable();

    public abstract boolean isSwitchable(long index);
    
    public abstract boolean isDrillable(long index);

    public abstract BaseCalendarView getTodayView(Calendar cal);

    protected abstract void drawBackground(Canvas canvas);

    /**
     * Queries from midnight of the first date to 23:59:59 of the last; dates must not be empty.
     */
    protected void getEvents(EventDb db, List<Calendar> dates, int columnNum) {
        // Both ends are cloned so the caller's dates keep their time fields. After the query, data
        // refers to the database's own list.
        Calendar cal1 = (Calendar)dates.get(0).clone();
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);

        Calendar cal2 = (Calendar)dates.get(dates.size()-1).clone();
        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);
        db.query(cal1, cal2, columnNum);
        data = db.data;
    }

    public abstract Calendar[] getPeriod();

    public abstract BaseCalendarView getNextView(Calendar calendar);

    public abstract BaseCalendarView getLastView(Calendar calendar);

    /**
     * iis already holds layer 0, so only count-1 null slots are appended. A second call would
     * append more.
     */
    protected void initFlip(int count) {
        flipCount = count;
        for(int i=1; i<flipCount; i++) {
            iis.add(null);
        }
    }

    protected void drawTodayCellBackground(Canvas canvas, Rect rc) {
        // Highlights today with a 4 px outline, then sets the stroke back to 2 px because
        // strokePaint is shared.
        fillPaint.setColor(0xFFFFFFBF);
        canvas.drawRect(rc, fillPaint);
        strokePaint.setColor(0xFF7F7F00);
        strokePaint.setStrokeWidth(4);
        canvas.drawRect(rc, strokePaint);
        strokePaint.setStrokeWidth(2);
    }

    protected void drawWhiteCellBackground(Canvas canvas, Rect rc) {
        fillPaint.setColor(Color.WHITE);
        canvas.drawRect(rc, fillPaint);
    }

    abstract public int getWeatherStatus();

    /**
     * Returns null without weather data, and adminArea alone when locality is null. When the
     * default language matches Locale.TAIWAN's language, the order is "adminArea, locality";
     * otherwise it is "locality, adminArea".
     */
    protected String getWeatherTitle()
    {
        String ret = null;
        WeatherObject wo = WeatherManager.getWeatherData();
        if(wo != null) {
            if(wo.locality == null) {
                ret = wo.adminArea;
            } else {
                if(Locale.getDefault().getLanguage().equalsIgnoreCase(Locale.TAIWAN.getLanguage())) {
                    ret = String.format("%s, %s", wo.adminArea, wo.locality);
                } else {
                    ret = String.format("%s, %s", wo.locality, wo.adminArea);
                }
            }
        }
        return ret;
    }

    public boolean isWeather(long index) {
        // True only when the index folds to the weather layer and this is a month or week view;
        // the non-short-circuit operators still give the logical result.
        boolean weatherFlip = FLP_WEATHER == getFlipType(index);
        boolean calendarView = (this instanceof MonthCalendarView
                | this instanceof WeekCalendarView);
        return weatherFlip & calendarView;
    }

    public boolean isMonthWeather(long index) {
        return isWeather(index) & (this instanceof MonthCalendarView);
    }

    public boolean isWeekWeather(long index) {
        return isWeather(index) & (this instanceof WeekCalendarView);
    }

    public interface NeedRedrawListener {
        public void needRedraw();
    }

    protected ServiceHandler.NewUpdateListener newUpdateListener = new ServiceHandler.NewUpdateListener() {
        @Override
        public void newUpdate(View view) {
            // Only views with all three layers rebuild layers 1 and 2 and ask the switcher to
            // redraw; a destroyed view (iis null) is skipped.
            if(3 == flipCount && iis != null) {
                iis.set(FLP_LUNAR, createMem(FLP_LUNAR));
                iis.set(FLP_WEATHER, createMem(FLP_WEATHER));
                // The view passed to the listener must be a MainViewSwitcher, or this cast throws.
                MainViewSwitcher mvs = (MainViewSwitcher)view;
                mvs.refreshDraw();
            }
        }
    };

    protected void initEventDrawer(
            final int cellNum,
            final int columnNum,
            final int rowNum,
            final int blockDimension,
            final int blockGap,
            final int weekHeight) {
        // For example, width 1080, 7 columns and 20 px blocks give 1080/140 = 7 blocks across.
        // Height 900, week row 60 and 6 rows give 840/120 = 7 blocks down.
        final int blockNumX = width / (columnNum * blockDimension);
        final int blockNumY = (height - weekHeight) / (rowNum * blockDimension);
        eventDrawer = new EventDrawer(
                context,
                cellNum,
                columnNum,
                rowNum,
                blockNumX,
                blockNumY,
                blockDimension,
                blockGap);
    }

    public int getFlipType(long index) {
        long fi;
        if(index >= 0) {
            fi = index % 3;
        } else {
            // For negative indices a multiple of 3 larger than |index| is added first. For -4: (1
            // + 4/3)*3 = 6, 6 - 4 = 2, 2 % 3 = 2. For -3 it gives 3 % 3 = 0, matching
            // getImageIndex(index, 3).
            fi = ((1 + Math.abs(index) / 3)
                    * 3
                    + index)
                    % 3;
        }
        return (int)fi;
    }
}
