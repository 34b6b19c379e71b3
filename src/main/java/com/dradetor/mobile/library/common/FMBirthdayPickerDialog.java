package com.dradetor.mobile.library.common;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

/**
 * Birthday picker that takes and reports ROC years (Gregorian year less 1911). No date after today
 * can be picked.
 */
public class FMBirthdayPickerDialog extends DatePickerDialog {
	public interface OnDateSetListener {
		public void onDateSet(FMBirthdayPickerDialog dialog, int twYear, int monthOfYear, int dayOfMonth);
	}

	public FMBirthdayPickerDialog(Context context, final OnDateSetListener listener, int twYear, int monthOfYear, int dayOfMonth) {
		super(context, null, twYear + 1911, monthOfYear, dayOfMonth);
		getDatePicker().setMaxDate(System.currentTimeMillis());
		setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				listener.onDateSet(FMBirthdayPickerDialog.this, year - 1911, month, day);
			}
		});
	}
}
