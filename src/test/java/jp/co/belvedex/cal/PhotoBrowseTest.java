/*
 * Robolectric tests for browsing saved photos: the Photos tab listed by month and by title, the
 * Calendar tab down to a month and a day, and a day opened by an intent from another app. Each
 * test builds its data through twoMonths, which uses PhotosTest's screen helpers to save two
 * gallery photos and then tag and title the later one. These tests share PhotosTest's static
 * controllers map, so follow and back can pause, resume and destroy activities in Android's order.
 * texts, PhotosTest.find and fragment walk the view and fragment trees to read the screen, while
 * months queries tag summaries straight from the DAO.
 */
package jp.co.belvedex.cal;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.MonthPhotoListActivity;
import jp.co.belvedex.cal.activities.PhotoDetailActivity;
import jp.co.belvedex.cal.activities.RootTabActivity;
import jp.co.belvedex.cal.activities.ShowDateActivity;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.food.SQLTagSummary;
import jp.co.belvedex.sqlite.AbstractDao;
import stubmedia.MediaStoreStandIn;

import static jp.co.belvedex.TestSupport.settle;
import static jp.co.belvedex.cal.PhotosTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19-21 of PLAN.md: the Photos tab by month and by title, the Calendar tab, a month, a day. */
@RunWith(RobolectricTestRunner.class)
public class PhotoBrowseTest {

	@Before
	public void setUp() throws Exception {
		// The map is static and shared with PhotosTest, so clearing it drops the activities of the
		// previous test before new ones are registered.
		controllers.clear();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		TestSupport.loggedInUser();
	}

	/** Every shown text on the screen, in order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		// isShown also checks the ancestors, so children of a hidden group add nothing even though
		// they are still visited.
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
		// The walk is pre-order depth-first, so a parent's text comes before its children's texts;
		// the month-order assertion relies on this when it compares indexOf positions.
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	static void tab(RootTabActivity root, int index) throws Exception {
		((TabHost) root.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		// Lets the tab switch and any loading it posts finish before the caller reads the screen.
		settle();
	}

	/** Two gallery photos in November and December, the December one titled and tagged. */
	static RootTabActivity twoMonths() throws Exception {
		RootTabActivity root = mainTabs();
		galleryPhoto(root, Color.GREEN, "2026:11:20 12:30:00");
		FoodPhoto dec = galleryPhoto(root, Color.RED, "2026:12:01 19:00:00");
		// open starts the detail screen with start rather than follow, so the root is paused here
		// by hand; the back to root below resumes it.
		controllers.get(root).pause();
		Activity detail = open(dec);
		// The tag positions are fractions of the photo view, and the last argument is the amount
		// row picked for the food.
		tag(detail, 0.3f, 0.5f, "ラーメン", 1);
		tag(detail, 0.7f, 0.5f, "ごはん", 0);
		click(detail, R.id.navigation_button_right);
		Activity edit = follow(detail);
		((jp.co.belvedex.views.GroupedTableCell) edit.findViewById(R.id.photo_edit_cell_title)).getTextField().setText("Dinner");
		click(edit, R.id.navigation_button_right);
		back(edit, detail);
		// The detail screen must be finishing before back, which asserts it; back then resumes the
		// root, so its lists reload with the new tag and title.
		detail.onBackPressed();
		back(detail, root);
		return root;
	}

	/** The first fragment of the class under the manager, its children included. */
	static <T> T fragment(android.support.v4.app.FragmentManager fm, Class<T> cls) {
		// A null fragment list is skipped, and a null entry yields null instead of being searched;
		// the search is depth-first, so a match in an earlier fragment's children wins over a
		// later sibling.
		if (fm.getFragments() != null) for (android.support.v4.app.Fragment f : fm.getFragments()) {
			T found = cls.isInstance(f) ? cls.cast(f) : f == null ? null : fragment(f.getChildFragmentManager(), cls);
			if (found != null) return found;
		}
		return null;
	}

	// Job 19; a text-only entry is no photo of the tab
	@Test
	public void photosTabByMonthAndTitle() throws Exception {
		RootTabActivity root = twoMonths();
		// A text-only entry is added without an image, so the count of 2 asserted below shows that
		// the tab leaves it out.
		FoodPhoto.createEmptyPhoto(photos());
		tab(root, 1);
		// Only the visible count view is taken, since hidden copies with the same id may be
		// present.
		View count = PhotosTest.find(root.getWindow().getDecorView(), v -> v.getId() == R.id.navigation_count_right_value && v.isShown());
		assertEquals("2", ((TextView) count).getText().toString());
		List<String> t = texts(root.getWindow().getDecorView());
		// The newer month must come first in the list.
		assertTrue(t.indexOf("2026-12") < t.indexOf("2026-11"));
		((RadioButton) root.findViewById(R.id.navigation_segment_order_title)).performClick();
		settle();
		t = texts(root.getWindow().getDecorView());
		assertTrue(t.contains("Dinner"));
		assertTrue(t.contains("Untitled"));
		View thumb = PhotosTest.find(root.getWindow().getDecorView(), v -> v.getTag() instanceof FoodPhoto && "Dinner".equals(((FoodPhoto) v.getTag()).getTitle()));
		thumb.performClick();
		Intent next = shadowOf(root).getNextStartedActivity();
		assertEquals(PhotoDetailActivity.class.getName(), next.getComponent().getClassName());
	}

