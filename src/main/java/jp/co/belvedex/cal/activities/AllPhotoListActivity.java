/*
 * Shows every food photo that has a picture as a sectioned thumbnail grid, grouped by month or by
 * title according to a radio control in the navigation bar. When the fragment is attached to
 * navigation it adds the custom bar view, hooks the order listener and reads the initial choice.
 * setOrderCondition changes mOrderByMonth and reloads only when the checked button actually
 * changes. The load task builds its query from mOrderByMonth and the user's sort preference, then
 * posts the photo total back to the main thread for the bar's count label. Cells share one
 * thumbnail buffer and a bitmap cache that is emptied on pause, and tapping a cell opens the
 * detail screen for the photo kept in its tag.
 */
package jp.co.belvedex.cal.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.Categorizer;
import jp.co.belvedex.adapters.LazyLoadSection;
import jp.co.belvedex.adapters.PhotoDateCategorizer;
import jp.co.belvedex.adapters.PhotoTitleCategorizer;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectGridListFragment;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.ThumbnailItemView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.fragments.NavigationFragment;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

public class AllPhotoListActivity extends ObjectGridListFragment<FoodPhoto> {
    // Log-related constants definition
    private static final boolean ENABLE_LOG = false;    // For debug, make ENABLE_LOG true
    private static final boolean LOG = false;

    // Holding bitmap cache
    private static final int IMAGE_CACHE_COUNT = 40;

    // Variables used in this instance
    private final byte[] mThumbnailDataBuffer = new byte[512 * 256];
    /**
     * Starts as month order, so the first setOrderCondition call reloads only if the control shows
     * a different choice.
     */
    private boolean mOrderByMonth = true;
    /**
     * Built directly from LruCache with its default sizeOf of one per entry, so it holds at most
     * 40 bitmaps and drops the least recently used one beyond that.
     */
    private final LruCache<FoodPhoto, Bitmap> imageCache = new LruCache<FoodPhoto, Bitmap>(IMAGE_CACHE_COUNT);

    @Override
    protected ObjectListFragment<FoodPhoto>.LoadObjectTask createLoadTask() {
        // The base class runs this task for every load, so the lazy, query-driven loader is the
        // one in effect.
        return new LazyLoadAllPhotoTask();
    }

