/*
 * Shows a platform date picker dialog that starts on the date given through setDate and reports
 * the picked date to the listener passed to the constructor. The date is written to the saved
 * state and read back in onCreateDialog, so a recreated fragment reopens on the same day. The
 * listener is kept only in a final field, and the no-argument constructor leaves it null.
 */
package com.obladex.prometheus.widgets;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("ValidFragment")
public class DatePickerDialogFragment extends DialogFragment {
    private static final String KEY_DATE = "date";
    private final OnDateSetListener mOnDateSetListener;
    private Date mDate;

    public DatePickerDialogFragment() {
        this(null);
    }

    public DatePickerDialogFragment(OnDateSetListener onDateSetListener) {
        super();
        mOnDateSetListener = onDateSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Start the picker at the date set via setDate
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_DATE)) {
            // A saved value replaces whatever setDate stored, so after recreation the picker shows
            // the day it had before.
            mDate = new Date(savedInstanceState.getLong(KEY_DATE));
        }
        final Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, which is also what DatePickerDialog expects, so the
        // month is passed through without adjustment.
        c.setTime(mDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and return it
        return new DatePickerDialog(getActivity(), mOnDateSetListener, year, month, day);
    }

    public void setDate(Date date) {
        mDate = date;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved when no date was set, so a recreated fragment keeps its field as it is.
        if (mDate != null) {
            outState.putLong(KEY_DATE, mDate.getTime());
        }
    }
}
