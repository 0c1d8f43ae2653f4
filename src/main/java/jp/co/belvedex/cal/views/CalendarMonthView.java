/*
 * Fills a month calendar layout: the year and month labels and a grid of day cells.
 * configureCalendarMonthView sets the labels through two shared static formats. It then calls
 * setCalendarTable, which moves the caller's Calendar to the first midnight of the month and of
 * the next month. From that range it hides cells outside the month, disables every cell and
 * re-enables the cells of dates found in dateSet, then restores the Calendar's time.
 * setFoodTagsInSummary separately fills the tiles of a FibonacciLayout from a tag summary, with
 * text sizes shrinking by position.
 */
package jp.co.belvedex.cal.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.food.Summary;
import jp.co.belvedex.data.menu.Menu;

/**
 * カレンダーの月画面を構成するレイアウトファイルをコントロールするためのユーティリティクラスです。
 */
public final class CalendarMonthView {
	/**
	 * These formats are shared by every call. setYear and setMonth reset the time zone before
	 * formatting, and both run only inside the class-synchronized entry point.
	 */
	private static final DateFormat yearFormat = new SimpleDateFormat("yyyy", Locale.US);
	private static final DateFormat monthFormat = new SimpleDateFormat("MM", Locale.US);
	
	private CalendarMonthView() {}
	
	/**
	 * カレンダーの月画面に年月日をセットし、月に含まれる日付のうちデータが存在するものだけ
	 * 閲覧できるようにします。
	 * @param monthView カレンダーの月画面レイアウトファイルで定義されたViewグループ
	 * @param targetMonth このViewに設定する対象の月を表すカレンダーオブジェクト
	 * @param dateSet 閲覧可能とする日を指定するセット
	 * @param timeDiffInMilli このViewに設定する対象の月とセットの中に含まれる日付とのタイムゾーンの時差ミリ秒。
	 */
	public static synchronized void configureCalendarMonthView(View monthView, Calendar targetMonth, Set<Date> dateSet, long timeDiffInMilli) {
		if (monthView == null || targetMonth == null || dateSet == null) throw new IllegalArgumentException();
		final Date targetDate = targetMonth.getTime();
		final TimeZone targetTimeZone = targetMonth.getTimeZone();
		setYear(monthView, targetDate, targetTimeZone);
		setMonth(monthView, targetDate, targetTimeZone);
		setCalendarTable(monthView, targetMonth, dateSet, timeDiffInMilli);
	}
	
