/*
 * Picker column adapter that builds its rows as plain TextViews. New views are set up once by the
 * subclass and refilled for each position, so recycled rows keep their setup.
 */
package jp.co.belvedex.picker.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import jp.co.belvedex.picker.ColumnView;

/**
 * Column whose rows are TextViews. Each view is set up once by onCreateItemView and filled for
 * its row by onDisplayItemView.
 */
public abstract class TextColumnAdapter extends BaseAdapter implements PickerAdapter.ColumnAdapter {

	protected abstract void onCreateItemView(TextView itemView);

	protected abstract void onDisplayItemView(int position, TextView itemView, ViewGroup parent);

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Assumes that any recycled view passed in was built by this adapter as a TextView.
		TextView itemView = (TextView) convertView;
		if (itemView == null) {
			itemView = new TextView(parent.getContext());
			// Runs only for a newly built view; a recycled view skips straight to being filled for
			// its row.
			onCreateItemView(itemView);
		}
		onDisplayItemView(position, itemView, parent);
		return itemView;
	}

	@Override
	public Object getItem(int position) {
		// Rows carry no data object, so callers must read rows by position.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getCurrentRowIndex() {
		// Always reports row 0 unless a subclass overrides it.
		return 0;
	}

	@Override
	public void onSelectRow(ColumnView caller) {
	}

	@Override
	public void onScroll(ColumnView caller) {
	}
}
