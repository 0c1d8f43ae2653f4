/*
 * Lists the months that have food entries as small calendar views, grouped into sections by year
 * and headed by calorie totals. onCreate fetches the user's diary date boundary correction, which
 * item views, the month click and the Today button all subtract from raw timestamps.
 * LoadMonthListTask fetches per-month tag summaries in the user's chosen direction and cuts them
 * into sections on the first four characters of each date string. MonthListAdapter draws each
 * month, showing either its total calories or its entry count according to a user property.
 * Tapping a month pushes MonthPhotoListActivity for that month, and Today pushes a photo summary
 * list for the current corrected day.
 */
package jp.co.belvedex.cal.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.adapters.SectionListAdapter;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.activities.SettingActivity.PhotoSummaryDisplayItem;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.views.CalendarMonthView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.food.ListPhotoSummary;
import jp.co.belvedex.data.food.SQLTagSummary;
import jp.co.belvedex.data.food.Summary.TagSummary;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.sqlite.AbstractDao;

public class CalendarMonthListActivity extends ObjectListFragment<TagSummary> {
    // Log-related constants definition
    private static final boolean ENABLE_LOG = false;    // For debug, make ENABLE_LOG true
    private static final boolean LOG = false;

    // Inner usage variables
    private long timeDiffInMilli = 0L;

    @Override
    protected int getLayoutID() {
        // Reuses the shared grid list layout for this list.
        return R.layout.fragment_object_grid_list;
    }

    @Override
    protected int getEmptyLayoutID() {
        return R.layout.no_photo_registered;
    }

    /**
     * One instance draws every row, so its formatter, calendar and buffer are shared across rows
     * and reset per use.
     */
    private class MonthListAdapter extends SectionListAdapter<TagSummary> {
        // It is very unlikely 2 or more thumbnails are processed in
        // calorie adapter concurrently, just create slightly larger
        // (640 * 512 * 2) array.
        private final byte[] thumbnailBuffer = new byte[640 * 512 * 2];
        /**
         * Formats with the default locale's digit grouping.
         */
        private final NumberFormat calorieFormat
                = NumberFormat.getNumberInstance();
        private final Calendar calendar
                = Calendar.getInstance(TimeZone.getDefault());
        private final LayoutInflater inflater
                = CalendarMonthListActivity.this.getActivity().getLayoutInflater();
        /**
         * Fixed when the adapter is built, so every row uses the same mode until a new adapter is
         * created.
         */
        private final PhotoSummaryDisplayItem dispItem;

        public MonthListAdapter() {
            final boolean showPhotoCount
                = SyncAppBase.getInstance(getActivity())
                    .getCurrentUser().getPropertyAsBoolean("show_photos_in_calendar_summary", false);
            // The property defaults to false, which gives the calorie total.
            this.dispItem = (true == showPhotoCount)
                ? PhotoSummaryDisplayItem.PHOTO_COUNT
                : PhotoSummaryDisplayItem.TOTAL_CALORIE;
        }

