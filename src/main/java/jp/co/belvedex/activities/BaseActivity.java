/*
 * Spans a SQLite transaction on the FoodPhoto DAO across several screens, driven by intent extras.
 * A launching activity sets begin and end flags with setEnableTransaction. onCreate begins the
 * transaction when the begin flag is set. onPause ends it when an activity launched with the end
 * flag finishes. All of this applies only if allowAutoTransaction returns true. The transaction,
 * recreated and auto-sync flags survive recreation through onSaveInstanceState and onCreate. A
 * finishing activity starts a full sync if auto-sync is on and no transaction is open. The class
 * also reports start and stop to analytics, keeps dialog callbacks by tag, and shows dialogs under
 * fixed tags.
 */
package jp.co.belvedex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.HashMap;

import jp.co.belvedex.activity.RestorableActivity;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.AlertDialogFragment;
import jp.co.belvedex.cal.fragments.BaseDialogFragment;
import jp.co.belvedex.cal.fragments.ProgressDialogFragment;
import jp.co.belvedex.data.food.FoodPhoto;

public abstract class BaseActivity extends RestorableActivity {
	
	private static final boolean LOG = false;
	
	private static final boolean ENABLE_ANALYTICS = true;
	private static final boolean ENABLE_LOG = true;

	private static final String ARGS_BOOLEAN_KEY_ENDTRANSACTION = "auto_end_transaction";
	private static final String ARGS_BOOLEAN_KEY_BEGINTRANSACTION = "auto_begin_transaction";
	

	/**
	 * Nothing finishes here. onResume checks the flag and calls finish the next time this activity
	 * resumes.
	 */
	protected void setShouldFinishOnResume() {
		mShouldFinish = true;
	}
	
	/**
	 * The default of false turns off all begin and end handling in onCreate and onPause. A
	 * subclass overrides this to opt in.
	 */
	protected boolean allowAutoTransaction(){
		return false;
	}
	
	private static final String STATE_BOOLEAN_KEY_INTRANSACTION = "in_transaction";
	private static final String STATE_BOOLEAN_KEY_RECREATED = "re_created";

	private static final String STATE_BOOLEAN_KEY_SYNCONFINISH = "start_sync_on_finish";
	private static final String TAG_PROGRESS_DIALOG = "base_activity_progress";
	private static final String TAG_MESSAGE_DIALOG = "base_activity_alert";
	private static final String TAG_CONFIRM_DIALOG = "base_activity_confirm_dialog";

	private boolean mInTransaction = false;
	private boolean mRecreated = false;
	private boolean mAutoSyncEnabled = false;
	private boolean mShouldFinish = false;
	
	/**
	 * Keyed by dialog tag, so storing twice under one tag replaces the earlier callback.
	 */
	private HashMap< String, BaseDialogFragment.DialogFragmentCallback > mCallbackMap = new HashMap< String, BaseDialogFragment.DialogFragmentCallback >();
	
	/**
	 * Turn on the flag "should sync".
	 */
	public final void enableAutoSync(){
		mAutoSyncEnabled = true;
	}
	
	/**
	 * @return true if this activity is in SQLite transaction
	 */
	public boolean isInTransaction() {
		return mInTransaction;
	}

	public boolean isRecreated(){
		return mRecreated;
	}
	
	public final void storeCallback( String tag, BaseDialogFragment.DialogFragmentCallback cb ){
		mCallbackMap.put( tag, cb );
	}
	
	public final void removeCallback( String tag ){
		mCallbackMap.remove( tag );
	}
	
