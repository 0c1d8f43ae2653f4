/*
 * Wraps one column adapter as a whole picker. The column count is 1 while an adapter is set and 0
 * when it is null, and every column index gets the same adapter and width.
 */
package jp.co.belvedex.picker.adapter;

import android.view.ViewGroup;

public class SingleColumnPickerAdapter
implements PickerAdapter {
	private ColumnAdapter	mAdapter		= null;
	private int mColumnWidth	= 0;

	@Override
	public int getColumnNum() {
		return (mAdapter != null) ? 1 : 0;
	}

	@Override
	public int getColumnWidth(final int columnIndex) {
		return mColumnWidth;
	}

	@Override
	public ColumnAdapter getColumnAdapter(final int columnIndex) {
		return mAdapter;
	}

	public SingleColumnPickerAdapter(final ColumnAdapter adapter) {
		setAdapter(adapter);
	}
	public SingleColumnPickerAdapter(final ColumnAdapter adapter, final int columnWidth) {
		setAdapter(adapter, columnWidth);
	}

	/**
	 * Without a width, the column fills its parent.
	 */
	public final void setAdapter(final ColumnAdapter adapter) {
		mAdapter			= adapter;
		mColumnWidth	= ViewGroup.LayoutParams.FILL_PARENT;
	}
	public final void setAdapter(final ColumnAdapter adapter, final int columnWidth) {
		mAdapter			= adapter;
		mColumnWidth	=  columnWidth;
	}
}
