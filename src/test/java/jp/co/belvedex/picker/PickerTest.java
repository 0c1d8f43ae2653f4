/*
 * Robolectric tests that turn PickerView wheels with synthetic finger drags and check what the app
 * does with the picked values. The demo activity's button logs the picked date and time. The
 * sign-up dialogs write the picked birth date and sex into their table cells. Both tests move the
 * wheels with drag and read their positions back with getSelectedRowIndex.
 */
package jp.co.belvedex.picker;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import jp.co.belvedex.TestSupport;
import jp.co.belvedex.cal.activities.LoginActivity;
import jp.co.belvedex.cal.activities.SignUpActivity;
import jp.co.belvedex.views.GroupedTableCell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {

	/** Drags a wheel by whole rows as a finger would (positive = later rows), slowly so that it does not fling. */
	public static void drag(PickerView picker, int column, int rows) {
		View v = picker.getColumnViewAt(column);
		long t = SystemClock.uptimeMillis();
		float y = 100;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Moving the finger up (smaller y) reaches later rows. Each row takes five 10-pixel moves,
		// 50 pixels in all, with 100 ms between events.
		int step = rows > 0 ? -10 : 10;
		for (int i = 0; i < Math.abs(rows) * 5; i++) {
			y += step;
			t += 100;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
		}
		t += 100;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
	}

	private static List<String> logs() {
		List<String> l = new ArrayList<String>();
		// Messages logged under the empty tag, in the order ShadowLog holds them, so the last
		// element is the newest.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("")) l.add(item.msg);
		return l;
	}

	@Test
	public void demoLogsEachPickedTime() {
		long before = System.currentTimeMillis() - 60000;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		PickerView picker = (PickerView) activity.findViewById(R.id.picker);
		// The starting selection, read with column 1 as hour and column 2 as minute, is cut down
		// to the minute. So it must lie within the last minute, as the assert below checks.
		Calendar want = Calendar.getInstance();
		want.set(Calendar.HOUR_OF_DAY, picker.getSelectedRowIndex(1));
		want.set(Calendar.MINUTE, picker.getSelectedRowIndex(2));
		want.set(Calendar.SECOND, 0);
		want.set(Calendar.MILLISECOND, 0);
		assertTrue(want.getTimeInMillis() > before && want.getTimeInMillis() <= System.currentTimeMillis());
		// The directions are picked so that two rounds never run past a wheel's range. Hour 10
		// goes +2 twice to 14, hour 13 goes -2 twice to 9, minute 28 goes to 34 and minute 45 goes
		// to 39.
		int h = want.get(Calendar.HOUR_OF_DAY) < 12 ? 2 : -2, m = want.get(Calendar.MINUTE) < 30 ? 3 : -3;
		for (int round = 1; round <= 2; round++) {
			drag(picker, 1, h);
			drag(picker, 2, m);
			want.add(Calendar.HOUR_OF_DAY, h);
			want.add(Calendar.MINUTE, m);
			activity.findViewById(R.id.picker_button).performClick();
			// The newest log line from the button must be the picked time in toGMTString form.
			assertEquals(want.getTime().toGMTString(), logs().get(logs().size() - 1));
		}
		// Column 0 is the date, so one row back gives the previous day with the same hour and
		// minute.
		drag(picker, 0, -1);
		want.add(Calendar.DATE, -1);
		activity.findViewById(R.id.picker_button).performClick();
		assertEquals(want.getTime().toGMTString(), logs().get(logs().size() - 1));
	}

	/** Sign-up's wheels: birth date day 31, then February, keeps the day within February; the sex wheel. */
	@Test
	public void birthDateDayStaysInPickedMonth() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The right navigation button starts sign-up. Its intent is read back from the shadow so
		// that SignUpActivity can be built with it.
		login.findViewById(jp.co.belvedex.cal.R.id.navigation_button_right).performClick();
		SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		TestSupport.settle();
		GroupedTableCell birth = (GroupedTableCell) signUp.findViewById(jp.co.belvedex.cal.R.id.signup_cell_user_birthdate);
		birth.performClick();
		TestSupport.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		PickerView picker = (PickerView) dialog.findViewById(jp.co.belvedex.cal.R.id.dialog_picker);
		// Thirty rows from the first day row reach day 31. One month row later is February, and
		// index 27 (day 28) shows the day was clamped, which the 1970 label below confirms.
		drag(picker, 2, 30);
		drag(picker, 1, 1);
		assertEquals(27, picker.getSelectedRowIndex(2));
		dialog.cancel();
		TestSupport.settle();
		// Cancelling the dialog still leaves the picked date in the cell.
		assertEquals("Feb 28, 1970", birth.getText().toString());
		GroupedTableCell sex = (GroupedTableCell) signUp.findViewById(jp.co.belvedex.cal.R.id.signup_cell_user_sex);
		sex.performClick();
		TestSupport.settle();
		dialog = ShadowDialog.getLatestDialog();
		// Two rows down the sex wheel give the female label.
		drag((PickerView) dialog.findViewById(jp.co.belvedex.cal.R.id.dialog_picker), 0, 2);
		dialog.cancel();
		TestSupport.settle();
		assertEquals(signUp.getString(jp.co.belvedex.cal.R.string.label_female), sex.getText().toString());
	}
}
