/*
 * Application subclass that holds the process-wide state: the logged-in user, the SQLite helper
 * and the executors. The user is cached in memory and mirrored as JSON in SharedPreferences, so it
 * survives restarts. startSyncAll runs one whole sync as a single task on a one-thread sync
 * executor. That task pushes each phase's requests onto a one-thread request queue and waits for
 * them before starting the next phase. logout clears the user, the tables and the synchronizers'
 * fetch lists, and onCreate starts the native library loading.
 */
package jp.co.belvedex.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.belvedex.api.ApiBuilder;
import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.Service;
import jp.co.belvedex.api.User;
import jp.co.belvedex.api.UserApiBuilder;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodPhotoSynchronizer;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.MenuSynchronizer;
import jp.co.belvedex.remote.AbstractSynchronizer;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.request.HttpSendRequest;
import jp.co.belvedex.request.HttpSendRequestImplURLConnection;
import jp.co.belvedex.request.RequestBody;
import jp.co.belvedex.request.SendRequest;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.AbstractOpenHelper;
import jp.co.belvedex.sqlite.AbstractRecord;

import org.apache.http.entity.StringEntity;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

import com.example.remoteobject.DefaultHelper;

/**
 * The diary's Application: keeps the logged-in user, the database helper, the executors and the sync.
 */
public class SyncAppBase extends Application {

	/**
	 * Used both as the preferences file name and as the key of the user JSON inside it.
	 */
	private static final String PREF_STRING_KEY_USERINFO = "user_info";

	/**
	 * Threads are created on demand and reused. Callers get this pool through
	 * getAsyncTaskExecutor.
	 */
	private final ExecutorService mAsyncTaskExecutor = Executors.newCachedThreadPool();
	// Syncs run one after another; their requests run in order on a queue of their own.
	private final ExecutorService mSyncExecutor = Executors.newSingleThreadExecutor();
	private final ExecutorService mRequestQueue = Executors.newSingleThreadExecutor();
	/**
	 * Created on first use in getHelper, under the instance lock.
	 */
	private DefaultHelper mHelper = null;
	private User mUser = null;
	/**
	 * Set through markUserAsModified and cleared by a successful PUT or by logout, possibly on
	 * threads other than the one that reads it in syncUserIfModified.
	 */
	private volatile boolean mUserModified = false;

	public static SyncAppBase getInstance(Context context) {
		// The cast succeeds only when the manifest names this class, or a subclass of it, as the
		// application; otherwise it throws ClassCastException.
		return (SyncAppBase) context.getApplicationContext();
	}

	public static User getUser(Context context) {
		return getInstance(context).getCurrentUser();
	}

