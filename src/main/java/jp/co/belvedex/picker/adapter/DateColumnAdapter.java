package jp.co.belvedex.picker.adapter;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One row per calendar day, where row 0 is the minimum day and the last row is the day holding the
 * maximum.
 */
public class DateColumnAdapter extends SimpleColumnAdapter {

	private static final boolean LOG = true;

	private static final double milliSecondsInADay = (1000 * 60 * 60 * 24);

	private Date mMinimumDate;

	private Date mMaximumDate;

	private Date mCurrentDate = new Date();

	private final Calendar mCalendar = Calendar.getInstance();

	private DateFormat mFormat = new SimpleDateFormat("M月d日", Locale.getDefault());

	private int mRowCount = -1;

	public DateColumnAdapter(Context context) {
		super(context);
		// The default range runs from the epoch through today.
		setMinMaxDate(new Date(0L), new Date());
	}

	public final void setMinMaxDate(Date minDate, Date maxDate) {
		if (minDate == null || maxDate == null) throw new IllegalArgumentException();

		// Arguments given in reverse are accepted. The earlier date is moved to the start of its
		// day and the later one to the end of its day.
		if (minDate.after(maxDate)) {
			mMaximumDate = getBoundaryOfDate(minDate, true);
			mMinimumDate = getBoundaryOfDate(maxDate, false);
		}
		else {
			mMinimumDate = getBoundaryOfDate(minDate, false);
			mMaximumDate = getBoundaryOfDate(maxDate, true);
		}

		// The row count is cached, so a new range must clear it.
		clearRowCount();
	}

	public final void setCurrentDate(Date currentDate) {
		mCurrentDate = currentDate;
	}

	public final void setTimeZone(TimeZone zone) {
		mCalendar.setTimeZone(zone);
		// The calendar and the format share one zone so labels match the computed day boundaries.
		mFormat.setTimeZone(zone);
		// The range's boundaries move to the new zone's day boundaries, and the row count is cleared.
		setMinMaxDate(mMinimumDate, mMaximumDate);
	}

	public final void setDateFormat(DateFormat format) {
		mFormat = format;
		// The new format takes the calendar's current time zone.
		mFormat.setTimeZone(mCalendar.getTimeZone());
	}

	@Override
	public int getCount() {
		if (mRowCount < 0) {
			mRowCount = calcRowCount();
		}
		return mRowCount;
	}

	@Override
	public int getCurrentRowIndex() {
		if (LOG) Log.d("", "getCurrentRowIndex");

		Date currentDate = getBoundaryOfDate(mCurrentDate, false);
		final long diff = currentDate.getTime() - mMinimumDate.getTime();
		// Both dates are at the start of a day, so rounding gives whole days. A 23-hour or a
		// 25-hour day still counts as 1.
		return (int)Math.round( diff / milliSecondsInADay );
	}

	@Override
	protected void onDisplayItemView(int position, TextView textView,
			ViewGroup parent) {
		mCalendar.setTime(mMinimumDate);
		mCalendar.add(Calendar.DATE, position);
		String label = mFormat.format(mCalendar.getTime());

		textView.setText(label);
	}

	private void clearRowCount() {
		mRowCount = -1;
	}

	private int calcRowCount() {
		long diff = mMaximumDate.getTime() - mMinimumDate.getTime();
		// The maximum is at the end of its day, so the difference is just short of whole days, give
		// or take the hour of a 23-hour or 25-hour day, and rounding gives whole days. Example: a
		// range within one day gives 86399999 ms, which is 1 row.
		return (int) Math.round(diff / milliSecondsInADay);
	}

	/**
	 * Moves every time field to the calendar's minimum or maximum value. This overwrites the state
	 * of mCalendar.
	 */
	private Date getBoundaryOfDate(Date src, boolean isMaximum) {
		mCalendar.setTime(src);

		final int UNITS[] = {
				Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND
		};

		for (int u : UNITS) {
			int v = isMaximum ? mCalendar.getMaximum(u) : mCalendar.getMinimum(u);
			mCalendar.set(u, v);
		}

		return mCalendar.getTime();
	}

	public final Date getDateForRowIndex(int rowIndex) {
		mCalendar.setTime(mMinimumDate);
		mCalendar.add(Calendar.DATE, rowIndex);

		return mCalendar.getTime();
	}
}
