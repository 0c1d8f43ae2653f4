/*
 * Fragment that shows one calendar month of food photos as a grid of day sections, with the month
 * in the navigation title and a daily calorie average beside it. onAttach fixes the month range
 * from the arguments or the current date. The load task's doInBackground queries per-day summaries
 * within that range and posts the average to the main thread. Headers show the day's date and
 * calorie total and open that day's photo list; item views show thumbnails and open the photo
 * detail. All item views share one thumbnail cache, which is emptied on every pause.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.ObjectGridListFragment;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.ThumbnailItemView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.SQLPhotoSummary;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.sqlite.AbstractDao;

public class MonthPhotoListActivity extends ObjectGridListFragment<FoodPhoto> {
	/**
	 * Optional argument holding a time in milliseconds anywhere inside the month to show; without
	 * it the current month is used.
	 */
	public static final String ARGUMENT_LONG_KEY_TARGETMONTH = "target_month";
	
	private static final boolean LOG = false;
	private static final boolean ENABLE_LOG = false;
	
	private static final int DEFAULT_CACHE_COUNT = 40;

	/**
	 * Start of the target month in local time and start of the following month, in epoch
	 * milliseconds; both stay 0 until onAttach runs.
	 */
	private long mStartTime = 0;
	private long mEndTime = 0;
	
	/**
	 * Holds up to 40 thumbnails, counted by entry because no size function is given.
	 */
	private final LruCache<FoodPhoto, Bitmap> imageCache = new LruCache<FoodPhoto, Bitmap>(DEFAULT_CACHE_COUNT); 

	/**
	 * One reusable buffer handed to ThumbnailItemView on every item bind.
	 */
	private final byte[] mThumbnailDataBuffer = new byte[131072];
	
	private DateFormat mFormat = null;
	/**
	 * Correction from FoodPhoto for the current user, subtracted from a photo's taken-at time
	 * before its day is formatted.
	 */
	private long timeDiffInMilli = 0;
	private final NumberFormat mCalorieFormat = NumberFormat.getNumberInstance();
	private TextView mCalorieView = null;
	
	public MonthPhotoListActivity() {
		super();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releasing the bitmaps on pause means the cache starts empty when the grid is bound
		// again.
		if(imageCache!=null) imageCache.evictAll();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Sets mStartTime and mEndTime, which onAttachedToNavigation reads for the title and the
		// load task reads for its query.
		setTargetWithArguments();
		mFormat =  new SimpleDateFormat(activity.getString(R.string.format_label_localized_day), Locale.getDefault());
		mFormat.setTimeZone(TimeZone.getDefault());
		
		User user = SyncAppBase.getUser(getActivity());
		timeDiffInMilli = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(user);
	}

	@Override
	protected void onAttachedToNavigation(NavigationBar navigation) {
		navigation.addCustomView(R.layout.navigation_custom_month_photo);
		DateFormat fmt = new SimpleDateFormat(getString(R.string.format_label_localized_year_month), Locale.getDefault());
		// The midpoint lies mid-month, around the 16th for a March range, so the formatted year
		// and month are the target's rather than a boundary instant's.
		Date midDate = new Date((mStartTime + mEndTime)/2);
		navigation.getTitleView().setText(fmt.format(midDate));
		// Kept so the load task can show the daily average once known; it stays null until this
		// runs.
		mCalorieView = (TextView) navigation.getView().findViewById(R.id.navigation_calorie_right_value);
	}

	private void setTargetWithArguments() {
		final Bundle args = getArguments();
		if(args!=null && args.containsKey(ARGUMENT_LONG_KEY_TARGETMONTH)) {
			// containsKey is checked first because getLong returns 0 for a missing key, which
			// would pick the month at the 1970 epoch.
			Long time = args.getLong(ARGUMENT_LONG_KEY_TARGETMONTH);
			setTargetMonth(new Date(time));
		} else {
			setTargetToCurrentMonth();
		}
	}
	
	private void setTargetToCurrentMonth() {
		setTargetMonth(null);
	}

	private void setTargetMonth(final Date targetMonth) {
		final TimeZone timeZone = TimeZone.getDefault();
		final Calendar cal = Calendar.getInstance(timeZone);
		// a null target keeps the current time
		if(targetMonth!=null) cal.setTime(targetMonth);
		// Resetting millisecond up to day-of-month to their minimums moves the time to its month's
		// first instant: 14 March 14:30 becomes 1 March 00:00:00.000 local, and adding one month
		// then gives 1 April 00:00 as mEndTime.
		int[] fields = new int[]{
				Calendar.MILLISECOND,
				Calendar.SECOND,
				Calendar.MINUTE,
				Calendar.HOUR_OF_DAY,
				Calendar.DAY_OF_MONTH 
		};
		for(int field : fields) {
			int min = cal.getActualMinimum(field);
			cal.set(field, min);
		}
		mStartTime = cal.getTimeInMillis();
		cal.add(Calendar.MONTH, 1);
		mEndTime = cal.getTimeInMillis();
	}

	@Override
	protected void configureHeaderView(final View headerView, final int sectionIndex) {
		TextView calorieView = (TextView)headerView.findViewById(R.id.section_header_calorie_value);
		TextView titleView = (TextView)headerView.findViewById(R.id.section_header_title);
		// Sections come from LoadMonthPhotoTask, so each is an SQLPhotoSummary carrying its day's
		// calorie total.
		SQLPhotoSummary summary = (SQLPhotoSummary)getAdapter().getSection(sectionIndex);
		if(calorieView!=null && summary!=null) {
			final long totalCalorie = summary.getTotalCalorie();
			calorieView.setText(mCalorieFormat.format(totalCalorie));
		}
		
		// The boxed index in the tag lets onHeaderClick find the section; it is set on each bind
		// because header views may be recycled.
		Integer sectionIndexObject = sectionIndex;
		headerView.setTag(sectionIndexObject);
		headerView.setOnClickListener(onHeaderClick);
		// The title date comes from the section's first photo, shifted back by the correction; an
		// empty section gets a null title.
		Date date = summary.getCount()>0 ? summary.getObjectAt(0).getTakenAt() : null;
		Date fixedDate = date!=null ? new Date(date.getTime()-timeDiffInMilli) : null;
		titleView.setText(fixedDate!=null ? mFormat.format(fixedDate) : null);
	}

	private final OnClickListener onHeaderClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final Integer sectionIndex = (Integer)v.getTag();
			if(sectionIndex!=null) {
				Section<FoodPhoto> section = getAdapter().getSection(sectionIndex);
				// Row IDs are collected in section order and passed as "photo_ids", with a
				// "title", to PhotoSummaryListFragment pushed on the navigation parent.
				int count = section.getCount();
				final long[] ids = new long[count];
				for(int rowIndex=0; rowIndex<count; rowIndex++) {
					ids[rowIndex] = section.getObjectAt(rowIndex).getRowID();
				}
				final Bundle arguments = new Bundle();
				final DateFormat fmt = new SimpleDateFormat(getString(R.string.format_label_foods_of_day), Locale.getDefault());
				fmt.setTimeZone(TimeZone.getDefault());
				// The day is taken from the first photo and shifted by the same correction as the
				// header title. An empty section gets no title, as its header has none.
				final Date date = count>0 ? new Date(section.getObjectAt(0).getTakenAt().getTime() - timeDiffInMilli) : null;
				arguments.putString("title", date!=null ? fmt.format(date) : null);
				arguments.putLongArray("photo_ids", ids);
				getNavigationParent().pushFragment(PhotoSummaryListFragment.class, "to day photo list", arguments);
			}
		}
	};
	
	@Override
	protected void configureItemView(final View itemView, final FoodPhoto imageObject) {
		// A null view or photo is skipped, leaving the view as it was.
		if(itemView==null || imageObject==null) return;
		ThumbnailItemView.setPhotoToView(itemView, imageObject, mThumbnailDataBuffer, imageCache);
		// onItemViewClick reads this tag to open the photo, so it is reset on each bind.
		itemView.setTag(imageObject);
		itemView.setOnClickListener(onItemViewClick);
	}
	
	private final OnClickListener onItemViewClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			final FoodPhoto p = (FoodPhoto)v.getTag();
			if(p!=null) {
				Intent intent = PhotoDetailActivity.openPhoto(getActivity(), p);
				startActivity(intent);
			}
		}
	};
	
	@Override
	protected ObjectListFragment<FoodPhoto>.LoadObjectTask createLoadTask() {
		return new LoadMonthPhotoTask();
	}
	
	protected class LoadMonthPhotoTask extends ObjectListFragment<FoodPhoto>.LoadObjectTask {
		private final NumberFormat calorieFormat = NumberFormat.getNumberInstance();
		
		protected LoadMonthPhotoTask() {
			super();
		}

		@Override
		protected List<Section<FoodPhoto>> doInBackground(Void... params) {
			AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(getActivity()).getDao(FoodPhoto.class);
			final User user = SyncAppBase.getInstance(getActivity()).getCurrentUser();
			// isAsc is false when the user has no "calendar_sort_ascending" property.
			final boolean isAsc = user.getPropertyAsBoolean("calendar_sort_ascending", false);
			// Summaries are requested grouped by day of month between the range bounds.
			final List<SQLPhotoSummary> sqlSummaries = SQLPhotoSummary.getAllSummaries(dao, new Date(mStartTime), new Date(mEndTime), Calendar.DAY_OF_MONTH, isAsc);
			final List<Section<FoodPhoto>> summaries = new ArrayList<Section<FoodPhoto>>();
			summaries.addAll(sqlSummaries);
			
			long calorie = 0;
			int count = sqlSummaries.size();
			for(SQLPhotoSummary sqlSummary : sqlSummaries) {
				calorie += sqlSummary.getTotalCalorie();
			}
			// The average is taken over the returned day summaries with integer division: totals
			// of 1800, 2000 and 2200 give 6000/3 = 2000; with no summaries it is 0, avoiding
			// division by zero.
			final long average = count>0 ? calorie/count : 0;
			// The text is posted to the main looper so the view is changed on the UI thread; it is
			// skipped while the calorie view is still null.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
			    @Override
			    public void run() {
					if(mCalorieView!=null) mCalorieView.setText(calorieFormat.format(average));
			    }
			});
			
			return summaries;
		}
	}
	
	
	
}
