/*
 * Drives a three-column year, month and day picker from one shared Calendar. Column i is backed by
 * mAdapters[i], so the day column sits at index 2. Selecting a month reads every selected row back
 * into the calendar, reloads the day column and pulls its selection within the reloaded row count.
 * getCurrentTime does the same read and returns the calendar's time.
 */
package jp.co.belvedex.picker.adapter;

import android.content.Context;
import android.content.res.Resources;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jp.co.belvedex.picker.ColumnView;
import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.picker.R;

public class DatePickerAdapter implements PickerAdapter.TimePickerAdapter {

	private PickerView mPicker = null;

	private final Calendar mCalendar = Calendar.getInstance();

	private final int[] mColumnWidth;

	
	private final UnitColumnAdapter mYearAdapter;


	private final UnitColumnAdapter mDayAdapter;

	private final UnitColumnAdapter mMonthAdapter;

	private final UnitColumnAdapter[] mAdapters;

	public DatePickerAdapter(Context context) {
		mCalendar.setTime(new Date());

		Resources r = context.getResources();
		float dpRatio = r.getDimension(R.dimen.one_dip);

		// The year column is 120 times the one-dip dimension wide, and the month and day columns
		// are 60 times it, all in pixels.
		mColumnWidth = new int[] {
				(int)(dpRatio * 120),
				(int)(dpRatio * 60),
				(int)(dpRatio * 60)
		};

		mYearAdapter = new UnitColumnAdapter(context, mCalendar, Calendar.YEAR);
		
		mDayAdapter = new UnitColumnAdapter(context, mCalendar, Calendar.DATE);

		mMonthAdapter = new CallbackUnitAdapter(context, mCalendar, Calendar.MONTH);

		mAdapters = new UnitColumnAdapter[] { mYearAdapter, mMonthAdapter, mDayAdapter};
	}

	private class CallbackUnitAdapter extends UnitColumnAdapter {

		public CallbackUnitAdapter(Context context, Calendar calendar,
				int unit) {
			super(context, calendar, unit);
		}

		@Override
		public void onSelectRow(ColumnView caller) {
			if (mPicker != null) {
				setCurrentTime();
				ColumnView column = mPicker.getColumnViewAt(2);

				column.reloadData();

				// Keep the day selection within the new month's length
				int index = column.getSelectedRowIndex();
				// Example: if row 30 is selected and the reloaded column has 28 rows, the
				// selection moves to row 27.
				int newIndex = Math.max(0, Math.min(mDayAdapter.getCount()-1, index));
				if (index != newIndex) {
					column.selectRowAt(newIndex);
				}
			}
		}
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
	}

	@Override
	public final void setTimeZone(TimeZone zone) {
		mCalendar.setTimeZone(zone);
	}

	@Override
	public final void setToPickerView(PickerView picker) {
		picker.setAdapter(this);
		// This is assigned after setAdapter, so on a first call the month callback sees no picker
		// while the columns are built and does nothing.
		mPicker = picker;
	}

	private void setCurrentTime() {
		// If the picker does not show this adapter, the calendar stays as it was.
		if (mPicker == null || mPicker.getAdapter() != this) return;

		final int n = getColumnNum();
		// All rows are read first: the day column's row count follows the calendar.
		final int[] index = new int[n];
		for (int i=0; i<n; ++i) {
			// The row index plus the unit's minimum gives the field value.
			index[i] = mPicker.getSelectedRowIndex(i) + mAdapters[i].getMinimum();
		}
		// Day 1 while year and month are set, so a lenient day cannot roll the month over.
		mCalendar.set(Calendar.DATE, 1);
		for (int i=0; i<n; ++i) {
			// The order is year, month, day, so the day's actual maximum is read after the new
			// month is set. Day 31 in February becomes 28 or 29.
			final int unit = mAdapters[i].getUnit();
			// The day is kept within the month.
			mCalendar.set(unit, Math.min(index[i], mCalendar.getActualMaximum(unit)));
		}
	}

	@Override
	public final Date getCurrentTime() {
		setCurrentTime();
		return mCalendar.getTime();
	}

}