	public final BaseDialogFragment.DialogFragmentCallback getCallback( String tag ){
		return mCallbackMap.get( tag );
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring first means the !mRecreated check below sees true after any recreation,
		// because onSaveInstanceState always writes true for that key.
		if( savedInstanceState != null ){
			mInTransaction = savedInstanceState.getBoolean(STATE_BOOLEAN_KEY_INTRANSACTION, false);
			mRecreated = savedInstanceState.getBoolean(STATE_BOOLEAN_KEY_RECREATED, false);
			mAutoSyncEnabled = savedInstanceState.getBoolean(STATE_BOOLEAN_KEY_SYNCONFINISH, false);
		}
		
		// Skipping this when recreated stops a restored activity from calling beginTransaction a
		// second time for the same launch.
		if( allowAutoTransaction() && !mRecreated ){
			
			Intent intent = getIntent();
			if( intent != null ){

			// Begin takes priority over end. If both flags are set, the transaction begins here,
			// and onPause also ends it when this activity finishes. If only the end flag is set,
			// nothing is begun, but mInTransaction is set so that this activity ends a transaction
			// an earlier one began.
			if( intent.getBooleanExtra(ARGS_BOOLEAN_KEY_BEGINTRANSACTION, false) ){
    			SyncAppBase.getInstance(this).getDao(FoodPhoto.class).beginTransaction();
    			mInTransaction = true;
			}else if( intent.getBooleanExtra(ARGS_BOOLEAN_KEY_ENDTRANSACTION, false) ){
    			mInTransaction = true;
			}
			// The extra uses the same key as the saved state. When the extra is absent, the
			// current value is kept.
			mAutoSyncEnabled = intent.getBooleanExtra(STATE_BOOLEAN_KEY_SYNCONFINISH, mAutoSyncEnabled);
    	
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (ENABLE_ANALYTICS) {
			EasyTracker.getInstance(this).activityStart(this);
		}
    }


    @Override
    protected void onResume() {
    	super.onResume();
    	if( mShouldFinish ){
    		finish();
    	}
    }
    
	@Override
	protected void onPause() {
		super.onPause();
		SyncAppBase app = SyncAppBase.getInstance(this);
		
		// This runs only while finishing, so pausing for another screen or a configuration change
		// leaves the transaction open.
		if( allowAutoTransaction() && mInTransaction && isFinishing() ){
	    	Intent intent = getIntent();
			
	    	if( intent != null && intent.getBooleanExtra(ARGS_BOOLEAN_KEY_ENDTRANSACTION, false) ){
	    		app.getDao( FoodPhoto.class ).endTransaction();
	    		mInTransaction = false;
	    	}
		}
		if (isFinishing()){
			// No sync starts while the helper reports an open transaction, such as one still
			// spanning later screens.
			if( mAutoSyncEnabled && !app.getHelper().isInTransaction() ){
				app.startSyncAll();
			}
		}

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (ENABLE_ANALYTICS) {
			EasyTracker.getInstance(this).activityStop(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_BOOLEAN_KEY_INTRANSACTION, mInTransaction);
		// Always true, so any later onCreate that receives this bundle counts as a recreation.
		outState.putBoolean(STATE_BOOLEAN_KEY_RECREATED, true);
		outState.putBoolean(STATE_BOOLEAN_KEY_SYNCONFINISH, mAutoSyncEnabled);
	}
	
	/**
	 * Call this on the Intent before starting the next activity. That activity reads these extras
	 * only if its allowAutoTransaction returns true.
	 */
	protected static void setEnableTransaction( Intent intent, boolean enableBegin, boolean enableEnd ){
		intent.putExtra(ARGS_BOOLEAN_KEY_BEGINTRANSACTION, enableBegin );
		intent.putExtra(ARGS_BOOLEAN_KEY_ENDTRANSACTION, enableEnd );
	}
	
	

	/***
	 * @param messageResId 
	 * リソースIDを指定してメッセージを表示する．
	 */
	public final void showProgressDialog(int messageResId) {
		showProgressDialog(getString(messageResId));
	}
	
	protected final void showProgressDialog( String message ) {
        String tag = TAG_PROGRESS_DIALOG;
		FragmentManager manager = getSupportFragmentManager();
		// Checking the tag first stops a second call from stacking another progress dialog. In
		// that case the new message is dropped.
		Fragment existing = manager.findFragmentByTag(tag);
		
		if( existing == null ){
			Bundle args = new Bundle();
			ProgressDialogFragment.setMessage(args, message);
			ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
			dialogFragment.setArguments(args);
			dialogFragment.show( getSupportFragmentManager(), tag );
		}
	}
	
	public final void dismissProgressDialog() {
		FragmentManager manager = getSupportFragmentManager();
		FragmentTransaction transaction = manager.beginTransaction();
		ProgressDialogFragment dialogFragment = (ProgressDialogFragment)manager.findFragmentByTag(TAG_PROGRESS_DIALOG);
		if( dialogFragment != null ){
			transaction.remove(dialogFragment);
			// commitAllowingStateLoss lets the dismissal go through even after state has been
			// saved, where commit would throw.
			transaction.commitAllowingStateLoss();
		}
	}
	
	public final void postDismissProgressDialog(){
		// Posting to the main looper lets a background thread request the dismissal; the removal
		// then runs on the UI thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialog();
			}
		});
	}

	protected final void showMessageDialog(int messageResId) {
		showMessageDialog(getString(messageResId),null);
	}

	protected final void showMessageDialog(int messageResId, Runnable buttonHandler ) {
		showMessageDialog(getString(messageResId),buttonHandler);
	}
	
	/**
	 * With a null handler, no positive button is added.
	 */
	protected final void showMessageDialog(String message, Runnable buttonHandler ){
		AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
		builder.setMessage(message);
		if( buttonHandler != null ){
			builder.setPositiveButton( R.string.label_ok, buttonHandler );
		}
		builder.showDialog(TAG_MESSAGE_DIALOG);
	}
	
	public final void showConfirmDialog(int messageResId, Runnable positiveCallback ) {
		showConfirmDialog(getString(messageResId), positiveCallback);
	}
	
	protected final void showConfirmDialog(String message, Runnable positiveCallback ) {
		AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton( R.string.label_ok, positiveCallback );
		// Cancel passes no callback, so declining only closes the dialog.
		builder.setNegativeButton( R.string.label_cancel, null );
		builder.setCancellable(true);
		builder.showDialog(TAG_CONFIRM_DIALOG);
	}

}
