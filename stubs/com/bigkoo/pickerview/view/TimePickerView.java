/*
 * Stand-in for the pickerview library's date picker (no registry here serves the library): it
 * hands on to Android's DatePickerDialog and passes the chosen date to the listener.
 */
package com.bigkoo.pickerview.view;

import android.app.DatePickerDialog;
import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private final DatePickerDialog dialog;

    public TimePickerView(Context context, final OnTimeSelectListener listener, Calendar date) {
        dialog = new DatePickerDialog(context, (view, year, month, day) -> {
            Calendar chosen = Calendar.getInstance();
            chosen.clear();
            chosen.set(year, month, day);
            listener.onTimeSelect(chosen.getTime(), view);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
    }

    public void show() {
        dialog.show();
    }
}
