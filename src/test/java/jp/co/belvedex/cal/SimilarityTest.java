/*
 * Checks that foods are ranked by how alike their tagged photo regions look, both on the food
 * choice screen and through the ranking calls. It also checks that a demo screen shows the last
 * photo reduced to two colours. Each test builds entries with photo(), which stores a disc of one
 * colour as a JPEG-backed FoodPhoto, and entry(), which tags a region with a new Menu. The @Before
 * step logs a user in and keeps the app instance these helpers share. list() digs the ranked list
 * out of a screen's view tree so its adapter order can be read.
 */
package jp.co.belvedex.cal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.MenuSelectActivity;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.feature.ImageFeature;
import jp.co.belvedex.sqlite.AbstractDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SimilarityTest {

	/**
	 * Every tag in these tests uses this same region, so rankings can differ only by the colour
	 * drawn.
	 */
	private static final RectF DISH = new RectF(0.3f, 0.3f, 0.7f, 0.7f);
	/**
	 * The query colour used later, rgb(230, 40, 20), differs from RED by only 20, 10 and 10 per
	 * channel. It is far from GREEN and BROWN, so RED's entry is the expected nearest match.
	 */
	private static final int RED = Color.rgb(210, 30, 30), GREEN = Color.rgb(60, 170, 60), BROWN = Color.rgb(120, 75, 30);
	private SyncAppBase app;

	@Before
	public void start() throws Exception {
		// A logged-in user is set up before the app instance is taken, since the helpers write
		// rows that belong to that user.
		TestSupport.loggedInUser();
		app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
	}

	/** A dish of the given colour on a white table, stored as the camera flow stores a photo. */
	private FoodPhoto photo(int color) throws Exception {
		// A 320x240 white picture with a disc of radius 100 at its centre covers x 60 to 260 and y
		// 20 to 220, leaving white table around the dish.
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(color);
		new Canvas(b).drawCircle(160, 120, 100, p);
		// createTempFile gives each call its own file in the app cache, so photos never overwrite
		// each other.
		File f = File.createTempFile("dish", ".jpg", app.getCacheDir());
		try (FileOutputStream out = new FileOutputStream(f)) {
			// The try block closes the stream, so the JPEG is complete before
			// createFoodPhotoFromUri reads it by path.
			b.compress(Bitmap.CompressFormat.JPEG, 95, out);
		}
		return FoodPhoto.createFoodPhotoFromUri(app.getDao(FoodPhoto.class), f.getPath());
	}

	/** Tags the region of the photo (the whole entry when null) with a new food, as the food choice and amount screens do. */
	private FoodTag entry(FoodPhoto photo, RectF region, String food) throws Exception {
		// The menu gets a row through insert before its title and base amount are set, and update
		// then stores them.
		FoodTag tag = FoodTag.createTag(photo, region);
		Menu m = new Menu();
		m.insert(app.getDao(Menu.class));
		m.setTitle(food);
		m.setBaseAmount(1f);
		m.update();
		tag.setMenu(m);
		// An amount of 1 against a base amount of 1 keeps every entry equal in size, leaving
		// colour as the only difference.
		tag.setMenuAmount(1f);
		tag.markAsModifiedAndUpdate();
		return tag;
	}

	/**
	 * Depth-first search that returns v itself when it is a ListView, otherwise the first ListView
	 * among its descendants, or null if there is none. The instanceof check in the loop condition
	 * ends the search at leaf views without a cast.
	 */
	private static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = list(((ViewGroup) v).getChildAt(i));
			if (l != null) return l;
		}
		return null;
	}

	@Test
	public void foodsForATagAreRankedByImageSimilarity() throws Exception {
		// Three stored foods in clearly different colours; the query photo built below is nearly
		// red.
		entry(photo(GREEN), DISH, "Salad");
		entry(photo(RED), DISH, "Tomato dish");
		entry(photo(BROWN), DISH, "Stew");
		Activity select = Robolectric.buildActivity(MenuSelectActivity.class,
				MenuSelectActivity.createTagForResult(app, photo(Color.rgb(230, 40, 20)), DISH, false)).setup().get();
		// Waits for the screen's background work so the adapter holds the ranked foods before it
		// is read.
		TestSupport.settle();
		Adapter a = list(select.findViewById(R.id.menu_select_list_container)).getAdapter();
		List<String> foods = new ArrayList<>();
		// Items that are not Menu objects are skipped, so only food titles are compared.
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) instanceof Menu) foods.add(((Menu) a.getItem(i)).getTitle());
		}
		assertEquals("Tomato dish", foods.get(0));
		// The set comparison checks that all three foods appear and that no other title does.
		// Duplicates collapse in the set and are not counted.
		assertEquals(new HashSet<>(Arrays.asList("Tomato dish", "Salad", "Stew")), new HashSet<>(foods));
	}

	@Test
	public void foodsWithoutAPhotoFollowAndUnusableFeaturesRankLast() throws Exception {
		FoodTag red = entry(photo(RED), DISH, "Tomato dish");
		entry(photo(GREEN), DISH, "Salad");
		// Apple's entry has an empty photo and a null region, so it has no image feature to
		// compare.
		entry(FoodPhoto.createEmptyPhoto(app.getDao(FoodPhoto.class)), null, "Apple");
		FoodTag tag = FoodTag.createTag(photo(RED), DISH);
		List<String> foods = new ArrayList<>();
		// Expected order: the matching red photo first, the green one next, and the food without a
		// photo last.
		for (Long id : Menu.menuRanksToInputFeature(tag.getImageFeatureID(), app.getDao(Menu.class), null, false)) {
			foods.add(app.getDao(Menu.class).getObjectWithRowID(id).getTitle());
		}
		assertEquals(Arrays.asList("Tomato dish", "Salad", "Apple"), foods);

		AbstractDao<ImageFeature> dao = app.getDao(ImageFeature.class);
		// One feature holds a 3-float vector and the other holds no data; neither can be compared
		// with the query's vector.
		ImageFeature broken = new ImageFeature(), empty = new ImageFeature();
		broken.setData(new float[3]);
		broken.insert(dao);
		empty.insert(dao);
		// Of the three candidates only two come back. The red feature ranks first, and the
		// remaining entry carries -Float.MAX_VALUE, placing it below any real score.
		List<Pair<Long, Float>> ranks = ImageFeature.getFeatureRanks(tag.getImageFeature(),
				new HashSet<>(Arrays.asList(broken.getRowID(), empty.getRowID(), red.getImageFeatureID())), dao);
		assertEquals(2, ranks.size());
		assertEquals(red.getImageFeatureID(), ranks.get(0).first);
		assertEquals(-Float.MAX_VALUE, ranks.get(1).second, 0f);
	}

	@Test
	public void remoteObjectDemoShowsLastPhotoBinarisedAndLogsFeatureSizes() throws Exception {
		entry(photo(RED), DISH, "Tomato dish");
		// A photo taken on this install, then the same one sent up and fetched by an empty install of the account.
		assertDemoShowsLastPhoto();
		// This sync sends the entry up. The user is kept so the same account can be set again
		// after logout.
		app.startSyncAll();
		TestSupport.waitForSync(app);
		User user = app.getCurrentUser();
		app.logout();
		app.setUser(user);
		app.startSyncAll();
		TestSupport.waitForSync(app);
		assertDemoShowsLastPhoto();
	}

	private static void assertDemoShowsLastPhoto() {
		// Clears earlier log lines so only messages from this demo launch are checked.
		ShadowLog.clear();
		Activity demo = Robolectric.buildActivity(com.example.remoteobject.MainActivity.class).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) demo.findViewById(com.example.remoteobject.R.id.last_photo)).getDrawable()).getBitmap();
		Set<Integer> colors = new HashSet<>();
		// Gathers every distinct pixel colour; a binarised image must yield exactly the two
		// colours asserted next.
		for (int y = 0; y < shown.getHeight(); y++)
			for (int x = 0; x < shown.getWidth(); x++) colors.add(shown.getPixel(x, y));
		assertEquals(new HashSet<>(Arrays.asList(Color.BLACK, Color.rgb(250, 250, 250))), colors);
		List<String> logs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) logs.add(item.msg);
		// The list of messages must contain these exact strings, each giving a feature length of
		// 1344. logs.toString() is the failure message, so all captured lines are shown if one is
		// missing.
		assertTrue(logs.toString(), logs.contains("calculated FoodPhoto feature : size(1344) : "));
		assertTrue(logs.toString(), logs.contains("calculated FoodTag feature : size(1344) : "));
	}
}
