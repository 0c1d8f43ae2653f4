/*
 * Drives a date, hour and minute picker. The date column is a DateColumnAdapter whose rows count
 * days from its range's minimum. The hour and minute columns list every value of their Calendar
 * field, so a row index equals the value. getCurrentTime rebuilds a Date from the three selected
 * rows through the shared Calendar.
 */
package jp.co.belvedex.picker.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.picker.R;

public class DateTimeAdapter implements PickerAdapter.TimePickerAdapter {

	private PickerView mPicker = null;

	private final Calendar mCalendar = Calendar.getInstance();

	private final int[] mColumnWidth;

	private final DateColumnAdapter mDateAdapter;

	private final UnitAdapter mHourAdapter;

	private final UnitAdapter mMinuteAdapter;

	private final ColumnAdapter[] mAdapters;

	private class UnitAdapter extends SimpleColumnAdapter {

		final int mUnit;

		public UnitAdapter(Context context, int u) {
			super(context);
			mUnit = u;
		}

		@Override
		public int getCount() {
			// HOUR_OF_DAY gives 0 to 23, which is 24 rows; MINUTE gives 60 rows.
			return mCalendar.getMaximum(mUnit) - mCalendar.getMinimum(mUnit) + 1;
		}

		@Override
		protected void onDisplayItemView(int position, TextView itemView,
				ViewGroup parent) {
			itemView.setText(Integer.toString(position));
		}

		@Override
		public int getCurrentRowIndex() {
			// The field value is used directly as the row, which matches because both fields start
			// at 0.
			return mCalendar.get(mUnit);
		}
	}

	public DateTimeAdapter(Context context) {

		Resources r = context.getResources();
		float dpRatio = r.getDimension(R.dimen.one_dip);

		mColumnWidth = new int[] {
				(int)(dpRatio * 120),
				(int)(dpRatio * 60),
				(int)(dpRatio * 60)
		};

		mDateAdapter = new DateColumnAdapter(context);
		mHourAdapter = new UnitAdapter(context, Calendar.HOUR_OF_DAY);
		mMinuteAdapter = new UnitAdapter(context, Calendar.MINUTE);


		
		mAdapters = new ColumnAdapter[] { mDateAdapter, mHourAdapter, mMinuteAdapter };

		mCalendar.setTime(new Date());
	}

	@Override
	public int getColumnNum() {
		return 3;
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return mColumnWidth[columnIndex];
	}

	@Override
	public ColumnAdapter getColumnAdapter(int columnIndex) {
		return mAdapters[columnIndex];
	}

	@Override
	public final void setTime(Date date) {
		mCalendar.setTime(date);
		// The calendar feeds the hour and minute rows, and the date adapter feeds the date row.
		mDateAdapter.setCurrentDate(date);
	}

	@Override
	public final void setTimeZone(TimeZone zone) {
		mDateAdapter.setTimeZone(zone);
		// Both are set so the date rows and the hour and minute fields read in the same zone.
		mCalendar.setTimeZone(zone);
	}

	@Override
	public final void setToPickerView(PickerView picker) {
		picker.setAdapter(this);
		mPicker = picker;
	}

	@Override
	public final Date getCurrentTime() {
		// Returns null unless the picker shows this adapter.
		if (mPicker == null || mPicker.getAdapter() != this) return null;

		int index = mPicker.getSelectedRowIndex(0);
		// The day starts at the start of the range minimum's day, so seconds and milliseconds come
		// out zero.
		mCalendar.setTime(mDateAdapter.getDateForRowIndex(index));
		mCalendar.set(Calendar.HOUR_OF_DAY, mPicker.getSelectedRowIndex(1));
		mCalendar.set(Calendar.MINUTE, mPicker.getSelectedRowIndex(2));

		return mCalendar.getTime();
	}
}