        @Override
        protected View getHeaderView(int sectionIndex, View convertView) {
            // Inflates only when there is no recycled view to reuse.
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.section_header_calorie, null);
            }
            final Section<TagSummary> section = getSection(sectionIndex);
            final TextView titleLabel = (TextView)convertView.findViewById(R.id.section_header_title);
            final TextView calorieLabel = (TextView)convertView.findViewById(R.id.section_header_calorie_value);
            if (null != titleLabel) {
                titleLabel.setText(section.getTitle());
            }
            if (null != calorieLabel) {
                // Sums the totals of every month in the section into a long; for example, 1200,
                // 800 and 1500 give 3500, shown as "3,500" where the locale groups with commas.
                long calorie = 0L;
                final int rowCount = section.getCount();
                for (int i = 0; i < rowCount; i++) {
                    final long entryCalorie = section.getObjectAt(i).getTotalCalorie();
                    calorie += entryCalorie;
                }
                calorieLabel.setText(calorieFormat.format(calorie));
            }
            return convertView;
        }

        @Override
        protected View getItemView(IndexPath indexPath, View convertView) {
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.month_list_item, null);
            }
            final TagSummary summary
                    = getSection(indexPath.section).getObjectAt(indexPath.row);
            final View monthView = convertView.findViewById(R.id.month_list_item_calendar);
            if (null != monthView) {
                final Set<Date> dateSet = summary.getDateSet();
                // Any date from the set is used to point the shared calendar at that month.
                final Date rawDate = dateSet.iterator().next();
                // Moves the raw time back by the correction; a 4-hour correction turns 02:00 into
                // 22:00 of the previous date.
                final Date date = new Date(rawDate.getTime() - timeDiffInMilli);
                calendar.setTime(date);

                CalendarMonthView.configureCalendarMonthView(
                        monthView, calendar, dateSet, timeDiffInMilli);

                // Store date object as View tag.
                // This should be updated in every getView() call
                // because month view is recycled.
                convertView.setOnClickListener(onMonthClick);
                // The raw date is stored, not the corrected one, because onMonthClick subtracts
                // the correction itself; storing the corrected date would shift it twice.
                convertView.setTag(rawDate);
            }
            // Food tags are filled in even when the row has no calendar view.
            CalendarMonthView.setFoodTagsInSummary(
                    convertView, summary, thumbnailBuffer
            );
            final TextView calorieLabel
                    = (TextView)convertView.findViewById(R.id.month_list_item_total_value);
            if (null != calorieLabel) {
                // In count mode the unit label is also changed to the entry-count label; since
                // every row uses the same mode, recycled rows never need the unit label changed
                // back.
                if (dispItem == PhotoSummaryDisplayItem.TOTAL_CALORIE) {
                    calorieLabel.setText(calorieFormat.format(summary.getTotalCalorie()));
                } else {
                    ((TextView)convertView.findViewById(R.id.month_list_item_total_unit))
                        .setText(R.string.label_entry_count);
                    calorieLabel.setText(Integer.toString(summary.getPhotoCount()));
                }
            }
            return convertView;
        }
    }

    @Override
    protected AbstractSectionAdapter<TagSummary> createAdapter() {
        return new MonthListAdapter();
    }

    @Override
    protected ObjectListFragment<TagSummary>.LoadObjectTask createLoadTask() {
        return new LoadMonthListTask();
    }

    private class LoadMonthListTask extends ObjectListFragment<TagSummary>.LoadObjectTask {
        @Override
        protected List<Section<TagSummary>> doInBackground(Void... arg0) {
            final AbstractDao<FoodTag> dao
                = SyncAppBase.getInstance(getActivity()).getDao(FoodTag.class);

            final boolean isAsc
                    = SyncAppBase.getInstance(getActivity())
                        .getCurrentUser().getPropertyAsBoolean("calendar_sort_ascending", false);

            // Summaries come one per month, in the direction set by the user's ascending
            // preference.
            final List<SQLTagSummary> summaryList
                = SQLTagSummary.getAllSummaries(dao, null, null, 4, Calendar.MONTH, isAsc);

            final List<Section<TagSummary>> sectionList = new ArrayList<Section<TagSummary>>();

            String currentKey = "";
            List<TagSummary> currentList = null;
            for (SQLTagSummary summary : summaryList) {
                // The first four characters of the date string are the section key; for example,
                // keys X, X, Y give sections X with 2 months and Y with 1.
                final String key = summary.getDateString().substring(0, 4);
                // A matching key only extends the open section; months are grouped only when they
                // are consecutive in summaryList.
                if (true == key.equals(currentKey)) {
                    currentList.add(summary);
                    continue;
                }

                // Register current (= previous) section.
                if (null != currentList) {
                    // A new key closes the previous section first; on the first pass currentList
                    // is still null, so nothing is added.
                    sectionList.add(new ListSection<TagSummary>(currentList, currentKey));
                }

                // Dump current item.
                currentList = new ArrayList<TagSummary>();
                currentList.add(summary);
                currentKey = key;
            }
            // Check if last section is not empty.
            if (null != currentList && currentList.size() > 0) {
                // Flushes the last open section; with no summaries currentList stays null and an
                // empty list is returned.
                sectionList.add(new ListSection<TagSummary>(currentList, currentKey));
            }
            return sectionList;
        }
    }

    /**
     * Listener called when one month view is clicked.
     * Open entries of the clicked month.
     */
    private final View.OnClickListener onMonthClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Need to store date object on setting.
            final Date rawDate = (Date)v.getTag();
            // Rows drawn without a calendar view have no date tag, so tapping them does nothing.
            if (null != rawDate) {
                // Return provided date.
                final Date date = new Date(rawDate.getTime() - timeDiffInMilli);

                // Replace the current subFragment on Calendar with MonthPhotoListActivity.
                final Bundle args = new Bundle();
                // The corrected month time is passed as milliseconds under "target_month".
                args.putLong("target_month", date.getTime());
                // Pushed through the navigation parent with the tag "tag", replacing the current
                // screen inside the calendar.
                getNavigationParent().pushFragment(MonthPhotoListActivity.class, "tag", args);
            }
        }
    };

    /**
     * On the listener called, set entries of today to this screen.
     */
    private final View.OnClickListener onTodayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AbstractDao<FoodPhoto> dao
                = SyncAppBase.getInstance(getActivity()).getDao(FoodPhoto.class);
            // Subtracting the correction counts a time before the boundary as part of the previous
            // day.
            final Date date = new Date(new Date().getTime() - timeDiffInMilli);
            final String title
                = new SimpleDateFormat
                        (getString(R.string.format_label_foods_of_day), Locale.getDefault())
                        .format(date);
            final ListPhotoSummary summary
                = ListPhotoSummary.getPhotoSummary(dao, date, Calendar.DAY_OF_MONTH, true, true, true);

            // Collects the row id of every photo in today's summary; an empty day gives an empty
            // array.
            final long[] photoIDs = new long[summary.getPhotoCount()];
            for (int i = 0; i < photoIDs.length; i++) {
                photoIDs[i] = summary.getPhoto(i).getRowID();
            }

            final Bundle args = new Bundle();
            args.putLongArray("photo_ids", photoIDs);
            args.putString("title", title);
            // Unlike onMonthClick, this pushes through the fragment's own pushFragment.
            pushFragment(PhotoSummaryListFragment.class, "toToday", args);
        }
    };

    /**
     * Configuration callback called from base class related to navigation bar.
     * @param navigation the navigation attached to this fragment.
     */
    @Override
    protected void onAttachedToNavigation(NavigationBar navigation) {
        // Set screen title.
        navigation.getTitleView().setText(R.string.label_foodlog);
        // Add "Today" button
        navigation.setRightButtonTitle(R.string.label_today,
                NavigationBar.NavigationButtonStyle.CLEAR, onTodayClick);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Get time info diff ... from date from 0:00 am.
        final User u = SyncAppBase.getUser(getActivity());
        // Assigned only here, so a boundary change made while this fragment exists is not picked
        // up until it is created again.
        timeDiffInMilli = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(u);
    }
}
