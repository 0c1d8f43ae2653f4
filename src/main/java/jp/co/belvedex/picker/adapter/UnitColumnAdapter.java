/*
 * Fills a picker column with every value of one Calendar field, such as year or minute, labelled
 * through a per-field format resource. The row count, the starting value and the selected row all
 * come from the calendar passed in, which is read on each call.
 */
package jp.co.belvedex.picker.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import jp.co.belvedex.picker.R;

public class UnitColumnAdapter extends SimpleColumnAdapter {
	private final Calendar mCalendar;
	private final int mUnit;
	public int getUnit() {
		return mUnit;
	}

	private final String mFormatString;

	/**
	 * Any field other than the five checked gets the seconds format.
	 */
	private static String getFormatString(final Context context, final int unit) {
		return (unit == Calendar.YEAR)
				? context.getString(R.string.format_label_column_year)
						: (unit == Calendar.MONTH)
						? context.getString(R.string.format_label_column_month)
								: (unit == Calendar.DAY_OF_MONTH)
								? context.getString(R.string.format_label_column_day)
										: (unit == Calendar.HOUR_OF_DAY)
										? context.getString(R.string.format_label_column_hour)
												: (unit == Calendar.MINUTE)
												? context.getString(R.string.format_label_column_minute)
														: context.getString(R.string.format_label_column_second);
	}

	private final int mMinimum;
	public int getMinimum() {
		return mMinimum;
	}

	public UnitColumnAdapter(	final Context context,
											final Calendar calendar,
											final int calendarUnit) {
		super(context);
		mCalendar			= calendar;
		mUnit					= calendarUnit;
		mFormatString	= getFormatString(context, mUnit);
		mMinimum			= mCalendar.getActualMinimum(mUnit);
	}

	@Override
	public int getCount() {
		// The range is inclusive: day of month in a 28-day February has minimum 1 and maximum 28,
		// which gives 28 rows.
		return mCalendar.getActualMaximum(mUnit) - mMinimum + 1;
	}

	@Override
	protected void onDisplayItemView(final int rowIndex,
											final TextView itemView,
											final ViewGroup parent) {
		itemView.setText(getFormattedString(rowIndex));
	}

	@Override
	public int getCurrentRowIndex() {
		// The row index is the field value minus the minimum, so day 15 maps to row 14.
		return mCalendar.get(mUnit) - mMinimum;
	}

	// Calendar.MONTH is zero-based, so months are shown one higher.
	private String getFormattedString(final int rowIndex) {
		return String.format(		mFormatString,
										mMinimum + ((mUnit == Calendar.MONTH) ? (rowIndex + 1) : rowIndex));
	}
}
