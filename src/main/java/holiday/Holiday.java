/*
 * Loads a list of holidays from an XML file on external storage and refreshes that file by
 * download at most once per calendar day. retrieve chooses between downloading, parsing the local
 * file, or handing back the list already in memory. The download callback records the day and the
 * file size in default shared preferences and then parses. Parsing, whether it succeeds or not,
 * ends by passing holidayList to the listener from the latest retrieve call, and getText looks up
 * one day's name in such a list.
 */
package holiday;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.telrivo.p103_2.R;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import service.DownloadFile;
import service.DownloadResult;

public class Holiday {
    /**
     * Year and day of year from the latest retrieve joined by an underscore, e.g. day 45 gives a
     * key ending in _45; saved as the last download day once a download completes.
     */
    private String todayKey;

    public interface OnCompleteListener {
        void onComplete(ArrayList<Item> list);
    }
    private OnCompleteListener parseCompleteListener;
    private SharedPreferences sharedPreferences;
    private Context context;
    private String localPath;

    private final String HOLIDAY_KEY = "HOLIDAY_KEY";
    private final String HOLIDAY_FILE_SIZE = "HOLIDAY_FILE_SIZE";

    /**
     * parse clears and refills this list in place, and callers receive this same list object.
     */
    public ArrayList<Item> holidayList;

    public static class Item implements Parcelable {
        public int year;
        public String text;
        public int month;
        public int date;

        /**
         * Month and date arrive as attribute strings and are parsed here, so a non-numeric value
         * throws NumberFormatException, which parse catches; text stays null until setText.
         */
        public Item(int year, String month, String date) {
            this.year = year;
            this.month = Integer.parseInt(month);
            this.date = Integer.parseInt(date);
        }

        public boolean isDate(Calendar calendar) {
            boolean ret = false;

            // Calendar.MONTH counts from zero while the file's months count from one, so a stored
            // month 3 matches Calendar.MONTH 2.
            if (year == calendar.get(Calendar.YEAR)
                && month == calendar.get(Calendar.MONTH) + 1
                && date == calendar.get(Calendar.DAY_OF_MONTH)
            ) {
                ret = true;
            }
            return ret;
        }

        @Override
        public String toString() {
            return String.format("%d/%d/%d, %s", year, month, date, text);
        }
        public void setText(String text) {
            // Only the first text assigned sticks, so later text events reaching the same item
            // don't overwrite its name.
            if (this.text == null) {
                this.text = text;
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the reads in the Parcel constructor.
            dest.writeInt(year);
            dest.writeInt(month);
            dest.writeInt(date);
            dest.writeString(text);
        }

        public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };

        private Item(Parcel in) {
            year = in.readInt();
            month = in.readInt();
            date = in.readInt();
            text = in.readString();
        }
    }

    public Holiday(Context context) {
        this.context = context;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // One fixed path serves as the download target and as the file that parse reads.
        localPath = String.format("%s/download/p103/holiday.xml", Environment.getExternalStorageDirectory().getPath());
        holidayList = new ArrayList<>();
    }

    public void retrieve(OnCompleteListener parseCompleteListener) {
        this.parseCompleteListener = parseCompleteListener;
        Calendar cal = Calendar.getInstance();
        todayKey = String.format("%d_%d", cal.get(Calendar.YEAR), cal.get(Calendar.DAY_OF_YEAR));
        String lastKey = sharedPreferences.getString(HOLIDAY_KEY, "");

        // download at most once per day, otherwise use the parsed or cached list
        if (! lastKey.equalsIgnoreCase(todayKey)) {
            // The holiday.url system property can replace the base address; the file id comes from
            // string resources and fills the %s.
            String url = String.format(System.getProperty("holiday.url", "https://docs.google.com/") + "uc?id=%s&export=download", context.getResources().getString(R.string.holidayFileId));
            // The last recorded file size, or 0 if none, goes to DownloadFile as a string along
            // with the URL and the destination path.
            long len = sharedPreferences.getLong(HOLIDAY_FILE_SIZE, 0);
            new DownloadFile(listener).execute(url, Long.toString(len), localPath);
        } else {
            // Same day: an empty list means nothing has been parsed yet in this object, so the
            // file is read again, while a filled list is returned without touching the disk.
            if (holidayList.size() == 0) {
                parse();
            } else {
                if (parseCompleteListener != null) {
                    parseCompleteListener.onComplete(holidayList);
                }
            }
        }
    }

    private DownloadFile.DownloadCompleteListener listener = new DownloadFile.DownloadCompleteListener() {
        @Override
        public void onComplete(DownloadResult result) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            // A non-positive length keeps the previous size, but the day is still marked done, so
            // nothing retries until the date changes; parse then reads whatever file is at
            // localPath.
            if (result.length > 0) {
                ed.putLong(HOLIDAY_FILE_SIZE, result.length);
            }
            ed.putString(HOLIDAY_KEY, todayKey);
            ed.commit();
            parse();
        }
    };

    private void parse() {
        FileInputStream fis = null;
        try {
            holidayList.clear();
            fis = new FileInputStream(localPath);
            XmlPullParser parser = getXmlParser(fis);
            int year = 0;
            Item newItem = null;
            int type;
            // Walks the events in order; year and newItem carry state between elements, so each
            // item takes the most recent year and text goes to the most recent item.
            for (;;) {
                type = parser.getEventType();
                if (XmlPullParser.START_TAG == type) {
                    String[] sa = getAttributes(parser);
                    if (sa != null) {
                        // Two entries mean one attribute, used as the year when its name is year.
                        // Four entries mean two attributes, whose values at indices 1 and 3 become
                        // month and date whatever their names. Other counts are skipped.
                        switch (sa.length) {
                            case 2:
                                if (sa[0].equalsIgnoreCase("year")) {
                                    year = Integer.parseInt(sa[1]);
                                }
                                break;
                            case 4:
                                newItem = new Item(year, sa[1], sa[3]);
                                holidayList.add(newItem);
                                break;
                        }
                    }
                } else if (XmlPullParser.END_TAG == type) {
                } else if (XmlPullParser.TEXT == type) {
                    if (newItem != null) {
                        newItem.setText(parser.getText());
                    }
                } else if (XmlPullParser.END_DOCUMENT == type) {
                    break;
                }
                parser.next();
            }
            if (parseCompleteListener != null) {
                parseCompleteListener.onComplete(holidayList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A file that can't be read whole gives no holidays, and the listener is still told.
            holidayList.clear();
            if (parseCompleteListener != null) {
                parseCompleteListener.onComplete(holidayList);
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null if creating the factory or setting the input throws, and parse then fails on
     * the null parser and ends in its catch.
     */
    private XmlPullParser getXmlParser(InputStream is) {
        XmlPullParser parser = null;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespaces on, getAttributeName gives local names without a prefix.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(is, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return parser;
    }

    private String[] getAttributes(XmlPullParser parser) {
        String[] ret = null;
        int cnt = parser.getAttributeCount();
        if (cnt > 0) {
            // Example: two attributes give [name0, value0, name1, value1]; none gives null rather
            // than an empty array.
            ret = new String[cnt * 2];
            for (int i = 0; i < cnt; i ++)
            {
                ret[i * 2] = parser.getAttributeName(i);
                ret[i * 2 + 1] = parser.getAttributeValue(i);
            }
        }
        return ret;
    }

    public static String getText(final Calendar calendar, ArrayList<Item> list) {
        String ret = null;
        // The first matching item wins; the result is null when no item falls on that day.
        for (Item h : list) {
            if (h.isDate(calendar)) {
                ret = h.text;
                break;
            }
        }
        return ret;
    }
}
