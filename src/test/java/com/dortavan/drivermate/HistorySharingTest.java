/*
 * Checks MainActivity's history calendar and its sharing contacts screen against rows written
 * straight into DBHelper. record inserts drive rows for a date, marks reads the bottom drawable of
 * each day cell in the month grid, and heading reads the month title, so the tests can compare the
 * grid with what was stored. Another test calls the month query directly, using dates on both
 * sides of month ends and a year end. The sharing test adds contacts through the add dialog,
 * deletes one through the long-click menu, and compares the list's adapter with the database.
 */
package com.dortavan.drivermate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dortavan.drivermate.db.DBHelper;
import com.dortavan.drivermate.model.DriveDataReported;
import com.dortavan.drivermate.model.SharingItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistorySharingTest {
    private AndroidHost host;
    private MainActivity activity;
    private DBHelper db;

    @Before
    public void setUp() {
        host = new AndroidHost();
        activity = host.start();
        db = new DBHelper(activity);
    }

    /**
     * Inserts the given number of identical rows; the calendar test expects 16 rows at 80 to mark
     * the worst status, and 3 at 80 plus 5 at 100 to mark the happy one.
     */
    private void record(String date, int normalRatio, int times) {
        for (int i = 0; i < times; i++) {
            DriveDataReported data = new DriveDataReported();
            data.createDate = date;
            data.normalFatigueRatio = normalRatio;
            data.normalDistractedRatio = 100;
            db.insertDriveDataReported(data);
        }
    }

    /** The status mark of each day shown, by day number. */
    private Map<String, Integer> marks() {
        Map<String, Integer> marks = new HashMap<String, Integer>();
        ViewGroup weeks = activity.findViewById(R.id.month_days);
        for (int w = 0; w < weeks.getChildCount(); w++) {
            ViewGroup week = (ViewGroup) weeks.getChildAt(w);
            for (int d = 0; d < week.getChildCount(); d++) {
                TextView day = (TextView) week.getChildAt(d);
                // Index 3 is the bottom compound drawable; a day without a mark is recorded as 0.
                Drawable mark = day.getCompoundDrawables()[3];
                // Cells with no text are skipped, so the map's keys are only the month's day
                // numbers.
                if (day.length() > 0) {
                    marks.put(day.getText().toString(), mark == null ? 0 : shadowOf(mark).getCreatedFromResId());
                }
            }
        }
        return marks;
    }

    private String heading() {
        return ((TextView) activity.findViewById(R.id.this_month_tv)).getText().toString();
    }

    @Test
    public void calendarShowsEachDaysStatusAndChangesMonth() {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat month = new SimpleDateFormat("yyyy-MM-");
        record(month.format(today.getTime()) + "03", 80, 16);
        record(month.format(today.getTime()) + "10", 80, 3);
        record(month.format(today.getTime()) + "10", 100, 5);

        host.open(R.id.nav_historydata);

        // The heading is year, a dash, then the month with no zero padding.
        assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1), heading());
        Map<String, Integer> marks = marks();
        assertEquals(today.getActualMaximum(Calendar.DAY_OF_MONTH), marks.size());
        assertEquals(R.drawable.worststatus, (int) marks.remove("3"));
        assertEquals(R.drawable.happystatus, (int) marks.remove("10"));
        for (int mark : marks.values()) {
            assertEquals(0, mark);
        }

        activity.findViewById(R.id.next_month).performClick();
        Calendar next = (Calendar) today.clone();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        assertEquals(next.get(Calendar.YEAR) + "-" + (next.get(Calendar.MONTH) + 1), heading());
        // The current month's records must not appear in the next month.
        assertFalse(marks().containsValue(R.drawable.worststatus));
        assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), marks().size());

        activity.findViewById(R.id.jumptoday).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1), heading());
        assertEquals(R.drawable.worststatus, (int) marks().get("3"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseHeading() {
        host.open(R.id.nav_historydata);
        Calendar today = Calendar.getInstance();
        // Under the zh-rCN locale the heading uses year and month characters instead of a dash.
        assertEquals(today.get(Calendar.YEAR) + "年" + (today.get(Calendar.MONTH) + 1) + "月", heading());
    }

    @Test
    public void monthLoadTakesEveryDayOfTheMonthAndNoOther() {
        // Rows on both sides of each month boundary, plus a leap day, a non-leap February end and
        // a year end, check that a month load takes only its own days.
        record("2024-01-31", 80, 1);
        record("2024-02-01", 80, 9);
        record("2024-02-29", 80, 1);
        record("2024-03-01", 80, 1);
        record("2023-02-28", 80, 1);
        record("2023-03-01", 80, 1);
        record("2026-12-31", 80, 1);
        record("2027-01-01", 80, 1);

        Map<String, DriveDataReported> loaded = db.loadDriveDataReportedByMonth(activity, "2024-02-01");
        assertEquals(new java.util.TreeSet<String>(Arrays.asList("2024-02-01", "2024-02-29")), new java.util.TreeSet<String>(loaded.keySet()));
        // Nine rows at ratio 80 on one day are expected to give that day badstatus.
        assertEquals(DriveDataReported.badstatus, loaded.get("2024-02-01").overallResult);
        assertTrue(db.loadDriveDataReportedByMonth(activity, "2023-02-01").containsKey("2023-02-28"));
        assertFalse(loaded.containsKey("2023-03-01"));
        assertTrue(db.loadDriveDataReportedByMonth(activity, "2026-12-01").containsKey("2026-12-31"));
        assertFalse(loaded.containsKey("2027-01-01"));
        // A date with a time of day still matches the single row stored for that day.
        assertEquals(1, db.queryDataReportResultFilterredByDate(activity, "2024-02-29 08:30:00").size());
    }

    private List<String> listed() {
        ListView list = activity.findViewById(R.id.listview);
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((SharingItem) list.getAdapter().getItem(i)).getSharingContent());
        }
        return shown;
    }

    private List<String> stored() {
        List<String> contents = new ArrayList<String>();
        for (SharingItem item : db.querySharingItems()) {
            contents.add(item.getSharingContent());
        }
        return contents;
    }

    /**
     * Opens the add dialog, types into its EditText and presses the given button, then runs the
     * looper for whatever the press posted.
     */
    private void add(String contact, int button) {
        activity.findViewById(R.id.addbutton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(contact);
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void contactsAreAddedAndDeleted() {
        host.open(R.id.nav_sharing);
        add("driver.family@mail.example", DialogInterface.BUTTON_POSITIVE);
        add("13800000000", DialogInterface.BUTTON_POSITIVE);
        // The negative button must store nothing, so only two contacts are expected.
        add("cancelled@mail.example", DialogInterface.BUTTON_NEGATIVE);

        List<String> both = Arrays.asList("driver.family@mail.example", "13800000000");
        assertEquals(both, listed());
        assertEquals(both, stored());

        ListView list = activity.findViewById(R.id.listview);
        // Runs the looper so the list lays out its rows before getChildAt.
        shadowOf(getMainLooper()).idle();
        list.getChildAt(0).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 of the long-click menu is expected to remove the first contact from both the list
        // and the database.
        shadowOf(menu).clickOnItem(0);
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("13800000000"), listed());
        assertEquals(Arrays.asList("13800000000"), stored());
    }
}
