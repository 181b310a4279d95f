/*
 * Shows a date picker preset to a given date and, for two type values, limits the selectable range
 * around the current time. configure must be called before the dialog is created, because
 * onCreateDialog reads the date, type and listener that configure stores. The chosen date goes
 * straight to that listener.
 */
package net.synoto.android.render.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;


import androidx.fragment.app.DialogFragment;
import java.util.Calendar;
import java.util.Date;

import net.synoto.android.voucher.DateUtils;

public class DatePickerFragment extends DialogFragment {
    private Date initialDate;
    private DatePickerDialog.OnDateSetListener dateSetListener;
    private String dateType = null;

    /**
     * Must run before the fragment is shown. A null dateType, or any value other than Event or
     * DOB, leaves the picker unbounded.
     */
    void configure(Date initialDate, String dateType, DatePickerDialog.OnDateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
        this.initialDate = initialDate;
        this.dateType = dateType;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (initialDate == null) {
            // Recreated by the system (e.g. on a rotation): configure's date and listener are gone, so the picker closes
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        final Calendar c = Calendar.getInstance();
        c.setTime(initialDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH is zero-based, which matches the month index DatePickerDialog expects, so
        // no adjustment is needed.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);

        if (dateType != null) {
            if (dateType.equals("Event")) {
                // For Event the minimum is now, so only today onward can be picked; for DOB the
                // same instant is the maximum instead.
                dialog.getDatePicker().setMinDate(DateUtils.toMillis(DateUtils.now()));
            } else if (dateType.equals("DOB")) {
                dialog.getDatePicker().setMaxDate(DateUtils.toMillis(DateUtils.now()));
            }
        }

        return dialog;
    }
}
