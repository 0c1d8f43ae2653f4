/*
 * Abstract list screen that fills a sectioned ListView with data a subclass loads in the
 * background, and reloads it every time the fragment resumes. reload cancels any running task,
 * stores the new one in mLoadTask and runs it on the app's shared executor. The task shows the
 * indicator before it starts; on success it clears mLoadTask, hides the indicator and hands the
 * sections to the adapter. The indicator and the optional empty view both sit in the root layout
 * and are always switched in opposite directions. Row clicks are shifted past header views and
 * passed to the listener from setOnItemViewClick only for row-type items.
 */
package jp.co.belvedex.cal.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;

import jp.co.belvedex.adapters.AbstractSectionAdapter;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.adapters.SectionListAdapter;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.fragments.NavigatedFragment;

/**
 * ObjectClass is the item type shared by the adapter and by the sections the load task returns.
 */
public abstract class ObjectListFragment<ObjectClass> extends NavigatedFragment {
	private static final boolean ENABLE_LOG = false;
	private static final boolean LOG = false;
	
	private RelativeLayout mRootView = null;
	private ListView mListView = null;
	private AbstractSectionAdapter<ObjectClass> mAdapter = null;
	/**
	 * The one task whose result may still reach the adapter, or null when none is pending; reload,
	 * cancelCurrentTask and the task's main-thread callbacks all read and change it.
	 */
	private LoadObjectTask mLoadTask = null;
	
	private View mIndicatorLayout = null;
	private View mEmptyView = null;
	
	/**
	 * Bound to the main looper so the post methods can be called from any thread, for example from
	 * a task's background work, and still touch views on the UI thread.
	 */
	private final Handler mHandler = new Handler( Looper.getMainLooper() );
	
	/**
	 * Receives only the clicked row view, not its position.
	 */
	private View.OnClickListener mOnItemViewClick = null;
	
	public void setOnItemViewClick( View.OnClickListener listener ) {
		mOnItemViewClick = listener;
	}
	
	public final AbstractSectionAdapter<ObjectClass> getAdapter() {
		return mAdapter;
	}

	protected final ListView getListView() {
		return mListView;
	}
	
