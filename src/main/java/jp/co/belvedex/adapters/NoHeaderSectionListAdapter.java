/*
 * Shows all sections as one flat list with no header rows. The total count is the sum of the
 * section sizes. A flat position is mapped to a section and row by subtracting each section's size
 * in turn. getView turns the position into an IndexPath and hands it to getItemView.
 */
package jp.co.belvedex.adapters;

import android.view.View;
import android.view.ViewGroup;

public abstract class NoHeaderSectionListAdapter<T> extends
		AbstractSectionAdapter<T> {

	public NoHeaderSectionListAdapter() {
		super();
	}
	
	@Override
	protected final synchronized int calcTotalCount() {
		int total = 0;
		final int nSection = getSectionCount();
		for (int iSection = 0; iSection < nSection; iSection++) {
			Section<T> section = getSection(iSection);
			total += section.getCount();
		}
		return total;
	}

	/**
	 * Example: with section sizes 3 and 2, position 4 gives rowIndex 4 in section 0, which is not
	 * below 3, so currentPosition becomes 3. Section 1 then gives rowIndex 1, returning (1, 1).
	 * Positions at or past the total throw.
	 */
	private IndexPath getIndexPath(int position) {
		int currentPosition = 0;
		final int nSection = getSectionCount();

		for (int iSection = 0; iSection < nSection; iSection++) {
			int nRowInSection = getSection(iSection).getCount();
			final int rowIndex = position - currentPosition;
			if (rowIndex < nRowInSection) {
				return new IndexPath(iSection, rowIndex);
			}
			currentPosition += nRowInSection;
		}
		throw new RuntimeException();
	}

	public Object getItem(int position) {
		int currentPosition = 0;
		final int nSection = getSectionCount();

		for (int iSection = 0; iSection < nSection; iSection++) {
			Section<T> section = getSection(iSection);
			int nRowInSection = section.getCount();
			final int rowIndex = position - currentPosition;
			if (rowIndex < nRowInSection) {
				return section.getObjectAt(position - currentPosition);
			}
			currentPosition += nRowInSection;
		}
		// Unlike getIndexPath, a position past the end returns null here instead of throwing.
		return null;
	}

	public long getItemId(int position) {
		// The flat position serves as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IndexPath ip = getIndexPath(position);
		return getItemView(ip, convertView);
	}

	protected abstract View getItemView(IndexPath indexPath, View convertView);
}
