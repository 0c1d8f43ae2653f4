package jp.co.belvedex.cal;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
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
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.co.belvedex.ColdStart;
import jp.co.belvedex.TestSupport;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.AddOverlayActivity;
import jp.co.belvedex.cal.activities.PhotoDetailActivity;
import jp.co.belvedex.cal.activities.RootTabActivity;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.image.LogImage;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.cal.views.TagView;
import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.views.GroupedTableCell;
import jp.co.belvedex.views.TouchImageView;
import stubmedia.MediaStoreStandIn;

import static jp.co.belvedex.TestSupport.settle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-11, 15, 17-18 and REGISTER_* of PLAN.md, driven from the main tabs as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	/**
	 * Maps each started activity to its controller; back looks up both child and parent here, so
	 * any activity passed to it must have come from start.
	 */
	static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

	@Before
	public void setUp() throws Exception {
		controllers.clear();
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		TestSupport.loggedInUser();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent intent) throws Exception {
		// The intent needs an explicit component, since the class is loaded from its name; setup
		// drives the activity through create, start and resume.
		ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
		// Registered before settle so that any activity this one starts while settling can be
		// followed from it.
		controllers.put(c.get(), c);
		settle();
		return c.get();
	}

	/** Starts the Activity the given one started last, pausing the starter as Android does. */
	static <T extends Activity> T follow(Activity from) throws Exception {
		// getNextStartedActivity removes the entry from the shadow's queue, so each call follows
		// the next started activity.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from, next);
		// Activities created outside start have no controller and are not paused.
		if (controllers.containsKey(from)) controllers.get(from).pause();
		return start(next);
	}

	/** The finished child pauses, its result (if asked for) reaches the parent, the parent resumes, the child goes, as on Android. */
	static void back(Activity child, Activity parent) throws Exception {
		// Precondition: the child must already have called finish, for example through a Save or
		// Back action.
		assertTrue(child + " did not finish", child.isFinishing());
		controllers.get(child).pause();
		if (parent != null) {
			try {
				shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
			} catch (RuntimeException notForResult) {
				// started with startActivity: no result
			}
			// The parent resumes before the child is stopped and destroyed, the same order as on
			// Android.
			controllers.get(parent).resume();
		}
		// When parent is null, only the child is paused and torn down and no result is delivered.
		controllers.get(child).stop().destroy();
		settle();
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
		camera(from, color, ExifInterface.ORIENTATION_NORMAL);
	}

	/** The same with the given EXIF orientation. */
	static void camera(Activity from, Color color, int orientation) throws Exception {
		Intent capture = shadowOf(from).getNextStartedActivity();
		// The screen must have started a capture intent; its EXTRA_OUTPUT Uri names the
		// media-store row whose DATA path the app reads back.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Cursor c = from.getContentResolver().query(out, null, null, null, null);
		c.moveToFirst();
		File file = new File(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
		// The directory of the row's path may not exist yet, and ImageIO would fail without it.
		file.getParentFile().mkdirs();
		ImageIO.write(image(color), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		// The EXIF orientation is set after the JPEG is written, because ImageIO writes no EXIF
		// block.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		// The result data is null, as with a real camera writing to EXTRA_OUTPUT, so the app must
		// read the image from that Uri.
		shadowOf(from).receiveResult(capture, Activity.RESULT_OK, null);
		settle();
	}

	static BufferedImage image(Color color) {
		// The image is landscape, 640x480, so a 90-degree EXIF turn is detectable as 480 wide and
		// 640 high after it is stored upright.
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
		// Rows come in the cursor's order; the add helpers take the last row to be the photo just
		// saved.
		for (boolean r = c.moveToFirst(); r; r = c.moveToNext()) list.add(photos().getObject(c));
		c.close();
		return list;
	}

	static boolean inTransaction() {
		// Each flow asserts false here afterwards, so no screen may leave a database transaction
		// open.
		return SyncAppBase.getInstance(RuntimeEnvironment.getApplication()).getHelper().isInTransaction();
	}

	static void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	/** '+' -> camera -> Save, as job 6 does; returns the saved photo. */
	static FoodPhoto cameraPhoto(RootTabActivity root, Color color) throws Exception {
		return cameraPhoto(root, color, ExifInterface.ORIENTATION_NORMAL);
	}

	static FoodPhoto cameraPhoto(RootTabActivity root, Color color, int orientation) throws Exception {
		AddOverlayActivity overlay = plus(root);
		click(overlay, R.id.add_overlay_button_camera);
		camera(overlay, color, orientation);
		Activity detail = follow(overlay);
		click(detail, R.id.navigation_button_right);
		// The order matters: the detail screen returns to the overlay, and the overlay then closes
		// back to the tabs.
		back(detail, overlay);
		back(overlay, root);
		List<FoodPhoto> all = allPhotos();
		return all.get(all.size() - 1);
	}

	/** Clicks the first row of any list on the screen whose view satisfies the test. */
	static boolean clickRow(View root, Predicate<View> test) {
		if (root instanceof ListView) {
			ListView lv = (ListView) root;
			// Each row is built from the adapter with no convertView instead of read from the
			// list's children, so rows that are not laid out are also tested.
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				View v = lv.getAdapter().getView(i, null, lv);
				// The row counts as found even when performItemClick reports no listener, so the
				// search stops at the first match.
				if (test.test(v)) return lv.performItemClick(v, i, lv.getItemIdAtPosition(i)) || true;
			}
		} else if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			// Only children of non-list groups are searched; a ListView is checked solely through
			// its adapter.
			for (int i = 0; i < g.getChildCount(); i++) if (clickRow(g.getChildAt(i), test)) return true;
		}
		return false;
	}

	/** On the menu selection screen: searches the title, takes that food, its amount row n, Done. */
	static void chooseFood(Activity select, String title, int amountRow) throws Exception {
		EditText search = select.findViewById(R.id.navigation_search_field);
		search.setText(title);
		// The Enter key runs the search on the typed title, and settle lets the results arrive.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		settle();
		View root = select.getWindow().getDecorView();
		// The food row is tagged with its Menu; the amount rows that follow are tagged with their
		// Integer index, which amountRow matches.
		assertTrue(clickRow(root, v -> v.getTag() instanceof Menu && title.equals(((Menu) v.getTag()).getTitle())));
		settle();
		assertTrue(clickRow(root, v -> Integer.valueOf(amountRow).equals(v.getTag())));
		click(select, R.id.navigation_button_right);
	}

	/** Long-presses the photo at (x, y) and drags up by d pixels. */
	static void dragTag(View photo, float x, float y, float d) throws Exception {
		long t = SystemClock.uptimeMillis();
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Advancing the main looper past the long-press timeout, plus 200 ms, makes the long press
		// fire before the finger moves.
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		// Coordinates are relative to the view; the finger moves straight up by d, to y - d.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - d, 0));
		photo.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - d, 0));
		// A further second lets delayed handlers run after the lift.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		settle();
	}

	/** On a photo's screen: drags a tag at (fx, fy) of the photo and gives it a food. */
	static void tag(Activity detail, float fx, float fy, String food, int amountRow) throws Exception {
		View image = detail.findViewById(R.id.fragment_food_photo_image);
		// For example, fractions 0.3 and 0.5 on a 1000x800 view give (300, 400), dragged up by 30
		// px.
		dragTag(image, image.getWidth() * fx, image.getHeight() * fy, 30);
		// The completed drag starts the food selection screen, which follow launches.
		Activity select = follow(detail);
		chooseFood(select, food, amountRow);
		back(select, detail);
	}

	static Activity open(FoodPhoto photo) throws Exception {
		// Started directly, so the current screen is not paused; callers that need that pause it
		// themselves.
		return start(PhotoDetailActivity.openPhoto(RuntimeEnvironment.getApplication(), photo));
	}

	// Job 6
	@Test
	public void addPhotoFromCamera() throws Exception {
		RootTabActivity root = mainTabs();
		FoodPhoto p = cameraPhoto(root, Color.RED);
		assertEquals(1, allPhotos().size());
		assertTrue(p.hasPhoto());
		assertNotNull(p.getThumbnailData());
		assertFalse(inTransaction());
		// once the image files are all deleted, a photo turned by its EXIF tag is stored upright at its own size
		LogImage.deleteAllDataFiles(root);
		cameraPhoto(root, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90);
		byte[] stored = allPhotos().get(1).getFullSizeImageData();
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(stored, 0, stored.length, bounds);
		// The 640x480 capture tagged ROTATE_90 is stored upright as 480x640.
		assertEquals(480, bounds.outWidth);
		assertEquals(640, bounds.outHeight);
	}

	// Job 11
	@Test
	public void tagRegionOfPhoto() throws Exception {
		FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
		Activity detail = open(photo);
		// A long press that the system cancels, then a quick drag: no tag.
		View image = detail.findViewById(R.id.fragment_food_photo_image);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 200, TimeUnit.MILLISECONDS);
		// The system cancels the gesture after the long press has fired; this must not leave a tag
		// behind.
		image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 100, 100, 0));
		t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		// The move and lift arrive within 100 ms, well under the long-press timeout, so this drag
		// never becomes a long press.
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 70, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 70, 0));
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		settle();
		// Neither gesture may start the food selection screen.
		assertNull(shadowOf(detail).getNextStartedActivity());
		tag(detail, 0.3f, 0.5f, "ラーメン", 1);
		assertFalse(inTransaction());
		// The in-memory photo is reloaded from the database so that its new tag is visible.
		photos().refreshObject(photo);
		FoodTag tag = photo.getCalorieEntries().iterator().next();
		assertEquals("ラーメン", tag.getMenu().getTitle());
		assertTrue(tag.hasThumbnailProperties());
		assertNotNull(tag.getThumbnailData());
		assertNotNull(tag.getImageFeature());
	}

	// Job 10
	@Test
	public void viewPhotoWithTags() throws Exception {
		FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
		Activity detail = open(photo);
		tag(detail, 0.3f, 0.5f, "ラーメン", 1);
		tag(detail, 0.7f, 0.5f, "ごはん", 0);
		detail.onBackPressed();
		// The parent is null because open started this screen on its own.
		back(detail, null);
		detail = open(photo);
		ListView list = detail.findViewById(R.id.photo_detail_tag_list);
		List<Integer> cals = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object t = list.getAdapter().getView(i, null, list).getTag();
			if (t instanceof FoodTag) cals.add(((FoodTag) t).getCalorie());
		}
		// The tag calories 126 and 167 add up to the total of 293 that is shown next.
		assertEquals(java.util.Arrays.asList(126, 167), cals);
		assertEquals("293", ((TextView) detail.findViewById(R.id.navigation_calorie_center_value)).getText().toString());
		// Tag markers stay hidden until the switch button is clicked; after that, one is shown for
		// each tag.
		assertEquals(0, count(detail.getWindow().getDecorView(), TagView.class));
		click(detail, R.id.photo_detail_button_switchtag);
		assertEquals(2, count(detail.getWindow().getDecorView(), TagView.class));
	}

	static int count(View v, Class<?> cls) {
		// Only views that are shown count, so markers hidden by visibility are excluded.
		int n = cls.isInstance(v) && v.isShown() ? 1 : 0;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), cls);
		return n;
	}

	// Job 8
	@Test
	public void addTextOnlyEntry() throws Exception {
		RootTabActivity root = mainTabs();
		AddOverlayActivity overlay = plus(root);
		// The recipe button chains three screens, detail, editor and food selection, each started
		// by the one before.
		click(overlay, R.id.add_overlay_button_recipe);
		Activity detail = follow(overlay);
		Activity edit = follow(detail);
		Activity select = follow(edit);
		chooseFood(select, "カレーライス", 0);
		back(select, edit);
		click(edit, R.id.navigation_button_right);
		back(edit, detail);
		back(detail, overlay);
		back(overlay, root);
		assertFalse(inTransaction());
		List<FoodPhoto> all = allPhotos();
		assertEquals(1, all.size());
		// The entry is saved without an image, holding only the chosen food.
		assertFalse(all.get(0).hasPhoto());
		assertEquals("カレーライス", all.get(0).getCalorieEntries().iterator().next().getMenu().getTitle());
	}

	// A text-only entry whose food choice is cancelled closes and leaves nothing behind.
	@Test
	public void cancelledTextOnlyEntryCloses() throws Exception {
		RootTabActivity root = mainTabs();
		AddOverlayActivity overlay = plus(root);
		click(overlay, R.id.add_overlay_button_recipe);
		Activity detail = follow(overlay);
		Activity edit = follow(detail);
		Activity select = follow(edit);
		// Cancelling the food choice must close the editor and the detail screen in turn, as the
		// back calls below assert.
		select.onBackPressed();
		back(select, edit);
		back(edit, detail);
		back(detail, overlay);
		assertFalse(inTransaction());
		assertEquals(0, allPhotos().size());
	}

	// Job 17, with a date and a memo equal to the title; the picked time outlives a deleted and an added tag, a cancelled edit keeps it
	@Test
	public void editTitleMemoDateAndTag() throws Exception {
		FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
		Activity detail = open(photo);
		tag(detail, 0.3f, 0.5f, "ラーメン", 1);
		click(detail, R.id.navigation_button_right);
		Activity edit = follow(detail);
		((GroupedTableCell) edit.findViewById(R.id.photo_edit_cell_title)).getTextField().setText("Lunch");
		((EditText) edit.findViewById(R.id.photo_edit_memo_field)).setText("Lunch");
		// Selects row 0 of the hour wheel and row 5 of the minute wheel, that is 00:05, as the
		// asserts below confirm.
		pickTime(edit, 0, 5);
		// Removes the tag made above, so after the new food is added exactly one entry remains.
		find(edit.getWindow().getDecorView(), v -> v.getId() == R.id.table_cell_thumb_delete).performClick();
		settle();
		click(edit, R.id.photo_edit_button_add);
		Activity select = follow(edit);
		chooseFood(select, "味噌汁", 0);
		back(select, edit);
		click(edit, R.id.navigation_button_right);
		back(edit, detail);
		assertFalse(inTransaction());
		photos().refreshObject(photo);
		assertEquals("Lunch", photo.getTitle());
		assertEquals("Lunch", photo.getComment());
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(photo.getTakenAt());
		assertEquals(0, c.get(java.util.Calendar.HOUR_OF_DAY));
		assertEquals(5, c.get(java.util.Calendar.MINUTE));
		assertEquals(1, photo.getCalorieEntries().size());
		assertEquals("味噌汁", photo.getCalorieEntries().iterator().next().getMenu().getTitle());
		assertEquals("Lunch", ((TextView) detail.findViewById(R.id.photo_detail_title)).getText().toString());
		String shown = ((TextView) detail.findViewById(R.id.photo_detail_date)).getText().toString();
		assertTrue(shown, shown.contains("00:05"));
		click(detail, R.id.navigation_button_right);
		edit = follow(detail);
		// The second pick of 01:10 is abandoned by Back, so the saved time and the shown date must
		// still be 00:05.
		pickTime(edit, 1, 10);
		edit.onBackPressed();
		back(edit, detail);
		assertFalse(inTransaction());
		photos().refreshObject(photo);
		assertEquals(shown, ((TextView) detail.findViewById(R.id.photo_detail_date)).getText().toString());
		c.setTime(photo.getTakenAt());
		assertEquals(0, c.get(java.util.Calendar.HOUR_OF_DAY));
	}

	// Job 17 in London, an hour ahead of GMT all through 1970, the date wheel's first day: a winter day keeps its row
	@Test
	public void pickedTimeKeepsWinterDayInLondon() throws Exception {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/London"));
		try {
			FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
			java.util.Calendar c = java.util.Calendar.getInstance();
			// Starting from the epoch clears seconds and milliseconds, so the equality check at
			// the end compares whole minutes exactly.
			c.setTimeInMillis(0);
			c.set(2020, java.util.Calendar.JANUARY, 15, 12, 0);
			photo.setTakenAt(c.getTime());
			photo.update();
			Activity detail = open(photo);
			click(detail, R.id.navigation_button_right);
			Activity edit = follow(detail);
			pickTime(edit, 0, 5);
			click(edit, R.id.navigation_button_right);
			back(edit, detail);
			photos().refreshObject(photo);
			c.set(2020, java.util.Calendar.JANUARY, 15, 0, 5);
			assertEquals(c.getTime(), photo.getTakenAt());
		} finally {
			// The default zone is restored even on failure, so later tests do not run in London
			// time.
			java.util.TimeZone.setDefault(zone);
		}
	}

	/** On the photo editor: the date cell's wheels set to the hour and minute rows, OK. */
	static void pickTime(Activity edit, int hour, int minute) throws Exception {
		click(edit, R.id.photo_edit_cell_datetime);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		PickerView picker = dialog.findViewById(R.id.dialog_picker);
		// Column 1 holds the hour and column 2 the minute; as used in these tests, the row index
		// equals the value.
		picker.selectRowAt(1, hour);
		picker.selectRowAt(2, minute);
		dialog.findViewById(R.id.dialog_button_ok).performClick();
		settle();
	}

	// Job 18
	@Test
	public void deletePhoto() throws Exception {
		FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
		Activity detail = open(photo);
		click(detail, R.id.navigation_button_right);
		Activity edit = follow(detail);
		assertEquals(View.VISIBLE, edit.findViewById(R.id.photo_edit_button_delete).getVisibility());
		click(edit, R.id.photo_edit_button_delete);
		// The delete asks for confirmation first; the positive button confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_button_positive).performClick();
		settle();
		back(edit, detail);
		// Deleting from the editor also finishes the detail screen beneath it.
		assertTrue(detail.isFinishing());
		assertFalse(inTransaction());
		photos().refreshObject(photo);
		// The row is kept and marked as deleted locally, not removed from the table.
		assertTrue(photo.deletedLocally());
	}

	/** Puts a JPEG taken at the given EXIF time on the device and in its media store; returns its content Uri. */
	static Uri libraryPhoto(Color color, String exifTime) throws Exception {
		// The file name is the EXIF time's digits, so "2026:12:01 12:30:00" becomes
		// DCIM/20261201123000.jpg and photos with different times never overwrite each other.
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/" + exifTime.replaceAll("\\D", "") + ".jpg");
		file.getParentFile().mkdirs();
		ImageIO.write(image(color), "jpg", file);
		android.media.ExifInterface exif = new android.media.ExifInterface(file.getPath());
		exif.setAttribute(android.media.ExifInterface.TAG_DATETIME, exifTime);
		exif.saveAttributes();
		android.content.ContentValues v = new android.content.ContentValues();
		v.put(MediaStore.Images.Media.DATA, file.getPath());
		v.put(MediaStore.Images.Media.DATE_TAKEN, file.lastModified());
		// The returned Uri carries the new row's id, which the library tests pass to tapLibrary.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** '+' -> gallery (ACTION_PICK answered with a media-store Uri) -> Save; returns the saved photo. */
	static FoodPhoto galleryPhoto(RootTabActivity root, Color color, String exifTime) throws Exception {
		Uri picked = libraryPhoto(color, exifTime);
		AddOverlayActivity overlay = plus(root);
		click(overlay, R.id.add_overlay_button_library);
		Intent pick = shadowOf(overlay).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The pick is answered with the media-store Uri, as a gallery app would return it.
		shadowOf(overlay).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Activity detail = follow(overlay);
		click(detail, R.id.navigation_button_right);
		back(detail, overlay);
		back(overlay, root);
		List<FoodPhoto> all = allPhotos();
		return all.get(all.size() - 1);
	}

	// Job 7
	@Test
	public void addPhotoFromGallery() throws Exception {
		galleryPhoto(mainTabs(), Color.GREEN, "2026:12:01 12:30:00");
		List<FoodPhoto> all = allPhotos();
		assertEquals(1, all.size());
		assertTrue(all.get(0).hasPhoto());
		assertEquals(new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2026:12:01 12:30:00"), all.get(0).getTakenAt());
	}

	// Job 7: a picked item the media store no longer has closes the photo screen and adds nothing
	@Test
	public void galleryItemNoLongerStoredAddsNothing() throws Exception {
		AddOverlayActivity overlay = plus(mainTabs());
		click(overlay, R.id.add_overlay_button_library);
		Uri gone = android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999);
		shadowOf(overlay).receiveResult(shadowOf(overlay).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(gone));
		// The photo screen finishes on its own; the overlay stays open, as the next assert checks.
		back(follow(overlay), overlay);
		assertFalse(overlay.isFinishing());
		assertFalse(inTransaction());
		assertEquals(0, allPhotos().size());
	}

	/** On the library screen: taps the thumbnail of each media-store id, once it shows the photo. */
	static void tapLibrary(Activity library, long... ids) throws Exception {
		for (long id : ids) {
			View iv = find(library.getWindow().getDecorView(), v -> v.getId() == R.id.library_item_image && Long.valueOf(id).equals(v.getTag()));
			assertNotNull("no thumbnail " + id, iv);
			// Thumbnails load off the main thread, so the tap waits until the image view holds a
			// bitmap.
			TestSupport.waitFor(true, () -> ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) iv).getDrawable()).getBitmap() != null);
			iv.performClick();
		}
	}

	static View find(View v, Predicate<View> test) {
		// The view itself is tested first, then its children depth-first; the first match is
		// returned, or null when there is none.
		if (test.test(v)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), test);
			if (f != null) return f;
		}
		return null;
	}

	// Job 9: import two from the library; one already imported is refused
	@Test
	public void importFromLibrary() throws Exception {
		Uri green = libraryPhoto(Color.GREEN, "2026:12:01 12:30:00");
		// Robolectric's native graphics build their JNI class table on first use, and abort the JVM when that
		// is on a pool thread (the screen's thumbnail loaders): the main thread decodes one first.
		RuntimeEnvironment.getApplication().getContentResolver().loadThumbnail(green, new android.util.Size(96, 96), null);
		long a = android.content.ContentUris.parseId(green);
		long b = android.content.ContentUris.parseId(libraryPhoto(Color.BLUE, "2026:12:02 19:00:00"));
		long c = android.content.ContentUris.parseId(libraryPhoto(Color.RED, "2026:12:03 08:00:00"));
		RootTabActivity root = mainTabs();
		AddOverlayActivity overlay = plus(root);
		click(overlay, R.id.add_overlay_button_bulkimport);
		Activity library = follow(overlay);
		// Only a is imported the first time, leaving one photo.
		tapLibrary(library, a);
		click(library, R.id.navigation_button_right);
		back(library, overlay);
		back(overlay, root);
		assertEquals(1, allPhotos().size());
		overlay = plus(root);
		click(overlay, R.id.add_overlay_button_bulkimport);
		library = follow(overlay);
		tapLibrary(library, a, b, c);
		View refused = find(library.getWindow().getDecorView(), v -> v.getId() == R.id.library_item_image && Long.valueOf(a).equals(v.getTag()));
		// The thumbnail of an already imported item shows no check mark after it is tapped.
		assertEquals(View.INVISIBLE, ((View) refused.getParent()).findViewById(R.id.library_item_check).getVisibility());
		click(library, R.id.navigation_button_right);
		back(library, overlay);
		back(overlay, root);
		// One earlier photo plus b and c makes three, so a was not imported a second time.
		assertEquals(3, allPhotos().size());
		for (FoodPhoto p : allPhotos()) assertTrue(p.hasPhoto());
	}

	/** Two fingers about the view's centre, put down the first span apart and moved to each further span. */
	static void pinch(View v, float... spans) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(fingers(v, t, MotionEvent.ACTION_DOWN, spans[0]));
		// The second finger lands at the same span, with its pointer index shifted into the action
		// bits.
		v.dispatchTouchEvent(fingers(v, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), spans[0], spans[0]));
		// Moves are 50 ms apart; with spans 360, 320, 240 the fingers move from 180 px either side
		// of the centre to 160 and then 120.
		for (int i = 1; i < spans.length; i++) v.dispatchTouchEvent(fingers(v, t + 50 * i, MotionEvent.ACTION_MOVE, spans[i], spans[i]));
		float last = spans[spans.length - 1];
		v.dispatchTouchEvent(fingers(v, t + 50 * spans.length, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), last, last));
		v.dispatchTouchEvent(fingers(v, t + 50 * spans.length, MotionEvent.ACTION_UP, last));
	}

	/** One finger left of the view's centre by half the span, and a second as far right of it when given. */
	private static MotionEvent fingers(View v, long t, int action, float... spans) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[spans.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[spans.length];
		for (int i = 0; i < spans.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// For example, on a 600 px wide view with span 320, pointer 0 sits at 300 - 160 = 140
			// and pointer 1 at 300 + 160 = 460.
			coords[i].x = v.getWidth() / 2f + (i == 0 ? -spans[i] : spans[i]) / 2;
			coords[i].y = v.getHeight() / 2f;
		}
		// One pointer is reported for each span given; the remaining arguments are meta and button
		// state, precisions of 1, device, edge flags, the touchscreen source and flags.
		return MotionEvent.obtain(t, t, action, spans.length, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	// Job 15: the tag's thumbnail is re-cropped while its food is chosen
	@Test
	public void recropTagThumbnail() throws Exception {
		FoodPhoto photo = cameraPhoto(mainTabs(), Color.RED);
		Activity detail = open(photo);
		View image = detail.findViewById(R.id.fragment_food_photo_image);
		dragTag(image, image.getWidth() * 0.3f, image.getHeight() * 0.5f, 30);
		Activity select = follow(detail);
		click(select, R.id.menu_select_thumbnail);
		// The thumbnail button on the selection screen starts the crop screen, which follow
		// launches.
		Activity crop = follow(select);
		TouchImageView touch = crop.findViewById(R.id.image_crop_touchview);
		PointF start = touch.getExposureCenter();
		float scale = touch.getExposureScale();
		long t = SystemClock.uptimeMillis();
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 150, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 140, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 90, 130, 0));
		// The finger travels 60 px left and 20 px up from (150, 150) to (90, 130).
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 90, 130, 0));
		// The next frame (which the host draws only when asked) places the image where the drag left it.
		touch.draw(new Canvas(Bitmap.createBitmap(touch.getWidth(), touch.getHeight(), Bitmap.Config.ARGB_8888)));
		// The image follows the finger: the crop centre moves by the drag over the drawn image's size
		// (the frame's side over the crop scale is its height; the 640x480 photo is 4/3 as wide).
		PointF dragged = touch.getExposureCenter();
		float frame = crop.getResources().getDimension(R.dimen.image_crop_frame_size);
		float drawnHeight = frame / scale;
		// Moving the image left by 60 px shifts the crop centre right by 60 px of drawn width,
		// which is the drawn height times 4/3.
		assertEquals(60, (dragged.x - start.x) * drawnHeight * 4 / 3, 1);
		assertEquals(20, (dragged.y - start.y) * drawnHeight, 1);
		// Two fingers closing from 320 to 240 px apart (past the detector's slop) zoom out to three
		// quarters about the frame's centre: it keeps its point.
		pinch(touch, 360, 320, 240);
		// A shrink to three quarters of the span divides the exposure scale by 0.75, to within
		// 1e-3.
		assertEquals(scale / 0.75f, touch.getExposureScale(), 1e-3);
		drawnHeight = frame / touch.getExposureScale();
		assertEquals(0, (touch.getExposureCenter().x - dragged.x) * drawnHeight * 4 / 3, 2);
		assertEquals(0, (touch.getExposureCenter().y - dragged.y) * drawnHeight, 2);
		crop.onBackPressed();
		// The result is read before back, while the crop activity still holds it.
		PointF center = shadowOf(crop).getResultIntent().getParcelableExtra("crop_center");
		back(crop, select);
		chooseFood(select, "ラーメン", 1);
		back(select, detail);
		photos().refreshObject(photo);
		FoodTag tag = photo.getCalorieEntries().iterator().next();
		// The tag's stored location is the crop centre that the crop screen returned.
		assertEquals(center.x, tag.getLocationX(), 1e-4);
		assertEquals(center.y, tag.getLocationY(), 1e-4);
	}

	// Job 29, REGISTER_CAMERA from a cold start (no main tabs): the entry is tagged; another app gets the user code, pass code and the entry
	@Test
	@Category(ColdStart.class)
	public void registerCameraFromAnotherApp() throws Exception {
		Intent register = new Intent(AddOverlayActivity.ACTION_REGISTER_CAMERA).setClass(RuntimeEnvironment.getApplication(), AddOverlayActivity.class);
		// Started with no main tabs behind it, as another app would launch it.
		Activity overlay = start(register);
		camera(overlay, Color.RED);
		Activity detail = follow(overlay);
		tag(detail, 0.3f, 0.5f, "ラーメン", 1);
		click(detail, R.id.navigation_button_right);
		// A second of idle time lets delayed work from the save run before the overlay is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		settle();
		back(detail, overlay);
		// The overlay finishes with RESULT_OK and returns the user's codes and the new entry's
		// details as extras.
		assertTrue(overlay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(overlay).getResultCode());
		Intent result = shadowOf(overlay).getResultIntent();
		jp.co.belvedex.api.User user = SyncAppBase.getUser(overlay);
		assertEquals(user.getID(), result.getStringExtra("foodlog_user_code"));
		assertEquals(user.getPasscode(), result.getStringExtra("foodlog_pass_code"));
		org.json.JSONObject info = new org.json.JSONObject(result.getStringExtra("foodlog_photo_info"));
		// The entry in the returned JSON matches the saved photo's datetime code and reports that
		// it has an image.
		assertEquals(allPhotos().get(0).getDatetimeCode(), info.getString("datetime_code"));
		assertEquals(1, info.getInt("has_image"));
		assertEquals(1344, allPhotos().get(0).getCalorieEntries().iterator().next().getImageFeature().length);
	}
}
