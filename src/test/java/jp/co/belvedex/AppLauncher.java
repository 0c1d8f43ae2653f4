/*
 * Robolectric launcher that starts one app at its first screen and then follows up to ten
 * Activities in a chain. Each one is set up, the main looper is settled, and show prints and saves
 * the screen. The next Activity that screen started becomes the next one to open.
 */
package jp.co.belvedex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one app under Robolectric as Android would (-Dapp=diary|picker|remoteobject), follows each
 * Activity it starts, prints each screen's visible text and saves a screenshot under target/screens/.
 * Not part of the normal test run: mvn test -Dtest=AppLauncher -Dapp=diary
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		TestSupport.ensureServer();
		// Any value other than picker or remoteobject falls through to the diary's splash screen.
		String app = System.getProperty("app", "diary");
		Class<? extends Activity> first = app.equals("picker") ? jp.co.belvedex.picker.MainActivity.class
				: app.equals("remoteobject") ? com.example.remoteobject.MainActivity.class
				: jp.co.belvedex.cal.activities.SplashActivity.class;
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), first);
		// The chain stops when a screen starts nothing, or after ten screens, so a loop between
		// screens still ends.
		for (int i = 0; intent != null && i < 10; i++) {
			// setup() takes the Activity through create, start and resume, so it has a window to
			// draw.
			Activity activity = Robolectric.buildActivity(loadClass(intent), intent).setup().get();
			TestSupport.settle();
			show(activity, app + "-" + i);
			// Returns the first Activity this screen started and not yet taken, or null when there
			// is none.
			intent = shadowOf(activity).getNextStartedActivity();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> loadClass(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component, as every intent in this chain does.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	/** Prints the screen's visible text and saves it as target/screens/<name>-<Activity>.png. */
	public static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printText(root);
		// A view that was never laid out has zero size, and createBitmap rejects a zero width or
		// height, so each side is at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + "-" + activity.getClass().getSimpleName() + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void printText(View view) {
		// A hidden view hides its whole subtree, so the subtree is skipped.
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			// Depth-first in child order, so text prints in layout order.
			for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
		}
	}
}
