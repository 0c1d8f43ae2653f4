/*
 * Shows sections as a grid inside a list. Each section takes one header position followed by rows,
 * and each row is a horizontal LinearLayout with as many cells as getColumnNumOfRowsInSection
 * returns. Row counts are computed when sections are added or set and cached in rowNumList, which
 * must stay index-aligned with the sections. For that reason addSection, setSections and
 * removeAllSections are final and update the cache before the base class recounts through
 * calcTotalCount.
 */
package jp.co.belvedex.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public abstract class SectionGridAdapter<T> extends AbstractSectionAdapter<T> {

	private static final int TYPE_VIEW_HEADER = 0;
	private static final int TYPE_VIEW_ROW = 1;

	/**
	 * Cached row count per section index, in the same order as the sections.
	 */
	private final List<Integer> rowNumList;
	/**
	 * One shared listener for every row layout this adapter creates.
	 */
	private final DefaultOnClick onLayoutClick;

	public SectionGridAdapter() {
		rowNumList = new ArrayList<Integer>();
		onLayoutClick = new DefaultOnClick();
	}

	@Override
	public int getViewTypeCount() {
		// One type for headers and one for rows, matching the two values getItemViewType returns.
		return 2;
	}

	/**
	 * Example with 2 columns and sections of 5 and 1 items, giving 3 and 1 rows: position 0 is
	 * section 0's header, positions 1 to 3 are its rows 0 to 2, position 4 is section 1's header,
	 * and 5 is its row 0. Positions at or past the total throw.
	 */
	private synchronized IndexPath getIndexPath(int position) {
		int currentPosition = 0;
		final int nSection = getSectionCount();

		for (int iSection = 0; iSection < nSection; iSection++) {
			if (position == currentPosition) {
				return new IndexPath(iSection, IndexPath.ROW_INDEX_HEADER);
			}
			int nRowInSection = getRowNumInSection(iSection);
			final int rowIndex = position - currentPosition - 1;
			if (rowIndex < nRowInSection) {
				return new IndexPath(iSection, rowIndex);
			}
			currentPosition += nRowInSection + 1;
		}
		throw new RuntimeException();
	}

	public synchronized Object getItem(int position) {
		// No item is exposed by position, since one row holds several items.
		return null;
	}

	public synchronized int getItemViewType(int position) {
		int currentPosition = 0;
		final int nSection = getSectionCount();

		for (int iSection = 0; iSection < nSection; iSection++) {
			if (position == currentPosition) {
				return TYPE_VIEW_HEADER;
			}
			int nRowInSection = getRowNumInSection(iSection);
			currentPosition += nRowInSection + 1;
			// currentPosition now points just past this section's last row, so any smaller
			// position falls inside it.
			if (position < currentPosition) {
				return TYPE_VIEW_ROW;
			}
		}
		throw new RuntimeException();
	}

	public long getItemId(int position) {
		return position;
	}

	public synchronized View getView(int position, View convertView,
			ViewGroup parent) {
		final IndexPath ip = getIndexPath(position);
		if (ip.row != IndexPath.ROW_INDEX_HEADER) {
			// Recycled row views must be LinearLayouts; any other view throws.
			if ((convertView != null) && !(convertView instanceof LinearLayout)) {
				throw new RuntimeException();
			}
			LinearLayout layout = (LinearLayout) convertView;
			if (layout == null) {
				// New layouts get full width, wrap-content height, left and vertical-center
				// gravity, and the shared click listener; reused layouts keep these settings.
				layout = new LinearLayout(parent.getContext());
				layout.setLayoutParams(new AbsListView.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				layout.setGravity(Gravity.CENTER_VERTICAL
						| Gravity.LEFT);
				layout.setOnClickListener(onLayoutClick);
			}
			layout.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
			final int columnNum = getColumnNumOfRowsInSection(ip.section);
			final int nItemInSection = getSection(ip.section).getCount();
			// Example: with 3 columns, row 1 covers item indices 3 to 5. If the section has 4
			// items, index 3 is real and 4 and 5 become placeholders.
			int startPos = columnNum * (ip.row);
			int endPos = columnNum * (ip.row + 1);

			// Set views
			for (int col = startPos; col < endPos; col++) {
				int colIndex = col - startPos;
				final View subView = layout.getChildAt(colIndex);
				// ip.row is overwritten with the item index within the section, so getItemView
				// receives (section, item index) rather than the row number.
				ip.row = col;
				final View view;
				if (col < nItemInSection) {
					view = getItemView(ip, subView, layout, false);
					view.setVisibility(View.VISIBLE);
				} else {
					view = getItemView(ip, subView, layout, true);
					// Placeholders are hidden but kept, so each filled slot still holds a view.
					view.setVisibility(View.INVISIBLE);
				}
				// A cell reused from the layout is already its child, so only cells made for empty
				// slots are added.
				if (subView == null) {
					layout.addView(view);
				}
			}
			// A row reused from a section with more columns drops the surplus cells.
			if (layout.getChildCount() > columnNum) {
				layout.removeViews(columnNum, layout.getChildCount() - columnNum);
			}
			return layout;
		}
		return getHeaderView(ip.section, convertView);
	}

	@Override
	public final synchronized void addSection(Section<T> section) {
		// The new section's index is the current count, so its column count is looked up before
		// the section is stored.
		int index = getSectionCount();
		// Set rowNum.
		rowNumList.add(calcRowNumInSection(section, index));
		// The base call recounts through calcTotalCount, which reads rowNumList, so the row count
		// has to be cached first.
		super.addSection(section);
	}

	@Override
	public final synchronized void setSections(List<Section<T>> sectionList) {
		// Clear rowNum.
		if (rowNumList.size() > 0) {
			rowNumList.clear();
		}

		int nSection = sectionList.size();
		for (int i = 0; i < nSection; i++) {
			Section<T> section = sectionList.get(i);
			// All row counts are cached before the base call, for the same reason as in
			// addSection.
			rowNumList.add(calcRowNumInSection(section, i));
		}

		super.setSections(sectionList);
	}

	@Override
	public final synchronized void removeAllSections() {
		rowNumList.clear();
		super.removeAllSections();
	}

	@Override
	protected synchronized int calcTotalCount() {
		int total = 0;
		final int nSection = getSectionCount();
		for (int i = 0; i < nSection; i++) {
			// include header
			int nRowInSection = getRowNumInSection(i) + 1;
			total += nRowInSection;
		}
		return total;
	}
	
	private int calcRowNumInSection(Section<T> section, int index) {
		// Rows are rounded up: 5 items in 2 columns give 3 rows. An empty section gives 0 rows,
		// leaving only its header.
		return (int) Math.ceil((double) section.getCount()
				/ getColumnNumOfRowsInSection(index));
	}

	private synchronized int getRowNumInSection(int index) {
		return rowNumList.get(index);
	}

	/**
	 * Returns the number of columns of rows in the index of section.
	 * 
	 * @param positionSection
	 *            section index
	 * @return the number of columns
	 */
	protected abstract int getColumnNumOfRowsInSection(int positionSection);

	/**
	 * Returns view of a header in specified section.
	 * 
	 * @param section
	 *            section index
	 * @param contentView
	 *            view to reuse
	 * @return View of a header
	 */
	protected abstract View getHeaderView(int section, View contentView);

	/**
	 * Returns view of the specified IndexPath.
	 * 
	 * @param indexPath
	 *            the indexPath of a view you want.
	 * @param contentView
	 *            view to reuse
	 * @param parent
	 *            parent LinearLayout
	 * @param isPlaceholder
	 *            a placeholder?
	 * @return View to display as a item
	 */
	protected abstract View getItemView(IndexPath indexPath,
			View contentView, LinearLayout parent, boolean isPlaceholder);

	private static class DefaultOnClick implements View.OnClickListener {

		/**
		 * Setting this listener makes each row layout clickable, while a tap on it does nothing.
		 */
		@Override
		public void onClick(View v) {
			// Do nothing...
		}
	}
}
