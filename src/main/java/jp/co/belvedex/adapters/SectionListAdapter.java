package jp.co.belvedex.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Basic adapter. Implements multiple sections.
 * 
 */
public abstract class SectionListAdapter<T> extends AbstractSectionAdapter<T> {

	public static final int TYPE_VIEW_HEADER = 0;
	public static final int TYPE_VIEW_ROW = 1;

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	private synchronized IndexPath getIndexPath(int position) {
		int currentPosition = 0;
		final int nSection = getSectionCount();

		for (int iSection = 0; iSection < nSection; iSection++) {
			if (position == currentPosition) {
				return new IndexPath(iSection, IndexPath.ROW_INDEX_HEADER);
			}
			int nRowInSection = getSection(iSection).getCount();
			final int rowIndex = position - currentPosition - 1;
			if (rowIndex < nRowInSection) {
				return new IndexPath(iSection, rowIndex);
			}
			currentPosition += nRowInSection + 1;
		}
		throw new RuntimeException();
	}

	public synchronized Object getItem(int position) {
		int currentPosition = 0;
		final int nSection = getSectionCount();

		for (int iSection = 0; iSection < nSection; iSection++) {
			Section<T> section = getSection(iSection);
			if (position == currentPosition) {
				return section;
			}
			int nRowInSection = section.getCount() + 1; /* plus 1 for header */
			if (position < currentPosition + nRowInSection) {
				return section.getObjectAt(position - currentPosition - 1);
			}
			currentPosition += nRowInSection;
		}
		return null;
	}

	public synchronized int getItemViewType(int position) {
		final Object o = getItem(position);
		return (o instanceof Section<?>) ? TYPE_VIEW_HEADER : TYPE_VIEW_ROW;
	}

	public long getItemId(int position) {
		return position;
	}

    public synchronized View getView(int position, View contentView, ViewGroup parent) {
		final IndexPath ip = getIndexPath(position);
		return ((ip.row == IndexPath.ROW_INDEX_HEADER) ? getHeaderView(
				ip.section, contentView) : getItemView(ip, contentView));
	}

	@Override
	protected synchronized int calcTotalCount() {
		int total = 0;
		final int nSection = getSectionCount();
		for (int i = 0; i < nSection; i++) {
			Section<T> section = getSection(i);
			// Add 1 for header
			total += (section.getCount() + 1);
		}
		return total;
	}

	/**
	 * Returns the view of the header of specified index of the section.
	 * 
	 * @param sectionIndex
	 *            the index of the section you want the view of
	 * @param contentView
	 *            view to reuse
	 * @return the header view
	 */
	protected abstract View getHeaderView(int sectionIndex,
			View contentView);

	/**
	 * Returns the view of the specified IndexPath.
	 * 
	 * @see IndexPath
	 * @param indexPath
	 *            the indexPath of the view you want
	 * @param contentView
	 *            view to reuse
	 * @return the item view
	 */
	protected abstract View getItemView(IndexPath indexPath, View contentView);
}