    @Override
    protected void onAttachedToNavigation(NavigationBar navigation) {
        // The custom view is added before the order control is looked up through the navigation
        // bar's view.
        navigation.addCustomView(R.layout.navigation_custom_all_photo);

        // Register order-change listener
        RadioGroup orderControl = getOrderControl();
        // Any change of the checked button rereads the whole control through setOrderCondition
        // instead of using the id passed to the listener.
        orderControl.setOnCheckedChangeListener(
            onOrderChange
        );

        // Set initial order condition
        setOrderCondition();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != imageCache) {
            // Drops every cached bitmap so none are held while the fragment is paused.
            imageCache.evictAll();
        }
    }

    /**
     * Lazy loading Asynctask for all photo (By month / By title).
     *
     */
    class LazyLoadAllPhotoTask extends ObjectListFragment<FoodPhoto>.LoadObjectTask {
        @Override
        protected List<Section<FoodPhoto>> doInBackground(Void... params) {
            final User u = SyncAppBase.getUser(getActivity());
            // This correction goes into the month column so photos are grouped by the corrected
            // diary date, not by their raw timestamp.
            final long diffInMilli = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(u);
            final AbstractDao<FoodPhoto> dao
                    = SyncAppBase.getInstance(getActivity()).getDao(FoodPhoto.class);
            // The preference defaults to false, which gives DESC; it only affects month order,
            // because title order always sorts ascending.
            final boolean isAsc
                    = SyncAppBase.getInstance(getActivity())
                        .getCurrentUser().getPropertyAsBoolean("calendar_sort_ascending", false);
            final String order = isAsc ? "ASC" : "DESC";

            final QueryBuilder builder = new QueryBuilder();

            final String monthFormat = getString(R.string.format_label_strftime_month);
            // Aliased as "date" so the grouping column has a fixed name whatever the strftime
            // format resource holds.
            final String dateColumn = FoodPhoto.createDateStringColumn(
                    monthFormat, diffInMilli) + " AS date";

            // The column order here lines up with the indices 0 and 1 passed to loadSections
            // below.
            builder.setColumns(new String[] {
                    "_id",
                    (true == mOrderByMonth) ? dateColumn : "title"
            });
            // Entries without a photo (text-only ones) are left out, as in LoadAllPhotoTask.
            builder.setWhere("hasPhoto = 1");
            // Month order sorts by taken time in the user's direction, while title order is fixed
            // to ascending.
            builder.setSortKey(
                    (true == mOrderByMonth) ? "takenAt " + order : "title ASC"
            );

            final List<? extends Section<FoodPhoto>> sections  = LazyLoadSection.loadSections(
                    dao, builder, 0, 1);

            int tmpCount = 0;
            // Adds up the section sizes; for example, sections of 3 and 5 photos give a total of
            // 8.
            for (final Section<?> s : sections) {
                tmpCount += s.getCount();
            }
            // Copied into a final local so the Runnable below can capture it.
            final int totalCount = tmpCount;
            // Set total count on main thread.
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // setTotalCount changes views, so it is posted to the main looper
                            // instead of being called from the background thread.
                            AllPhotoListActivity.this.setTotalCount(totalCount);
                        }
                    }
            );

            // Unchecked cast from the wildcard list that loadSections returns to the type the base
            // task expects.
            return (List<Section<FoodPhoto>>) sections;
        }
    }

    // Non-lazy-loading Asynctask...
    class LoadAllPhotoTask extends ObjectListFragment<FoodPhoto>.LoadObjectTask {

        @Override
        protected List<Section<FoodPhoto>> doInBackground(Void... params) {
            final AbstractDao<FoodPhoto> photoDao
                    = SyncAppBase.getInstance(getActivity()).getDao(FoodPhoto.class);
            final QueryBuilder qb = new QueryBuilder();
            qb.setWhere("hasPhoto = 1");
            // This variant always sorts newest first, whatever the user's sort preference says.
            qb.setSortKey("takenAt DESC");
            final Cursor cur = photoDao.query(qb);
            // The row count is read before the cursor is closed and becomes the total shown in the
            // bar.
            final int count = cur.getCount();

            final Categorizer<FoodPhoto> categorizer
                    = (true == mOrderByMonth)
                    ? new PhotoDateCategorizer(photoDao, "yyyy年MM月")
                    : new PhotoTitleCategorizer(photoDao);

            final Set<Section<FoodPhoto>> sections = Categorizer.getSectionSet(cur, categorizer);
            final List<Section<FoodPhoto>> sectionList = new ArrayList<Section<FoodPhoto>>();
            sectionList.addAll(sections);
            // Closed only after getSectionSet has consumed the rows.
            cur.close();

            // Sort the sections by title, descending.
            Collections.sort(sectionList, new Comparator<Section<FoodPhoto>>() {
                @Override
                public int compare(Section<FoodPhoto> lhs, Section<FoodPhoto> rhs) {
                    // Arguments are swapped to give descending order; for example, a title "b"
                    // sorts before "a".
                    return rhs.getTitle().compareTo(lhs.getTitle());
                }
            });

            // Set count on main thread.
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            AllPhotoListActivity.this.setTotalCount(count);
                        }
                    }
            );
            return sectionList;
        }
    }

    /**
     * Configure grid item view with the given photo.
     * {@inheritDoc}
     */
    @Override
    protected void configureItemView(View itemView, FoodPhoto imageObject) {
        // A missing view or photo leaves the cell as it is.
        if (null == itemView || null == imageObject) {
            return;
        }
        // All cells share the fragment's one thumbnail buffer and bitmap cache.
        ThumbnailItemView.setPhotoToView(itemView, imageObject, mThumbnailDataBuffer, imageCache);
        itemView.setOnClickListener(onItemViewClick);
        itemView.setTag(imageObject); // Needed to open detail view.
    }

    @Override
    protected int getHeaderLayout() {
        return R.layout.section_header_count;
    }

    @Override
    protected int getEmptyLayoutID() {
        return R.layout.no_photo_registered;
    }

    @Override
    protected void configureHeaderView(View headerView, int sectionIndex) {
        // Configure header label and count label with integers.
        final AbstractSectionAdapter<FoodPhoto> adapter = getAdapter();
        // Reads the section from the base class's adapter by index.
        final Section<FoodPhoto> section = adapter.getSection(sectionIndex);
        final int count = section.getCount();
        final TextView label = (TextView)headerView.findViewById(R.id.section_header_title);
        final TextView tv = (TextView)headerView.findViewById(R.id.section_header_count_value);

        // Get section title with placeholder for untitled section.
        String title = section.getTitle();
        // Null or empty titles, such as photos grouped by a blank title, are shown with the
        // untitled label instead.
        if (null == title || title.length() == 0) {
            title = getString(R.string.label_untitled);
        }

        label.setText(title);
        tv.setText(Integer.toString(count));
    }

    /**
     * Listener called when one of the items in the grid is clicked.
     * Open photo detail activity with the clicked photo.
     */
    private final View.OnClickListener onItemViewClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the photo that configureItemView stored in the tag; a view with no tag does
            // nothing.
            final FoodPhoto photo = (FoodPhoto) v.getTag();
            if (null != photo) {
                final Intent detail
                        = PhotoDetailActivity.openPhoto(getActivity(), photo);
                startActivity(detail);
            }
        }
    };

    /**
     * Listener called when order picker button is pressed.
     */
    private final RadioGroup.OnCheckedChangeListener onOrderChange
        = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            setOrderCondition();
        }
    };

    // Set the total count textview in the Navigation bar.
    private void setTotalCount(int count) {
        // Does nothing when the parent, its navigation bar or the count label is missing.
        final NavigationFragment f = getNavigationParent();
        if (null != f) {
            final NavigationBar nav = getNavigationParent().getNavigation();
            if (null != nav) {
                TextView tv = (TextView)nav.getView()
                        .findViewById(R.id.navigation_count_right_value);
                if (null != tv) {
                    tv.setText(Integer.toString(count));
                }
            }
        }
    }

    /**
     * Returns null when there is no navigation parent or bar; setOrderCondition then keeps the
     * current order.
     */
    private RadioGroup getOrderControl() {
        final NavigationFragment f = getNavigationParent();
        if (null != f) {
            final NavigationBar nav = getNavigationParent().getNavigation();
            if (null != nav) {
                return (RadioGroup)nav.getView().findViewById(R.id.navigation_segment_order);
            }
        }
        return null;
    }

    /**
     * Read the order picker and reload the list when the order has changed.
     */
    private void setOrderCondition() {
        final RadioGroup c = getOrderControl();
        if (null == c) {
            return;
        }

        // Determine new order.
        final boolean newOrder
                = (c.getCheckedRadioButtonId() == R.id.navigation_segment_order_month);

        // Order unchanged, nothing to do.
        if (newOrder == mOrderByMonth) {
            // The same choice leaves the list alone, which avoids a needless reload.
            return;
        }

        // Set internal flag and reload data.
        mOrderByMonth = newOrder;
        // The flag is set first because the load task reads mOrderByMonth to build its query.
        reload();
    }
}
