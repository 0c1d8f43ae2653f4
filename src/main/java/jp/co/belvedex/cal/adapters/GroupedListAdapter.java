/*
 * Abstract section adapter that draws each section as a grouped table. Each header is a plain
 * layout showing the section title. Each item gets a background chosen by its position in the
 * section, and subclasses fill its contents. Subclasses supply the item layout and the id of the
 * frame view that takes the background.
 */
package jp.co.belvedex.cal.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.adapters.SectionListAdapter;
import jp.co.belvedex.cal.R;

public abstract class GroupedListAdapter<ObjectClass> extends SectionListAdapter<ObjectClass> {

	private final LayoutInflater mInflater;

	public GroupedListAdapter(Context context) {
		super();
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected View getHeaderView(int section, View convertView) {
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.section_header_plain, null);
		}

		final TextView tv = (TextView)convertView.findViewById(R.id.section_header_title);
		if(tv != null) {
			Section<ObjectClass> sect = getSection(section);
			if(sect != null) {
				tv.setText(sect.getTitle());
			}
		}

		return convertView;
	}

	/**
	 * The item layout should contain a view with getCellFrameViewId's id; without it no background
	 * is set, but the item is still configured.
	 */
	protected abstract int getItemLayoutId();
	protected abstract int getCellFrameViewId();
	protected abstract void configureItemView(IndexPath index, View item);

	@Override
	protected View getItemView(IndexPath index, View convertView) {
		if(convertView == null) {
			convertView = mInflater.inflate(getItemLayoutId(), null);
		}

		final View v  = convertView.findViewById(getCellFrameViewId());
		final Section<ObjectClass> sect = getSection(index.section);

		if(v != null && sect != null) {
			final int num = sect.getCount();

			// Example: a 3-row section gives row 0 top, row 1 center and row 2 bottom; a section
			// with 0 or 1 rows gives single.
			int id = R.drawable.table_cell_center;
			if(num <= 1) {
				id = R.drawable.table_cell_single;
			} else {
				if(index.row == 0) {
					id = R.drawable.table_cell_top;
				} else if(index.row + 1 == num) {
					id = R.drawable.table_cell_bottom;
				}
			}
			v.setBackgroundResource(id);
		}

		// Runs even when the frame view or section is missing.
		configureItemView(index, convertView);

		return convertView;
	}
}
