/*
 * Shows one month as a grid of week rows, rebuilt in code each time the month changes. The
 * Calendar field holds the first day of the month, and the arrow clicks move it by one month.
 * showMonth tells the listener, clears the grid and refills it, querying DBHelper once per day to
 * pick a status mark.
 */
package com.dortavan.drivermate.cal;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortavan.drivermate.R;
import com.dortavan.drivermate.db.DBHelper;
import com.dortavan.drivermate.model.DriveDataReported;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A month calendar: previous and next month buttons over the days of the month in week rows.
 * A day with stored drive records shows that day's status mark under its number.
 */
public class MonthlyFragment extends Fragment implements View.OnClickListener {

    public interface OnMonthChangeListener {
        /**
         * month is 0-based, as in Calendar.
         */
        void onChange(int year, int month);
    }

    private OnMonthChangeListener onMonthChangeListener;
    // the first day of the month shown
    private final Calendar month = Calendar.getInstance();
    private LinearLayout monthDays;

    public void setOnMonthChangeListener(OnMonthChangeListener onMonthChangeListener) {
        this.onMonthChangeListener = onMonthChangeListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monthly, container, false);
        monthDays = view.findViewById(R.id.month_days);
        view.findViewById(R.id.prev_month).setOnClickListener(this);
        view.findViewById(R.id.next_month).setOnClickListener(this);
        // The day of the week of this first day sets the blank cells before day 1 in showMonth;
        // the day stays 1 through later month steps.
        month.set(Calendar.DAY_OF_MONTH, 1);
        return view;
    }

    /**
     * The parent sets the listener after inflating this fragment, so the month is first shown
     * here rather than in onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
        showMonth();
    }

    @Override
    public void onClick(View v) {
        // Any view other than next_month steps back. Calendar carries the year, so December plus
        // one gives January of the next year.
        month.add(Calendar.MONTH, v.getId() == R.id.next_month ? 1 : -1);
        showMonth();
    }

    private void showMonth() {
        if (onMonthChangeListener != null) {
            onMonthChangeListener.onChange(month.get(Calendar.YEAR), month.get(Calendar.MONTH));
        }
        monthDays.removeAllViews();
        DBHelper dbHelper = new DBHelper(getActivity());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        Calendar day = (Calendar) month.clone();
        // Blank cells before day 1. A month starting on Wednesday (4) with Sunday-first weeks (1)
        // gets 3. The +7 keeps the result non-negative, so a Sunday start with Monday-first weeks
        // gives (1 - 2 + 7) % 7 = 6.
        int leading = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
        int days = day.getActualMaximum(Calendar.DAY_OF_MONTH);
        LinearLayout week = null;
        // Cells round up to whole weeks: 3 blank cells and 31 days give (3 + 31 + 6) / 7 * 7 = 35
        // cells, in five rows, and the trailing cells stay blank.
        for (int cell = 0; cell < (leading + days + 6) / 7 * 7; cell++) {
            if (cell % 7 == 0) {
                week = new LinearLayout(getActivity());
                monthDays.addView(week, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            TextView dayView = new TextView(getActivity());
            dayView.setGravity(Gravity.CENTER);
            // Zero width with weight 1 gives the seven cells of a row equal widths.
            week.addView(dayView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            int dayOfMonth = cell - leading + 1;
            if (dayOfMonth < 1 || dayOfMonth > days) {
                // Padding cells are still added, left empty, so the days line up in columns.
                continue;
            }
            dayView.setText(String.valueOf(dayOfMonth));
            day.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            // Null means there is no record for that day, so the number shows without a mark.
            DriveDataReported data = dbHelper.queryDriveDataReportedByDateCached(getActivity(), format.format(day.getTime()));
            if (data != null) {
                dayView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, statusMark(data.overallResult));
            }
        }
    }

    /**
     * Any result other than the worst or bad status, unknown values included, gets the happy mark.
     */
    private static int statusMark(int overallResult) {
        if (overallResult == DriveDataReported.worststatus) {
            return R.drawable.worststatus;
        } else if (overallResult == DriveDataReported.badstatus) {
            return R.drawable.badstatus;
        }
        return R.drawable.happystatus;
    }
}
