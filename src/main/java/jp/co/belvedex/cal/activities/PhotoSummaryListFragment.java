/*
 * Shows FoodPhoto records given as row ids in the fragment arguments, with each photo as a section
 * header and its calorie entries as that section's rows. LoadPhotoTask reads the photos off the
 * main thread, skips locally deleted ones, and adds each photo and its section together, so header
 * i and section i describe the same photo. It also totals the calories and posts the sum to a
 * navigation view on the main thread. Tapping a photo opens its detail screen, and tapping an
 * entry opens its menu detail.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.adapters.SectionListAdapter;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.CalorieEntryItemView;
import jp.co.belvedex.cal.views.PhotoItemView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.sqlite.AbstractDao;

/**
 * 同じ日付の写真一覧
 */
public class PhotoSummaryListFragment extends ObjectListFragment<FoodTag> {

	/**
	 * Entry count for imageCache. The cache is not subclassed, so LruCache counts each bitmap as
	 * one and keeps up to 100.
	 */
	private static final int DEFAULT_CACHE_COUNT = 100;

	/** 写真IDの配列 */
	public static final String ARGUMENT_LONGARRAY_KEY_PHOTOIDS = "photo_ids";
	public static final String ARGUMENT_STRING_KEY_TITLE = "title";

	/**
	 * 写真ごとの画像キャッシュ
	 */
	private final LruCache<FoodPhoto, Bitmap> imageCache = new LruCache<FoodPhoto, Bitmap>(
			DEFAULT_CACHE_COUNT);
	/**
	 * Filled by LoadPhotoTask alongside its sections and null before the first load. getHeaderView
	 * reads it by section index.
	 */
	private List<FoodPhoto> photoList = null;

	private final View.OnClickListener onPhotoClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final FoodPhoto photo = (FoodPhoto) v.getTag();
			if (photo != null) {
				Intent intent = PhotoDetailActivity.openPhoto(getActivity(),
						photo);
				startActivity(intent);
			}
		}
	};

	/**
	 * Itemをクリックしたときの処理を書いています。
	 */
	private final View.OnClickListener onEntryItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Object obj = v.getTag();
			if (obj instanceof FoodTag) {
				final Menu m = ((FoodTag) obj).getMenu();
				if (m != null) {
					// メニュー詳細画面を開きます。
					openMenuDetail(m);
				}
			}
		}
	};

	/**
	 * NavigationBarにカスタムビューとタイトルを設定する
	 *
	 * @param navigation
	 *            NavigationBar
	 */
	@Override
	public void onAttachedToNavigation(final NavigationBar navigation) {
		navigation.addCustomView(R.layout.navigation_custom_photo_list);

		final Bundle arguments = getArguments();
		// The title is set only when the arguments carry one. Otherwise the navigation bar keeps
		// its existing title.
		if (arguments != null && arguments.containsKey(ARGUMENT_STRING_KEY_TITLE)) {
			navigation.setTitle(arguments.getString(ARGUMENT_STRING_KEY_TITLE));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (imageCache != null) {
			// All cached bitmaps are dropped whenever the fragment pauses, not only when it
			// finishes.
			imageCache.evictAll();
		}
	}

	@Override
	protected int getEmptyLayoutID() {
		return R.layout.no_photo_registered;
	}

	@Override
	protected AbstractSectionAdapter<FoodTag> createAdapter() {
		return new PhotoItemAdapter(getActivity());
	}

	@Override
	protected LoadObjectTask createLoadTask() {
		return new LoadPhotoTask();
	}

	private class PhotoItemAdapter extends SectionListAdapter<FoodTag> {

		private final LayoutInflater inflater;
		private final DateFormat dateFormat;
		private final NumberFormat calorieFormat = NumberFormat
				.getNumberInstance();

		public PhotoItemAdapter(final Activity activity) {
			this.inflater = activity.getLayoutInflater();
			// The month/day/time pattern comes from a string resource, so each locale can use its
			// own order. Times are shown in the device time zone.
			this.dateFormat = new SimpleDateFormat(
					activity.getString(R.string.format_label_localized_month_date_time),
					Locale.getDefault());
			this.dateFormat.setTimeZone(TimeZone.getDefault());
		}

		/**
		 * 写真のセクションViewを作成します。
		 *
		 * @param section
		 *            セクション番号
		 * @param convertView
		 *            再利用可能なView
		 * @return 写真のセクションView
		 */
		@Override
		protected View getHeaderView(final int section, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.photo_item, null);
			}

			// The section number indexes photoList directly. This holds because LoadPhotoTask adds
			// a photo and its section in the same step.
			FoodPhoto p = photoList.get(section);
			PhotoItemView.setFoodPhotoToItemView(getActivity(), convertView, p,
					imageCache, dateFormat, calorieFormat);

			// The tag carries the photo for onPhotoClick, which ignores views without one.
			convertView.setTag(p);
			convertView.setOnClickListener(onPhotoClick);

			return convertView;
		}

		@Override
		protected View getItemView(final IndexPath indexPath, View convertView) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.entry_item, null);
			}

			FoodTag tag = getSection(indexPath.section).getObjectAt(
					indexPath.row);
			CalorieEntryItemView.configureView(tag, convertView);
			convertView.setTag(tag);
			convertView.setOnClickListener(onEntryItemClick);

			return convertView;
		}
	}

	private class LoadPhotoTask extends LoadObjectTask {

		private final NumberFormat calorieFormat = NumberFormat
				.getNumberInstance();

		private LoadPhotoTask() {
			super();
		}

		@Override
		protected List<Section<FoodTag>> doInBackground(Void... voids) {
			AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(getActivity())
					.getDao(FoodPhoto.class);

			final Bundle argument = getArguments();
			// Expects the photo id array in the arguments under ARGUMENT_LONGARRAY_KEY_PHOTOIDS.
			final long[] photoIds = argument
					.getLongArray(ARGUMENT_LONGARRAY_KEY_PHOTOIDS);

			List<FoodPhoto> photoList = new ArrayList<FoodPhoto>();
			List<Section<FoodTag>> sections = new ArrayList<Section<FoodTag>>();
			int calorie = 0;
			for (long id : photoIds) {
				FoodPhoto rowObject = dao.getObjectWithRowID(id);
				// Deleted photos are left out of both lists and the total, so the lists stay the
				// same length. Example: ids {5, 7, 9} with 7 deleted give two sections, and the
				// total is photo 5's calories plus photo 9's.
				if (!rowObject.deletedLocally()) {
					calorie += rowObject.getTotalCalorie();
					photoList.add(rowObject);
					List<FoodTag> entries = new ArrayList<FoodTag>(
							rowObject.getCalorieEntries());
					Section<FoodTag> section = new ListSection<FoodTag>(
							entries, "");
					sections.add(section);
				}
			}

			// 合計カロリーを表示
			final TextView v = (TextView) getActivity().findViewById(
					R.id.navigation_calorie_right_value);
			final int calValue = calorie;
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					v.setText(calorieFormat.format(calValue));
				}
			});

			// Assigned on the background thread before the sections are returned, replacing any
			// list from an earlier load.
			PhotoSummaryListFragment.this.photoList = photoList;

			return sections;
		}
	}

	private void openMenuDetail(final Menu m) {
		final Intent intent = MenuDetailActivity.openMenuDetail(getActivity(),
				m);
		startActivity(intent);
	}
}