	protected final ViewGroup getRootView() {
		return mRootView;
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		super.onCreateView( inflater, container, savedInstanceState );
		
		// A subclass that overrides getLayoutID must keep a RelativeLayout root that contains the
		// fragment_object_list_listview id, or the casts here fail.
		mRootView = (RelativeLayout) inflater.inflate( this.getLayoutID(), container, false );
		
		mListView = (ListView) mRootView.findViewById( R.id.fragment_object_list_listview );
		
		// アダプタを取得
		mAdapter = this.createAdapter();
		
		// インジケータレイアウト
		final int indicatorLayout = this.getIndicatorLayoutID();
		final int emptyLayout = this.getEmptyLayoutID();
		
		// An id of 0 or less means no such layout; getEmptyLayoutID returns -1 by default, so
		// there is no empty view unless a subclass supplies one.
		if( 0 < indicatorLayout ) {
			mIndicatorLayout = inflater.inflate( indicatorLayout, mRootView, false );
		}
		if( 0 < emptyLayout ) {
			mEmptyView = inflater.inflate( emptyLayout, mRootView, false );
		}
		
		// 全体のアクティビティインジケータを準備する
		if( mIndicatorLayout != null ) {
			// Added after the inflated content, so the RelativeLayout draws these views above the
			// list.
			mRootView.addView( mIndicatorLayout );
		}
		if( mEmptyView != null ) {
			mRootView.addView( mEmptyView );
		}
		
		View header = this.inflateHeaderView( inflater, mListView );
		View footer = this.inflateFooterView( inflater, mListView );
		
		// ヘッダ＆フッタ
		if( header != null ) {
			mListView.addHeaderView( header );
		}
		if( footer != null ) {
			mListView.addFooterView( footer );
		}
		// 空メッセージ部分を指定する
		if( mEmptyView != null ) {
			mListView.setEmptyView( mEmptyView );
		}
		// アダプタをセットする
		mListView.setAdapter( mAdapter );
		
		mListView.setOnItemClickListener( onItemClick );
		
		// アクティビティインジケータを消す
		this.dismissActivityIndicator();
		
		return mRootView;
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		super.onActivityCreated( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
		
		this.reload();
	}
	
	@Override
	public void onPause() {
		// Cancelled before the fragment pauses, so a result that arrives later reaches onCancelled
		// instead of onPostExecute and never touches the adapter.
		this.cancelCurrentTask();

		super.onPause();
	}

	/**
	 * The indicator is hidden here because a cancelled task never reaches onPostExecute, the only
	 * other place that hides it after a load.
	 */
	private void cancelCurrentTask() {
		if( mLoadTask != null ) {
			this.dismissActivityIndicator();
			mLoadTask.cancelTask( true );
			mLoadTask = null;
		}
	}

	public final void reload() {
		this.reload( null );
	}
	
	/**
	 * A caller may pass its own task; null falls back to createLoadTask. A task can be executed
	 * only once, so each call needs a new instance.
	 */
	public final void reload( LoadObjectTask task ) {
		// 実行中のタスクを中止する
		this.cancelCurrentTask();
		
		// 新しくロード用のタスクを生成する
		mLoadTask = ( task != null )? task : this.createLoadTask();
		
		final ExecutorService asyncExecutor = SyncAppBase.getInstance( this.getActivity() ).getAsyncTaskExecutor();
		mLoadTask.executeOnExecutor( asyncExecutor );
	}
	
	protected void setupNavigation( RelativeLayout navigationRoot ) {
	}
	
	protected int getLayoutID() {
		return R.layout.fragment_object_list;
	}
	
	protected int getIndicatorLayoutID() {
		return R.layout.fragment_object_list_indicator;
	}

	protected int getEmptyLayoutID() {
		return -1;
	}
	
	protected View inflateHeaderView( LayoutInflater inflater, ViewGroup container ) {
		return null;
	}

	protected View inflateFooterView( LayoutInflater inflater, ViewGroup container ) {
		return null;
	}
	
	/**
	 * Called once per onCreateView; the returned adapter is shared with every later load.
	 */
	protected abstract AbstractSectionAdapter<ObjectClass> createAdapter();
	
	/**
	 * Called on every reload without an argument, so it must return a new task each time.
	 */
	protected abstract LoadObjectTask createLoadTask();
	
	/**
	 * Inner class, so it reads and clears the fragment's mLoadTask and adapter; subclasses supply
	 * doInBackground, which returns the sections to show.
	 */
	public abstract class LoadObjectTask extends AsyncTask<Void, Void, List<Section<ObjectClass>>> {
		@Override
		protected void onPreExecute() {
			ObjectListFragment.this.showActivityIndicator( getLoadingMessage() );
		}
		// A newer task may already be stored when a cancelled one ends: only this task is forgotten.
		@Override
		final protected void onCancelled( List<Section<ObjectClass>> object ) {
			if( mLoadTask == this ) {
				mLoadTask = null;
			}
		}
		@Override
		final protected void onCancelled() {
			if( mLoadTask == this ) {
				mLoadTask = null;
			}
		}
		@Override
		final protected void onPostExecute( List<Section<ObjectClass>> sections ) {
			// A task that reload cancelled gets onCancelled instead, so the task finishing here is
			// the stored one and can be cleared without a check.
			mLoadTask = null;
			ObjectListFragment.this.dismissActivityIndicator();
			
			// データをセットする
			mAdapter.setSections( sections );
			mAdapter.notifyDataSetChanged();
		}
		
		protected CharSequence getLoadingMessage() {
			return ObjectListFragment.this.getString( R.string.label_loading );
		}
		
		/**
		 * willCancelTask runs whatever cancel returns, including when the task had already
		 * finished.
		 */
		public final boolean cancelTask( boolean mayInterruptIfRunning ) {
			boolean result = cancel( mayInterruptIfRunning );
			this.willCancelTask();
			return result;
		}
		
		protected void willCancelTask() {
		}
	}

	/**
	 * Hides the empty view so it never shows together with the indicator. A null or empty message
	 * hides the message text. Without an indicator layout only the empty view changes.
	 */
	public final void showActivityIndicator( CharSequence message ) {
		if( mIndicatorLayout != null ) {
			mIndicatorLayout.setVisibility( View.VISIBLE );
		}
		if( mEmptyView != null ) {
			mEmptyView.setVisibility( View.GONE );
		}
		
		final TextView messageView = ( mIndicatorLayout != null )? (TextView) mIndicatorLayout.findViewById( R.id.indicator_message ) : null;
		if( messageView != null ) {
			messageView.setVisibility( ( message != null && 0 < message.length() )? View.VISIBLE : View.GONE );
			messageView.setText( message );
		}
	}
	public final void showActivityIndicator() {
		showActivityIndicator( null );
	}
	public final void dismissActivityIndicator() {
		if( mIndicatorLayout != null ) {
			mIndicatorLayout.setVisibility( View.GONE );
		}
		if( mEmptyView != null ) {
			mEmptyView.setVisibility( View.VISIBLE );
		}
	}
	
	/**
	 * Safe to call off the main thread; the change happens only when the main looper runs the
	 * posted Runnable, after anything already queued.
	 */
	public final void postShowActivityIndicator( final CharSequence message ) {
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				ObjectListFragment.this.showActivityIndicator( message );
			}
		} );
	}
	public final void postShowActivityIndicator() {
		this.postShowActivityIndicator( null );
	}
	public final void postDismissActivityIndicator() {
		mHandler.post( new Runnable() {
			@Override
			public void run() {
				ObjectListFragment.this.dismissActivityIndicator();
			}
		} );
	}
	
	private final AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
			
			// ヘッダの個数によって、position の値を補正
			int headerCount = mListView.getHeaderViewsCount();
			position -= headerCount;
			
			if( 0 <= position && mAdapter.getItemViewType( position ) == SectionListAdapter.TYPE_VIEW_ROW ) {
				if( mOnItemViewClick != null ) {
					mOnItemViewClick.onClick( view );
				}
			}
		}
	};
}
