/*
 * SQLite helper that owns two tables: per-sample drive records (fatigue, distraction and emotion
 * ratios, speed, timestamps) and sharing items. The insert methods write one row per call. The
 * query methods read drive rows by column index and sum their ratio columns into DriveDataReported
 * objects, either for a single day, for short time groups within a day, or for each day of a
 * month. The month load fills the map held by BaseApplication, and the cached query reads that
 * map, calling the month load when the date is absent. Methods that open the database close it
 * again before returning. setDayConclusionStatus grades a day from its counts of fatigue and
 * distraction records.
 */
package com.dortavan.drivermate.db;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dortavan.drivermate.base.BaseApplication;
import com.dortavan.drivermate.model.DriveDataReported;
import com.dortavan.drivermate.model.SharingItem;
import com.dortavan.drivermate.utils.DateUtils;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DBHelper extends SQLiteOpenHelper {
    private final static String DBNAME = "drivermate.db";

    /**
     * Raising this makes onUpgrade drop and recreate both tables, which discards every stored row.
     */
    private final static int VERSION = 1;

    private Context context;

    private static int currentId = 0;
    static int maxHeavyFatigueTime = 30;
    static int maxHeavyDistrationTime = 30;
    static int maxAngryTime = 1200;

    static int maxLightFatigueTime = 150;
    static int maxLightDistrationTime = 150;


    static int oneScoreGottenByHappyTime = 120;

    static int totalScoreLost = 150;
    static int happyScore = 30;
    static int normalScore = 60;

    static int badScore = 110;
    static int worstScore = 150;


    public DBHelper(Context context) {
        super(context, DBNAME, null, VERSION);
        this.context = context;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // The readers fetch columns by position (0 id, 1 identifysn, 2 recordtime, 3 create_date,
        // 4-6 fatigue, 7-9 distracted, 10-13 emotion, 14 create_time, 15 speed_value), so
        // reordering or inserting columns here would shift every index they use. create_date holds
        // "yyyy-MM-dd" text, which is matched by equality and by BETWEEN.
        db.execSQL("CREATE TABLE  IF NOT EXISTS dc_drivedata_reported (id integer primary key autoincrement, " +
                "identifysn integer, " +
                "recordtime integer," +
                "create_date text," +
                "normal_fatigue_ratio integer," +
                "light_fatigue_ratio integer," +
                "heavy_fatigue_ratio integer, " +
                "normal_distracted_ratio integer, " +
                "light_distracted_ratio integer, " +
                "heavy_distracted_ratio integer, " +
                "normal_emotion_ratio integer, " +
                "happy_emotion_ratio integer, " +
                "surprise_emotion_ratio integer, " +
                "angry_emotion_ratio integer," +
                "create_time  integer  ," +
                "speed_value double," +
                "ext1," +
                "ext2," +
                "ext3)");


        // querySharingItems reads sharing_content, type and sharing_description as columns 1, 2
        // and 3, so these must stay in this order after ID.
        db.execSQL("CREATE TABLE  IF NOT EXISTS ddm_sharing_items (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                " sharing_content text, " +
                "type integer, " +
                "sharing_description text," +
                "ext1," +
                "ext2," +
                "ext3)");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The upgrade keeps no data: both tables are dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS dc_drivedata_reported");

        db.execSQL("DROP TABLE IF EXISTS ddm_sharing_items");

        onCreate(db);
    }


    public void insertDriveDataReported(DriveDataReported driveDataReported) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // The fifteen placeholders are bound in the same order as the column list. id is left
            // out so that autoincrement assigns it.
            db.execSQL("insert into dc_drivedata_reported (identifysn,recordtime,create_date,normal_fatigue_ratio,light_fatigue_ratio," +
                            "heavy_fatigue_ratio,normal_distracted_ratio,light_distracted_ratio,heavy_distracted_ratio," +
                            "normal_emotion_ratio,happy_emotion_ratio,surprise_emotion_ratio,angry_emotion_ratio,create_time,speed_value) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{
                            driveDataReported.getIdentifySn(),
                            driveDataReported.getRecordtime(),
                            driveDataReported.getCreateDate(),
                            driveDataReported.getNormalFatigueRatio(),
                            driveDataReported.getLightFatigueRatio(),
                            driveDataReported.getHeavyFatigueRatio(),
                            driveDataReported.getNormalDistractedRatio(),
                            driveDataReported.getLightDistractedRatio(),
                            driveDataReported.getHeavyDistractedRatio(),
                            driveDataReported.getNormalEmotionRatio(),
                            driveDataReported.getHappyEmotionRatio(),
                            driveDataReported.getSurpriseEmotionRatio(),
                            driveDataReported.getAngryEmotionRatio(),
                            driveDataReported.getCreateTime(),
                            driveDataReported.getSpeedValue()
                    });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The handle is closed only after endTransaction, so the commit or rollback is finished
        // first.
        db.close();
    }


    /**
     * Returns null when no row has this id. Only the fatigue and distraction ratios, the times and
     * the speed are copied; the emotion ratios keep their defaults.
     */
    public DriveDataReported queryDriveDataReportedById(int id) {
        DriveDataReported driveDataReported = null;
        SQLiteDatabase db = this.getReadableDatabase();
        // The int id is turned into a string because rawQuery selection arguments are strings.
        Cursor cursor = db.rawQuery("SELECT * FROM dc_drivedata_reported where id = ?", new String[]{id + ""});  //ID
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToNext()) {
                    driveDataReported = new DriveDataReported();

                    driveDataReported.id = cursor.getLong(0);
                    driveDataReported.identifySn = cursor.getLong(1);
                    driveDataReported.recordtime = cursor.getLong(2);
                    driveDataReported.createDate = cursor.getString(3);
                    driveDataReported.normalFatigueRatio = cursor.getInt(4);
                    driveDataReported.lightFatigueRatio = cursor.getInt(5);
                    driveDataReported.heavyFatigueRatio = cursor.getInt(6);
                    driveDataReported.normalDistractedRatio = cursor.getInt(7);
                    driveDataReported.lightDistractedRatio = cursor.getInt(8);
                    driveDataReported.heavyDistractedRatio = cursor.getInt(9);
                    driveDataReported.createTime = cursor.getLong(14);
                    driveDataReported.speedValue = cursor.getDouble(15);
                }
            }
        }
        cursor.close();
        db.close();
        return driveDataReported;
    }


    /**
     * Adds up every row stored for one date into a single object, so the ratio fields hold sums,
     * not averages. For example, two rows with normal fatigue 80 and 60 give 140. Returns null
     * when the date has no rows.
     */
    public DriveDataReported queryDriveDataReportedByDate(final String date) {
        DriveDataReported driveDataReported = new DriveDataReported();

        int recordNum = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM dc_drivedata_reported where create_date = ?", new String[]{date});

        while (cursor.moveToNext()) { //get the cursor

            recordNum++;
            driveDataReported.recordtime += cursor.getLong(2);
            driveDataReported.createDate = cursor.getString(3);
            driveDataReported.normalFatigueRatio += cursor.getInt(4);
            driveDataReported.lightFatigueRatio += cursor.getInt(5);
            driveDataReported.heavyFatigueRatio += cursor.getInt(6);
            driveDataReported.normalDistractedRatio += cursor.getInt(7);
            driveDataReported.lightDistractedRatio += cursor.getInt(8);
            driveDataReported.heavyDistractedRatio += cursor.getInt(9);

            // A row counts as a fatigue event whenever its normal fatigue ratio is not exactly
            // 100. For example, rows with 100, 80 and 60 give totalFatigueTimes 2.
            if (cursor.getInt(4) != 100) {
                driveDataReported.totalFatigueTimes += 1;
            }

            // The same rule applies to distraction, using the normal distracted ratio in column 7.
            if (cursor.getInt(7) != 100) {
                driveDataReported.totalDistractionTimes += 1;
            }

        }

        cursor.close();
        db.close();

        if (0 == recordNum) {
            driveDataReported = null;
        } else {
            // The grade is set only after all rows are counted, because it depends on the final
            // totals.
            setDayConclusionStatus(driveDataReported);
        }
        return driveDataReported;
    }


    /**
     * Splits one day's rows, in create_time order, into groups and sums each group. A row starts a
     * new group when it is more than 60000 ms after the previous row, or when its normal fatigue
     * and normal distracted ratios together exceed 180.
     */
    public List<DriveDataReported> queryDataReportResultFilterredByDate(Activity activity, final String date) {
        List<DriveDataReported> driveDataReportedArray = new ArrayList<DriveDataReported>();
        SQLiteDatabase db = this.getReadableDatabase();
        DriveDataReported d1 = null;

        String queryStatement = "SELECT * FROM dc_drivedata_reported where create_date = ? ORDER BY create_time ASC ";

        // getCurrentDate lets the caller pass either a bare date or a full date-time.
        Cursor cursor = db.rawQuery(queryStatement, new String[]{getCurrentDate(date)});
        long lastrecordtime = 0;
        while (cursor.moveToNext()) { //get the cursor

            int ratesum = cursor.getInt(4) + cursor.getInt(7);
            //group the result ,every one minute equal with one gourp;
            long currentrecordtime = cursor.getLong(14);
            // lastrecordtime starts at 0, so the first row normally opens a group. For example,
            // rows at 100000, 130000 and 200000 ms with ratio sums of 150 form two groups: the
            // second row joins the first group (30000 ms gap), and the third starts a new one
            // (70000 ms gap).
            if (currentrecordtime - lastrecordtime > 60 * 1000 || ratesum > 180) {
                d1 = new DriveDataReported();
                driveDataReportedArray.add(d1);
            }
            lastrecordtime = currentrecordtime;
            // Covers a first row that neither condition above opened a group for, so d1 is never
            // null below.
            if (d1 == null) {
                d1 = new DriveDataReported();
                driveDataReportedArray.add(d1);
            }
            d1.recordtime += cursor.getLong(2);
            d1.createDate = cursor.getString(3);
            d1.normalFatigueRatio += cursor.getInt(4);
            d1.lightFatigueRatio += cursor.getInt(5);
            d1.heavyFatigueRatio += cursor.getInt(6);
            d1.normalDistractedRatio += cursor.getInt(7);
            d1.lightDistractedRatio += cursor.getInt(8);
            d1.heavyDistractedRatio += cursor.getInt(9);
            // Halves the running value with each row. Speeds 40 then 60 give (0+40)/2 = 20, then
            // (20+60)/2 = 40.
            d1.speedValue = (d1.speedValue + cursor.getDouble(15)) / 2;
            if (d1.recordtime == 0) {
                d1.createDate = cursor.getString(3);
            }
            // Rows arrive in ascending create_time order, so each group ends up holding the time
            // of its last row.
            d1.createTime = cursor.getLong(14);
            Log.i("DBHelper", "createTime: " + d1.createTime);

        }
        cursor.close();
        db.close();
        return driveDataReportedArray;
    }


    /**
     * To reduce DB access frequency, using MAP structure saving the monthly drive data status.
     */

    public Map<String, DriveDataReported> loadDriveDataReportedByMonth(Activity activity, final String date) {
        // Returns the map shared through BaseApplication, not a copy, so the entries it adds or
        // replaces are seen by every other user of that map.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat monthformat = new SimpleDateFormat("yyyy-MM");
        Date currentMonth = null;
        try {
            currentMonth = simpleDate.parse(date);
            System.out.println(currentMonth);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        BaseApplication app = (BaseApplication) activity.getApplication();
        Map<String, DriveDataReported> driveDataReportedMap = app.driveDataReportedMap;
        // The "yyyy-MM" prefix is compared against cached "yyyy-MM-dd" keys to tell whether this
        // month was loaded before.
        String currentMonthPrefix = monthformat.format(currentMonth);

        boolean alreadyLoaded = false;

        // A single cached key from the month is enough to treat the whole month as loaded.
        for (String key : driveDataReportedMap.keySet()) {
            if (key.startsWith(currentMonthPrefix)) {   //this date is in processor's dates
                alreadyLoaded = true;
                break;
            }
        }

        if (alreadyLoaded) { //this date has been processed calculate
            String todayDate = simpleDate.format(new Date());  //picking out current date
            // In a month already loaded, only today's entry is rebuilt, because rows can still be
            // added to it. Past days keep their cached values. The rebuilt object replaces the old
            // entry rather than adding to it.
            if (date.equals(todayDate)) {
                DriveDataReported driveDataReported = queryDriveDataReportedByDate(date);

                if (driveDataReported != null) {
                    driveDataReportedMap.put(date, driveDataReported);
                }
            }
        } else {
            //first day of this month
            Calendar cal = Calendar.getInstance();
            cal.setTime(currentMonth);
            String firstDayOfMonthStr = DateUtils.getFirstDayOfMonthSpecifed(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), "yyyy-MM-dd");
            //last day of this month
            String lastDayOfMonthStr = DateUtils.getLastDayOfMonthSpecifed(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), "yyyy-MM-dd");

            SQLiteDatabase db = this.getReadableDatabase();
            // BETWEEN is inclusive and compares text; "yyyy-MM-dd" strings sort in date order, so
            // this picks every day from the first to the last of the month.
            String queryStatement = "SELECT * FROM dc_drivedata_reported where create_date BETWEEN '" + firstDayOfMonthStr + "'  AND '" + lastDayOfMonthStr + "' ";

            Cursor cursor = db.rawQuery(queryStatement, null);
            while (cursor.moveToNext()) { //get the cursor

                String dateVal = cursor.getString(3);
                // Rows are merged into one entry per create_date. No key of this month exists when
                // this branch runs, so every day's sums start from zero.
                DriveDataReported d1 = driveDataReportedMap.get(dateVal);

                if (d1 == null) {
                    d1 = new DriveDataReported();
                    driveDataReportedMap.put(dateVal, d1);
                }
                d1.recordtime += cursor.getLong(2);
                d1.createDate = cursor.getString(3);
                d1.normalFatigueRatio += cursor.getInt(4);
                d1.lightFatigueRatio += cursor.getInt(5);
                d1.heavyFatigueRatio += cursor.getInt(6);
                d1.normalDistractedRatio += cursor.getInt(7);
                d1.lightDistractedRatio += cursor.getInt(8);
                d1.heavyDistractedRatio += cursor.getInt(9);

                // These use the same event-counting rule as queryDriveDataReportedByDate, so
                // cached days and freshly queried days agree.
                if (cursor.getInt(4) != 100) {
                    d1.totalFatigueTimes += 1;
                }

                if (cursor.getInt(7) != 100) {
                    d1.totalDistractionTimes += 1;
                }

                // The grade is recomputed after each row, so once the loop ends it reflects all of
                // that day's rows.
                setDayConclusionStatus(d1);
            }
            cursor.close();
            db.close();
        }

        return driveDataReportedMap;
    }

    /**
     * Returns the cached day summary, or null if the date has no rows even after loading.
     */
    public DriveDataReported queryDriveDataReportedByDateCached(final Activity activity, final String date) {
        BaseApplication app = (BaseApplication) activity.getApplication();
        Map<String, DriveDataReported> driveDataReportedMap = app.driveDataReportedMap;

        DriveDataReported driveDataReported = driveDataReportedMap.get(date);

        boolean alreadyLoaded = false;

        for (String key : driveDataReportedMap.keySet()) {
            // With a full "yyyy-MM-dd" date this matches the key for that exact day. A day without
            // rows never gets a key, so each request for it calls loadDriveDataReportedByMonth
            // again; if the month is already loaded, that call only rebuilds today's entry.
            if (key.startsWith(date)) {   //this date is in processor's dates
                alreadyLoaded = true;
                break;
            }
        }

        if (!alreadyLoaded) {
            loadDriveDataReportedByMonth(activity, date);
            driveDataReported = driveDataReportedMap.get(date);
        }
        return driveDataReported;
    }

    /**
     * Grades a day by fatigue plus distraction events: above 15 is worst, 9 to 15 is bad, 8 or
     * fewer is happy. For example, 10 + 6 = 16 gives worst, and 5 + 4 = 9 gives bad.
     */
    public void setDayConclusionStatus(DriveDataReported d1) {
        if (d1.totalFatigueTimes + d1.totalDistractionTimes > 15) {
            d1.overallResult = DriveDataReported.worststatus;
        } else if (d1.totalFatigueTimes + d1.totalDistractionTimes > 8) {
            d1.overallResult = DriveDataReported.badstatus;
        } else {
            d1.overallResult = DriveDataReported.happystatus;
        }

    }

    /**
     * Deletes every drive record but leaves the sharing items. synchronized only stops two calls
     * on the same helper instance from running together.
     */
    public synchronized void clearDriveDataReported() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        db.execSQL("delete from dc_drivedata_reported");
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
    }


    //reduce a full "yyyy-MM-dd HH:mm:ss" string to its date part, the form of create_date
    private String getCurrentDate(String date) {
        // A 10-character value is taken as already being "yyyy-MM-dd". Any other value is parsed
        // as "yyyy-MM-dd HH:mm:ss" and reduced to its date part, which is the form that
        // create_date stores.
        if (date.length() != 10) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            ParsePosition pos = new ParsePosition(0);
            Date strtodate = formatter.parse(date, pos);
            SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd");
            date = formatter2.format(strtodate);
        }

        return date;
    }

    public void insertSharingItem(SharingItem sharingItem) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // Only the three content columns are written; ID is autoincremented and the ext
            // columns stay empty.
            db.execSQL("insert into ddm_sharing_items (sharing_content,type,sharing_description ) values (?,?,?)",
                    new Object[]{
                            sharingItem.getSharingContent(),
                            sharingItem.getType(),
                            sharingItem.getDescription()
                    });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        db.close();
    }

    public void removeSharingItem(String sharingContent) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes every row whose content equals the argument, so duplicates go together.
        db.delete("ddm_sharing_items", "sharing_content=?", new String[]{sharingContent});
        db.close();
    }

    public List<SharingItem> querySharingItems() {
        List<SharingItem> sharingItemArray = new ArrayList<SharingItem>();
        SQLiteDatabase db = this.getReadableDatabase();
        // There is no ORDER BY, so SQL sets no order for the returned items, and the ID column is
        // not read.
        String queryStatement = "SELECT * FROM ddm_sharing_items ";

        Cursor cursor = db.rawQuery(queryStatement, null);
        while (cursor.moveToNext()) { //get the cursor
            String sharingContent = cursor.getString(1);
            int sharingItemType = cursor.getInt(2);
            String sharingDescription = cursor.getString(3);

            SharingItem sharingItem = new SharingItem();
            sharingItem.setSharingContent(sharingContent);
            sharingItem.setType(sharingItemType);
            sharingItem.setDescription(sharingDescription);
            sharingItemArray.add(sharingItem);
        }
        cursor.close();
        db.close();
        return sharingItemArray;
    }
}
