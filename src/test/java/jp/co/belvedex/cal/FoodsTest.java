/*
 * Drives the food screens under Robolectric and checks what ends up in the app's SQLite tables.
 * The screens covered are choosing a food and amount for a photo's tag, searching local and public
 * foods, creating a custom food, browsing the foods tab, and editing, deleting and merging foods.
 * Helpers build menus and text-only entries through the DAOs, then walk the shown view tree to
 * click list rows or find views by id. Both walks search children last to first, so the topmost of
 * overlapping views wins. setUp logs a user in before every test, and TestSupport.settle follows
 * actions that post work so loads finish before assertions.
 */
package jp.co.belvedex.cal;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.MenuDetailActivity;
import jp.co.belvedex.cal.activities.MenuEditActivity;
import jp.co.belvedex.cal.activities.PhotoDetailActivity;
import jp.co.belvedex.cal.activities.RootTabActivity;
import jp.co.belvedex.cal.activities.SearchAllMenuListActivity;
import jp.co.belvedex.cal.activities.MenuSelectActivity;
import jp.co.belvedex.cal.fragments.ObjectListFragment;
import jp.co.belvedex.cal.fragments.PickerDialogFragment;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.data.menu.Unit;
import jp.co.belvedex.views.GroupedTableCell;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.image.LogImage;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoodsTest {

	/**
	 * The application's SyncAppBase instance, fetched anew in setUp before every test; all DAO
	 * access in the helpers goes through it.
	 */
	private SyncAppBase app;

	@Before
	public void setUp() throws Exception {
		// The logged-in user is set up before the application instance is fetched and its DAOs are
		// used.
		TestSupport.loggedInUser();
		app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
	}

	private Menu menu(String title, int unit, float amount, int kcal) throws Exception {
		// Inserts an empty Menu first so it has a row id, then fills it and updates it; for
		// example menu("Curry", 300, 1f, 600) stores unit code 300, base amount 1 and 600 kcal.
		AbstractDao<Menu> dao = app.getDao(Menu.class);
		Menu m = new Menu();
		m.insert(dao);
		m.setTitle(title);
		m.setUnitCode(unit);
		m.setBaseAmount(amount);
		m.setBaseCalorie(kcal);
		m.markAsModified();
		m.update();
		return m;
	}

	/** A text-only entry with one tag, made as the photo screen does before it opens the food choice. */
	private FoodTag newTag() throws Exception {
		FoodPhoto photo = FoodPhoto.createEmptyPhoto(app.getDao(FoodPhoto.class));
		// The transaction begun here is left open; chooseFoodAndAmountForTag checks that the food
		// choice has ended it by the time the screen pauses.
		app.getDao(FoodTag.class).beginTransaction();
		return FoodTag.createTag(photo, null);
	}

	/** Clicks the first row, in the shown lists of the screen, whose view shows the text. */
	private static void clickRow(Activity activity, String text) {
		// Failing here makes a missing row fail the test at the click rather than at a later, less
		// telling assertion.
		if (!clickRow(activity.getWindow().getDecorView(), text)) throw new AssertionError("no row " + text);
	}

	private static boolean clickRow(View v, String text) {
		// Hidden views and everything under them are skipped, so rows of a list on an inactive tab
		// are never clicked.
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			// Rows are built from the adapter rather than read from the list's children, so rows
			// not yet laid out can still be matched.
			ListAdapter a = list.getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				View row = a.getView(i, null, list);
				// Disabled rows are passed over; once a row matches, the walk reports success
				// whether or not performItemClick says a listener handled it.
				if (a.isEnabled(i) && shows(row, text)) return list.performItemClick(row, i, a.getItemId(i)) || true;
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) if (clickRow(g.getChildAt(i), text)) return true;
		}
		return false;
	}

	/** The shown view with the id, topmost first. */
	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View v, int id) {
		// A hidden view hides its whole subtree; a view whose id matches is returned before its
		// own children are searched.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v.getId() == id) return (T) v;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--) {
				View f = find(g.getChildAt(i), id);
				if (f != null) return (T) f;
			}
		}
		return null;
	}

	private static <T extends View> T find(Activity a, int id) {
		// Fails the test when no shown view carries the id, so callers can use the result without
		// a null check.
		T v = find(a.getWindow().getDecorView(), id);
		assertNotNull(v);
		return v;
	}

	private static Fragment fragment(FragmentManager fm, String tag) {
		// Looks in this manager first, then depth first through each fragment's child manager;
		// null slots in getFragments are skipped.
		if (fm.findFragmentByTag(tag) != null) return fm.findFragmentByTag(tag);
		if (fm.getFragments() != null) for (Fragment f : fm.getFragments()) {
			Fragment found = f == null ? null : fragment(f.getChildFragmentManager(), tag);
			if (found != null) return found;
		}
		return null;
	}

	private static List<View> clickables(View v) {
		List<View> found = new ArrayList<>();
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) found.addAll(clickables(((ViewGroup) v).getChildAt(i)));
		// A view counts only if no descendant was found: a row holding two photo cells with
		// listeners yields those two cells, not the row.
		if (found.isEmpty() && v.hasOnClickListeners()) found.add(v);
		return found;
	}

	private static boolean shows(View v, String text) {
		// Matches by prefix after trimming, so "Rice" would also match a row showing "Rice ball";
		// the first matching TextView in child order decides.
		if (v instanceof TextView) return ((TextView) v).getText().toString().trim().startsWith(text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
		}
		return false;
	}

	/** The food choice's query, run from the main thread itself, here for the foods after the first. */
	@Test
	public void foodQueryOnTheMainThreadFromAnOffset() throws Exception {
		menu("Curry", 1, 1f, 700);
		menu("Udon", 1, 1f, 400);
		List<String> titles = new ArrayList<>();
		// Sorted by title, Curry then Udon; offset 1 skips Curry, so only Udon reaches the
		// callback.
		QueryBuilder qb = new QueryBuilder().setSortKey("title ASC").setOffset(1);
		assertTrue(app.getDao(Menu.class).queryOnMainThread(qb, c -> {
			while (c.moveToNext()) titles.add(c.getString(c.getColumnIndex("title")));
		}));
		assertEquals(Arrays.asList("Udon"), titles);
	}

	@Test
	public void chooseFoodAndAmountForTag() throws Exception {
		Menu curry = menu("Curry", 300, 1f, 600);
		// An earlier entry of the food whose thumbnail does not decode: the list shows the food all the same.
		entries(curry);
		// Thumbnail properties are set on the food's first entry before its stored image data is
		// replaced with three bytes.
		curry.getCalorieEntries().iterator().next().updateThumbnailProperties(0.5f, 0.5f, 0.5f);
		Cursor images = app.getDao(LogImage.class).queryAllObjects();
		images.moveToFirst();
		LogImage image = app.getDao(LogImage.class).getObject(images);
		images.close();
		image.setData(new byte[] {1, 2, 3});
		image.update();
		FoodTag tag = newTag();
		// A fresh tag with no food yet, so the screen opens on the food list.
		Intent open = MenuSelectActivity.openMenuSelect(RuntimeEnvironment.getApplication(), tag, false, true, false);
		ActivityController<MenuSelectActivity> c = Robolectric.buildActivity(MenuSelectActivity.class, open).setup();
		Activity a = c.get();
		TestSupport.settle();
		clickRow(a, "Curry");
		TestSupport.settle();
		// After Curry is chosen, the "1/2" row sets the amount to 0.5, so the calorie field shows
		// 600 × 0.5 = 300.
		clickRow(a, "1/2");
		TestSupport.settle();
		assertEquals(0.5f, tag.getMenuAmount(), 0.001f);
		EditText kcal = find(find(a, R.id.amount_list_input_calorie), R.id.amount_item_amount);
		assertEquals("300", kcal.getText().toString());
		View done = find(a, R.id.navigation_button_right);
		// Zero calories turn Done off; any positive value turns it back on.
		kcal.setText("0");
		assertFalse(done.isEnabled());
		kcal.setText("900");
		assertTrue(done.isEnabled());
		done.performClick();
		TestSupport.settle();
		assertTrue(a.isFinishing());
		c.pause();
		// The transaction begun by newTag must have been closed by the screen.
		assertFalse(app.getHelper().isInTransaction());
		FoodTag saved = app.getDao(FoodTag.class).getObjectWithRowID(tag.getRowID());
		// The amount is worked back from the calories: 900 kcal over Curry's 600 kcal per base
		// amount 1 gives 1.5.
		assertEquals(1.5f, saved.getMenuAmount(), 0.001f);
		assertEquals(curry.getRowID(), saved.getMenu().getRowID());
		assertEquals(900, saved.getCalorie());
	}

	private Activity amountScreen(Menu menu, Float amount) throws Exception {
		// The tag is stored with its food and amount before the screen opens, so the amount and
		// calorie fields are shown at once.
		FoodTag tag = newTag();
		tag.setMenu(menu);
		tag.setMenuAmount(amount);
		tag.markAsModifiedAndUpdate();
		Intent open = MenuSelectActivity.openMenuSelect(RuntimeEnvironment.getApplication(), tag, false, true, true);
		Activity a = Robolectric.buildActivity(MenuSelectActivity.class, open).setup().get();
		TestSupport.settle();
		return a;
	}

	// The amount screen of a tag with no amount yet, and of a food with no base amount, opens with Done off.
	@Test
	public void amountScreenWithoutAmountOrBaseAmount() throws Exception {
		Menu curry = menu("Curry", 300, 1f, 600);
		assertFalse(find(amountScreen(curry, null), R.id.navigation_button_right).isEnabled());
		Menu nori = menu("Nori", 300, 1f, 10);
		// Clearing the base amount leaves the food with no way to turn calories into an amount,
		// and Done stays off even with 20 kcal typed in.
		nori.setBaseAmount(null);
		nori.update();
		Activity a = amountScreen(nori, 1f);
		EditText kcal = find(find(a, R.id.amount_list_input_calorie), R.id.amount_item_amount);
		kcal.setText("20");
		assertFalse(find(a, R.id.navigation_button_right).isEnabled());
	}

	// Where the decimal separator is a comma, the prefilled amount edited by the user is read.
	@Test
	@Config(qualifiers = "de")
	public void amountEditedWhereTheDecimalSeparatorIsAComma() throws Exception {
		Activity a = amountScreen(menu("Curry", 300, 1f, 600), 0.5f);
		EditText amount = find(find(a, R.id.amount_list_input_unit), R.id.amount_item_amount);
		// Only the first character is replaced, keeping the locale's separator: the prefilled 0.5
		// becomes 1.5, and 1.5 × 600 gives the 900 kcal checked below.
		amount.setText("1" + amount.getText().toString().substring(1));
		assertTrue(find(a, R.id.navigation_button_right).isEnabled());
		assertEquals("900", ((EditText) find(find(a, R.id.amount_list_input_calorie), R.id.amount_item_amount)).getText().toString());
	}

	// A list loaded twice in quick succession (a search typed on) stops the newer load when the screen pauses.
	@Test
	@SuppressWarnings("unchecked")
	public void pauseStopsTheNewerOfTwoLoads() throws Exception {
		ActivityController<MenuDetailActivity> c = Robolectric.buildActivity(MenuDetailActivity.class,
				MenuDetailActivity.openMenuDetail(RuntimeEnvironment.getApplication(), menu("Tofu", 400, 1f, 80))).setup();
		TestSupport.settle();
		// The detail screen's entry list, found by its fragment tag anywhere in the fragment tree.
		ObjectListFragment<FoodTag> list = (ObjectListFragment<FoodTag>) fragment(c.get().getSupportFragmentManager(), "entry_of_menu");
		CountDownLatch slow = new CountDownLatch(1);
		// The first load returns an empty result at once.
		ObjectListFragment<FoodTag>.LoadObjectTask first = list.new LoadObjectTask() {
			@Override
			protected List<Section<FoodTag>> doInBackground(Void... params) {
				return new ArrayList<>();
			}
		};
		// The second load blocks on the latch; an interrupt is treated as cancellation and ends
		// the wait.
		ObjectListFragment<FoodTag>.LoadObjectTask second = list.new LoadObjectTask() {
			@Override
			protected List<Section<FoodTag>> doInBackground(Void... params) {
				try {
					slow.await();
				} catch (InterruptedException stopped) {
					// cancelled
				}
				return new ArrayList<>();
			}
		};
		list.reload(first);
		// The first load has ended; its result waits for the main looper while the second starts.
		first.get();
		list.reload(second);
		// The first load's cancellation arrives after the second was stored.
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing must cancel the second load, which is still waiting on the latch.
		c.pause();
		// Releasing the latch lets the background thread end whatever the outcome.
		slow.countDown();
		assertTrue(second.isCancelled());
	}

	private static void search(Activity a, String word) throws Exception {
		EditText field = find(a, R.id.navigation_search_field);
		field.setText(word);
		// The word is submitted with Enter rather than by typing alone.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		TestSupport.settle();
	}

	@Test
	public void searchLocalAndPublicFoods() throws Exception {
		menu("カレーうどん", 300, 1f, 500);
		FoodTag tag = newTag();
		Intent open = MenuSelectActivity.openMenuSelect(RuntimeEnvironment.getApplication(), tag, false, true, false);
		ActivityController<MenuSelectActivity> c = Robolectric.buildActivity(MenuSelectActivity.class, open).setup();
		Activity a = c.get();
		TestSupport.settle();
		search(a, "zzz");
		// A word matching nothing leaves no food rows.
		assertEquals("", titles(a));
		search(a, "カレー");
		// The stored local food comes first; the second title is not stored locally and comes from
		// the public food search.
		assertEquals("カレーうどん カレーライス", titles(a));
		clickRow(a, "カレーライス");
		TestSupport.settle();
		find(a, R.id.navigation_button_right).performClick();
		c.pause();
		FoodTag saved = app.getDao(FoodTag.class).getObjectWithRowID(tag.getRowID());
		assertEquals("カレーライス", saved.getMenu().getTitle());
		// Choosing a public food stores it as a local menu that keeps a base menu code.
		assertTrue(saved.getMenu().isInserted());
		assertNotNull(saved.getMenu().getBaseMenuCode());
		assertEquals(750, saved.getCalorie());
	}

	@Test
	public void createCustomFoodFromSearch() throws Exception {
		FoodTag tag = newTag();
		Intent open = MenuSelectActivity.openMenuSelect(RuntimeEnvironment.getApplication(), tag, false, true, false);
		MenuSelectActivity a = Robolectric.buildActivity(MenuSelectActivity.class, open).setup().get();
		TestSupport.settle();
		search(a, "Natto");
		// The add button starts the food editor for a result, with the search word filled in as
		// the title.
		find(a, R.id.navigation_button_add).performClick();
		Intent create = shadowOf(a).getNextStartedActivityForResult().intent;
		MenuEditActivity edit = Robolectric.buildActivity(MenuEditActivity.class, create).setup().get();
		View save = find(edit, R.id.navigation_button_right);
		assertEquals("Natto", ((GroupedTableCell) find(edit, R.id.menu_edit_cell_title)).getTextField().getText().toString());
		((GroupedTableCell) find(edit, R.id.menu_edit_cell_calorie)).getTextField().setText("100");
		// A title and calories are not enough: Save waits for a unit.
		assertFalse(save.isEnabled());
		find(edit, R.id.menu_edit_cell_unit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PickerDialogFragment picker = (PickerDialogFragment) fragment(edit.getSupportFragmentManager(), "unit_picker");
		// Row index equals the Unit's ordinal, so the picker's rows follow the enum's order.
		picker.getPickerView().selectRowAt(0, Unit.COUNT_SHELL.ordinal());
		picker.getDialog().findViewById(R.id.dialog_button_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 shell", ((GroupedTableCell) find(edit, R.id.menu_edit_cell_unit)).getTextView().getText().toString().trim());
		assertTrue(save.isEnabled());
		save.performClick();
		assertTrue(edit.isFinishing());
		// Robolectric does not carry a result between separately built activities, so the editor's
		// result is handed back by hand.
		shadowOf(a).receiveResult(create, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		TestSupport.settle();
		clickRow(a, "Natto");
		TestSupport.settle();
		find(a, R.id.navigation_button_right).performClick();
		Menu natto = app.getDao(FoodTag.class).getObjectWithRowID(tag.getRowID()).getMenu();
		assertEquals(Unit.COUNT_SHELL.code, natto.getUnitCode().intValue());
		assertEquals(100, natto.getBaseCalorie().intValue());
	}

	/** A text-only entry with a tag for each menu, saved in one transaction as the photo screens do. */
	private void entries(Menu... menus) throws Exception {
		// All the menus' tags share one photo, and each gets its menu's base amount; the
		// transaction is committed before it ends.
		AbstractDao<FoodTag> dao = app.getDao(FoodTag.class);
		dao.beginTransaction();
		FoodPhoto photo = FoodPhoto.createEmptyPhoto(app.getDao(FoodPhoto.class));
		for (Menu m : menus) {
			FoodTag tag = FoodTag.createTag(photo, null);
			tag.setMenu(m);
			tag.setMenuAmount(m.getBaseAmount());
			tag.markAsModifiedAndUpdate();
		}
		dao.setTransactionSuccessful();
		dao.endTransaction();
	}

	/** Titles of the food rows in the shown list, in order. */
	private static String titles(Activity a) {
		ListView list = find(a, R.id.fragment_object_list_listview);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object o = list.getAdapter().getItem(i);
			// Only Menu items count; other adapter items, such as the search field row at position
			// 0, are skipped.
			if (o instanceof Menu) sb.append(((Menu) o).getTitle()).append(" ");
		}
		return sb.toString().trim();
	}

	@Test
	public void browseFoodsTab() throws Exception {
		menu("Apple", 400, 1f, 140);
		Menu banana = menu("Banana", 500, 1f, 86);
		Menu cherry = menu("Cherry", 400, 1f, 5);
		// Banana gets two entries, Cherry one and Apple none.
		entries(banana, banana, cherry);
		Activity a = Robolectric.buildActivity(RootTabActivity.class).setup().get();
		// The start's sync replaces the entries' tags: the list is read once it has ended.
		TestSupport.waitForSync(SyncAppBase.getInstance(a));
		((TabHost) find(a, android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3).performClick();
		// With those entry counts the default order lists Banana, Cherry, Apple.
		TestSupport.waitFor("Banana Cherry Apple", () -> titles(a));
		TextView count = find(a, R.id.navigation_count_right_value);
		assertEquals("3", count.getText().toString());
		// Switching to name order sorts the titles alphabetically.
		find(a, R.id.navigation_segment_order_name).performClick();
		TestSupport.waitFor("Apple Banana Cherry", () -> titles(a));
		ListView list = find(a, R.id.fragment_object_list_listview);
		((EditText) list.getAdapter().getView(0, null, list)).setText("ban");
		TestSupport.waitFor("Banana", () -> titles(a));
		assertEquals("1", count.getText().toString());
		clickRow(a, "Banana");
		Intent detail = shadowOf(a).getNextStartedActivity();
		MenuDetailActivity d = Robolectric.buildActivity(MenuDetailActivity.class, detail).setup().get();
		ListView grid = find(d, R.id.fragment_object_list_listview);
		// The detail's entries: one row of two photo cells, once its loader has read them.
		Supplier<View> lastRow = () -> grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid);
		// Waits until the last row holds two clickable cells, one for each of Banana's entries.
		TestSupport.waitFor(2, () -> clickables(lastRow.get()).size());
		clickables(lastRow.get()).get(0).performClick();
		Intent photo = shadowOf(d).getNextStartedActivity();
		assertEquals(PhotoDetailActivity.class.getName(), photo.getComponent().getClassName());
		Robolectric.buildActivity(PhotoDetailActivity.class, photo).setup();
		TestSupport.settle();
	}

	private static void confirm(MenuEditActivity edit) {
		// Idling lets the confirm dialog fragment attach before it is looked up; the second idle
		// runs the work the button posts.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) edit.getSupportFragmentManager().findFragmentByTag("base_activity_confirm_dialog");
		dialog.getDialog().findViewById(R.id.dialog_alert_button_positive).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void editAndDeleteFood() throws Exception {
		Menu tofu = menu("Tofu", 400, 1f, 80);
		ActivityController<MenuDetailActivity> detail = Robolectric.buildActivity(MenuDetailActivity.class,
				MenuDetailActivity.openMenuDetail(RuntimeEnvironment.getApplication(), tofu)).setup();
		// Turned, the food's screen keeps one list of its entries.
		ActivityController<MenuDetailActivity> turned = Robolectric.buildActivity(MenuDetailActivity.class, detail.get().getIntent()).setup().recreate();
		int screens = 0;
		// Every added detail fragment is counted; recreation must leave exactly one, with one
		// list.
		for (Fragment f : fragment(turned.get().getSupportFragmentManager(), "root_fragment").getFragmentManager().getFragments())
			if (f instanceof MenuDetailActivity.MenuDetailFragment && f.isAdded()) {
				screens++;
				assertEquals(1, PhotosTest.count(f.getView(), ListView.class));
			}
		assertEquals(1, screens);
		// The turned copy is torn down so that only the first detail screen stays alive for the
		// rest of the test.
		turned.pause().stop().destroy();
		find(detail.get(), R.id.navigation_button_right).performClick();
		Intent open = shadowOf(detail.get()).getNextStartedActivity();
		ActivityController<MenuEditActivity> c = Robolectric.buildActivity(MenuEditActivity.class, open).setup();
		MenuEditActivity edit = c.get();
		((GroupedTableCell) find(edit, R.id.menu_edit_cell_title)).getTextField().setText("Silken tofu");
		((GroupedTableCell) find(edit, R.id.menu_edit_cell_calorie)).getTextField().setText("60");
		((EditText) find(edit, R.id.menu_edit_memo_field)).setText("half block");
		find(edit, R.id.menu_edit_cell_unit).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		PickerDialogFragment picker = (PickerDialogFragment) fragment(edit.getSupportFragmentManager(), "unit_picker");
		// Column 0 of the unit picker set to PORTION_PACKET's ordinal.
		picker.getPickerView().selectRowAt(0, Unit.PORTION_PACKET.ordinal());
		picker.getDialog().findViewById(R.id.dialog_button_ok).performClick();
		find(edit, R.id.navigation_button_right).performClick();
		assertTrue(edit.isFinishing());
		c.pause().stop().destroy();
		// Pausing and resuming the detail screen makes it show the saved edit.
		detail.pause().resume();
		Menu saved = app.getDao(Menu.class).getObjectWithRowID(tofu.getRowID());
		assertEquals("Silken tofu", saved.getTitle());
		assertEquals(60, saved.getBaseCalorie().intValue());
		assertEquals("half block", saved.getNote());
		assertEquals(Unit.PORTION_PACKET.code, saved.getUnitCode().intValue());
		assertTrue(shows(find(detail.get(), R.id.menu_detail_item_menu), "Silken tofu"));

		// The same edit Intent opened again shows a delete button and no merge button.
		edit = Robolectric.buildActivity(MenuEditActivity.class, open).setup().get();
		assertNull(find(edit.getWindow().getDecorView(), R.id.menu_edit_button_merge));
		find(edit, R.id.menu_edit_button_delete).performClick();
		confirm(edit);
		assertTrue(edit.isFinishing());
		// Resumed after the delete, the detail screen closes itself.
		detail.pause().resume();
		assertTrue(detail.get().isFinishing());
		Cursor rows = app.getDao(Menu.class).queryAllObjects();
		assertEquals(0, rows.getCount());
		rows.close();
		// The deleted food's screen opened again closes.
		assertTrue(Robolectric.buildActivity(MenuDetailActivity.class, detail.get().getIntent()).setup().get().isFinishing());
	}

	@Test
	public void mergeFoodIntoAnother() throws Exception {
		Menu rice = menu("Rice", 300, 1f, 250);
		Menu riceBall = menu("Rice ball", 400, 1f, 180);
		entries(rice, rice, riceBall);
		ActivityController<MenuEditActivity> c = Robolectric.buildActivity(MenuEditActivity.class,
				MenuEditActivity.editMenu(RuntimeEnvironment.getApplication(), rice, true)).setup();
		MenuEditActivity edit = c.get();
		// Opened by editMenu with true, the editor shows merge and no delete, the reverse of the
		// screen reached from the detail.
		assertNull(find(edit.getWindow().getDecorView(), R.id.menu_edit_button_delete));
		find(edit, R.id.menu_edit_button_merge).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		Activity picker = Robolectric.buildActivity(SearchAllMenuListActivity.class, pick).setup().get();
		TestSupport.settle();
		// The picker leaves out Rice, the food being merged, so only Rice ball is listed.
		assertEquals("Rice ball", titles(picker));
		ListView list = find(picker, R.id.fragment_object_list_listview);
		((EditText) list.getAdapter().getView(0, null, list)).setText("ric");
		TestSupport.settle();
		assertEquals("Rice ball", titles(picker));
		clickRow(picker, "Rice ball");
		assertTrue(picker.isFinishing());
		shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		// The editor is cycled after the result arrives, so confirm then finds the merge dialog by
		// its tag.
		c.pause().resume();
		confirm(edit);
		assertTrue(edit.isFinishing());
		c.pause();
		// Rice's two entries move to Rice ball, which already had one: 2 + 1 = 3.
		assertEquals(3, riceBall.getCalorieEntryCount());
		assertNull(app.getDao(Menu.class).getObjectWithRowID(rice.getRowID()));
	}
}
