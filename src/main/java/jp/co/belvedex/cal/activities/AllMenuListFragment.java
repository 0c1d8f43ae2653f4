/*
 * Lists every menu in one section, filtered by a search field in the list header and ordered by
 * title or by calorie entry count through a radio group in the navigation bar. A change of keyword
 * or order calls reload(), which runs LoadAllMenuTask: it builds the query, including the
 * configureQuery hook for subclasses, reads all rows, posts the row count to the navigation bar on
 * the main thread, and re-sorts by count if that order is on. Both the search field and the count
 * view are set up only when the header is inflated and the fragment is attached to the navigation.
 */
package jp.co.belvedex.cal.activities;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.fragments.NavigationFragment;
import jp.co.belvedex.listener.SimpleTextWatcher;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

public class AllMenuListFragment extends MenuListFragment {

	private static final boolean ENABLE_LOG = false; private static final boolean LOG = false;

	/**
	 * Starts true and is then overwritten from the radio group by setOrderCondition.
	 */
	private boolean mOrderByCount = true;

    private EditText mSearchField = null;
	private TextView mCountView = null;
	/**
	 * An empty keyword means no filter; the text watcher compares against it so unchanged text
	 * does not reload.
	 */
	private String mKeyword = "";

	private class LoadAllMenuTask extends ObjectListFragment<Menu>.LoadObjectTask {

		@Override
		protected List<Section<Menu>> doInBackground(Void... params) {

			AbstractDao<Menu> dao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
			QueryBuilder builder = new QueryBuilder();

            // Rows come back sorted by title; Collections.sort is stable, so with count ordering,
            // menus with equal counts stay alphabetical.
            builder.setSortKey(String.format(Locale.US, "title ASC"));
            if (mKeyword != null && mKeyword.length() > 0) {
				// Single quotes are doubled for the SQL literal, e.g. Mom's becomes Mom''s.
				String keyword = mKeyword.replace("'", "''");
				// Matches a case-insensitive title prefix, or, through the case-sensitive GLOB,
				// the keyword right after any non-letter; e.g. "ri" matches "Fried rice" through
				// the space. The doubled %% leaves one literal % in the LIKE pattern.
				String where = String.format("(title LIKE '%s%%' collate nocase OR title glob '*[^a-zA-Z]%s*')", keyword, keyword);
                builder.setWhere(where);
            }
			// Runs after the default sort and filter are set; it does nothing here.
			configureQuery(builder);

			Cursor cursor = dao.query(builder);
			List<Menu> list = new ArrayList<Menu>();

			// The count is posted before the rows are read and equals the number of rows matched
			// by the query.
			setMenuCount(cursor.getCount());

			for (boolean hasRow = cursor.moveToFirst(); hasRow; hasRow = cursor.moveToNext()) {

				Menu menu = dao.getObject(cursor);

				list.add(menu);
			}
			cursor.close();

			if (mOrderByCount) {
				Collections.sort(list, new MenuCountComparater());
			}

			List<Section<Menu>> sections = new ArrayList<Section<Menu>>();
			sections.add(new ListSection<Menu>(list, "allMenus"));

			return sections;
		}

		private void setMenuCount(final int count) {

			// doInBackground runs off the main thread, so the view is updated on the main looper;
			// mCountView stays null until the fragment is attached to the navigation.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {

					if (mCountView != null) {
						mCountView.setText(Integer.toString(count));
					}
				}
			});
		}
	}

	// sorts menus by calorie entry count, highest first
	private static final class MenuCountComparater implements Comparator<Menu> {

		@Override
		public int compare(Menu lhs, Menu rhs) {

			int left = lhs.getCalorieEntryCount();
			int right = rhs.getCalorieEntryCount();

			// Example: counts 5 and 3 give -1, so the menu with 5 comes first.
			return left == right? 0 : left < right? 1 : -1;
		}
	}

	@Override
	protected void onAttachedToNavigation(NavigationBar navigation) {

		navigation.addCustomView(R.layout.navigation_custom_all_menu);

		// The count view belongs to the custom navigation layout added on the line above.
		mCountView = (TextView) navigation.getView().findViewById(R.id.navigation_count_right_value);

		RadioGroup orderControl = getOrderControl();
		orderControl.setOnCheckedChangeListener(onOrderChange);
		// Takes the order from the radio group's current state and reloads only if it differs from
		// the default.
		setOrderCondition();
	}

	@Override
	protected View inflateHeaderView(LayoutInflater inflater, ViewGroup container) {

		final View headerView = inflater.inflate(R.layout.header_all_menu, getListView(), false);

		mSearchField = (EditText) headerView.findViewById(R.id.header_all_menu_search);

		mSearchField.addTextChangedListener(onSearchFieldChange);

		return headerView;
	}

	@Override
	public void onPause() {

		super.onPause();

		// The cast relies on createAdapter returning a NoHeaderMenuAdapter.
		NoHeaderMenuAdapter adapter = (MenuListFragment.NoHeaderMenuAdapter) super.getAdapter();

		adapter.clearCache();
	}

	@Override
	protected AbstractSectionAdapter<Menu> createAdapter() {

		return new NoHeaderMenuAdapter(getActivity(), 20);
	}

	@Override
	protected final ObjectListFragment<Menu>.LoadObjectTask createLoadTask() {
		return new LoadAllMenuTask();
	}

	private RadioGroup getOrderControl() {

		NavigationFragment parent = getNavigationParent();

		if (parent != null) {

			NavigationBar navigation = getNavigationParent().getNavigation();

			if (navigation != null) {
				return (RadioGroup) navigation.getView().findViewById(R.id.navigation_segment_order);
			}
		}

		// Before the fragment is attached to the navigation there is no control, and
		// setOrderCondition then leaves the order unchanged.
		return null;
	}

	private void setOrderCondition() {

		RadioGroup orderControl = getOrderControl();
		if (orderControl != null) {

			boolean orderByCount = orderControl.getCheckedRadioButtonId() == R.id.navigation_segment_order_count;
			boolean prevOrderByCount = mOrderByCount;
			this.mOrderByCount = orderByCount;

			// Reloads only on a real change, so a check event for the same order does not run the
			// query again.
			if (orderByCount != prevOrderByCount) {
				reload();
			}
		}
	}


	private final RadioGroup.OnCheckedChangeListener onOrderChange = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			setOrderCondition();
		}
	};

	private final TextWatcher onSearchFieldChange = new SimpleTextWatcher(this) {

		@Override
		public void onEditText(Editable s) {

			String keyword = s.toString();
			// Any text that differs from the last one reloads; clearing the field removes the
			// filter.
			if (! keyword.equals(mKeyword)) {
				mKeyword = keyword;
				reload();
			}
		}
	};

	/**
	 * Hook for subclasses to narrow or change the query; the default leaves the builder as it is.
	 */
	protected void configureQuery(QueryBuilder builder) {
	}
}
