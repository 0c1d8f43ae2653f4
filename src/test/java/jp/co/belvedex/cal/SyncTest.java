/*
 * Tests sync of entries, foods and settings between two installs of one account. It covers
 * networks the user allows, edits under other locales, a save retried after a reader interrupts
 * it, a tag saved in an open transaction, delete reports and images fetched after upload.
 * switchInstall swaps the database file and three preference files and clears the app's cached
 * helper and user. One app instance can therefore act as two installs in turn. entry() writes a
 * dated JPEG and tags it, sync() runs a full sync and waits, and count() and photoTitled() read
 * the local database.
 */
package jp.co.belvedex.cal;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.util.LruCache;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.api.FoodLogApiBuilder;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.RootTabActivity;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.image.AsyncFetcher;
import jp.co.belvedex.data.image.AsyncImageView;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.sqlite.AbstractDao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

	@Test
	public void twoInstallsOfOneAccountSync() throws Exception {
		User user = TestSupport.loggedInUser();
		SyncAppBase app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(RootTabActivity.class).setup(); // loads the image libraries, first sync
		TestSupport.waitForSync(app);

		// first install: a custom food and two entries tagged with it
		AbstractDao<Menu> menus = app.getDao(Menu.class);
		// The food is inserted first so it has a row, and marked modified before update so the
		// next sync sends it.
		Menu food = new Menu();
		food.insert(menus);
		food.setTitle("Oyakodon");
		food.setUnitCode(1);
		food.setBaseAmount(1f);
		food.setBaseCalorie(650);
		food.markAsModified();
		food.update();
		// Lunch uses amount 1 and dinner amount 2 of the same 650-calorie food.
		entry(app, "Lunch", "2026:12:01 12:00:00", Color.RED, food, 1f);
		entry(app, "Dinner", "2026:12:01 19:00:00", Color.BLUE, food, 2f);
		sync(app);

		// settings changed here reach the server
		user.setDayStartTime(5);
		app.setUser(user);
		// setUser stores the new day start, and marking the user modified makes the next sync
		// upload it.
		app.markUserAsModified(true);
		sync(app);

		// second install: same account, fresh data
		Object[] first = switchInstall(app, null);
		app.setUser(User.createUserFromJson(authenticate(user.getAccountCode())));
		// Local preferences were cleared, so a day start of 5 can only come from the server's
		// account data.
		assertEquals(5, app.getCurrentUser().getDayStartTime());
		sync(app);
		assertEquals(2, count(app, "FoodPhoto", null));
		// the fetch list is stored again once every entry is in: none is left to fetch again
		assertEquals(0, app.getSharedPreferences(FoodPhoto.class.getName(), 0).getStringSet("FetchKeyList", null).size());
		FoodPhoto lunch2 = photoTitled(app, "Lunch");
		assertTrue(lunch2.hasPhoto());
		assertEquals(1, lunch2.getCalorieEntries().size());
		FoodTag tag = lunch2.getCalorieEntries().iterator().next();
		assertEquals("Oyakodon", tag.getMenu().getTitle());
		// 650 calories times amount 1 over base amount 1 gives 650; dinner's amount 2 gives 1300
		// below.
		assertEquals(650, tag.getCalorie());
		assertEquals(1300, photoTitled(app, "Dinner").getTotalCalorie());

		// first install: edit one entry, delete the other
		Object[] second = switchInstall(app, first);
		FoodPhoto lunch = photoTitled(app, "Lunch");
		lunch.setTitle("Lunch with egg");
		lunch.markAsModified();
		lunch.update();
		tag = lunch.getCalorieEntries().iterator().next();
		tag.setMenuAmount(3f);
		tag.markAsModifiedAndUpdate();
		// count() includes rows marked deleted, so a count of 1 after the sync shows the deleted
		// entry's row is gone, not just marked.
		assertTrue(photoTitled(app, "Dinner").deleteLocally());
		sync(app);
		assertEquals(1, count(app, "FoodPhoto", null));

		// second install: shows the change
		switchInstall(app, second);
		sync(app);
		assertEquals(1, count(app, "FoodPhoto", null));
		// Amount 3 times 650 gives 1950, so the second install received the changed amount along
		// with the new title.
		assertEquals(1950, photoTitled(app, "Lunch with egg").getTotalCalorie());
	}

	@Test
	public void syncWaitsForAConnectionTheUserAllows() throws Exception {
		User user = TestSupport.loggedInUser();
		SyncAppBase app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
		Menu food = new Menu();
		food.insert(app.getDao(Menu.class));
		food.setTitle("Green tea");
		food.markAsModified();
		food.update();
		// Mobile data is not allowed for syncing, so only the Wi-Fi case may send the food.
		user.setProperty(User.PROPERTY_SYNC_WHEN_MOBILE, false);
		app.setUser(user);
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// -1 stands for no active network, which the loop turns into null network info.
		int[] types = {-1, ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
		for (int i = 0; i < types.length; i++) {
			network.setActiveNetworkInfo(types[i] < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					types[i], 0, true, NetworkInfo.State.CONNECTED));
			sync(app);
			// sent only over Wi-Fi
			assertEquals(i == 2 ? 0 : 1, count(app, "Menu", "updatedAt IS NULL"));
		}
	}

	/** Where the device writes other digits (Arabic) or a decimal comma (German), edits are stored and sent. */
	@Test
	public void editsAreStoredAndSentInAnyLanguage() throws Exception {
		TestSupport.loggedInUser();
		SyncAppBase app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
		Robolectric.buildActivity(RootTabActivity.class).setup();
		TestSupport.waitForSync(app);
		Menu food = new Menu();
		food.insert(app.getDao(Menu.class));
		food.setTitle("Koshari");
		food.markAsModified();
		food.update();
		entry(app, "Lunch", "2026:12:01 12:00:00", Color.RED, food, 1f);
		sync(app);
		// The default locale is saved and restored in finally so later tests run in the usual
		// locale.
		Locale was = Locale.getDefault();
		try {
			Locale.setDefault(Locale.forLanguageTag("ar-EG"));
			food.setTitle("Koshari with lentils");
			food.markAsModified();
			// The title change is saved while the default locale writes digits in another script.
			assertTrue(food.update());
			Locale.setDefault(Locale.GERMANY);
			FoodTag tag = photoTitled(app, "Lunch").getCalorieEntries().iterator().next();
			tag.setMenuAmount(2f);
			tag.markAsModifiedAndUpdate();
			sync(app);
		} finally {
			Locale.setDefault(was);
		}
		// No row keeps a modifiedAt value, so both edits were stored and the sync cleared their
		// marks.
		assertEquals(0, count(app, "Menu", "modifiedAt IS NOT NULL"));
		assertEquals(0, count(app, "FoodPhoto", "modifiedAt IS NOT NULL"));
	}

	/** A save of the sync that a screen's read interrupts is tried again, also after an earlier save on the thread. */
	@Test
	public void saveInterruptedByAReadIsTriedAgain() throws Exception {
		AbstractDao<Menu> menus = SyncAppBase.getInstance(RuntimeEnvironment.getApplication()).getDao(Menu.class);
		// Without any interruption, inWeakTransaction returns the body's result on the first try.
		assertTrue(menus.inWeakTransaction(() -> true));
		// A one-element array lets the lambda count its runs.
		int[] tries = {0};
		assertTrue(menus.inWeakTransaction(() -> {
			// On the first run only, another thread takes the lock. This thread spins until its
			// interrupt flag is set. lockInterruptibly then gives up, and inWeakTransaction runs
			// the body again.
			if (tries[0]++ == 0) {
				new Thread(() -> { menus.lock(); menus.unlock(); }).start();
				while (!Thread.currentThread().isInterrupted()) Thread.yield();
				menus.lockInterruptibly(); // gives way to the reader
			}
			return true;
		}));
		// Two runs: the interrupted first one and the completed retry.
		assertEquals(2, tries[0]);
	}

	/** A tag from the server names its food by code: the food lists it, though another screen read it mid-transaction. */
	@Test
	public void foodReadWhileASyncTagsItListsTheTag() throws Exception {
		SyncAppBase app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
		AbstractDao<Menu> menus = app.getDao(Menu.class);
		Menu food = new Menu();
		food.insert(menus);
		// The food's code is set straight in SQL, so the tag's menu_code "m1" below resolves to
		// this food.
		app.getHelper().getWritableDatabase().execSQL("UPDATE Menu SET menuCode = 'm1' WHERE _id = ?", new Object[] {food.getRowID()});
		AbstractDao<FoodPhoto> photos = app.getDao(FoodPhoto.class);
		photos.beginTransaction();
		FoodTag tag = FoodTag.createTag(FoodPhoto.createEmptyPhoto(photos), null);
		// The tag receives its codes as a server response would give them, inside the open
		// transaction.
		tag.setProperties(new JSONObject().put("tag_code", "t1").put("menu_code", "m1"));
		tag.update();
		// the other screen's connection sees only what was committed: no tag yet
		Thread reader = new Thread(() -> menus.getObjectWithRowID(food.getRowID()));
		reader.start();
		// join makes the read finish before the commit, so the food is read while the tag is still
		// uncommitted.
		reader.join();
		photos.setTransactionSuccessful();
		photos.endTransaction();
		// After the commit the food lists the tag, despite having been read before it existed.
		assertEquals(1, food.getCalorieEntries().size());
	}

	/** A food deleted here after a sync has sent it: its delete request reports its end to the caller. */
	@Test
	public void deletedFoodsSendReportsItsEnd() throws Exception {
		User user = TestSupport.loggedInUser();
		SyncAppBase app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
		AbstractDao<Menu> menus = app.getDao(Menu.class);
		Menu food = new Menu();
		food.insert(menus);
		food.setTitle("Udon");
		food.markAsModified();
		food.update();
		// The first sync sends the food; reloading it picks up the state the sync stored.
		sync(app);
		food = menus.getObjectWithRowID(food.getRowID());
		assertTrue(food.deleteLocally(null));
		boolean[] reported = {false};
		// The callback records the reported success flag, and run() carries out the request here.
		food.createSendRequest(user, (succeeded, request) -> reported[0] = succeeded).run();
		assertTrue(reported[0]);
		// Zero rows, even counting those marked deleted, so the food is removed once its delete is
		// reported.
		assertEquals(0, count(app, "Menu", null));
	}

	/** An entry's image asked for before its upload (404) is fetched once the server has it; a reused view shows its last URL's image. */
	@Test
	public void imageFetchedOnceTheServerHasIt() throws Exception {
		User user = TestSupport.loggedInUser();
		SyncAppBase app = SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
		// External storage is reported mounted so the disk cache can be rebuilt for the fetches.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AsyncFetcher.recreateDiskCache(app);
		Menu food = new Menu();
		food.insert(app.getDao(Menu.class));
		entry(app, "Lunch", "2026:12:01 12:00:00", Color.RED, food, 1f);
		FoodLogApiBuilder b = new FoodLogApiBuilder(FoodLogApiBuilder.API.GET_ENTRY_ORIGINAL_IMAGE);
		b.setUser(user).setDatetimeCode(photoTitled(app, "Lunch").getDatetimeCode()).setUserCode(user);
		// The query parameters are URL-encoded and appended, each followed by '&'.
		StringBuilder url = new StringBuilder(b.createUri().toString()).append('?');
		for (NameValuePair p : b.queryParams()) url.append(p.getName()).append('=').append(Uri.encode(p.getValue())).append('&');
		// Requested before the sync, while the server has no image for this entry yet.
		AsyncFetcher.requestUrl(url.toString(), true, null);
		sync(app);
		File[] fetched = {null};
		AsyncFetcher.requestUrl(url.toString(), true, file -> fetched[0] = file);
		// Waits until the callback hands back the fetched file.
		TestSupport.waitFor(true, () -> fetched[0] != null);
		Bitmap image = BitmapFactory.decodeFile(fetched[0].getPath());
		// Width 64 matches the 64x48 picture written by entry().
		assertEquals(64, image.getWidth());

		AsyncImageView view = new AsyncImageView(app);
		// A four-entry memory cache holding a bitmap for the second URL only.
		LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(4);
		Bitmap other = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		memory.put("https://api.mealdiary-corp.example/food/original_image/other", other);
		view.setMemCache(memory);
		// Two loads on one view: the second URL is already cached, and the first one's result must
		// not replace it.
		view.loadUrl(url.toString(), true);
		view.loadUrl("https://api.mealdiary-corp.example/food/original_image/other", true);
		// Runs the pending main-thread work so any late result of the first load is applied before
		// the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(other, ((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/**
	 * Preference files swapped together with the database; their order matches slots 1 to 3 of
	 * switchInstall's array.
	 */
	private static final String[] PREFS = {"user_info", FoodPhoto.class.getName(), Menu.class.getName()};

	/** Puts this install's database and preferences aside and brings back another's (null: a fresh install). */
	@SuppressWarnings("unchecked")
	private static Object[] switchInstall(SyncAppBase app, Object[] other) throws Exception {
		// The helper is closed and the cached helper and user fields are cleared, so the app
		// rebuilds both from the swapped files.
		app.getHelper().close();
		for (String name : new String[] {"mHelper", "mUser"}) {
			Field f = SyncAppBase.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(app, null);
		}
		File db = app.getDatabasePath("remoteobj.db");
		// Slot 0 holds the database bytes and slots 1 to 3 the PREFS maps, in order.
		Object[] mine = {Files.readAllBytes(db.toPath()), null, null, null};
		SQLiteDatabase.deleteDatabase(db);
		if (other != null) Files.write(db.toPath(), (byte[]) other[0]);
		for (int i = 0; i < PREFS.length; i++) {
			SharedPreferences prefs = app.getSharedPreferences(PREFS[i], 0);
			mine[i + 1] = new HashMap<>(prefs.getAll());
			SharedPreferences.Editor e = prefs.edit().clear();
			// Stored values are put back as strings or string sets only.
			if (other != null) for (Map.Entry<String, ?> v : ((Map<String, ?>) other[i + 1]).entrySet()) {
				if (v.getValue() instanceof String) e.putString(v.getKey(), (String) v.getValue());
				else e.putStringSet(v.getKey(), (Set<String>) v.getValue());
			}
			// commit writes synchronously, so the next read sees the swapped values.
			e.commit();
		}
		return mine;
	}

	private static void entry(SyncAppBase app, String title, String takenAt, Color color, Menu menu, float amount) throws Exception {
		File file = new File(app.getCacheDir(), title + ".jpg");
		// A 64x48 picture filled with one colour and saved as JPEG.
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 64, 48);
		ImageIO.write(image, "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		// The EXIF time is written into the file before the photo is created from it.
		exif.setAttribute(ExifInterface.TAG_DATETIME, takenAt);
		exif.saveAttributes();
		FoodPhoto photo = FoodPhoto.createFoodPhotoFromUri(app.getDao(FoodPhoto.class), file.getPath());
		photo.setTitle(title);
		photo.markAsModified();
		photo.update();
		FoodTag tag = FoodTag.createTag(photo, new RectF(0.2f, 0.2f, 0.8f, 0.8f));
		tag.setMenu(menu);
		tag.setMenuAmount(amount);
		tag.markAsModifiedAndUpdate();
	}

	private static FoodPhoto photoTitled(SyncAppBase app, String title) {
		AbstractDao<FoodPhoto> dao = app.getDao(FoodPhoto.class);
		Cursor c = dao.query("title = '" + title + "'");
		// Takes the first matching row; the assertion fails with the title as its message when
		// none matches.
		FoodPhoto p = c.moveToFirst() ? dao.getObject(c) : null;
		c.close();
		assertNotNull(title, p);
		return p;
	}

	/** Rows in the table, those marked deleted included. */
	private static long count(SyncAppBase app, String table, String where) {
		// A null where counts every row.
		return DatabaseUtils.queryNumEntries(app.getHelper().getReadableDatabase(), table, where);
	}

	private static void sync(SyncAppBase app) throws Exception {
		app.startSyncAll();
		TestSupport.waitForSync(app);
	}

	private static String authenticate(String account) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.mealdiary.example/api/account/authenticate").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new JSONObject().put("account_code", account).put("password", "secret12").toString().getBytes("UTF-8"));
		}
		// The "\\A" delimiter makes next() return the whole response body as one string, which the
		// caller parses as user JSON.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}
}
