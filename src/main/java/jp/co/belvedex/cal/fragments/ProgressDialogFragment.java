/*
 * Shows a frameless progress dialog that the user cannot cancel, with an optional message taken
 * from the fragment arguments. Callers put the message into the arguments with the static
 * setMessage before showing the dialog. onCreate reads it, and onInflateLayout writes it to the
 * text view and hides that view when the message is null or empty.
 */
package jp.co.belvedex.cal.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import jp.co.belvedex.cal.R;

public class ProgressDialogFragment extends BaseDialogFragment {
	public static final String ARGS_STRING_KEY_MESSAGE = "dialog_message";
	
	private String mMessage = null;
	private TextView mMessageView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
        
		super.setCancelable( false );
		super.setStyle( STYLE_NO_FRAME, R.style.ProgressDialogTheme );
		
		final Bundle args = this.getArguments();
		if( args != null ) {
			mMessage = args.getString( ARGS_STRING_KEY_MESSAGE, null );
		}
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.dialog_progress;
	}

	@Override
	protected void onInflateLayout( View v ) {
		mMessageView = (TextView) v.findViewById( R.id.dialog_progress_message );
		this.setMessage( mMessage );
	}
	
	private void setMessage( String message ) {
		if( mMessageView != null ) {
			mMessageView.setText( message );
			boolean visible = ( message != null && 0 < message.length() );
			mMessageView.setVisibility( ( visible )? View.VISIBLE : View.GONE );
		}
	}
	
	/**
	 * A null message leaves the key out; onCreate then reads null and the text view is hidden.
	 * args must not be null.
	 */
	public static void setMessage( Bundle args, String message ) {
		if( message != null ) {
			args.putString( ARGS_STRING_KEY_MESSAGE, message );
		}
	}
}