	private static void setYear(View monthView, Date targetDate, TimeZone targetTimeZone) {
		yearFormat.setTimeZone(targetTimeZone);
		final TextView yearLabel = (TextView)monthView.findViewById(R.id.calendar_month_date_year);
		if (yearLabel != null) {
			final String year = yearFormat.format(targetDate);
			yearLabel.setText(year);
		}
	}
	private static void setMonth(View monthView, Date targetDate, TimeZone targetTimeZone) {
		monthFormat.setTimeZone(targetTimeZone);
		final TextView monthLabel = (TextView)monthView.findViewById(R.id.calendar_month_date_month);
		if (monthLabel != null) {
			final String month = monthFormat.format(targetDate);
			monthLabel.setText(month);
		}
	}
	private static void setCalendarTable(View monthView, Calendar targetMonth, Set<Date> dateSet, long timeDiffInMilli) {
		final Date targetDate = targetMonth.getTime();
		final ViewGroup table = (ViewGroup)monthView.findViewById(R.id.calendar_month_table_root);
		if (table != null) {
			// この月の日数
			final int daysOnThisMonth = targetMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
			targetMonth.set(Calendar.DAY_OF_MONTH, 1);
			// Setting each time field to its minimum moves the calendar to midnight on the 1st,
			// the inclusive start of the month range.
			for (int fid : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND}) {
				targetMonth.set(fid, targetMonth.getActualMinimum(fid));
			}
			// Calendar.SUNDAY is 1, so a month starting on a Wednesday gives 4.
			final int dayStartFrom = targetMonth.get(Calendar.DAY_OF_WEEK);
			final int dayEndAt = daysOnThisMonth;
			final long millisTimeFrom = targetMonth.getTimeInMillis();
			// One month later is the exclusive end of the range that dateSet entries are tested
			// against.
			targetMonth.add(Calendar.MONTH, 1);
			final long millisTimeTo = targetMonth.getTimeInMillis();
			// Counts cells across the whole grid, row by row. A Wednesday start gives -3, so the
			// first three cells are hidden and the fourth shows day 1 at offset 0. Cells past the
			// last day are hidden too.
			int offset = 1 - dayStartFrom;
			// セットする
			for (int i=0, len1 = table.getChildCount(); i<len1; i++) {
				final ViewGroup weekRow = (ViewGroup)table.getChildAt(i);
				for (int j=0, len2 = weekRow.getChildCount(); j<len2; j++) {
					final View dayColumn = weekRow.getChildAt(j);
					boolean visible = offset >= 0 && offset < dayEndAt;
					dayColumn.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					// Every cell is disabled first, and only dates in dateSet are enabled below.
					// INVISIBLE keeps the space of a hidden cell, so later columns stay in place.
					dayColumn.setEnabled(false);
					offset++;
				}
			}
			for (Date d : dateSet) {
				// Subtracting timeDiffInMilli moves the date into the target month's time zone
				// before the range test.
				final long localTime = d.getTime() - timeDiffInMilli;
				if (millisTimeFrom <= localTime && localTime < millisTimeTo) {
					targetMonth.setTime(d);
					targetMonth.add(Calendar.MILLISECOND, -(int)timeDiffInMilli);	// 日時を合わせる
					// Row and column are zero-based. With weeks starting on Sunday, the 10th of a
					// month starting on Wednesday falls in week 2 on a Friday. That gives row 1,
					// column 5, the same cell the offset loop gave day 10.
					final int weekOfMonth = targetMonth.get(Calendar.WEEK_OF_MONTH) - 1;
					final int dayOfWeek = targetMonth.get(Calendar.DAY_OF_WEEK) - 1;
					final ViewGroup weekRow = (ViewGroup)table.getChildAt(weekOfMonth);
					final View dayColumn = weekRow.getChildAt(dayOfWeek);
					dayColumn.setEnabled(true);
				}
			}
		}
		// Restores the caller's time, including when the table is missing.
		targetMonth.setTime(targetDate);
	}
	
	/**
	 * カレンダーの月一覧画面の項目に、写真に写っているサマリー情報を設定します。
	 * @param viewGroup カレンダー月一覧画面の項目を表すレイアウトファイル
	 * @param tagSummary 写真に写っているタグのサマリー
	 * @param buffer タグ情報を設定するためのImageViewに画像情報をセットするために使用するバッファ
	 */
	public static void setFoodTagsInSummary(View viewGroup, Summary.TagSummary tagSummary, byte[] buffer) {
		// Every tile of the layout is filled. Positions past the summary's count get a null tag,
		// no title and calorie -1, which TagItemView shows as an empty title with no calorie text,
		// no image and a transparent background.
		final FibonacciLayout stackLayout = (FibonacciLayout)viewGroup.findViewById(R.id.month_list_item_images);
		final int len = stackLayout.getChildCount();
		final int tagSummaryCount = tagSummary.getCount();
		for (int i=0; i<len; i++) {
			final FoodTag tag;
			if (i < tagSummaryCount) {
				tag = tagSummary.getObjectAt(i);
			} else {
				tag = null;
			}
			final int tagCalorie;
			if (i < tagSummaryCount) {
				tagCalorie = tagSummary.getTotalCalories(i);
			} else {
				tagCalorie = -1;
			}
			final TagItemView iv = (TagItemView)stackLayout.getChildAt(i);
			final int itemTextSize = getTextSize(i);
			
			String defaultTitle = null;
			final Menu menu;
			if (i < tagSummaryCount) {
				menu = tagSummary.getMenu(i);
			} else {
				menu = null;
			}
			if (menu != null) {
				// The title shown comes from the menu at that position, not from the tag itself.
				defaultTitle = menu.getTitle();
			}
			iv.setFoodTag(tag, defaultTitle, tagCalorie, itemTextSize, itemTextSize, buffer);
		}
	}
	private static int getTextSize(int i) {
		// 18 for the first, largest tile, 14 for the second and 10 for all the rest.
		return (i == 0)? 18: (i == 1)? 14: 10;
	}
}
