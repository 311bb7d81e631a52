/*
 * Stand-in for the pickerview library's listener (no registry here serves the library): hears
 * the date chosen in TimePickerView.
 */
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