	public static void saveUserInfo(Context context, User user) {
		getInstance(context).setUser(user);
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREF_STRING_KEY_USERINFO, MODE_PRIVATE);
	}

	/**
	 * The first call parses the stored JSON. When nothing is stored, mUser stays null and the
	 * preferences are read again on the next call.
	 */
	public synchronized User getCurrentUser() {
		if (mUser == null) {
			String json = getPreferences().getString(PREF_STRING_KEY_USERINFO, null);
			if (json != null) mUser = User.createUserFromJson(json);
		}
		return mUser;
	}

	/**
	 * commit writes synchronously, so a user set here is already stored when this returns. Passing
	 * null removes the key, so a later process starts logged out.
	 */
	public synchronized void setUser(User user) {
		mUser = user;
		SharedPreferences.Editor editor = getPreferences().edit();
		if (user == null) {
			editor.remove(PREF_STRING_KEY_USERINFO);
		} else {
			editor.putString(PREF_STRING_KEY_USERINFO, user.toJsonString());
		}
		editor.commit();
	}

	/** Forgets the user, the local tables and the synchronizers' fetch state. */
	public void logout() {
		setUser(null);
		// Without this, changes flagged for the old account would be sent as soon as the next user
		// logs in.
		mUserModified = false;
		try {
			getHelper().truncateAllTables();
		} catch (InterruptedException e) {
			// An interrupted truncate is only printed, and the fetch lists below are still
			// deleted.
			e.printStackTrace();
		}
		// Drops the stored resume keys, so the next user's first update does not start from where
		// this user's updates stopped.
		AbstractSynchronizer.deleteFetchList(this, Menu.class);
		AbstractSynchronizer.deleteFetchList(this, FoodPhoto.class);
	}

	public boolean isConnected() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when there is no network, which counts as offline.
		return info != null && info.isConnected();
	}

	private boolean isMobileConnection() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only the mobile type counts; Wi-Fi and other types return false even when connected.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	/** Service auth is never sent by the APIs the app calls. */
	public Service getApiService() {
		return null;
	}

	public ExecutorService getAsyncTaskExecutor() {
		return mAsyncTaskExecutor;
	}

	public synchronized AbstractOpenHelper getHelper() {
		// A single database file at schema version 1, opened lazily and shared by every DAO.
		if (mHelper == null) mHelper = new DefaultHelper(this, "remoteobj.db", null, 1);
		return mHelper;
	}

	public <T extends AbstractRecord<T>> AbstractDao<T> getDao(Class<T> cls) {
		return getHelper().dao(cls);
	}

	/** Every way into the process (the main tabs, REGISTER_*, SHOW_*, the demos) computes image features. */
	@Override
	public void onCreate() {
		super.onCreate();
		// No callback is needed at start-up, so this passes null.
		initializeApplication(this, null);
	}

	/** Loads OpenCV and the image feature library, then runs onInitialized. */
	public void initializeApplication(Context context, final Runnable onInitialized) {
		OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_2_4_3, context, new BaseLoaderCallback(context) {
			@Override
			public void onManagerConnected(int status) {
				// The feature library is loaded only after the loader reports success. On any
				// other status the base callback handles it and onInitialized never runs.
				if (status == LoaderCallbackInterface.SUCCESS) {
					System.loadLibrary("color_spm_feature");
					if (onInitialized != null) onInitialized.run();
				} else {
					super.onManagerConnected(status);
				}
			}
		});
	}

	public void markUserAsModified(boolean modified) {
		mUserModified = modified;
	}

	/** Sends the user's settings (PUT user) when they were changed. */
	public void syncUserIfModified(ExecutorService executor) {
		final User user = getCurrentUser();
		// Returns without sending anything when no change is flagged, when there is no user, or
		// when the user fails seemsToBeValid.
		if (!mUserModified || user == null || !user.seemsToBeValid()) return;

		UserApiBuilder builder = new UserApiBuilder(UserApiBuilder.API.UPDATE);
		builder.setUser(user).setUserCode(user);
		HttpSendRequest req = new HttpSendRequestImplURLConnection(new Location(builder.createUri()), new SendRequest.Callback() {
			@Override
			public void onSendFinished(boolean succeeded, SendRequest request) {
				// The flag is cleared only on success, so after a failed PUT the next sync sends
				// the settings again.
				if (succeeded) markUserAsModified(false);
			}
		});
		req.setMethodName(ApiBuilder.Method.PUT.name);
		ApiUtils.setParamSetterCallback(req, builder);
		try {
			// The body is the user's JSON followed by CRLF, encoded as UTF-8.
			StringEntity entity = new StringEntity(user.toJsonString() + "\r\n", "utf-8");
			entity.setContentType("application/json; charset=utf-8");
			RequestBody body = new RequestBody();
			body.setEntity(entity);
			req.setRequestBody(body);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException(e);
		}
		// The caller picks the thread. startSyncAll passes the request queue, so this PUT is
		// queued before the menu commits.
		executor.execute(req);
	}

	/**
	 * Sends local changes (user, menus, then photos) and fetches the server's (menus, then photos).
	 * Skipped without a valid user or a connection, and on mobile data unless the user allows it.
	 */
	public void startSyncAll() {
		final User user = getCurrentUser();
		if (user == null || !user.seemsToBeValid() || !isConnected()) return;
		// On mobile data the user's sync-when-mobile property decides, with
		// User.PROPERTY_SYNC_WHEN_MOBILE_DEF used when it is unset.
		if (isMobileConnection() && !user.getPropertyAsBoolean(User.PROPERTY_SYNC_WHEN_MOBILE, User.PROPERTY_SYNC_WHEN_MOBILE_DEF)) return;

		// Both synchronizers share mRequestQueue, so their requests and the user PUT run one at a
		// time in the order they were queued.
		final MenuSynchronizer menus = new MenuSynchronizer(getDao(Menu.class), mRequestQueue, user);
		final FoodPhotoSynchronizer photos = new FoodPhotoSynchronizer(getDao(FoodPhoto.class), mRequestQueue, user);
		mSyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					syncUserIfModified(mRequestQueue);
					menus.startCommitChanges();
					// Each wait blocks the sync thread until the previous phase's requests are
					// done, so photos are committed only after menus, and updates run only after
					// both commits.
					waitForRequests();
					photos.startCommitChanges();
					waitForRequests();
					menus.startUpdate();
					waitForRequests();
					photos.startUpdate();
					waitForRequests();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	// The request queue has one thread: an empty task ends after everything queued before it.
	private void waitForRequests() throws Exception {
		// get() blocks until the empty task has run, and rethrows an interruption or an
		// ExecutionException to the sync task.
		mRequestQueue.submit(new Runnable() { @Override public void run() {} }).get();
	}
}
