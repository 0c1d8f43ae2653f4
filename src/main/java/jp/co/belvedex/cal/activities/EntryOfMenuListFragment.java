/*
 * Shows the calorie entries of one menu as a single thumbnail grid with no section headers.
 * onCreate resolves the menu from the menu_id argument. LoadAllTagTask copies the menu's entries
 * into one untitled section and throws if no menu was resolved. Cells draw through a bitmap cache
 * that is cleared on pause, and only entries that have a photo open the photo detail screen when
 * tapped.
 */
package jp.co.belvedex.cal.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectGridListFragment;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.ThumbnailItemView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.sqlite.AbstractDao;

public class EntryOfMenuListFragment extends ObjectGridListFragment<FoodTag> {
    /**
     * Argument key whose value is read as a long row id.
     */
    public static final String ARGS_LONG_KEY_MENUID = "menu_id";

    private static final int IMAGE_CACHE_COUNT = 100;
    /**
     * With the default sizeOf, this holds at most 100 thumbnails.
     */
    private LruCache<FoodTag, Bitmap> mImageCache = new LruCache<FoodTag, Bitmap>(IMAGE_CACHE_COUNT);
    private Menu mMenu = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadArguments();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (null != mImageCache) {
            // Empties the cache so no thumbnails are held while paused.
            mImageCache.evictAll();
        }
    }

    private void loadArguments() {
        final Bundle args = getArguments();
        if (null != args) {
            // A boxed Long tells a missing key apart from any real id; without the key, mMenu
            // stays null and the load task throws.
            Long menuId = null;
            if (args.containsKey(ARGS_LONG_KEY_MENUID)) {
                menuId = args.getLong(ARGS_LONG_KEY_MENUID);
            }

            if (null != menuId) {
                final AbstractDao<Menu> menuDao
                        = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);
                mMenu = menuDao.getObjectWithRowID(menuId);
            }
        }
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_object_grid_list_nonav;
    }

    @Override
    protected boolean showHeaderView() {
        return false;
    }

    private class LoadAllTagTask extends ObjectListFragment<FoodTag>.LoadObjectTask {
        @Override
        protected List<Section<FoodTag>> doInBackground(Void... params) {
            // Read once into a local so the whole load uses the same menu.
            final Menu targetMenu = mMenu;

            if (null == targetMenu) {
                throw new RuntimeException("null reference for target menu is not acceptable.");
            }

            final List<Section<FoodTag>> sections = new ArrayList<Section<FoodTag>>();
            final List<FoodTag> tags = new ArrayList<FoodTag>();

            final Set<FoodTag> entries = targetMenu.getCalorieEntries();
            // A null or empty entry set still gives one section, which is empty.
            if (null != entries && entries.size() > 0) {
                tags.addAll(entries);
            }
            // The empty title is never shown, because showHeaderView returns false.
            sections.add(new ListSection<FoodTag>(tags, ""));
            return sections;
        }
    }

    @Override
    protected ObjectListFragment<FoodTag>.LoadObjectTask createLoadTask() {
        return new LoadAllTagTask();
    }

    @Override
    protected void configureHeaderView(View headerView, int sectionIndex) {
        // Display nothing.
    }

    @Override
    protected void configureItemView(View itemView, FoodTag imageObject) {
        if (null == imageObject || null == itemView) {
            return;
        }
        ThumbnailItemView.setTagToView(getActivity(), itemView, imageObject, mImageCache);
        final FoodPhoto photo = imageObject.getPhoto();
        // Only entries that have a photo get the tag and the click listener that opens its detail
        // view. A reused cell of an entry without a photo loses the previous entry's tag.
        if (null != photo) {
            itemView.setTag(photo);
            itemView.setOnClickListener(onThumbnailClick);
        } else {
            itemView.setTag(null);
        }
    }

    /**
     * Listener called when one thumbnail is clicked.
     * Open photo detail activity with the clicked photo.
     */
    private final View.OnClickListener onThumbnailClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Recycled cells without a photo may still have this listener but have a null tag, so
            // tapping them does nothing.
            final FoodPhoto photo = (FoodPhoto)v.getTag();
            if (null != photo) {
                final Intent detailIntent
                        = PhotoDetailActivity.openPhoto(getActivity(), photo);
                startActivity(detailIntent);
            }
        }
    };
}
