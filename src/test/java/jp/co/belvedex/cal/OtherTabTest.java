/*
 * Tests the Other tab's screens (settings, inquiry form, usage guide) under Robolectric. They also
 * check how settings change the photos a day shows and whether syncing runs on mobile data, how
 * the raw form request classes build their requests, and how the diary answers actions started by
 * other apps. Settings are checked on screen and on the server's copy of the user, read back by
 * posting a login through HttpURLConnection. Sent forms are read from the last line of the file
 * the test server writes, one JSON object per line. TestSupport.settle follows each action that
 * posts work or starts a sync.
 */
package jp.co.belvedex.cal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.InquiryActivity;
import jp.co.belvedex.cal.activities.InstructionActivity;
import jp.co.belvedex.cal.activities.PhotoDetailActivity;
import jp.co.belvedex.cal.activities.RootTabActivity;
import jp.co.belvedex.cal.activities.SettingActivity;
import jp.co.belvedex.cal.activities.ShowDateActivity;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.picker.PickerTest;
import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.request.HttpFetchRequestImplURLConnection;
import jp.co.belvedex.request.HttpSendRequestImplURLConnection;
import jp.co.belvedex.request.RequestBody;
import jp.co.belvedex.views.GroupedTableCell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherTabTest {

	/**
	 * TIME parses the taken-at strings given to photoAt, in the default time zone.
	 */
	private static final SimpleDateFormat DAY = new SimpleDateFormat("yyyy-MM-dd"), TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Starts the Other tab's entry at index (Settings, Inquiry, Usage) with the Intent its list builds.
	 * (Reaching it by tapping the tab: the main tabs show no tab here yet, see the report.)
	 */
	private static ActivityController<?> openOther(int index) throws Exception {
		Class<?>[] entries = {SettingActivity.class, InquiryActivity.class, InstructionActivity.class};
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) entries[index];
		// The screen is built straight from its class, without going through the tab.
		ActivityController<?> c = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)).setup();
		TestSupport.settle();
		return c;
	}

	private static String cell(Activity a, int id) {
		// Reads the shown value of a settings cell, such as "3:00" for the day boundary.
		return ((GroupedTableCell) a.findViewById(id)).getText().toString();
	}

	/** Taps a setting's cell and turns its wheel by rows; closing the wheel keeps the choice. */
	private static void pick(Activity a, int id, int rows) throws Exception {
		a.findViewById(id).performClick();
		TestSupport.settle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Drags column 0 of the wheel by the given number of rows; negative counts turn it the
		// other way.
		PickerTest.drag((PickerView) d.findViewById(R.id.dialog_picker), 0, rows);
		d.cancel();
		TestSupport.settle();
	}

	/** The user as the server keeps it (its login answer). */
	private static JSONObject serverUser(User user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.mealdiary.example/api/account/authenticate").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// The request body is the JSON login with the user's account code and the test
			// password.
			out.write(new JSONObject().put("account_code", user.getAccountCode()).put("password", "secret12").toString().getBytes("UTF-8"));
		}
		// The "\A" delimiter makes Scanner return the whole response as one token.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}

	private static FoodPhoto photoAt(String time) throws Exception {
		// Creates an empty photo and stores its taken-at time, parsed with TIME.
		FoodPhoto p = FoodPhoto.createEmptyPhoto(SyncAppBase.getInstance(RuntimeEnvironment.getApplication()).getDao(FoodPhoto.class));
		p.setTakenAt(TIME.parse(time));
		p.update();
		return p;
	}

	@Test
	public void settingsAreKeptAndSent() throws Exception {
		User user = TestSupport.loggedInUser();
		ActivityController<?> c = openOther(0);
		Activity s = (Activity) c.get();
		// The day boundary starts at 3:00.
		assertEquals("3:00", cell(s, R.id.setting_cell_date_boundary));
		// Two rows down moves the boundary to 5:00, sent to the server as "05:00".
		pick(s, R.id.setting_cell_date_boundary, 2);
		// One row up on order and summary switches to ascending order and to photo counts, both
		// checked as true on the server.
		pick(s, R.id.setting_cell_disp_order, -1);
		pick(s, R.id.setting_cell_summary_item, -1);
		// Tapping the mobile sync cell turns it off, so the server's flag reads false.
		s.findViewById(R.id.setting_cell_mobile_sync).performClick();
		s.onBackPressed();
		// Leaving the screen and tearing it down starts the send that settle then waits for.
		c.pause().stop().destroy();
		TestSupport.settle();
		JSONObject onServer = serverUser(user);
		assertEquals("05:00", onServer.getString("day_start_time"));
		JSONObject data = onServer.getJSONObject("data");
		assertTrue(data.getBoolean("calendar_sort_ascending") && data.getBoolean("show_photos_in_calendar_summary"));
		assertFalse(data.getBoolean("sync_when_mobile_connection"));

		// Reopened, the screen shows the values the earlier visit saved.
		s = (Activity) openOther(0).get();
		assertEquals("5:00", cell(s, R.id.setting_cell_date_boundary));
		assertEquals(s.getString(R.string.label_disp_order_ascendant), cell(s, R.id.setting_cell_disp_order));
		assertEquals(s.getString(R.string.label_summary_item_photo_count), cell(s, R.id.setting_cell_summary_item));
	}

	/** Photo ids ShowDateActivity hands its list. */
	private static long[] shownPhotos(String day) {
		// The date is passed under the "date" extra.
		Intent show = new Intent(RuntimeEnvironment.getApplication(), ShowDateActivity.class).putExtra("date", day);
		ShowDateActivity a = Robolectric.buildActivity(ShowDateActivity.class, show).setup().get();
		Fragment nav = a.getSupportFragmentManager().findFragmentByTag(NavigationActivity.TAG_FRAGMENT_NAVIGATION);
		// The ids are the arguments of the root fragment, which sits inside the navigation
		// fragment's child manager.
		return nav.getChildFragmentManager().findFragmentByTag("root_fragment").getArguments().getLongArray("photo_ids");
	}

	/** The settings' effects: the day boundary moves an early photo; no sync on mobile data when off. */
	@Test
	public void settingsTakeEffect() throws Exception {
		User user = TestSupport.loggedInUser();
		// Taken at 02:00, before the default 3:00 boundary, so the photo belongs to the day
		// before.
		FoodPhoto early = photoAt("2026-03-02 02:00:00");
		assertArrayEquals(new long[] {early.getRowID()}, shownPhotos("2026-03-01"));
		Context app = RuntimeEnvironment.getApplication();
		// Moving the boundary to 1:00 puts 02:00 on its own calendar day, which is what the two
		// checks after the save show.
		user.setDayStartTime(1);
		user.setProperty(User.PROPERTY_SYNC_WHEN_MOBILE, false);
		SyncAppBase.saveUserInfo(app, user);
		assertEquals(0, shownPhotos("2026-03-01").length);
		assertArrayEquals(new long[] {early.getRowID()}, shownPhotos("2026-03-02"));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is now mobile, so with mobile sync off the sync started next must not
		// send the user.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		SyncAppBase.getInstance(app).markUserAsModified(true);
		SyncAppBase.getInstance(app).startSyncAll();
		TestSupport.settle();
		// The server still has the 3:00 boundary.
		assertEquals("03:00", serverUser(user).getString("day_start_time"));
		// With mobile sync turned on, the next sync sends the 1:00 boundary.
		user.setProperty(User.PROPERTY_SYNC_WHEN_MOBILE, true);
		SyncAppBase.getInstance(app).startSyncAll();
		TestSupport.settle();
		assertEquals("01:00", serverUser(user).getString("day_start_time"));
	}

	@Test
	public void inquiryIsSentToTheForm() throws Exception {
		User user = TestSupport.loggedInUser();
		ActivityController<?> c = openOther(1);
		Activity a = (Activity) c.get();
		View send = a.findViewById(R.id.navigation_button_right);
		EditText content = (EditText) a.findViewById(R.id.inquiry_field_content);
		// Send is enabled only while the content field holds text.
		assertFalse(send.isEnabled());
		content.setText("Where is my lunch?");
		assertTrue(send.isEnabled());
		content.setText("");
		assertFalse(send.isEnabled());
		content.setText("Where is my lunch?");
		((EditText) a.findViewById(R.id.inquiry_field_address)).setText("me@example.org");
		send.performClick();
		TestSupport.settle();
		// The test server's form log; the path can be overridden by the server.inquiries property.
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("server.inquiries", "target/inquiries.txt")));
		JSONObject sent = new JSONObject(lines.get(lines.size() - 1));
		// The content, the address and the user id arrive under the form's entry keys.
		assertEquals("Where is my lunch?", sent.getString("entry.4.single"));
		assertEquals("me@example.org", sent.getString("entry.9.single"));
		assertEquals(user.getID(), sent.getString("entry.8.single"));
		// A success dialog follows the send; its OK button closes the screen.
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.message_send_report_succeeded),
				((TextView) done.findViewById(R.id.dialog_alert_message)).getText().toString());
		done.findViewById(R.id.dialog_alert_button_positive).performClick();
		TestSupport.settle();
		assertTrue(a.isFinishing());
	}

	/** Requests to the form: connection settings made before they run apply, a '#' in a query value arrives, a single body is written as it is. */
	@Test
	public void formRequestsArriveAsBuilt() throws Exception {
		// TestSupport.ensureServer runs before the request classes are used on their own.
		TestSupport.ensureServer();
		Location form = new Location(new URI("https://docs.google.com/a/vendor.example/spreadsheet/formResponse"));
		HttpSendRequestImplURLConnection send = new HttpSendRequestImplURLConnection(form, null);
		send.setMethodName("POST");
		// The '#' must be encoded into the query value, not taken as the start of a fragment.
		send.addQueryParams("entry.10.single", "table #2");
		RequestBody body = new RequestBody();
		body.setEntity(new StringEntity("entry.4.single=Where+is+my+lunch%3F", "utf-8"));
		send.setRequestBody(body);
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		// Writing the body out first must leave it intact for the real send.
		body.writeTo(written);
		assertEquals("entry.4.single=Where+is+my+lunch%3F", written.toString("UTF-8"));
		// The settings manager is set after the body but before run, and its Content-Type must
		// still apply.
		send.setConnectionSettingManager(c -> c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded"));
		send.run();
		assertEquals(200, send.getStatusCode());
		List<String> lines = Files.readAllLines(Paths.get(System.getProperty("server.inquiries", "target/inquiries.txt")));
		JSONObject sent = new JSONObject(lines.get(lines.size() - 1));
		// The query value arrives with its '#', and the form-encoded body arrives decoded.
		assertEquals("table #2", sent.getString("entry.10.single"));
		assertEquals("Where is my lunch?", sent.getString("entry.4.single"));

		HttpFetchRequestImplURLConnection fetch = new HttpFetchRequestImplURLConnection(form, null);
		List<String> methods = new ArrayList<>();
		// With no method set, the fetch runs as GET, and the settings manager is called exactly
		// once.
		fetch.setConnectionSettingManager(c -> methods.add(c.getRequestMethod()));
		fetch.run();
		assertEquals(Arrays.asList("GET"), methods);
	}

	@Test
	public void usageGuidePages() throws Exception {
		TestSupport.loggedInUser();
		Activity a = (Activity) openOther(2).get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.instruction_pager);
		View close = a.findViewById(R.id.instruction_button_close);
		// Seven pages, indices 0 to 6.
		assertEquals(7, pager.getAdapter().getCount());
		for (int i = 1; i < 7; i++) {
			// The close button stays hidden on every page before the last.
			assertFalse(close.isShown());
			pager.setCurrentItem(i);
			TestSupport.settle();
		}
		// Only page 6, the last, shows the close button.
		assertTrue(close.isShown());
		close.performClick();
		assertTrue(a.isFinishing());
		// Closing the guide starts no other screen.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	/** Another app starts the diary with SHOW_DATE, SHOW_LOG or SHOW_CALENDAR and reads back the user's codes (none before a login). */
	@Test
	public void otherAppsShowDateLogAndCalendar() throws Exception {
		Intent beforeLogin = new Intent(RootTabActivity.ACTION_SHOW_DATE).setClass(RuntimeEnvironment.getApplication(), RootTabActivity.class)
				.putExtra(Intent.EXTRA_TEXT, "2026-03-01");
		RootTabActivity none = Robolectric.buildActivity(RootTabActivity.class, beforeLogin).create().get(); // Android starts no Activity finished in onCreate
		// Without a login the diary finishes at once with RESULT_CANCELED, gives no pass code and
		// starts nothing.
		assertTrue(none.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(none).getResultCode());
		assertFalse(shadowOf(none).getResultIntent().hasExtra("foodlog_pass_code"));
		assertEquals(null, shadowOf(none).getNextStartedActivity());
		User user = TestSupport.loggedInUser();
		// Taken at 02:00, which the default 3:00 boundary places on the day before.
		FoodPhoto early = photoAt("2026-03-02 02:00:00");
		String[][] calls = {{RootTabActivity.ACTION_SHOW_DATE, "2026-03-01"}, {RootTabActivity.ACTION_SHOW_LOG, "2026-03-02 02:00:00"},
				{RootTabActivity.ACTION_SHOW_CALENDAR, null}};
		for (String[] call : calls) {
			Intent i = new Intent(call[0]).setClass(RuntimeEnvironment.getApplication(), RootTabActivity.class);
			if (call[1] != null) i.putExtra(Intent.EXTRA_TEXT, call[1]);
			RootTabActivity root = Robolectric.buildActivity(RootTabActivity.class, i).setup().get();
			// Once logged in, every action answers RESULT_OK with the user's code and passcode.
			assertEquals(Activity.RESULT_OK, shadowOf(root).getResultCode());
			assertEquals(user.getID(), shadowOf(root).getResultIntent().getStringExtra("foodlog_user_code"));
			assertEquals(user.getPasscode(), shadowOf(root).getResultIntent().getStringExtra("foodlog_pass_code"));
			Intent next = shadowOf(root).getNextStartedActivity();
			if (call[0].equals(RootTabActivity.ACTION_SHOW_DATE)) {
				assertEquals(ShowDateActivity.class.getName(), next.getComponent().getClassName());
				// SHOW_DATE opens that day, and the early photo is listed under it.
				assertArrayEquals(new long[] {early.getRowID()}, shownPhotos(next.getStringExtra("date")));
			} else if (call[0].equals(RootTabActivity.ACTION_SHOW_LOG)) {
				assertEquals(PhotoDetailActivity.class.getName(), next.getComponent().getClassName());
				// SHOW_LOG, given the photo's exact taken-at time, opens that photo's detail.
				assertEquals(early.getRowID(), Long.valueOf(next.getLongExtra("photo_id", -1)));
			} else {
				// SHOW_CALENDAR starts no further screen.
				assertEquals(null, next);
			}
		}
	}
}
