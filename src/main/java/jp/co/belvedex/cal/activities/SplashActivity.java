/*
 * Routes the user at every resume: a stored user already marked as checked goes straight on, an
 * unchecked one is confirmed with the server, and no valid user opens the login screen for a
 * result. Confirmation runs an HTTP GET on the app's async executor. The reply is posted back to
 * the main looper and handled in onFetchResponse, which either continues or shows an error with a
 * logout button. A successful login stores the user in the app singleton in onActivityResult, and
 * the following onResume then routes it. The static helpers carry a user as a JSON string under
 * one key in an Intent or Bundle.
 */
package jp.co.belvedex.cal.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import jp.co.belvedex.activities.ChildTransactionActivity;
import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.User;
import jp.co.belvedex.api.UserApiBuilder;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.HttpFetchRequest;
import jp.co.belvedex.request.HttpFetchRequestImplURLConnection;
import jp.co.belvedex.request.Request;

/**
 * スプラッシュ画面
 * user情報を保持してない場合、ログインを表示させる
 *
 */
public class SplashActivity extends ChildTransactionActivity {

	/**
	 * Identifies the login screen's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_LOGIN = 1001;
	private static final String PREF_STRING_KEY_USERINFO = "user_info";

	/**
	 * Set only after a successful login, from a resource flag; onUserConfirmed reads it to choose
	 * the instruction screen or the root tabs.
	 */
	private boolean mOpenInstruction = false;
	private TextView mMessageView = null;
	private View mProgressView = null;
	private View mLogOutButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_splash);
		mMessageView = (TextView)findViewById(R.id.splash_message);
		mProgressView = findViewById(R.id.splash_progress);
		mLogOutButton = findViewById(R.id.splash_button_logout);
		mLogOutButton.setOnClickListener(onLogOutClick);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Hidden on every resume; it is shown again only after an authorization-failed or
		// withdrawn reply.
		mLogOutButton.setVisibility(View.GONE);

		SyncAppBase app = SyncAppBase.getInstance(this);
//		user情報を保持していない場合、ログインを表示
		User user = app.getCurrentUser();
		// A null user or one that fails seemsToBeValid falls through to login.
		if (user != null && user.seemsToBeValid()) {
			if (user.getUserChecked()) {
				onUserConfirmed(user);
			} else {
				confirmUser(user);
			}
		} else {
			pushLogin();
		}
	}

	private final View.OnClickListener onLogOutClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clears the stored user before reopening login, so the next resume cannot route the
			// old user.
			SyncAppBase.getInstance(SplashActivity.this).logout();
			pushLogin();
		}
	};

	/**
	 * ログイン画面を表示
	 */
	private void pushLogin() {
		Intent intent = LoginActivity.openLogin(this);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}

	/**
	 * 通信状態をチェックし、未接続ならエラーメッセージ
	 */
	private boolean checkConnection(boolean updateOnError) {
		// Returns false when the app reports no connection; with updateOnError it also shows a
		// message and hides the progress view. Nothing retries until the next onResume.
		boolean result = true;

		SyncAppBase app = SyncAppBase.getInstance(this);
		if(!app.isConnected()) {
			result = false;
			if (updateOnError) {
				mMessageView.setText(R.string.message_require_connection);
				mProgressView.setVisibility(View.INVISIBLE);
			}
		}

		return result;
	}

	private void confirmUser(final User user) {
		SyncAppBase app = SyncAppBase.getInstance(this);

		// Offline means no request is sent, and the screen keeps the connection message.
		if (checkConnection(true)) {
			mMessageView.setText(R.string.label_cheking_user);
			mProgressView.setVisibility(View.VISIBLE);

			UserApiBuilder.API api = UserApiBuilder.API.GET;
			final UserApiBuilder builder = new UserApiBuilder(api);
			builder.setUser(user);
			builder.setUserCode(user);
			Location location = new Location(builder.createUri());
			final HttpFetchRequest req = new HttpFetchRequestImplURLConnection(location, null);
			ApiUtils.setParamSetterCallback(req, builder);
			// View updates in onFetchResponse must run on the main thread, so only the body is
			// read here and the handling is posted to the main looper.
			req.setPostExecute(new Request.RequestCallback() {
				@Override
				public void run(Request r) {
					final HttpFetchRequest req = (HttpFetchRequest) r;
					RawData data = req.fetchedData();
					// Missing fetched data yields a null body.
					final String body = ((data != null) ? data.getStringData() : null);
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							onFetchResponse(user, req.getStatusCode(), body);
						}
					});
				}
			});
			app.getAsyncTaskExecutor().execute(req);
		}
	}

	private void onFetchResponse(User user, int statusCodeRaw, String response) {
		// Maps the raw HTTP status to a UserStatus before the branches below.
		UserApiBuilder.UserStatus statusCode = UserApiBuilder.UserStatus.fromStatusCode(statusCodeRaw);
		mProgressView.setVisibility(View.INVISIBLE);
		if (statusCode == UserApiBuilder.UserStatus.Registered) {
			User remote = User.createUserFromJson(response);
			user.merge(remote, false);
			onUserConfirmed(user);
		} else if (statusCode == UserApiBuilder.UserStatus.AuthorizationFailed) {
			mMessageView.setText(R.string.message_user_authorization_failed);
			mLogOutButton.setVisibility(View.VISIBLE);
		} else if (statusCode == UserApiBuilder.UserStatus.Withdrawn) {
			mMessageView.setText(R.string.message_user_withdrawn);
			mLogOutButton.setVisibility(View.VISIBLE);
		} else {
			mMessageView.setText(R.string.message_user_unknown_error);
		}
	}

	private void onUserConfirmed(User user) {
		// Marks the user before leaving; onResume tests getUserChecked to skip the server check.
		user.setUserChecked();

		Intent intent;
		if (mOpenInstruction) {
			intent = InstructionActivity.openForFirstTime(this);
		} else {
			intent = RootTabActivity.openRootTab(this);
		}
		startActivity(intent);
		// Finishing removes the splash from the back stack, so going back cannot return to it.
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_LOGIN:
			// A cancelled or failed login leaves the stored user unchanged.
			if (resultCode == RESULT_OK) {
				User user = getUser(data);
				SyncAppBase.getInstance(this).setUser(user);
				mOpenInstruction = getResources().getBoolean(R.bool.show_tutorial);
			}
			break;
		}
	}

	/************************************************************************/
	//Handle User
	public static User getUser(Intent data) {
		// Returns null when the intent is null or carries no user extra.
		String rawData = null;
		if (data != null) {
			rawData = data.getStringExtra(PREF_STRING_KEY_USERINFO);
		}
		User user =  null;
		if (rawData != null) {
			user = User.createUserFromJson(rawData);
		}
		return user;
	}

	/**
	 * Same as the Intent version, but reads the string from a Bundle under the same key.
	 */
	public static User getUser(Bundle data) {
		String rawData = null;
		if (data != null) {
			rawData = data.getString(PREF_STRING_KEY_USERINFO);
		}
		User user =  null;
		if (rawData != null) {
			user = User.createUserFromJson(rawData);
		}
		return user;
	}

	/**
	 * Does nothing if either argument is null; getUser reads back what this writes.
	 */
	public static void setUserInfo(Intent data, User user) {
		if (data != null && user != null) {
			String rawData = user.toJsonString();
			data.putExtra(PREF_STRING_KEY_USERINFO, rawData);
		}
	}
}
