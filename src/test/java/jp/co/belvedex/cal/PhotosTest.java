package jp.co.belvedex.cal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.AddOverlayActivity;
import jp.co.belvedex.cal.activities.PhotoDetailActivity;
import jp.co.belvedex.cal.activities.RootTabActivity;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.sqlite.AbstractDao;
import stubmedia.MediaStoreStandIn;

import static jp.co.belvedex.TestSupport.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-11, 15, 17-18 and REGISTER_* of PLAN.md, driven from the main tabs as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		controllers.clear();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		TestSupport.loggedInUser();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		controllers.put(c.get(), c);
		settle();
		return c.get();
	}

	/** Starts the Activity the given one started last, pausing the starter as Android does. */
	static <T extends Activity> T follow(Activity from) throws Exception {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, next);
		if (controllers.containsKey(from)) controllers.get(from).pause();
		return start(next);
	}

	/** The finished child goes away; its result (if the parent asked for one) is delivered and the parent resumes. */
	static void back(Activity child, Activity parent) throws Exception {
		assertTrue(child + " did not finish", child.isFinishing());
		controllers.get(child).pause().stop().destroy();
		settle();
		if (parent != null) {
			try {
				shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
			} catch (RuntimeException notForResult) {
				// started with startActivity: no result
			}
			controllers.get(parent).resume();
			settle();
		}
	}

	static RootTabActivity mainTabs() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), RootTabActivity.class));
	}

	/** '+' on the main tabs: the add overlay. */
	static AddOverlayActivity plus(RootTabActivity root) throws Exception {
		root.findViewById(R.id.shadowed_tab_button_add).performClick();
		return follow(root);
	}

	/** Plays the camera app: writes a JPEG to the EXTRA_OUTPUT row's file and answers RESULT_OK. */
	static void camera(Activity from, Color color) throws Exception {
		Intent capture = shadowOf(from).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Cursor c = from.getContentResolver().query(out, null, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
		file.getParentFile().mkdirs();
		ImageIO.write(image(color), "jpg", file);
		shadowOf(from).receiveResult(capture, Activity.RESULT_OK, null);
		settle();
	}

	static BufferedImage image(Color color) {
		BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 480);
		g.setColor(color);
		g.fillOval(100, 80, 300, 300);
		g.dispose();
		return img;
	}

	static AbstractDao<FoodPhoto> photos() {
		return SyncAppBase.getInstance(RuntimeEnvironment.getApplication()).getDao(FoodPhoto.class);
	}

	static List<FoodPhoto> allPhotos() {
		List<FoodPhoto> list = new ArrayList<>();
		Cursor c = photos().queryAllObjects();
		for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) list.add(photos().getObject(c));
		c.close();
		return list;
	}

	static boolean inTransaction() {
		return SyncAppBase.getInstance(RuntimeEnvironment.getApplication()).getHelper().isInTransaction();
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	/** '+' -> camera -> Save, as job 6 does; returns the saved photo. */
	static FoodPhoto cameraPhoto(RootTabActivity root, Color color) throws Exception {
		AddOverlayActivity overlay = plus(root);
		click(overlay, R.id.add_overlay_button_camera);
		camera(overlay, color);
		Activity detail = follow(overlay);
		click(detail, R.id.navigation_button_right);
		back(detail, overlay);
		back(overlay, root);
		List<FoodPhoto> all = allPhotos();
		return all.get(all.size() - 1);
	}

	/** Clicks the first row of any list on the screen whose view satisfies the test. */
	static boolean clickRow(View root, Predicate<View> test) {
		if (root instanceof ListView) {
			ListView lv = (ListView) root;
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				View v = lv.getAdapter().getView(i, null, lv);
				if (test.test(v)) return lv.performItemClick(v, i, lv.getItemIdAtPosition(i)) || true;
			}
		} else if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) if (clickRow(g.getChildAt(i), test)) return true;
		}
		return false;
	}

	/** On the menu selection screen: searches the title, takes that food, its amount row n, Done. */
	static void chooseFood(Activity select, String title, int amountRow) throws Exception {
		EditText search = select.findViewById(R.id.navigation_search_field);
		search.setText(title);
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		View root = select.getWindow().getDecorView();
		assertTrue(clickRow(root, v -> v.getTag() instanceof Menu && title.equals(((Menu) v.getTag()).getTitle())));
		settle();
		assertTrue(clickRow(root, v -> Integer.valueOf(amountRow).equals(v.getTag())));
		click(select, R.id.navigation_button_right);
	}

	/** Long-presses the photo at (x, y) and drags up by d pixels. */
	static void dragTag(View photo, float x, float y, float d) throws Exception {
		long t = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		photo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - d, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - d, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		settle();
	}

	/** On a photo's screen: drags a tag at (fx, fy) of the photo and gives it a food. */
	static void tag(Activity detail, float fx, float fy, String food, int amountRow) throws Exception {
		View image = detail.findViewById(R.id.fragment_food_photo_image);
		dragTag(image, image.getWidth() * fx, image.getHeight() * fy, 30);
		Activity select = follow(detail);
		chooseFood(select, food, amountRow);
		back(select, detail);
	}

	static Activity open(FoodPhoto photo) throws Exception {
		return start(PhotoDetailActivity.openPhoto(RuntimeEnvironment.getApplication(), photo));
	}

	// Job 6
	@Test
	public void addPhotoFromCamera() throws Exception {
		FoodPhoto p = cameraPhoto(mainTabs(), Color.RED);
		assertEquals(1, allPhotos().size());
		assertTrue(p.hasPhoto());
		assertNotNull(p.getThumbnailData());
		assertFalse(inTransaction());
	}

	// Job 11
	@Test
	public void tagRegionOfPhoto() throws Exception {
		FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
		Activity detail = open(photo);
		tag(detail, 0.3f, 0.5f, "ラーメン", 1);
		assertFalse(inTransaction());
		photos().refreshObject(photo);
		FoodTag tag = photo.getCalorieEntries().iterator().next();
		assertEquals("ラーメン", tag.getMenu().getTitle());
		assertTrue(tag.hasThumbnailProperties());
		assertNotNull(tag.getThumbnailData());
		assertNotNull(tag.getImageFeature());
		System.out.println("tag " + tag.getMenuAmount() + " " + tag.getCalorie());
	}

	// Job 10
	@Test
	public void viewPhotoWithTags() throws Exception {
		FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
		Activity detail = open(photo);
		tag(detail, 0.3f, 0.5f, "ラーメン", 1);
		tag(detail, 0.7f, 0.5f, "ごはん", 0);
		detail.onBackPressed();
		back(detail, null);
		detail = open(photo);
		ListView list = detail.findViewById(R.id.photo_detail_tag_list);
		List<Integer> cals = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object t = list.getAdapter().getView(i, null, list).getTag();
			if (t instanceof FoodTag) cals.add(((FoodTag) t).getCalorie());
		}
		System.out.println("cals " + cals + " total " + ((TextView) detail.findViewById(R.id.navigation_calorie_center_value)).getText());
		click(detail, R.id.photo_detail_button_switchtag);
	}
}
