/*
 * Robolectric tests that take the diary's account screens through start-up check, login, sign-up,
 * logout and the main tabs. They run against the replacement server from TestSupport, and each
 * test gets a fresh user from loggedInUser where it needs one. Screens are driven by clicks and
 * typed text, settle() lets the requests answer, and each next screen is opened from the intent
 * the previous one recorded, so the tests follow real navigation.
 */
package jp.co.belvedex.cal;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.activities.AddOverlayActivity;
import jp.co.belvedex.cal.activities.InstructionActivity;
import jp.co.belvedex.cal.activities.LoginActivity;
import jp.co.belvedex.cal.activities.RootTabActivity;
import jp.co.belvedex.cal.activities.SignUpActivity;
import jp.co.belvedex.cal.activities.SplashActivity;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.fragments.NavigationFragment;
import jp.co.belvedex.picker.PickerTest;
import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.remote.PersistedFetchList;
import jp.co.belvedex.request.HttpSendRequest;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.views.GroupedTableCell;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Checks first that the recorded intent really targets the expected Activity, and only then
	 * builds and sets it up.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent intent) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The cell is a GroupedTableCell, and the text goes into its inner field, as a user's typing
	 * would.
	 */
	private static void type(Activity a, int cellId, String text) {
		((GroupedTableCell) a.findViewById(cellId)).getTextField().setText(text);
	}

	private static View rightButton(FragmentActivity a) {
		// The navigation bar lives in a fragment found by its tag, and its right button is the
		// screen's main action.
		return ((NavigationFragment) a.getSupportFragmentManager().findFragmentByTag(NavigationActivity.TAG_FRAGMENT_NAVIGATION)).getNavigation().getRightButton();
	}

	private static String dialogText(FragmentActivity a, String tag) {
		// Reads the message of an alert shown as a DialogFragment under the given tag. It fails
		// with a NullPointerException if no such dialog is showing.
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		return ((TextView) d.getDialog().findViewById(R.id.dialog_alert_message)).getText().toString();
	}

	private static void clickOk(FragmentActivity a, String tag) {
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(R.id.dialog_alert_button_positive).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The same Application instance the Activities get from their context.
	 */
	private static SyncAppBase app() {
		return SyncAppBase.getInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void job1_startChecksStoredUserOnServer() throws Exception {
		TestSupport.loggedInUser();
		ReflectionHelpers.setField(app(), "mUser", null); // a new process: only the stored JSON is left
		// Building the splash screen starts the server check of the user restored from storage.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The checking message is shown before any answer arrives.
		assertEquals(splash.getString(R.string.label_cheking_user), text(splash, R.id.splash_message));
		TestSupport.settle();
		// After settling, the splash screen must have started the tab screen and finished itself.
		open(RootTabActivity.class, shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void job2_logInWrongThenRightPasswordThroughGuideToTabs() throws Exception {
		User account = TestSupport.loggedInUser();
		app().setUser(null);
		ActivityController<SplashActivity> splashC = Robolectric.buildActivity(SplashActivity.class).setup();
		SplashActivity splash = splashC.get();
		// The splash screen starts login for a result, and that intent is kept to deliver the
		// result back later.
		Intent toLogin = shadowOf(splash).getNextStartedActivityForResult().intent;
		LoginActivity login = open(LoginActivity.class, toLogin);
		// TYPE_MASK_CLASS keeps only the class bits, so this checks plain text input and ignores
		// variation flags.
		assertEquals(InputType.TYPE_CLASS_TEXT, ((GroupedTableCell) login.findViewById(R.id.login_cell_userid)).getTextField().getInputType() & InputType.TYPE_MASK_CLASS);
		type(login, R.id.login_cell_userid, account.getAccountCode());
		type(login, R.id.login_cell_password, "wrong12");
		login.findViewById(R.id.login_button_login).performClick();
		TestSupport.settle();
		// A wrong password leaves the login screen open with the error dialog.
		assertEquals(login.getString(R.string.message_login_failed), dialogText(login, "error_dialog"));
		clickOk(login, "error_dialog");
		type(login, R.id.login_cell_password, "secret12");
		login.findViewById(R.id.login_button_login).performClick();
		TestSupport.settle();
		assertTrue(login.isFinishing());
		// Results are delivered to a paused Activity, so the splash screen is paused, given the
		// result, then resumed.
		splashC.pause();
		shadowOf(splash).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		splashC.resume();
		TestSupport.settle();
		// The user stored by the app is now the account that logged in.
		assertEquals(account.getID(), SyncAppBase.getUser(splash).getID());
		InstructionActivity guide = open(InstructionActivity.class, shadowOf(splash).getNextStartedActivity());
		((ViewPager) guide.findViewById(R.id.instruction_pager)).setCurrentItem(6, false);
		TestSupport.settle();
		guide.findViewById(R.id.instruction_button_close).performClick();
		open(RootTabActivity.class, shadowOf(guide).getNextStartedActivity());
	}

	/** Job 2 with the login screen closed (say, rotated) while its request runs: the late answer crashes nothing. */
	@Test
	public void job2_loginScreenClosedWhileRequestRuns() throws Exception {
		User account = TestSupport.loggedInUser();
		app().setUser(null);
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = c.get();
		type(login, R.id.login_cell_userid, account.getAccountCode());
		type(login, R.id.login_cell_password, "secret12");
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Collects uncaught exceptions from every thread, including late callbacks, instead of
		// letting them end the run. The old handler is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try {
			login.findViewById(R.id.login_button_login).performClick();
			// Takes the running request before the screen is destroyed, so it can be waited for
			// afterwards.
			HttpSendRequest request = ReflectionHelpers.getField(PhotoBrowseTest.fragment(login.getSupportFragmentManager(), LoginActivity.LoginFragment.class), "mCurrentRequest");
			// Destroys the screen while the request may still be running.
			c.pause().stop().destroy();
			// a request that has already answered has cleared the field; its update is still to be posted
			TestSupport.waitFor(true, () -> request == null || request.isDone() || !crashes.isEmpty());
			TestSupport.settle();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		// Any exception thrown by the late answer would have been collected here.
		assertEquals(Collections.emptyList(), crashes);
	}

	@Test
	public void job3_signUpShowsRuleThenCreatesAccountWithJapaneseNickname() throws Exception {
		TestSupport.ensureServer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		rightButton(login).performClick();
		Intent toSignUp = shadowOf(login).getNextStartedActivityForResult().intent;
		SignUpActivity signUp = open(SignUpActivity.class, toSignUp);
		// nanoTime makes the account code unique across runs on the same server.
		String account = "jp." + System.nanoTime();
		// A code that breaks the sign-up rule is typed first, to check that the form refuses it.
		type(signUp, R.id.signup_cell_id, "Ab!");
		type(signUp, R.id.signup_cell_password, "secret12");
		type(signUp, R.id.signup_cell_password_confirm, "secret12");
		type(signUp, R.id.signup_cell_user_address, "jp@example.com");
		type(signUp, R.id.signup_cell_user_name, "食いしん坊");
		// With that code, the create button stays disabled and the cell's sibling view, the rule
		// shown to the user, is visible.
		assertFalse(rightButton(signUp).isEnabled());
		assertFalse(signUp.findViewById(R.id.signup_cell_id).isEnabled());
		assertTrue(((ViewGroup) signUp.findViewById(R.id.signup_cell_id).getParent()).getChildAt(1).isShown());
		type(signUp, R.id.signup_cell_id, account);
		// A valid code enables the button again.
		assertTrue(rightButton(signUp).isEnabled());
		pickOnWheel(signUp, R.id.signup_cell_user_sex, 0, 2); // Female
		pickOnWheel(signUp, R.id.signup_cell_user_birthdate, 1, 4); // May
		pickOnWheel(signUp, R.id.signup_cell_user_birthdate, 2, 9); // 10th
		rightButton(signUp).performClick();
		TestSupport.settle();
		// The server accepted the account, and the success alert is shown.
		assertEquals(signUp.getString(R.string.message_account_created), dialogText(signUp, "base_activity_alert"));
		clickOk(signUp, "base_activity_alert");
		assertTrue(signUp.isFinishing());
		// Feeding sign-up's result back makes the login screen finish with the new user in its own
		// result.
		shadowOf(login).receiveResult(toSignUp, Activity.RESULT_OK, shadowOf(signUp).getResultIntent());
		assertTrue(login.isFinishing());
		User user = SplashActivity.getUser(shadowOf(login).getResultIntent());
		assertEquals(account, user.getAccountCode());
		org.json.JSONObject stored = new org.json.JSONObject(user.toJsonString());
		assertEquals("食いしん坊", stored.getString("nickname"));
		// The wheel choices reach the stored JSON: sex 2 from the Female row, and the month and
		// day dragged on the birth-date wheel.
		assertEquals(2, stored.getInt("sex"));
		assertEquals("1970-05-10", stored.getString("birth_day"));
	}

	/** Opens a cell's wheel, drags one column by whole rows and closes the wheel, as a user picks. */
	private static void pickOnWheel(Activity a, int cellId, int column, int rows) throws Exception {
		a.findViewById(cellId).performClick();
		TestSupport.settle();
		// The wheel opens as a Dialog, and the latest one shown is the one this cell opened.
		Dialog dialog = ShadowDialog.getLatestDialog();
		PickerTest.drag((PickerView) dialog.findViewById(R.id.dialog_picker), column, rows);
		// Cancelling closes the wheel, and the dragged value has already been taken over by the
		// cell.
		dialog.cancel();
		TestSupport.settle();
	}

	@Test
	public void job4_logoutFromWithdrawnStartClearsAccountData() throws Exception {
		User user = TestSupport.loggedInUser();
		// The account is withdrawn on the server, so the splash check reports it as withdrawn.
		TestSupport.ensureServer().withdraw(user.getID());
		AbstractDao<Menu> menus = app().getDao(Menu.class);
		// A menu row and a saved resume key are put in place, so logout has data to clear.
		app().getHelper().getWritableDatabase().execSQL("INSERT INTO " + menus.getTableName() + " (title) VALUES (?)", new Object[] {"rice"});
		PersistedFetchList<Menu> fetched = new PersistedFetchList<Menu>(app(), Menu.class);
		fetched.setResumeKey("20260101000000");
		fetched.saveFetchList(app());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.settle();
		assertEquals(splash.getString(R.string.message_user_withdrawn), text(splash, R.id.splash_message));
		// A withdrawn user gets no next screen, only the logout button.
		assertNull(shadowOf(splash).getNextStartedActivity());
		splash.findViewById(R.id.splash_button_logout).performClick();
		open(LoginActivity.class, shadowOf(splash).getNextStartedActivityForResult().intent);
		// Logout removed the stored user, emptied the menu table and deleted the menu resume key.
		assertNull(SyncAppBase.getUser(splash));
		Cursor rows = menus.queryAllObjects();
		assertEquals(0, rows.getCount());
		rows.close();
		assertNull(new PersistedFetchList<Menu>(app(), Menu.class).getResumeKey());
	}

	private static void tabTitles(View v, StringBuilder out) {
		// Appends each visible tab title in tree order, followed by a comma, so five tabs give
		// five commas.
		if (v.getId() == R.id.tab_item_title && v.isShown()) out.append(((TextView) v).getText()).append(',');
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) tabTitles(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void job5_mainTabs() throws Exception {
		TestSupport.loggedInUser();
		ActivityController<RootTabActivity> controller = Robolectric.buildActivity(RootTabActivity.class).setup();
		RootTabActivity root = controller.get();
		TestSupport.settle();
		StringBuilder shown = new StringBuilder();
		tabTitles(root.getWindow().getDecorView(), shown);
		assertEquals("Calendar,Photos,Add,Foods,More,", shown.toString());
		TabHost host = (TabHost) root.findViewById(android.R.id.tabhost);
		// The tab content must take up more than half of the host, so the tab buttons do not cover
		// it.
		assertTrue(host.getTabContentView().getHeight() > host.getHeight() / 2);
		// Every tab is selected once, so each tab's fragment gets created and resumed.
		for (int i = 0; i < 5; i++) host.setCurrentTab(i);
		TestSupport.settle();
		for (String tab : new String[] {"calendar", "photo", "dummy", "menu", "other"})
			assertTrue(tab, root.getSupportFragmentManager().findFragmentByTag(tab).isResumed());
		// turned twice, a tab chosen in between: the chosen tab again, its content shown
		for (int tab : new int[] {4, 1}) {
			// The first pass expects tab 4, the last one selected above. The loop then selects 1,
			// so the second pass expects 1.
			root = controller.recreate().get();
			TestSupport.settle();
			host = (TabHost) root.findViewById(android.R.id.tabhost);
			assertEquals(tab, host.getCurrentTab());
			assertTrue(root.getSupportFragmentManager().findFragmentByTag(host.getCurrentTabTag()).getView().isShown());
			host.setCurrentTab(1);
		}
		root.findViewById(R.id.shadowed_tab_button_add).performClick();
		// The center add button opens the add overlay instead of switching tabs.
		assertEquals(AddOverlayActivity.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startShowsRefusalOrOfflineMessage() throws Exception {
		User user = TestSupport.loggedInUser();
		// A user with the right ID but a wrong passcode, so the server refuses the check.
		app().setUser(new User(user.getID(), "wrongpasscode"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.settle();
		assertEquals(splash.getString(R.string.message_user_authorization_failed), text(splash, R.id.splash_message));
		assertTrue(splash.findViewById(R.id.splash_button_logout).isShown());
		// With no active network the app is offline, and a newly built splash screen shows the
		// connection message instead.
		shadowOf((ConnectivityManager) splash.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		TestSupport.settle();
		assertEquals(splash.getString(R.string.message_require_connection), text(splash, R.id.splash_message));
		// The logout button appears only on a refusal, not while offline.
		assertFalse(splash.findViewById(R.id.splash_button_logout).isShown());
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void signUpShowsServerErrorsAsLines() throws Exception {
		// An account that already exists, so signing up with its code must fail.
		User taken = TestSupport.loggedInUser();
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
		type(signUp, R.id.signup_cell_id, taken.getAccountCode());
		type(signUp, R.id.signup_cell_password, "secret12");
		type(signUp, R.id.signup_cell_password_confirm, "secret12");
		type(signUp, R.id.signup_cell_user_address, "x@example.com");
		type(signUp, R.id.signup_cell_user_name, "x");
		rightButton(signUp).performClick();
		TestSupport.settle();
		// Each server error message is shown as its own line starting with a bullet.
		assertEquals("・This account code is already taken.", dialogText(signUp, "error_dialog"));
		// The create button stays disabled while the error dialog is open, and closing the dialog
		// enables it again.
		assertFalse(rightButton(signUp).isEnabled());
		clickOk(signUp, "error_dialog");
		assertTrue(rightButton(signUp).isEnabled());
		assertFalse(signUp.isFinishing());
	}
}
