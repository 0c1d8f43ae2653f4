/*
 * Holds picker columns in two parallel lists, column adapters and widths. addColumn appends to
 * both, so index i in one matches index i in the other, and the column count is the adapter list's
 * size.
 */
package jp.co.belvedex.picker.adapter;

import java.util.ArrayList;

public class ArrayPickerAdapter implements PickerAdapter {

	private final ArrayList<ColumnAdapter> mColumnAdapterList = new ArrayList<ColumnAdapter>();

	private final ArrayList<Integer> mColumnWidthList = new ArrayList<Integer>();

	public ArrayPickerAdapter() {}

	@Override
	public int getColumnNum() {
		return mColumnAdapterList.size();
	}

	@Override
	public int getColumnWidth(int columnIndex) {
		return mColumnWidthList.get(columnIndex);
	}

	@Override
	public PickerAdapter.ColumnAdapter getColumnAdapter(int columnIndex) {
		return mColumnAdapterList.get(columnIndex);
	}

	public final void addColumn(int width, PickerAdapter.ColumnAdapter columnAdapter) {
		mColumnAdapterList.add(columnAdapter);
		mColumnWidthList.add(width);
	}

}
