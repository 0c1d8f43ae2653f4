/*
 * Presents a login form with an id and a password. It posts them as a JSON body to the account
 * login API on the app's async executor and hands the parsed user back to the caller as a
 * RESULT_OK activity result. mCurrentRequest is the shared in-flight marker: login sets it, the
 * request callback clears it, and updateUI reads it to disable the login and sign-up buttons. The
 * callback posts its UI work onto the main looper, where the response decides between finishing
 * with the user and showing an error alert. A successful sign-up result is forwarded to the caller
 * in the same way as a login.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.api.AccountApiBuilder;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.AlertDialogFragment;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.fragments.NavigationFragment;
import jp.co.belvedex.listener.SimpleTextWatcher;
import jp.co.belvedex.remote.Location;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.HttpSendRequest;
import jp.co.belvedex.request.HttpSendRequestImplURLConnection;
import jp.co.belvedex.request.RequestBody;
import jp.co.belvedex.request.SendRequest;
import jp.co.belvedex.views.GroupedTableCell;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends NavigationActivity {
	/**
	 * Lets onActivityResult tell the sign-up result apart from others.
	 */
	private static final int REQUEST_CODE_SIGNUP = 1002;
	
	@Override
	protected NavigatedFragment getRootFragment() {
		NavigatedFragment f = new LoginFragment();
		Intent intent = getIntent();
		Bundle args = intent != null ? intent.getExtras() : null;
		if (args != null) {
			f.setArguments(args);
		}
		return f;
	}
	
	public static Intent openLogin(Context context) {
		Intent intent = new Intent(context, LoginActivity.class);
		return intent;
	}
	
	// back navigation is disabled on the login screen
	@Override
	public void onBackPressed() {
	}

	public static class LoginFragment extends NavigatedFragment {
		
		private View mRootView = null;
		GroupedTableCell mIdCell = null;
		GroupedTableCell mPasswordCell = null;
		private View mLoginButton = null;
		
		/**
		 * Non-null exactly while a login request is outstanding. It blocks repeat calls to login
		 * and drives the enabled states in updateUI.
		 */
		HttpSendRequest mCurrentRequest = null;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			mRootView = inflater.inflate(R.layout.fragment_login, null, false);
			mIdCell = (GroupedTableCell)mRootView.findViewById(R.id.login_cell_userid);
			mPasswordCell = (GroupedTableCell)mRootView.findViewById(R.id.login_cell_password);
			mLoginButton = mRootView.findViewById(R.id.login_button_login);
			
			configureUI();
			return mRootView;
		}
		
		@Override
		public void onStart() {
			super.onStart();
		}
		
		@Override
		public void onResume() {
			super.onResume();
			// updateUI does nothing unless the fragment is resumed, so the button states are
			// refreshed here to catch changes made before resuming.
			updateUI();
		}
		
		@Override
		protected void onAttachedToNavigation(NavigationBar navigation) {
			navigation.getTitleView().setText(R.string.label_foodlog);
			// The sign-up button's enabled state is kept in step with requests by
			// updateRightButtonState.
			navigation.setRightButtonTitle(R.string.label_signup, NavigationBar.NavigationButtonStyle.SAVE, mOnSignupClick);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (requestCode == REQUEST_CODE_SIGNUP) {
				// Only RESULT_OK with data is passed on. A cancelled or empty sign-up leaves the
				// login screen open.
				if (resultCode == Activity.RESULT_OK && data != null) {
					getActivity().setResult(Activity.RESULT_OK, data);
					getActivity().finish();
				}
			}
		}
		
		private void configureUI() {
			// The id field gets an email-address keyboard, and the password field is masked and
			// drawn bold.
			mIdCell.getTextField().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			mPasswordCell.getTextField().setInputType(
					InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			mPasswordCell.getTextField().setTypeface(Typeface.DEFAULT_BOLD);
			
			mIdCell.getTextField().addTextChangedListener(mOnFieldChange);
			mPasswordCell.getTextField().addTextChangedListener(mOnFieldChange);
			
			mLoginButton.setOnClickListener(mOnLoginClick);
		}
		
		private void updateRightButtonState() {
			NavigationFragment parent = this.getNavigationParent();
			NavigationBar navigation = parent != null ? parent.getNavigation() : null;
			
			// When the fragment is not attached to a navigation bar, there is no button to update
			// and nothing happens.
			if (navigation != null) {
				navigation.getRightButton().setEnabled(mCurrentRequest == null);
			}
		}
		
		final void updateUI() {
			if (isResumed()) {
				// For example, an id of "a" with an empty password gives filled false, so the
				// login button stays disabled even when no request is running.
				boolean filled = 
						mIdCell.getText().length() > 0 &&
						mPasswordCell.getText().length() > 0;
				boolean connecting = mCurrentRequest != null;
				
				mLoginButton.setEnabled(filled && !connecting);
				
				updateRightButtonState();
			}
		}
		
		final void postUpdateUI() {
			// Lets code on any thread ask for a refresh, which then runs updateUI on the main
			// thread.
			new Handler(Looper.getMainLooper()).post(mUpdateRunnable);
		}
		
		final void login(final String userId, final String password) {
			// A call made while a request is pending is dropped. The progress dialog shown here is
			// dismissed by the callback.
			if (mCurrentRequest == null) {
				((LoginActivity)getActivity()).showProgressDialog(R.string.message_connecting);
				
				SyncAppBase app = SyncAppBase.getInstance(getActivity());
				
				AccountApiBuilder api = new AccountApiBuilder(AccountApiBuilder.API.LOGIN);
				api.setService(app.getApiService());
				
				RequestBody body = new RequestBody();
				body.setEntity(userInfoEntity(userId, password));
				
				Location l = new Location(api.createUri());
				// The request reports to mOnLoginFinished. The updateUI below runs after the
				// assignment so the buttons disable at once.
				mCurrentRequest = new HttpSendRequestImplURLConnection(l, mOnLoginFinished);
				mCurrentRequest.setRequestBody(body);
				
				app.getAsyncTaskExecutor().execute(mCurrentRequest);
				
				updateUI();
			}
		}
		
		final void loginSucceeded(String response) {
			try {
				JSONObject obj = new JSONObject(response);
				User user = User.createUserFromJson(obj);
				// If the user does not pass seemsToBeValid, or the JSON fails to parse, no result
				// is set and no dialog appears, so the screen stays open.
				if (user.seemsToBeValid()) {
					returnWithUserInfo(user);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		final void loginFailed(String response) {
			AlertDialogFragment.Builder b = new AlertDialogFragment.Builder((LoginActivity)getActivity());
			
			// A null or empty body, a status other than "Not found", a missing status key
			// (getString throws) or unparseable JSON all give the connection-failed message. Only
			// the "Not found" status gives the login-failed one.
			if (response != null && response.length() > 0) {
				try {
					JSONObject obj = new JSONObject(response);
					String status = obj.getString("status");
					if (status.equals("Not found")) {
						b.setMessage(R.string.message_login_failed);
					} else {
						b.setMessage(R.string.message_connection_failed);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					b.setMessage(R.string.message_connection_failed);
				}
			} else {
				b.setMessage(R.string.message_connection_failed);
			}
			
			b.setPositiveButton(R.string.label_ok, null);
			b.showDialog("error_dialog");
		}
		
		private void returnWithUserInfo(User user) {
			Intent data = new Intent();
			// The user is packed into the result intent through SplashActivity.setUserInfo for the
			// caller to read back.
			SplashActivity.setUserInfo(data, user);
			
			Activity activity = getActivity();
			getActivity().setResult(Activity.RESULT_OK, data);
			activity.finish();
		}
		
		private static StringEntity userInfoEntity(String id, String pwd) {
			// Builds a body such as {"account_code":id,"password":pwd}. putOpt leaves out a key
			// whose value is null. Both checked exceptions are rethrown unchecked.
			JSONObject obj = new JSONObject();
			try {
				obj.putOpt("account_code", id);
				obj.putOpt("password", pwd);
				
				String str = obj.toString();
				
				try {
					StringEntity entity = new StringEntity(str, "utf-8");
					entity.setContentType("application/json; charset=utf-8");
					return entity;
				} catch (UnsupportedEncodingException e) {
					throw new IllegalArgumentException(e);
				}
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
		
		private final Runnable mUpdateRunnable = new Runnable() {
			@Override
			public void run() {
				updateUI();
			}
		};
		
		private final SendRequest.Callback mOnLoginFinished = new SendRequest.Callback() {
			@Override
			public void onSendFinished(final boolean succeeded, SendRequest request) {
				// A screen rotated or closed meanwhile has no dialog or result left to update.
				final LoginActivity activity = (LoginActivity)getActivity();
				if (activity == null) {
					return;
				}
				activity.postDismissProgressDialog();
				// Cleared before postUpdateUI, so the refreshed UI re-enables the buttons.
				mCurrentRequest = null;
				
				// ちょっと待つ
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				postUpdateUI();
				
				RawData data = request.getResponse();
				
				// A missing response becomes null, which the main-thread check below treats as
				// failure.
				final String result = data != null ? data.getStringData() : null;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override public void run() {
						// Success needs both the succeeded flag and a non-empty body. A screen
						// closed during the pause above is left alone.
						if (getActivity() == null) {
							return;
						}
						if (succeeded && result != null && result.length() > 0) {
							loginSucceeded(result);
						} else {
							loginFailed(result);
						}
					}
				});
			}
		};
		
		private final View.OnClickListener mOnSignupClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = SignUpActivity.openSignup(getActivity());
				// The result comes back through onActivityResult with REQUEST_CODE_SIGNUP.
				startActivityForResult(intent, REQUEST_CODE_SIGNUP);
			}
		};
		
		private final View.OnClickListener mOnLoginClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String id = mIdCell.getText().toString();
				String pwd = mPasswordCell.getText().toString();
				
				// login itself does not check for empty fields. Only the button's enabled state
				// keeps it from being called with them.
				login(id, pwd);
			}
		};
		
		/**
		 * Every edit in either field re-evaluates whether the login button can be pressed.
		 */
		private final TextWatcher mOnFieldChange = new SimpleTextWatcher(this) {
			@Override
			public void onEditText(Editable s) {
				updateUI();
			}
		};
	}
	
	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false;
}
