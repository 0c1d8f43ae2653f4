/*
 * Describes a picker as a number of columns, each with a pixel width and a list adapter for its
 * rows. The time variant also sets and reads back a Date and attaches itself to a PickerView.
 */
package jp.co.belvedex.picker.adapter;

import android.widget.ListAdapter;

import java.util.Date;
import java.util.TimeZone;

import jp.co.belvedex.picker.ColumnView;
import jp.co.belvedex.picker.PickerView;

public interface PickerAdapter {

	public int getColumnNum();

	public int getColumnWidth(int columnIndex);

	public ColumnAdapter getColumnAdapter(int columnIndex);

	public interface ColumnAdapter extends ListAdapter {

		public int getCurrentRowIndex();

		public int getRowHeight(int position);

		public void onSelectRow(ColumnView caller);

		public void onScroll(ColumnView caller);
	}

	public interface TimePickerAdapter extends PickerAdapter {

		public void setTime(Date date);

		public void setTimeZone(TimeZone zone);

		public void setToPickerView(PickerView pickerView);

		public Date getCurrentTime();
	}

}
