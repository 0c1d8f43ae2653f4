/*
 * Runs a sign-up screen that collects account fields, checks them as the user types and posts them
 * as JSON to the account-creation API. Every text edit or picker change rebuilds the shared
 * JSONObject mUserInfo. The validators read that object, and updateUI uses their results to enable
 * the create button. signUp keeps one request in mCurrentRequest until a result dialog is
 * dismissed. On success the created user goes back to the caller through setResult before the
 * activity finishes. On failure the server's error texts are listed in a dialog.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.api.AccountApiBuilder;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.AlertDialogFragment;
import jp.co.belvedex.cal.fragments.BaseDialogFragment;
import jp.co.belvedex.cal.fragments.PickerDialogFragment;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.listener.SimpleTextWatcher;
import jp.co.belvedex.picker.ColumnView;
import jp.co.belvedex.picker.adapter.DatePickerAdapter;
import jp.co.belvedex.picker.adapter.PickerAdapter;
import jp.co.belvedex.picker.adapter.SimpleColumnAdapter;
import jp.co.belvedex.picker.adapter.SingleColumnPickerAdapter;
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

public class SignUpActivity extends NavigationActivity {
	
	private static final boolean ENABLE_LOG = true;
	private static final boolean LOG = ENABLE_LOG && false;
	
	@Override
	protected NavigatedFragment getRootFragment() {
		return new SignUpFragment();
	}
	
	public static Intent openSignup(Context context) {
		return new Intent( context, SignUpActivity.class );
	}
	
	/**
	 * Sex choices for the picker. resId is the label shown in the cell and the picker rows. value
	 * is the number sent as "sex"; for UNSET the key is left out.
	 */
	public static enum Sex implements SimpleColumnAdapter.ColumnEnum {
		UNSET		(R.string.label_unset, 0),
		MALE		(R.string.label_male, 1),
		FEMALE		(R.string.label_female, 2),
		;
		private Sex(int resId, int value) {
			this.resId = resId;
			this.value = value;
		}
		
		private final int resId;
		private final int value;
		@Override
		public int getColumnTextId() {
			return resId;
		}
	}
	
	public static class SignUpFragment extends NavigatedFragment {

		private View mRootView = null;
		private GroupedTableCell mIdCell = null;
		private GroupedTableCell mPasswordCell = null;
		private GroupedTableCell mPasswordConfirmCell = null;
		private GroupedTableCell mMailAddressCell = null;
		private GroupedTableCell mNameCell = null;
		private GroupedTableCell mSexCell = null;
		private GroupedTableCell mBirthCell = null;
		
		PickerDialogFragment mPicker = null;
		
		private SimpleColumnAdapter.EnumColumnAdapter<Sex> mSexAdapter = null;
		BirthDatePickerAdapter mBirthDateAdapter = null;
		
		/**
		 * Changed only by SexColumnAdapter.onSelectRow, then copied into mUserInfo by
		 * updateUserInfo.
		 */
		private Sex mSex = Sex.UNSET;
		/**
		 * Starts at the epoch, and "birth_day" is always sent, so an unpicked date still goes out.
		 * It is formatted in the default zone: at UTC-5 it prints as 1969-12-31.
		 */
		Date mBirthDate = new Date(0);
		
		/**
		 * The single source every validator reads. It is rebuilt whole from the cells by
		 * updateUserInfo.
		 */
		private JSONObject mUserInfo = new JSONObject();
		/**
		 * String form of mUserInfo that is saved and restored. onFieldsRestored turns it back into
		 * mUserInfo.
		 */
		private String mUserInfoStr = "";

		private DateFormat mLocalizedBirthDateFormat = null;
		private DateFormat mBirthDateFormat = null;

		@Override
		protected void addRestorableFields(List<RestorableField> fields) {
			super.addRestorableFields(fields);
			
			// The strings name this class's fields that are carried across re-creation of the
			// fragment.
			fields.add( RestorableField.createStringField(SignUpFragment.class, "mUserInfoStr") );
			fields.add( RestorableField.createSerializableField(SignUpFragment.class, "mSex") );
			fields.add( RestorableField.createSerializableField(SignUpFragment.class, "mBirthDate") );
		}
		
		@Override
		protected void onFieldsRestored() {
			super.onFieldsRestored();
			// An empty string means nothing was saved, so the empty JSONObject stays. A parse
			// failure keeps whatever mUserInfo already held.
			try {
				if ( mUserInfoStr!=null && mUserInfoStr.length()>0 ) {
					mUserInfo = new JSONObject( mUserInfoStr );
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			mRootView = inflater.inflate(R.layout.fragment_signup, null, false);
			
			mIdCell = (GroupedTableCell)mRootView.findViewById(R.id.signup_cell_id);
			mPasswordCell = (GroupedTableCell)mRootView.findViewById(R.id.signup_cell_password);
			mPasswordConfirmCell = (GroupedTableCell)mRootView.findViewById(R.id.signup_cell_password_confirm);
			mMailAddressCell = (GroupedTableCell)mRootView.findViewById(R.id.signup_cell_user_address);
			mNameCell = (GroupedTableCell)mRootView.findViewById(R.id.signup_cell_user_name);
			mSexCell = (GroupedTableCell)mRootView.findViewById(R.id.signup_cell_user_sex);
			mBirthCell = (GroupedTableCell)mRootView.findViewById(R.id.signup_cell_user_birthdate);
			mPicker = new PickerDialogFragment();

			mSexAdapter = new SexColumnAdapter();
			
			mBirthDateAdapter = new BirthDatePickerAdapter( getActivity() );
			// Two formats are kept: the localized one for the birth cell's text and yyyy-MM-dd for
			// the request body.
			mLocalizedBirthDateFormat = new SimpleDateFormat( getString(R.string.format_label_localized_date_format), Locale.getDefault() );
			mBirthDateFormat = new SimpleDateFormat( "yyyy-MM-dd", Locale.getDefault() );
			
			// The adapter and both formats share the default zone, so the picked, shown and sent
			// dates name the same day.
			TimeZone timeZone = TimeZone.getDefault();
			mBirthDateAdapter.setTimeZone(timeZone);
			mLocalizedBirthDateFormat.setTimeZone(timeZone);
			mBirthDateFormat.setTimeZone(timeZone);
			
			// The dialog has no buttons, so the chosen date is read in the callback's onCancel.
			mPicker.setShowButtons(false);
			
			configureCells();
			
			return mRootView;
		}
		
		@Override
		public void onResume() {
			super.onResume();

			// Writes the stored values back into every text field, for example after restoration.
			// updateUI follows because it does nothing until the fragment is resumed.
			reloadCells(true);
			updateUI();
		}
		
		@Override
		protected void onAttachedToNavigation(NavigationBar navigation) {
			navigation.getTitleView().setText(R.string.label_foodlog);
			navigation.setRightButtonTitle(R.string.label_create_id, NavigationBar.NavigationButtonStyle.SAVE, onCreateIdClick);
		}
		
		private void configureCells() {
			
			// Password cells get password input; the id, name and mail cells all get the
			// email-address type. Each of the five shares one watcher.
			GroupedTableCell[] cells = {mIdCell, mPasswordCell, mPasswordConfirmCell, mNameCell, mMailAddressCell};
			for (GroupedTableCell cell : cells) {
				if( cell==mPasswordCell || cell==mPasswordConfirmCell ){
					cell.getTextField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}else{
					cell.getTextField().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
				}
				cell.getTextField().addTextChangedListener(mOnFieldChanged);
			}
			
			mSexCell.setOnClickListener( onPickerCellClick );
			mBirthCell.setOnClickListener( onPickerCellClick );
		}

		/**
		 * Each text edit rebuilds mUserInfo from all cells and then re-runs validation.
		 */
		private final SimpleTextWatcher mOnFieldChanged = new SimpleTextWatcher(this){

			@Override
			public void onEditText(Editable s) {
				updateUserInfo();
				updateUI();
			}
			
		};
		
		/**
		 * Starts from a new object, so a value cleared in a cell is not left over. JSONException
		 * is rethrown unchecked, without its cause.
		 */
		final void updateUserInfo(){
			try{
				mUserInfo = new JSONObject();
				
				mUserInfo.putOpt("account_code", mIdCell.getText());
				mUserInfo.putOpt("password", mPasswordCell.getText());
				mUserInfo.putOpt("password_confirm", mPasswordConfirmCell.getText());
				mUserInfo.putOpt("email", mMailAddressCell.getText());
				mUserInfo.putOpt("nickname", mNameCell.getText());

				if( mSex != Sex.UNSET )
					mUserInfo.putOpt("sex", mSex.value);
				mUserInfo.putOpt("birth_day", mBirthDateFormat.format(mBirthDate));
				
				mUserInfoStr = mUserInfo.toString();
			}catch( JSONException e ){
				throw new RuntimeException();
			}
		}
		
		final void updateUI(){
			// Returns early so that calls made before onResume touch no navigation or cells.
			if( isResumed()==false ){
				return;
			}
			boolean isFilledIn = checkUserInfos();
			getNavigationParent().getNavigation().getRightButton().setEnabled(isFilledIn);
			
			reloadCells(false);
		}
		
		/**
		 * All five checks run, even after one fails, so each cell's enabled state shows its own
		 * check. The button also needs no request in flight.
		 */
		private boolean checkUserInfos() {
			boolean	isAccountWellFormed		= checkAccountCodeFormat();
			boolean	isPasswordWellFormed	= checkPasswordFormat();
			boolean	isPasswordRepeated		= confirmPassword();
			boolean	isEmailWellFormed		= checkEmailFormat();
			boolean isNameWellFormed		= checkNameFormat();
			
			
			final boolean isNotSendingRequest = mCurrentRequest == null;
			
			mIdCell.setEnabled(isAccountWellFormed);
			mPasswordCell.setEnabled(isPasswordWellFormed);
			mPasswordConfirmCell.setEnabled(isPasswordRepeated);
			mMailAddressCell.setEnabled(isEmailWellFormed);
			mNameCell.setEnabled(isNameWellFormed);
			
			return isAccountWellFormed && isPasswordWellFormed && isPasswordRepeated && isEmailWellFormed && isNameWellFormed && isNotSendingRequest;
		}
		
		/**
		 * With allCells false only the sex and birth cells are redrawn, so text being typed is not
		 * overwritten.
		 */
		final void reloadCells(boolean allCells){
			// IDやパスワードなどは既に入力済みのデータが大元になるので、入力中の変更を上書きしない
			if( mUserInfo!=null && allCells ){
				// keys and cells pair by index. A missing key reads as "" through optString, so
				// that field is emptied.
				final String[] keys={"account_code", "password", "password_confirm", "email", "nickname"};
				GroupedTableCell[] cells ={mIdCell, mPasswordCell, mPasswordConfirmCell, mMailAddressCell, mNameCell};
				for( int i=0; i<keys.length; i++ ){
					// Called on the shared watcher before each programmatic setText, once per
					// cell.
					mOnFieldChanged.setWillReplaceText();
					String val = mUserInfo.optString(keys[i]);
					cells[i].getTextField().setText(val);
				}
			}
			mSexCell.setText( getString(mSex.resId) );
			mBirthCell.setText( mLocalizedBirthDateFormat.format(mBirthDate) );
		}
		
		/**
		 * 
		 * @return IDの書式が正しい場合にtrue
		 */
		private boolean checkAccountCodeFormat(){
			String str = mUserInfo.optString("account_code");
			// 5 to 30 characters of lowercase letters, digits or dots. "ab.c1" passes; "Abcde"
			// fails on the capital letter.
			return ( str!=null && str.length()>=5 && str.length()<=30 && str.matches("[a-z0-9\\.]+") );
		}
		
		/**
		 * 
		 * @return パスワードの書式が正しい場合にtrue
		 */
		private boolean checkPasswordFormat(){
			String str = mUserInfo.optString("password");
			// 5 to 32 ASCII letters or digits. "pass1" passes; "pa ss" fails on the space.
			return ( str!=null && str.length()>=5 && str.length()<=32 && str.matches("[0-9a-zA-Z]+") );
		}
		
		/**
		 * 
		 * @return 入力したパスワードが正しい場合にtrue
		 */
		private boolean confirmPassword(){
			// The confirm cell counts as valid only while the password itself is well formed and
			// both strings are equal.
			if( checkPasswordFormat() ){
				String passwd = mUserInfo.optString("password");
				String confirmPasswd = mUserInfo.optString("password_confirm");
				return ( passwd.equals(confirmPasswd) );
			}
			return false;
		}
		
		/**
		 * 
		 * @return 入力したメールアドレスの形式が正しい場合にtrue
		 */
		private boolean checkEmailFormat(){
			String mail = mUserInfo.optString("email");
			return ( mail!=null && mail.matches("[0-9a-zA-Z_\\-\\.]+@[a-zA-Z\\-\\.]+") );
		}
		
		/**
		 * 
		 * @return 表示名が入力された場合true
		 */
		private boolean checkNameFormat(){
			String name = mUserInfo.optString("nickname");
			// Any non-empty text passes, including spaces only.
			return ( name!=null && name.length()!=0 );
		}
		
		/**
		 * The sex cell gets a new single-column wrapper on each click, while the birth cell reuses
		 * one shared date adapter. Any other view gets null, and no dialog opens.
		 */
		final PickerAdapter getAdapterForView(View cell) {
			PickerAdapter adapter = null;
			if( cell==mSexCell ) {
				adapter = new SingleColumnPickerAdapter( mSexAdapter );
			}else if( cell==mBirthCell ){
				adapter = mBirthDateAdapter;
			}
			return adapter;
		}
		
		private final View.OnClickListener onPickerCellClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final PickerAdapter adapter = getAdapterForView( view );
				if( adapter!=null ){
					
					( (SignUpActivity)getActivity() ).storeCallback( "tag", new BaseDialogFragment.DialogFragmentCallback() {
						@Override
						public void onPrepare(BaseDialogFragment dialog) {
							// The date adapter is first set to the current birth date and then
							// placed in the dialog's picker view.
							if( adapter instanceof BirthDatePickerAdapter ){
								BirthDatePickerAdapter birthAdapter = (BirthDatePickerAdapter)adapter;
								birthAdapter.setTime( mBirthDate );
								birthAdapter.setToPickerView( (PickerDialogFragment)dialog );
							}else{
								( (PickerDialogFragment)dialog ).setAdapter( adapter );
							}
						}

						@Override
						public void onCancel(BaseDialogFragment dialog) {
							// Only the date has to be read back here; sex was already set by
							// onSelectRow while scrolling.
							if( adapter==mBirthDateAdapter ){
								mBirthDate = mBirthDateAdapter.getCurrentTime();
							}
							updateUserInfo();
							reloadCells(false);
						}
					});
					mPicker.show( getChildFragmentManager(),  "tag");
				}
			}
		};
		
		private final View.OnClickListener onCreateIdClick = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signUp();
			}
		};
		
		
		HttpSendRequest mCurrentRequest = null;
		
		/**
		 * 新規IDを作成します
		 */
		final synchronized void signUp(){
			if( mCurrentRequest == null ) {
				( (SignUpActivity)getActivity() ).showProgressDialog( R.string.message_connecting );
				
				AccountApiBuilder builder = new AccountApiBuilder(AccountApiBuilder.API.CREATE);
				builder.setService( SyncAppBase.getInstance(getActivity()).getApiService() );
				HttpSendRequest request = new HttpSendRequestImplURLConnection(new Location(builder.createUri()), onAccountCreated);
				try {
					// The whole current mUserInfo, including password_confirm, is sent as a UTF-8
					// JSON body.
					StringEntity jsonBody = new StringEntity( mUserInfo.toString(), "utf-8" );
					jsonBody.setContentType( "application/json; charset=utf-8" );
					RequestBody body = new RequestBody();
					body.setEntity(jsonBody);
					request.setRequestBody( body );
					
					mCurrentRequest = request;
					SyncAppBase.getInstance(getActivity()).getAsyncTaskExecutor().execute( request );
					
					updateUI();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * The result may arrive off the main thread. UI work is posted to the main looper, while
		 * the response is read here.
		 */
		private final SendRequest.Callback onAccountCreated = new SendRequest.Callback() {
			@Override
			public void onSendFinished(final boolean succeeded, SendRequest request) {
				// A screen rotated or closed meanwhile has no dialog or result left to update.
				final SignUpActivity activity = (SignUpActivity)getActivity();
				if( activity==null ){
					return;
				}
				activity.postDismissProgressDialog();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						updateUI();
					}
				});
				
				final RawData response = request.getResponse();
				final String responseStr;
				if( response!=null  ){
					responseStr = response.getStringData();
				}else{
					responseStr = null;
				}
				
				// succeeded picks the branch. mCurrentRequest is cleared only by the result
				// dialogs, so the button stays disabled until one is dismissed.
				new Handler( Looper.getMainLooper() ).post( new Runnable() {
					@Override
					public void run() {
						// A screen closed since the answer came is left alone.
						if( getActivity()==null ){
							return;
						}
						if( succeeded ) {
							signUpSucceeded(responseStr);
						} else {
							signUpFailed(responseStr);
						}
					}
				} );
			}
		};
		
		// 失敗
		final void signUpFailed( String response ){
			AlertDialogFragment.Builder b = new AlertDialogFragment.Builder( (SignUpActivity)getActivity() );
			if (response != null && response.length() > 0) {
				try {
					// Each value of the "errors" object becomes one bullet line, in key-iteration
					// order. {"errors":{"email":"taken","nickname":"empty"}} gives "・taken" and
					// "・empty" on two lines.
					JSONObject errors = new JSONObject(response).getJSONObject("errors");
					StringBuilder message = new StringBuilder();
					for (Iterator<?> i = errors.keys(); i.hasNext();) {
						String str = errors.getString( (String)i.next() );
						message.append("・").append(str);
						if (i.hasNext()) {
							message.append('\n');
						}
					}
					b.setMessage(message.toString());
				} catch (JSONException e) {
					e.printStackTrace();
					// A body that is not JSON or has no "errors" object falls back to the generic
					// connection message.
					b.setMessage( R.string.message_connection_failed );
				}
			} else {
				b.setMessage( R.string.message_connection_failed );
			}
			b.setPositiveButton( R.string.label_ok, new Runnable(){
				@Override
				public void run() {
					// Clearing the request on OK re-enables the button once the fields are still
					// valid.
					mCurrentRequest = null;
					updateUI();
				}
	        });
			b.postShowDialog("error_dialog");
		}
		
		// 成功
		final void signUpSucceeded( String response ) {
			User user = null;
			try {
				JSONObject obj = new JSONObject(response);
				user = User.createUserFromJson( obj );
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// No dialog is shown when the response does not parse or the user does not look valid.
			if( user!=null && user.seemsToBeValid() ) {
				showAccountCreated( user );
			}
		}
		
		private void showAccountCreated( final User user ){
			Runnable callback = new Runnable(){
				@Override
				public void run() {
					// After the message is acknowledged, the user is stored in the result intent
					// and the activity finishes with RESULT_OK.
					mCurrentRequest = null;
					Intent data = new Intent();
					SplashActivity.setUserInfo(data, user);
					getActivity().setResult(RESULT_OK, data );
					getActivity().finish();
				}
			};
			( (SignUpActivity)getActivity() ).showMessageDialog( R.string.message_account_created, callback );
		}
		
		/**
		 * As an inner class it writes the enclosing fragment's mSex. It is built in onCreateView,
		 * while getActivity is set.
		 */
		private class SexColumnAdapter extends SimpleColumnAdapter.EnumColumnAdapter<Sex> {

			public SexColumnAdapter() {
				super(getActivity(), Sex.values());
			}
			
			@Override
			public void onSelectRow(ColumnView cv) {
				final int index = cv.getSelectedRowIndex();
				// Rows follow Sex.values() order: row 0 is UNSET, 1 is MALE and 2 is FEMALE.
				mSex = getValueAt(index);
			}
		}

		class BirthDatePickerAdapter extends DatePickerAdapter {

			public BirthDatePickerAdapter(Context context) {
				super(context);
			}
			

			/**
			 * Overload that takes the dialog and places this adapter into the dialog's picker
			 * view.
			 */
			public void setToPickerView( PickerDialogFragment dialogFragment ){
				setToPickerView( dialogFragment.getPickerView() );
			}

		}
	}
	
}