	// Jobs 20 and 21: the Calendar tab, a month, a day with its kcal total
	@Test
	public void calendarMonthAndDay() throws Exception {
		RootTabActivity root = twoMonths();
		tab(root, 0);
		View decor = root.getWindow().getDecorView();
		// Date.getMonth is zero-based, so 11 selects the December row.
		View december = PhotosTest.find(decor, v -> v.getTag() instanceof java.util.Date && ((java.util.Date) v.getTag()).getMonth() == 11);
		// days with photos, top tags and the month's kcal (summed in SQL from the stored float amounts: 293 less rounding)
		assertTrue(texts(december).containsAll(java.util.Arrays.asList("ラーメン", "ごはん")));
		// The delta of 1 allows for rounding of the float amounts that are summed.
		assertEquals(293, Integer.parseInt(((TextView) december.findViewById(R.id.month_list_item_total_value)).getText().toString()), 1);
		december.performClick();
		settle();
		// The day's section header is the only match that is tagged with an Integer and holds a
		// calorie value.
		View day = PhotosTest.find(decor, v -> v.getTag() instanceof Integer && v.findViewById(R.id.section_header_calorie_value) != null);
		day.performClick();
		settle();
		assertEquals("293", ((TextView) decor.findViewById(R.id.navigation_calorie_right_value)).getText().toString());
		// month summaries from a local date on, and before it
		java.util.Date dec1 = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01");
		// With the date as the lower bound only December is returned, and with it as the upper
		// bound only November, so the boundary day falls on the "from" side.
		assertEquals(java.util.Arrays.asList("202612"), months(dec1, null));
		assertEquals(java.util.Arrays.asList("202611"), months(null, dec1));
		// back on the month, a sync removes the day's only entry while the month reloads: the emptied day still opens
		root.onBackPressed();
		settle();
		MonthPhotoListActivity month = fragment(root.getSupportFragmentManager(), MonthPhotoListActivity.class);
		month.reload();
		((android.os.AsyncTask<?, ?, ?>) ReflectionHelpers.getField(month, "mLoadTask")).get();
		for (FoodPhoto p : allPhotos()) if (p.getTakenAt().getMonth() == 11) p.delete();
		settle();
		PhotosTest.find(decor, v -> v.getTag() instanceof Integer && v.findViewById(R.id.section_header_calorie_value) != null).performClick();
		settle();
		// The day whose only entry was deleted still opens, with a total of 0.
		assertEquals("0", ((TextView) decor.findViewById(R.id.navigation_calorie_right_value)).getText().toString());
	}

	static List<String> months(java.util.Date from, java.util.Date to) {
		List<String> out = new ArrayList<>();
		AbstractDao<FoodTag> tags = SyncAppBase.getInstance(RuntimeEnvironment.getApplication()).getDao(FoodTag.class);
		// Each summary's date string is a year and month, such as 202612; null leaves that side of
		// the range open.
		for (SQLTagSummary s : SQLTagSummary.getAllSummaries(tags, from, to, 4, java.util.Calendar.MONTH, false)) out.add(s.getDateString());
		return out;
	}

	// Job 21 from another app: SHOW_DATE opens the day; an unreadable date shows an empty day
	@Test
	public void showDate() throws Exception {
		RootTabActivity root = twoMonths();
		Intent show = new Intent(RootTabActivity.ACTION_SHOW_DATE).setClass(RuntimeEnvironment.getApplication(), RootTabActivity.class)
				.putExtra(Intent.EXTRA_TEXT, "2026-12-01");
		// The root activity handles the date action by starting the day screen, which follow then
		// launches.
		Activity other = start(show);
		Activity day = follow(other);
		assertEquals("293", ((TextView) day.findViewById(R.id.navigation_calorie_right_value)).getText().toString());
		// "12/01" is not in the yyyy-MM-dd form that is used above, so the day screen opens with a
		// total of 0.
		Activity empty = start(new Intent(RuntimeEnvironment.getApplication(), ShowDateActivity.class).putExtra("date", "12/01"));
		assertEquals("0", ((TextView) empty.findViewById(R.id.navigation_calorie_right_value)).getText().toString());
	}
}
