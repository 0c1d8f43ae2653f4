/*
 * Abstract list fragment that shows Menu objects and opens their detail screen when a row is
 * tapped. onCreateView attaches a click listener to the list the base class builds. The nested
 * adapters inflate each row, fill it through MenuItemView with a bitmap cache they own, and tag
 * the row with its Menu. The listener reads that tag back and hands the Menu to onMenuSelected,
 * which subclasses may override. One adapter draws sections without headers; the other adds a
 * title header for each section.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.NoHeaderSectionListAdapter;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.adapters.SectionListAdapter;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.MenuItemView;
import jp.co.belvedex.data.menu.Menu;

public abstract class MenuListFragment extends ObjectListFragment<Menu> {
	/**
	 * Left empty, so nothing is added to the navigation area.
	 */
	@Override
	protected void setupNavigation(final RelativeLayout navigationRoot) {
	}
	
	@Override
	protected int getLayoutID() {
		return R.layout.fragment_object_list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		// The base class builds the root and list views here, so the list can only be fetched and
		// wired after this call.
		super.onCreateView(inflater, root, savedInstanceState);
		final ListView listView = getListView();
		listView.setOnItemClickListener(getOnMenuClickListener());
		return getRootView();
	}

	/**
	 * Subclasses may override this to replace the default of opening the menu detail screen.
	 */
	protected OnItemClickListener getOnMenuClickListener() {
		return mOnMenuClick;
	}

	protected void onMenuSelected(final Menu menu) {
		// Starts MenuDetailActivity with the intent its openMenuDetail helper builds from the
		// hosting activity and this menu.
		final Intent intent = MenuDetailActivity.openMenuDetail(getActivity(), menu);
		startActivity(intent);
	}
	
	private final OnItemClickListener mOnMenuClick = new OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// The adapters tag each item row with its Menu; a row without such a tag, such as a
			// section header built here, is ignored.
			Object tag = view.getTag();
			if(tag instanceof Menu) {
				onMenuSelected((Menu)tag);
			}
		}
	};

	/**
	 * Adapter for sections drawn without header rows; its bitmap cache is passed to MenuItemView
	 * on every row bind.
	 */
	protected static class NoHeaderMenuAdapter extends NoHeaderSectionListAdapter<Menu> {
		private static final int DEFAULT_CACHE_SIZE = 100;
		
		private final LayoutInflater inflater;
		private final LruCache<Menu, Bitmap> imageCache;
		
		public NoHeaderMenuAdapter(Context context, int cacheCount) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A zero or negative count falls back to 100, so passing 0 allows up to 100 bitmaps;
			// LruCache counts entries here because no size function is given.
			cacheCount = cacheCount>0 ? cacheCount : DEFAULT_CACHE_SIZE;
			imageCache = new LruCache<Menu, Bitmap>(cacheCount);
		}
		
		@Override
		protected View getItemView(final IndexPath indexPath, View convertView) {
			if(convertView==null) {
				// Rows are inflated without a parent, and only when no recycled view is offered;
				// recycled views are refilled below.
				convertView = inflater.inflate(R.layout.menu_list_item, null);
			}
			
			Section<Menu> foods = getSection(indexPath.section);
			final Menu menu = foods.getObjectAt(indexPath.row);
			configureItemView(convertView, menu, imageCache);
			// mOnMenuClick reads this tag to find the tapped Menu, so it is reset on every bind of
			// a recycled view.
			convertView.setTag(menu);
			return convertView;
		}
		
		/**
		 * Hook for subclasses to fill a row differently; the default delegates to MenuItemView
		 * with this adapter's cache.
		 */
		protected void configureItemView(final View itemView, final Menu menu, final LruCache<Menu, Bitmap> imageCache) {
			MenuItemView.setMenuToView(itemView, menu, imageCache);
		}

		/**
		 * Drops every cached bitmap; the adapter never calls this itself.
		 */
		public void clearCache() {
			imageCache.evictAll();
		}
		
	}

	/**
	 * Same row handling and cache rules as NoHeaderMenuAdapter, plus one header row per section
	 * showing the section title.
	 */
	protected static class SimpleHeaderMenuAdapter extends SectionListAdapter<Menu> {
		private static final int DEFAULT_CACHE_SIZE = 100;
		
		private final LayoutInflater inflater;
		private final LruCache<Menu, Bitmap> imageCache;
		
		public SimpleHeaderMenuAdapter(final Context context, int cacheCount) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			cacheCount = cacheCount>0 ? cacheCount : DEFAULT_CACHE_SIZE;
			imageCache = new LruCache<Menu, Bitmap>(cacheCount);
		}
		
		@Override
		protected View getItemView(final IndexPath indexPath, View convertView) {
			if(convertView==null) {
				convertView = inflater.inflate(R.layout.menu_list_item, null);
			}
			
			Section<Menu> foods = getSection(indexPath.section);
			final Menu menu = foods.getObjectAt(indexPath.row);
			configureItemView(convertView, menu, imageCache);
			convertView.setTag(menu);
			return convertView;
		}
		
		protected void configureItemView(final View itemView, final Menu menu, final LruCache<Menu, Bitmap> imageCache) {
			MenuItemView.setMenuToView(itemView, menu, imageCache);
		}

		public void clearCache() {
			imageCache.evictAll();
		}
		
		@Override
		protected View getHeaderView(final int sectionIndex, View convertView) {
			if(convertView==null) {
				convertView = inflater.inflate(R.layout.section_header_simple, null);
			}
			Section<Menu> section = getSection(sectionIndex);
			// A null section leaves the title untouched, so a recycled header keeps whatever text
			// it showed before.
			if(section!=null) {
				TextView titleView = (TextView)convertView.findViewById(R.id.section_header_title); 
				titleView.setText(section.getTitle());
			}
			return convertView;
		}
		
	}

}
