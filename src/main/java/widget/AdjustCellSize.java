/*
 * Turns an app widget's reported size into the pixel size of one cell of a four-column, two-row
 * grid, and writes the width and height into size[0] and size[1]. setSize reads the launcher's dp
 * options and applies per-device corrections chosen by substring match on the lowercased device
 * name. getCellWidth and getCellHeight then scale by display density and subtract the margins and
 * the title bar.
 */
package widget;

import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jaredrummler.android.device.DeviceName;
import com.telrivo.p103_2.R;

public class AdjustCellSize {
    private final int VER_MARSHMALLOW = 23;
    private final String DEV_GALAXY_S3 = "galaxy s3";
    private final String DEV_GALAXY_S4 = "galaxy s4";
    private final String DEV_GALAXY_S5 = "galaxy s5";
    private final String DEV_GALAXY_S6 = "galaxy s6";
    private final String DEV_GALAXY_N2 = "galaxy note2";
    private final String DEV_GALAXY_N2E = "galaxy note 2";
    private final String DEV_GALAXY_N3 = "galaxy note3";
    private final String DEV_GALAXY_N3E = "galaxy note 3";
    private final String DEV_NEXUS_4 = "nexus 4";
    private final String DEV_NEXUS_5 = "nexus 5";
    private final String DEV_NEXUS_5X = "nexus 5x";
    private final String DEV_NEXUS_6 = "nexus 6";
    private final String DEV_NEXUS_6P = "nexus 6p";
    private final String DEV_NEXUS_7 = "nexus 7";
    private final String DEV_NEXUS_9 = "nexus 9";
    private final String DEV_NEXUS_10 = "nexus 10";
    private final String DEV_LG_G4 = "lg g4";
    private final String DEV_SONY_S = "xperia s";
    private final String DEV_SONY_Z = "xperia z";
    private final String DEV_SONY_Z3 = "xperia z3";
    private final String DEV_SONY_TABLET_Z = "xperia tablet z";
    private final String DEV_HTC_ONE = "htc one";
    private float density;
    private Context context;
    public AdjustCellSize(Context context) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
    }
    /**
     * size is an out parameter and needs at least two elements. getAppWidgetOptions requires API
     * 16.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setSize(AppWidgetManager awm, int widgetId, int[] size) {
        Log.d("aaa", "AdjustCellSize.setSize");
        int cellWidth = 0;
        int cellHeight = 0;
        int minWidth, maxHeight;
        Bundle options = awm.getAppWidgetOptions(widgetId);
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Both values zero means the launcher supplied no size, so a default of 300 x 320 dp is
        // used.
        if (minWidth == 0 && maxHeight == 0) {
            minWidth = 300;
            maxHeight = 320;
        }
        String devName = DeviceName.getDeviceName().toLowerCase();
        // The chain stops at the first match, so order matters. "nexus 6p" falls into the nexus 6
        // branch and "xperia z3" into the xperia z branch, while "nexus 5x" also contains "nexus
        // 5" and is told apart inside that branch.
        if (devName.indexOf(DEV_GALAXY_S3) >= 0) {
            maxHeight += 40;
        } else if (devName.indexOf(DEV_GALAXY_S5) >= 0 || devName.indexOf(DEV_GALAXY_S4) >= 0 ||
                devName.indexOf(DEV_GALAXY_S6) >= 0) {
            // reported size is used as is
        } else if (devName.indexOf(DEV_GALAXY_N2) >= 0 || devName.indexOf(DEV_GALAXY_N2E) >= 0) {
            maxHeight += 40;
        } else if (devName.indexOf(DEV_GALAXY_N3) >= 0 || devName.indexOf(DEV_GALAXY_N3E) >= 0) {
            // reported size is used as is
        } else if (devName.indexOf(DEV_LG_G4) >= 0) {
            minWidth += 30;
            maxHeight += 30;
        } else if (devName.indexOf(DEV_NEXUS_5) >= 0) {
            if (devName.indexOf(DEV_NEXUS_5X) >= 0) {
                maxHeight += 60;
            } else {
                maxHeight += 80;
            }
        } else if (devName.indexOf(DEV_NEXUS_4) >= 0 || devName.indexOf(DEV_NEXUS_9) >= 0 ||
                devName.indexOf(DEV_NEXUS_10) >= 0 || devName.indexOf(DEV_NEXUS_6) >= 0) {
            // reported size is used as is
        } else if (devName.indexOf(DEV_NEXUS_7) >= 0) {
            // reported size is used as is
        } else if (devName.indexOf(DEV_SONY_S) >= 0) {
            // Replaces the reported size, instead of adjusting it, with the same default as the
            // zero case.
            minWidth = 300;
            maxHeight = 320;
        } else if (devName.indexOf(DEV_SONY_Z) >= 0) {
            // reported size is used as is
        } else if (devName.indexOf(DEV_SONY_TABLET_Z) >= 0) {
            // reported size is used as is
        } else if (devName.indexOf(DEV_HTC_ONE) >= 0) {
            maxHeight += 80;
        }
        cellWidth = getCellWidth(minWidth);
        cellHeight = getCellHeight(maxHeight);

        size[0] = cellWidth;
        size[1] = cellHeight;
    }
    /**
     * Converts dp to px, subtracts a margin on each side and splits the rest over four columns.
     * For example, 300 dp at density 2 with an 8 px margin gives (600 - 16) / 4 = 146 px,
     * truncated by the int cast.
     */
    private int getCellWidth(int width) {
        float w = (width * density);
        return (int)((w - context.getResources().getDimensionPixelSize(R.dimen.W_MARGIN) * 2) / 4f);
    }
    /**
     * The height also loses the title bar before the two margins and is split over two rows.
     * getDimension keeps the title height fractional until the final truncation.
     */
    private int getCellHeight(int height) {
        float h = height * density;
        h -= context.getResources().getDimension(R.dimen.W_TITLE_HEIGHT);
        return (int)((h - context.getResources().getDimensionPixelSize(R.dimen.W_MARGIN) * 2) / 2f);
    }
}
