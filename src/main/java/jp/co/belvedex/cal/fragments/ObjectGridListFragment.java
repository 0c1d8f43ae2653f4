/*
 * List fragment that shows its sections as a grid with four columns per section. The adapter
 * inflates a header layout and a thumbnail item layout, then lets the subclass fill them. Headers
 * can be turned off, in which case each header becomes an empty, zero-height, hidden view.
 */
package jp.co.belvedex.cal.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.adapters.SectionGridAdapter;
import jp.co.belvedex.cal.R;

public abstract class ObjectGridListFragment<ObjectClass> extends ObjectListFragment<ObjectClass> {

	@Override
	protected int getLayoutID() {
		return R.layout.fragment_object_grid_list;
	}

	//item用view
	protected int getItemViewLayoutId() {
		return R.layout.thumbnail_item;
	}

	/**
	 * Returning false replaces each header with a zero-height placeholder.
	 */
	protected boolean showHeaderView() {
		return true;
	}

	protected int getHeaderLayout() {
		return R.layout.section_header_calorie;
	}

	protected abstract void configureItemView(View v, ObjectClass object);
	protected abstract void configureHeaderView(View v, int section);

	@Override
	protected AbstractSectionAdapter<ObjectClass> createAdapter() {
		return new ObjectGridListAdapter(getActivity());
	}

	protected class ObjectGridListAdapter extends SectionGridAdapter<ObjectClass> {

		private final LayoutInflater inflater;

		public ObjectGridListAdapter(Context context) {
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		protected View getHeaderView(int section, View convertView) {
			final boolean showHeader = showHeaderView();

			if (convertView == null) {
				if (showHeader) {
					convertView = inflater.inflate(getHeaderLayout(), null);
				} else {
					// Placeholder with zero height, so a disabled header takes no space.
					convertView = new View(getActivity());
					convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
				}
			}

			Section<ObjectClass> sec = this.getSection(section);
			// A missing section also hides the header.
			if (sec != null && showHeader) {
				TextView title = (TextView) convertView.findViewById(R.id.section_header_title);
				if (title != null) {
					title.setText(sec.getTitle());
				}
				configureHeaderView(convertView, section);
			} else {
				convertView.setVisibility(View.GONE);
			}

			return convertView;
		}

		@Override
		protected View getItemView(IndexPath index, View convertView, LinearLayout itemsContainer, boolean isEmptyView) {
			if (convertView == null) {
				// Passing the container with attach false keeps the layout params of the item
				// layout's root.
				convertView = inflater.inflate(getItemViewLayoutId(), itemsContainer, false);
			}

			// Empty cells are returned without content.
			if (!isEmptyView) {
				final Section<ObjectClass> sect = getSection(index.section);
				// A null object leaves the recycled view's old content in place.
				final ObjectClass item = sect.getObjectAt(index.row);
				if (item != null) {
					configureItemView(convertView, item);
				}
			}

			return convertView;
		}

		@Override
		protected int getColumnNumOfRowsInSection(int section) {
			// Fixed at four for every section.
			return 4;
		}
	}
}
