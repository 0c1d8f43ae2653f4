package jp.co.belvedex.cal;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.MenuSelectActivity;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.sqlite.AbstractDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoodsTest {

	private SyncAppBase app;

	@Before
	public void setUp() throws Exception {
		TestSupport.loggedInUser();
		app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
	}

	private Menu menu(String title, int unit, float amount, int kcal) throws Exception {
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
		app.getDao(FoodTag.class).beginTransaction();
		return FoodTag.createTag(photo, null);
	}

	/** Clicks the first row, in the shown lists of the screen, whose view shows the text. */
	private static void clickRow(Activity activity, String text) {
		if (!clickRow(activity.getWindow().getDecorView(), text)) throw new AssertionError("no row " + text);
	}

	private static boolean clickRow(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof ListView) {
			ListView list = (ListView) v;
			ListAdapter a = list.getAdapter();
			for (int i = 0; i < a.getCount(); i++) {
				View row = a.getView(i, null, list);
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
		T v = find(a.getWindow().getDecorView(), id);
		assertNotNull(v);
		return v;
	}

	private static boolean shows(View v, String text) {
		if (v instanceof TextView) return ((TextView) v).getText().toString().trim().startsWith(text);
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i), text)) return true;
		}
		return false;
	}

	@Test
	public void chooseFoodAndAmountForTag() throws Exception {
		Menu curry = menu("Curry", 300, 1f, 600);
		FoodTag tag = newTag();
		Intent open = MenuSelectActivity.openMenuSelect(RuntimeEnvironment.getApplication(), tag, false, true, false);
		Activity a = Robolectric.buildActivity(MenuSelectActivity.class, open).setup().get();
		TestSupport.settle();
		clickRow(a, "Curry");
		TestSupport.settle();
		clickRow(a, "1/2");
		TestSupport.settle();
		assertEquals(0.5f, tag.getMenuAmount(), 0.001f);
		EditText kcal = find(find(a, R.id.amount_list_input_calorie), R.id.amount_item_amount);
		assertEquals("300", kcal.getText().toString());
		kcal.setText("900");
		find(a, R.id.navigation_button_right).performClick();
		TestSupport.settle();
		assertTrue(a.isFinishing());
		FoodTag saved = app.getDao(FoodTag.class).getObjectWithRowID(tag.getRowID());
		assertEquals(1.5f, saved.getMenuAmount(), 0.001f);
		assertEquals(curry.getRowID(), saved.getMenu().getRowID());
		assertEquals(900, saved.getCalorie());
	}
}
