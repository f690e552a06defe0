/*
 * Shows drive history month by month. The child MonthlyFragment reports each month change; the
 * listener then updates the month label and asks DBHelper to load that month's reported drive
 * data, passing the month's first day as a string.
 */
package com.dortavan.drivermate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dortavan.drivermate.cal.MonthlyFragment;
import com.dortavan.drivermate.db.DBHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HistoryDataFragment extends Fragment {

    MonthlyFragment monthlyFragment;
    private TextView thisMonthTv;
    String country;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history_data, container, false);
        // The country code is read each time the view is created, and the listener compares it to
        // CN to choose the label format.
        country = getResources().getConfiguration().locale.getCountry();
        thisMonthTv = view.findViewById(R.id.this_month_tv);
        monthlyFragment = (MonthlyFragment) getChildFragmentManager().findFragmentById(R.id.monthly);
        monthlyFragment.setOnMonthChangeListener(new MonthlyFragment.OnMonthChangeListener() {
            @Override
            public void onChange(int year, int month) {
                // Calendar months are zero-based, hence month + 1, so month 0 is shown as 1. For
                // CN the label uses the year and month characters; for any other country it uses a
                // hyphen form.
                if (country.equals("CN"))
                    thisMonthTv.setText(year + "年" + (month + 1) + "月");
                else
                    thisMonthTv.setText(year + "-" + (month + 1));
                // The load is keyed by the month's first day. calendar.set(year, month, 1) fixes
                // the date, and the pattern drops the time of day that getInstance left in place.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, 1);
                DBHelper dbHelper = new DBHelper(getContext());
                String datestring = format.format(calendar.getTime());
                dbHelper.loadDriveDataReportedByMonth(getActivity(), datestring);
            }
        });
        return view;
    }

}
