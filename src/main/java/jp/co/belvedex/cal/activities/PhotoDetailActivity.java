/*
 * Shows one food photo with its calorie tags, and lets the user confirm a photo that was just made
 * from an image URI or created empty. Three static builders choose the mode through intent extras,
 * and the fragment's loadArguments reads them on creation: it loads an existing row by ID, or it
 * creates a photo and begins a DAO transaction for it. onCreateView builds the tag list around the
 * photo header and footer and embeds a FoodPhotoFragment, while onResume refreshes the photo and
 * its labels or closes the screen. Save and the add-tag result mark the transaction successful and
 * endTransaction closes it; with sync-on-finish, the photo is sent and fetched before a JSON
 * result is returned.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.NoHeaderSectionListAdapter;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.views.CalorieEntryItemView;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.image.BitmapUtils;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.remote.RawData;
import jp.co.belvedex.request.HttpFetchRequest;
import jp.co.belvedex.request.SendRequest;
import jp.co.belvedex.sqlite.AbstractDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts a single PhotoDetailFragment; callers build its intent with the static methods below and
 * receive RESULT_OK, RESULT_CANCELED or RESULT_RESELECT.
 */
public class PhotoDetailActivity extends NavigationActivity {
    
    /*--------------------------------------------------------------------------------
     * デバッグ
     *--------------------------------------------------------------------------------*/
    
    // ログ出力するかどうか.
    private static final boolean LOG = false;
    
    // ログ出力有効時にTrueを指定してください.
    private static final boolean ENABLE_LOG = true;
    
    
    /*--------------------------------------------------------------------------------
     * スキーマ
     *--------------------------------------------------------------------------------*/

    @Override
    protected NavigatedFragment getRootFragment() {
        // The fragment reads the photo and flags from the activity's intent in loadArguments, not
        // from fragment arguments.
        return new PhotoDetailFragment();
    }
    

    /*--------------------------------------------------------------------------------
     * クラス定数
     *--------------------------------------------------------------------------------*/

    // このアクティビティのExtraのキー.
    private static final String EXTRA_URI_PHOTO_URI         = "photo_uri";
    /**
     * Read with a default of -1, so any negative value means no existing photo, and the URI and
     * then the create flag are checked instead.
     */
    private static final String EXTRA_LONG_PHOTOID_KEY      = "photo_id";
    /**
     * Consulted only when neither a photo ID nor a photo URI was given.
     */
    private static final String EXTRA_BOOLEAN_KEY_CREATEPHOTO       = "create_empty_photo";
    /**
     * Consumed once in onResume, which clears the flag before it opens the tag editor.
     */
    private static final String EXTRA_BOOLEAN_KEY_ADDTAG            = "add_tag_on_start";
    /**
     * When true, Save sends the data and returns a JSON result instead of finishing at once and
     * starting a background sync.
     */
    private static final String EXTRA_BOOLEAN_KEY_SYNCONFINISH      = "sync_on_finish";


    
    // リクエストコード: タグ追加に遷移
    private static final int REQUEST_CODE_ADD_TAG          = 1001;


    /*--------------------------------------------------------------------------------
     * Intent作成
     *--------------------------------------------------------------------------------*/

    public static Intent createPhoto(Context context, Uri photoUri, boolean syncOnFinish)
    {
        // New-photo mode: the URI is turned into a file path and a photo in loadArguments; a null
        // URI leaves the extra out, and this builder sets no create flag, so mPhoto stays null and
        // onResume closes the screen.
        Intent i = new Intent(context, PhotoDetailActivity.class);
        if (photoUri != null) {
            i.putExtra(EXTRA_URI_PHOTO_URI, photoUri);
        }
        i.putExtra(EXTRA_BOOLEAN_KEY_SYNCONFINISH, syncOnFinish);
        return i;
    }

    /**
     * No URI or ID is given, so loadArguments takes the create-empty branch, and the add-tag flag
     * opens the tag editor on the first resume.
     */
    public static Intent createPhotoWithTag(Context context, boolean syncOnFinish)
    {
        Intent i = new Intent(context, PhotoDetailActivity.class);
        i.putExtra(EXTRA_BOOLEAN_KEY_SYNCONFINISH, syncOnFinish);
        i.putExtra(EXTRA_BOOLEAN_KEY_CREATEPHOTO, true);
        i.putExtra(EXTRA_BOOLEAN_KEY_ADDTAG, true);
        return i;
    }
    
    /**
     * Only the row ID is passed, so the screen opens in view mode with mIsEditing false and no
     * transaction begun.
     */
    public static Intent openPhoto(Context context, FoodPhoto foodPhoto)
    {
        Intent i = new Intent(context, PhotoDetailActivity.class);
        i.putExtra(EXTRA_LONG_PHOTOID_KEY, foodPhoto.getRowID());
        return i;
    }

    
    /*--------------------------------------------------------------------------------
     * Activity結果コード定数
     *--------------------------------------------------------------------------------*/
    
    // Activityの結果コード: 再選択.
    public static final int RESULT_RESELECT   = 101;

    
    /*--------------------------------------------------------------------------------
     * クラス
     *--------------------------------------------------------------------------------*/
    
    /**
     * 食事とその写真のデータを処理するFragment。
     */
    public static class PhotoDetailFragment extends NavigatedFragment {
        
        /*--------------------------------------------------------------------------------
         * メンバ変数
         *--------------------------------------------------------------------------------*/

        private ViewGroup	mRootView		= null;
        	
        /**
         * このActivityが表示する Photo オブジェクト。
         */
        FoodPhoto		mPhoto			= null;

        /**
         * Holds the photo header, one row per tag and the footer; the header and footer are moved
         * into it in onCreateView.
         */
        private ListView	mListView		= null;

        /**
         * Shown only while editing; it opens the same editor as the navigation's Edit button.
         */
        private View	mEditDetailButton	= null;
        private View	mBalloonButton		= null;
    	
    	/**
    	 * Row ID of the shown photo. It is saved and restored, so a recreated fragment reloads
    	 * this row in loadArguments.
    	 */
    	private Long	mTargetPhotoID		= null;
    	/**
    	 * True only when loadArguments created the photo. It selects the Save and Reselect buttons
    	 * and makes onPause end the transaction when finishing.
    	 */
    	private boolean	mIsEditing		= false;
    	/**
    	 * False while a transaction begun in loadArguments is still open; endTransaction sets it
    	 * true first, so the transaction is ended at most once.
    	 */
    	private boolean	mTransactionEnded	= true;
        /**
         * While true, the adapter shows no tag rows and the embedded photo fragment is told to
         * show its balloons instead.
         */
        boolean			mShowBalloon		= false;
        /**
         * Chooses between a synchronous send with a JSON result and a plain finish followed by
         * startSyncAll when saving.
         */
        boolean			mSyncOnFinish		= false;

        /**
         * Restored with the other flags; since onResume clears it before launching the editor, a
         * recreated fragment does not open the editor again.
         */
        private boolean	mAddTagOnStart		= false;
    	
        /**
         * Created in onCreateView and reloaded in onResume and whenever the balloon mode changes.
         */
        FoodTagAdapter	mAdapter		= null;
        

        /*--------------------------------------------------------------------------------
         * インスタンスを復元する
         *--------------------------------------------------------------------------------*/
        
        /**
         * インスタンスが復元される場合に保存されるフィールドのリストを返す.
         * {@link NavigatedFragment#addRestorableFields(List)} をオーバーライドします.
         */
        @Override
        public void addRestorableFields(List<RestorableField> fields)
        {
            super.addRestorableFields(fields);

            // Each field is named by a string, so renaming one of these fields means changing its
            // string here as well.
            fields.add(RestorableField.createLongField(PhotoDetailFragment.class, "mTargetPhotoID"));
            fields.add(RestorableField.createBooleanField(PhotoDetailFragment.class, "mIsEditing"));
            fields.add(RestorableField.createBooleanField(PhotoDetailFragment.class, "mTransactionEnded"));
            fields.add(RestorableField.createBooleanField(PhotoDetailFragment.class, "mAddTagOnStart"));
            fields.add(RestorableField.createBooleanField(PhotoDetailFragment.class, "mSyncOnFinish"));
        }


        /*--------------------------------------------------------------------------------
         * ライフサイクル
         *--------------------------------------------------------------------------------*/
        
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            // Activity復帰を意識するための restore メソッド.
            super.onCreate(savedInstanceState);

            // Extraに格納された写真とフラグのロード.
            loadArguments();
        }
        
        /**
         * Relies on loadArguments having run in onCreate: mPhoto decides whether a photo fragment
         * is added and what the adapter lists, and mIsEditing decides whether the edit button is
         * shown.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Activity復帰を意識するための restore メソッド.
            super.onCreateView(inflater, container, savedInstanceState);
            
            // コンテンツをセット.
            mRootView = (ViewGroup)inflater.inflate(R.layout.activity_photo_detail, container, false);

            // ボタン類の初期化.
            mEditDetailButton = mRootView.findViewById(R.id.photo_detail_button_editdetail);
            // The button that switches between the tag list and the balloons drawn on the photo.
            mBalloonButton = mRootView.findViewById(R.id.photo_detail_button_switchtag);

            // The header and footer views in the layout are siblings of this list until they are
            // moved into it below.
            mListView = (ListView)mRootView.findViewById(R.id.photo_detail_tag_list);
            
            View header = mRootView.findViewById(R.id.photo_detail_header);
            View footer = mRootView.findViewById(R.id.photo_detail_footer);
            
            // Both views are detached from the root because a view can have only one parent; they
            // are then re-added as list header and footer so they scroll with the tags.
            mRootView.removeView(header);
            mRootView.removeView(footer);
            
            // A ListView needs AbsListView.LayoutParams on its header and footer views; the params
            // they had in the root layout would not fit.
            header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            // Header and footer are added before setAdapter, the order that ListView has long
            // required for header views.
            mListView.addHeaderView(header);
            mListView.addFooterView(footer);

            // FoodPhotoFragment の付け替え.
            setFragment();
            
        	// アダプタの更新.
            mAdapter = new FoodTagAdapter();

            // Header and footer clicks reach this listener too; onTagClick ignores them because
            // they carry no FoodTag view tag.
            mListView.setOnItemClickListener(onTagClick);
            mListView.setAdapter(mAdapter);

            // 編集ボタンの設定.
            mEditDetailButton.setVisibility(mIsEditing ? View.VISIBLE : View.GONE);
            mEditDetailButton.setOnClickListener(onEditClick);

            // 吹き出し表示の切り替え.
            mBalloonButton.setOnClickListener(onBalloonButtonClick);
            
            // The list stays empty until onResume refreshes the photo and reloads the adapter,
            // apart from the first fill in the adapter's constructor.
            return mRootView;
        }
        
        
        /*--------------------------------------------------------------------------------
         * ナビゲーションへのカスタマイズ
         *--------------------------------------------------------------------------------*/
        
        @Override
        protected void onAttachedToNavigation(NavigationBar navigation)
        {
            // A newly created photo gets Save and Reselect buttons; an existing photo gets an Edit
            // button and a calorie total.
            if (mIsEditing) {
                navigation.setRightButtonTitle(R.string.label_save, NavigationBar.NavigationButtonStyle.SAVE, onSaveClick);
                navigation.setLeftButtonTitle(R.string.label_reselect_photo, NavigationBar.NavigationButtonStyle.CLEAR, onReselectClick);
            }
            else {
                // 「編集」ボタン.
                navigation.setRightButtonTitle(R.string.label_edit, NavigationBar.NavigationButtonStyle.CLEAR, onEditClick);
                
                // カスタムビュー.
                navigation.addCustomView(R.layout.navigation_custom_photo_detail);
                // The custom view is inflated into the navigation bar, so its label is looked up
                // there and not under mRootView.
                TextView tv = (TextView)navigation.getView().findViewById(R.id.navigation_calorie_center_value);
                // The photo is refreshed before reading the total, so the calorie shown reflects
                // edits saved on other screens. Without a photo the screen is closing.
                if (mPhoto != null) {
                    mPhoto.getDao().refreshObject(mPhoto);
                    int totalCal = mPhoto.getTotalCalorie();
                    NumberFormat nf = NumberFormat.getNumberInstance();
                    tv.setText(nf.format(totalCal));
                }
                
                // 左ボタンを隠す.
                navigation.getLeftButton().setVisibility(View.INVISIBLE);
            }
        }
  
        
        /*--------------------------------------------------------------------------------
         * ボタンハンドラ
         *--------------------------------------------------------------------------------*/

        // 「保存」
        private final View.OnClickListener onSaveClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The isResumed check drops taps that arrive while the screen is paused or already
                // finishing, so the transaction is not marked twice.
                if (mPhoto != null && isResumed()) {
                    // この時点で、データの保存を押したとみなす.
                    mPhoto.getDao().setTransactionSuccessful();

                    // Sync-on-finish keeps the activity open under a progress dialog until the
                    // server reply arrives; syncDataSynchronously then finishes it.
                    if (mSyncOnFinish) {
                        syncDataSynchronously();
                    } else {
                        // Finishing while editing leads onPause to call endTransaction, which
                        // closes the transaction that was just marked successful.
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();

                        // 同期を開始する.
                        SyncAppBase.getInstance(getActivity()).startSyncAll();
                    }
                }
            }
        };

        // 「編集」
        private final View.OnClickListener onEditClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        		// Started without a result code, so the edits come back only through the photo
        		// refresh in onResume.
        		Intent intent = PhotoEditActivity.editPhotoForResult(getActivity(), mPhoto, false, true);
        		startActivity(intent);
            }
        };

        // 「選び直し」
        private final View.OnClickListener onReselectClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The transaction is not marked successful here, so the endTransaction in onPause
                // closes it without the mark that Save sets.
                getActivity().setResult(RESULT_RESELECT);
                getActivity().finish();
            }
        };

        // タグを選択. 
        private final AdapterView.OnItemClickListener onTagClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemView stores each row's FoodTag as its view tag; the header and footer
                // have none and fail the instanceof check.
                Object obj = view.getTag();
                if (obj instanceof FoodTag) {
                    FoodTag tag = (FoodTag)obj;
                    Menu menu = tag.getMenu();
                    // A tag without a menu opens nothing.
                    if (menu != null) {
                        Intent intent = MenuDetailActivity.openMenuDetail(getActivity(), menu);
                        startActivity(intent);
                    }
                }
            }
        };
        
        // 吹き出しを表示する.
        private final View.OnClickListener onBalloonButtonClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode flips only when at least one tag has balloon properties; otherwise
                // mShowBalloon keeps its value, but the list and the photo fragment are still
                // refreshed.
                if (hasBalloon()) {
                    mShowBalloon = ! mShowBalloon;
                }

                // アダプタのキャッシュを更新.
                mAdapter.reload();

                // setFragment adds the fragment to this container only when there is a photo, so
                // the lookup can return null.
                FoodPhotoFragment frag = (FoodPhotoFragment)getChildFragmentManager().findFragmentById(R.id.photo_detail_fragment_container);
                if (frag != null) {
                    frag.setShowBalloon(mShowBalloon);
                }
            }
        };
        
        
        /*--------------------------------------------------------------------------------
         * オーバーライド
         *--------------------------------------------------------------------------------*/

        @Override
        public void onResume()
        {
            // Activityに戻ってきたので表示更新.
            super.onResume();

            // mPhoto が無いか削除されていたら、ここで Dismiss します.
            if (mPhoto == null || mPhoto.deletedLocally()) {
                // 無いか削除されたので、終了します
                getActivity().finish();
            } else {
                // 写真のデータを再読み込み.
                mPhoto.getDao().refreshObject(mPhoto);

                // 表示中のデータのラベルを更新.
                setPhotoInfo(mPhoto);

                // アダプタのキャッシュを更新.
                mAdapter.reload();
            }

            // 開始時にタグ追加が指定されていたら、タグ追加画面を開く
            if (mAddTagOnStart) {
            	// Cleared before launching, so a later resume, or the state restored from it, does
            	// not open the editor again.
            	mAddTagOnStart = false;

            	// The add-tag editor is started for a result, which onActivityResult handles under
            	// REQUEST_CODE_ADD_TAG.
            	Intent intent = PhotoEditActivity.editPhotoForResult(getActivity(), mPhoto, true, true);
            	startActivityForResult(intent, REQUEST_CODE_ADD_TAG);
            }
        }
        
        /**
         * Ends the transaction only when the screen is really finishing; an ordinary pause keeps
         * it open so the user can come back and save.
         */
        @Override
        public void onPause()
        {
            // データベースのトランザクションを解除します.
            super.onPause();
            // In view mode no transaction was begun, so nothing is ended.
            if (isFinishing() && mIsEditing) {
                endTransaction();
            }
        }
        
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Only the add-tag screen's result is handled here. On success without sync-on-finish,
            // the photo is committed at this point and the activity closes on its next resume.
            if (requestCode == REQUEST_CODE_ADD_TAG) {
            	// When mSyncOnFinish is true, a success is left to the Save button and
            	// syncDataSynchronously.
            	if (resultCode == Activity.RESULT_OK && ! mSyncOnFinish) {
                    // The transaction is marked successful before endTransaction closes it, so the
                    // new tags are kept.
                    if (mPhoto != null) {
                        mPhoto.getDao().setTransactionSuccessful();
                    }
                    // mTransactionEnded is now true, so the endTransaction call in onPause does
                    // nothing.
                    endTransaction();

                    setShouldFinishOnResume();
                    // The OK result is set now and is delivered once the activity finishes.
                    getActivity().setResult(Activity.RESULT_OK);
                    
                    // 自動同期を有効化する.
                    ((PhotoDetailActivity)getActivity()).enableAutoSync();
            	}
            	else if (resultCode == Activity.RESULT_CANCELED) {
            		// キャンセル時は終了する.
            		setShouldFinishOnResume();
            	}
            }
        }
        
        /*--------------------------------------------------------------------------------
         * メンバ追加
         *--------------------------------------------------------------------------------*/
        
        private void endTransaction()
        {
            // Does nothing without a photo or once the transaction is closed, so the add-tag
            // result and onPause may both call it.
            if (mPhoto != null && mTransactionEnded == false) {
                // Set before the update, so a failing update does not lead to a second attempt to
                // end the transaction.
                mTransactionEnded = true;
                // The photo is marked modified and written while the transaction is still open, so
                // the write is part of it.
                mPhoto.markAsModified();
                try {
                    mPhoto.update();
                } catch (InterruptedException e) {
                    // InterruptedException is wrapped unchecked, so the lifecycle callers need no
                    // throws clause.
                    throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
                }
                mPhoto.getDao().endTransaction();
            }
        }
        
        /**
         * package protected. 写真の中にバルーンの設定を行っているプロパティがあるかどうか.
         * @return バルーンの設定を行うプロパティがひとつ以上ある場合に、true.
         */
        final boolean hasBalloon()
        {
            // Stops at the first tag with thumbnail properties; a null photo or a null tag set
            // gives false.
            boolean hasBalloon = false;
            if (mPhoto != null) {
                Set<FoodTag> tags = mPhoto.getCalorieEntries();
                if (tags != null) {
                    for (FoodTag tag : tags) {
                        if (tag.hasThumbnailProperties()) {
                            hasBalloon = true;
                            break;
                        }
                    }
                }
            }
            return hasBalloon;
        }


        /*--------------------------------------------------------------------------------
         * プライベートメソッド
         *--------------------------------------------------------------------------------*/
        
        /**
         * Extraに格納された Photo やフラグのロード.
         */
        private void loadArguments()
        {
            // Runs from onCreate. mTargetPhotoID is non-null only when it was restored, so a first
            // creation reads the intent and a recreation reloads the stored row.
            AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(getActivity()).getDao(FoodPhoto.class);
            Intent intent = getActivity().getIntent();

            // A restored row ID wins over the intent, so a recreated fragment neither creates a
            // second photo nor begins another transaction.
            if (mTargetPhotoID != null) {
                mPhoto = dao.getObjectWithRowID(mTargetPhotoID);
            } else if (intent != null) {
                // A negative ID, including the -1 default, means no existing photo; an ID of 0
                // still counts as a row to load.
                long photoID = intent.getLongExtra(EXTRA_LONG_PHOTOID_KEY, -1L);

                FoodPhoto photo;

                try {
                    // Loading an existing row begins no transaction and leaves mIsEditing false.
                    if (photoID >= 0) {
                        mPhoto = dao.getObjectWithRowID(photoID);
                    } else {
                        Uri photoURI = intent.getParcelableExtra(EXTRA_URI_PHOTO_URI);
                        if (photoURI != null) {
                            // If the URI resolves to no path, mPhoto stays null and onResume
                            // closes the screen.
                            String path = BitmapUtils.getPathFromUri(getActivity(), photoURI);

                            if (path != null) {
                                // The transaction is begun only on a first creation;
                                // mTransactionEnded = false tells endTransaction there is one to
                                // close.
                                if (!isRecreated()) {
                                    dao.beginTransaction();
                                    mTransactionEnded = false;
                                }

                                // The photo is created inside the transaction begun just above.
                                photo = FoodPhoto.createFoodPhotoFromUri(dao, path);

                                if (photo != null) {
	                                // Editing mode switches the navigation to Save and Reselect
	                                // and shows the edit button.
	                                mIsEditing = true;
                                    mPhoto = photo;
                                } else if (!isRecreated()) {
                                    // No photo could be made of the file: the transaction opened
                                    // above is closed again.
                                    dao.endTransaction();
                                }
                            }
                        } else if (intent.getBooleanExtra(EXTRA_BOOLEAN_KEY_CREATEPHOTO, false)) {
                            // Same transaction rule as the URI branch: it is begun only when the
                            // fragment is not recreated.
                            if (! isRecreated()) {
                                dao.beginTransaction();
                                mTransactionEnded = false;
                            }

                            mIsEditing = true;
                            // An empty photo is created inside the transaction; createPhotoWithTag
                            // uses this branch, and the tag editor then fills it.
                            mPhoto = FoodPhoto.createEmptyPhoto(dao);
                        }
                    }
                } catch (InterruptedException impossible) {
                    // Same unchecked wrapping as in endTransaction.
                    throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", impossible);
                }

                // Both flags are read on every path through the intent, including when an existing
                // photo ID was given.
                mSyncOnFinish = intent.getBooleanExtra(EXTRA_BOOLEAN_KEY_SYNCONFINISH, false);
                mAddTagOnStart = intent.getBooleanExtra(EXTRA_BOOLEAN_KEY_ADDTAG, false);
                
                // The row ID is stored and restored, so a recreated fragment reloads this same row
                // through the first branch instead of creating another photo. Without a photo (no
                // URI, ID or create flag, or a URI that gives no photo) the screen closes on resume.
                if (mPhoto != null) {
                    mTargetPhotoID = mPhoto.getRowID();
                }
            }
        }

        /**
         * 日付、タイトルなどのラベルに情報を表示する.
         * @param photo 表示する photo
         */
        private void setPhotoInfo(FoodPhoto photo)
        {
            // 写真のタイトルを設定.
            setPhotoTitleLabel(photo);

            // 写真の時間を設定.
            setPhotoDateLabel(photo);

            // 写真のコメントを設定.
            setPhotoCommentLabel(photo);
        }
        
        /**
         * 写真のタイトル情報を設定する.
         * @param photo 表示する photo
         */
        private void setPhotoTitleLabel(FoodPhoto photo)
        {
            // Does nothing if the layout has no title label or there is no photo.
            TextView titleLabel = (TextView)mRootView.findViewById(R.id.photo_detail_title);
            if (titleLabel != null && photo != null) {
                boolean emptyTitle = false;
                String title = photo.getTitle();

                // Null and empty titles are both treated as missing.
                if (title == null || title.length() == 0) {
                    emptyTitle = true;
                }
                if (emptyTitle) {
                    // A placeholder is shown instead, and the label is disabled below so its style
                    // greys it out.
                    title = getActivity().getString(R.string.label_untitled);
                }

                // グレーアウトして空であることを表現します.
                titleLabel.setEnabled((emptyTitle == false));
                titleLabel.setText(title);
            }
        }

        /**
         * 写真の日付を設定する.
         * @param photo 表示する photo
         */
        private void setPhotoDateLabel(FoodPhoto photo)
        {
            // A missing taken-at date leaves the label disabled.
            TextView dateLabel = (TextView)mRootView.findViewById(R.id.photo_detail_date);
            if (dateLabel != null && photo != null) {
                boolean emptyDate = false;
                Date photoDate = photo.getTakenAt();
                emptyDate = (photoDate == null);

                // The pattern comes from a string resource, while Locale.US fixes the digits and
                // any month or day names; times are shown in the device's default time zone.
                SimpleDateFormat fmt = new SimpleDateFormat(getActivity().getString(R.string.format_label_localized_year_month_date_time), Locale.US);
                fmt.setTimeZone(TimeZone.getDefault());

                // With no date, "--:--" is shown instead of a formatted time.
                String dateString = (emptyDate ? "--:--" : fmt.format(photoDate));

                // グレーアウトして空であることを表現します.
                dateLabel.setEnabled((emptyDate == false));
                dateLabel.setText(dateString);
            }
        }

        /**
         * 写真のコメントを設定する.
         * @param photo 表示する photo
         */
        private void setPhotoCommentLabel(FoodPhoto photo)
        {
            // Null and empty comments are both replaced by a placeholder, and the label is
            // disabled.
            TextView commentLabel = (TextView)mRootView.findViewById(R.id.photo_detail_comment);
            if (commentLabel != null && photo != null) {
                boolean emptyComment = false;
                String comment = photo.getComment();

                if (comment == null || comment.length() == 0) {
                    emptyComment = true;
                }
                if (emptyComment) {
                    comment = getActivity().getString(R.string.label_no_comment);
                }

                // グレーアウトして空であることを表現します.
                commentLabel.setEnabled((emptyComment == false));
                commentLabel.setText(comment);
            }
        }
        
        /**
         * FoodPhotoFragment を付け替えます.
         */
        private void setFragment()
        {
            // Without a photo no child fragment is added, which is why the balloon handler checks
            // for null.
            if (mPhoto != null) {
	            FragmentManager fm = getChildFragmentManager();
	            FragmentTransaction ft = fm.beginTransaction();
	
	            FoodPhotoFragment frag = new FoodPhotoFragment();
	
	            // 写真のIDを渡す.
	            Bundle args = new Bundle();
	            // The key has the same text as EXTRA_LONG_PHOTOID_KEY, but here it is a fragment
	            // argument for FoodPhotoFragment.
	            args.putLong("photo_id", mPhoto.getRowID());
	            
	            frag.setArguments(args);
	
	            ft.add(R.id.photo_detail_fragment_container, frag);
	            // commit() applies the transaction asynchronously, so the child fragment is not
	            // present as soon as this returns.
	            ft.commit();
            }
        }

        
        /**
         * Used by Save when mSyncOnFinish is set. It shows a progress dialog, then, after 500 ms
         * on the main thread, sends unsent menus, sends the photo, fetches it back and finishes
         * with the enriched JSON.
         */
        final void syncDataSynchronously()
        {
            final PhotoDetailActivity activity = (PhotoDetailActivity)getActivity();
            final FoodPhoto photo = mPhoto;
            // The tag set is read now, before the delay, and the runnable uses this snapshot.
            final Set<FoodTag> tags = photo.getCalorieEntries();

            activity.showProgressDialog(R.string.message_synchronizing_data);

            // Posting with a delay lets the progress dialog appear before the blocking network
            // calls occupy the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    JSONObject foodInfo = null;

                    try {
                        // permitAll lifts StrictMode's thread policy for the main thread, so the
                        // network calls below are not flagged by it.
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                        StrictMode.setThreadPolicy(policy);

                        User user = SyncAppBase.getInstance(activity).getCurrentUser();
                        if (tags != null) {
                            // Menus that are new or changed locally are sent before the photo that
                            // refers to them.
                            for (FoodTag tag : tags) {
                                // 未送信のメニューを先に送信する.
                                Menu menu = tag.getMenu();
                                if (menu.insertedLocally() || menu.modifiedLocally()) {
                                    SendRequest menuSendRequest = menu.createSendRequest(user, null);
                                    menuSendRequest.run();
                                }
                            }
                        }

                        // The photo is sent first and then fetched back, so the returned JSON is
                        // the server's current version.
                        SendRequest sendReq = photo.createSendRequest(user, null);
                        sendReq.run();

                        HttpFetchRequest fetchReq = (HttpFetchRequest) photo.createFetchRequest(user, null);
                        fetchReq.run();

                        // Only status 200 yields data; any other status gives a null string, a
                        // null foodInfo and a RESULT_CANCELED result.
                        RawData rawData = (fetchReq.getStatusCode() == 200 ? fetchReq.fetchedData() : null);
                        String jsonString = (rawData != null ? rawData.getStringData() : null);

                        foodInfo = addMenuInfosToPhotoInfo(jsonString, photo);
                    } finally {
                        // In the finally block, so the dialog is dismissed and the activity
                        // finishes even when a request throws; foodInfo is then null, and the
                        // exception still propagates afterwards.
                        activity.dismissProgressDialog();
                        finishWithData(foodInfo);
                    }
                }
            }, 500);
        }

        /**
         * The result intent is passed to AddOverlayActivity.setResultInfo even when foodInfo is
         * null; only the result code tells the two cases apart.
         */
        final void finishWithData(JSONObject foodInfo)
        {
            PhotoDetailActivity activity = (PhotoDetailActivity)getActivity();

            Intent i = new Intent();
            AddOverlayActivity.setResultInfo(activity, i, foodInfo);

            // RESULT_OK only with server data, otherwise RESULT_CANCELED.
            activity.setResult((foodInfo != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED), i);
            activity.finish();
        }

        // Adds menu informations to the food-photo information.
        final JSONObject addMenuInfosToPhotoInfo(String photoInfo, FoodPhoto photo)
        {
            // Returns null when the input is null, when it fails to parse, or when it has no
            // "tags" array.
            JSONObject result = null;

            AbstractDao<Menu> menuDao = SyncAppBase.getInstance(getActivity()).getDao(Menu.class);

            try {
                if (photoInfo != null) {
                    JSONObject photoJSON = new JSONObject(photoInfo);

                    // The server JSON gets a has_image flag: 1 if the photo has an image,
                    // otherwise 0.
                    photoJSON.putOpt("has_image", (photo.hasPhoto() ? 1 : 0));

                    JSONArray tags = photoJSON.optJSONArray("tags");
                    if (tags != null) {
                        int size = tags.length();

                        for (int i = 0; i < size; i++) {
                            JSONObject tagInfo = tags.optJSONObject(i);
                            if (tagInfo != null) {
                                String menu_code = tagInfo.optString("menu_code");

                                Menu menu = (menu_code != null ? Menu.menuWithMenuCode(menu_code, menuDao) : null);
                                // A missing or non-numeric amount counts as 0.
                                double amount = tagInfo.optDouble("menu_amount", 0);

                                // Tags whose menu code is not found locally keep only the fields
                                // that came from the server.
                                if (menu != null) {
                                    Integer base_calorie = menu.getBaseCalorie();
                                    // The tag's calorie is computed by the local menu for the
                                    // tag's amount, not taken from the server JSON.
                                    Integer calorie = menu.calorieForAmount((float) amount);

                                    tagInfo.putOpt("title", menu.getTitle());
                                    tagInfo.putOpt("base_calorie", base_calorie);
                                    tagInfo.putOpt("base_amount", menu.getBaseAmount());
                                    tagInfo.putOpt("base_menu_code", menu.getBaseMenuCode());
                                    tagInfo.putOpt("note", menu.getNote());
                                    tagInfo.putOpt("unit_code", menu.getUnitCode());
                                    tagInfo.putOpt("calorie", calorie);
                                }
                            }
                        }

                        // The object is returned only after the tags loop has run; a reply with no
                        // tags array gives null.
                        result = photoJSON;
                    }
                }
            } catch (JSONException e) {
                // A parse failure is only logged, so the method returns null and the activity
                // finishes with RESULT_CANCELED.
                e.printStackTrace();
            }

            return result;
        }

        
        /*--------------------------------------------------------------------------------
         * クラス
         *--------------------------------------------------------------------------------*/

    	// ListViewのアダプタ.
    	public class FoodTagAdapter extends NoHeaderSectionListAdapter<FoodTag> {
            /**
             * Taken from the activity when the adapter is built, so the adapter must be created
             * after the fragment is attached, as onCreateView does.
             */
            private final LayoutInflater inflater = PhotoDetailFragment.this.getActivity().getLayoutInflater();

            public FoodTagAdapter()
    		{
    			// Fills the rows in the constructor, so the list has data as soon as it is
    			// attached.
    			reload();
    		}
    		
    		@Override
    		protected View getItemView(IndexPath indexPath, View convertView)
    		{
    			if (convertView == null) {
    				// Inflated without a parent, so the row takes its layout params from the list.
    				convertView = inflater.inflate(R.layout.entry_item, null);
    			}
    			
                // reload always adds exactly one section, so indexPath.section is 0 whenever a row
                // exists.
                Section<FoodTag> section = getSection(indexPath.section);
    			FoodTag tag = section.getObjectAt(indexPath.row);

    			CalorieEntryItemView.configureView(tag, convertView);
    			
    			// onTagClick reads this view tag to find the row's FoodTag.
    			convertView.setTag(tag);
    			
    			return convertView;
            }
            
            public void reload()
    		{
    			// All sections are dropped first; while balloons are shown or there is no photo,
    			// none are added again, so only the header and footer remain.
    			removeAllSections();

    			if (mShowBalloon == false && mPhoto != null) {
                    List<FoodTag> objects = new ArrayList<FoodTag>();

                    Set<FoodTag> tags = mPhoto.getCalorieEntries();
                    if (tags != null) {
                        for (FoodTag tag : tags) {
                            objects.add(tag);
                        }
                    }

                    // タグはカロリーの低い順に並べます
                    Collections.sort(objects, new Comparator<FoodTag>() {
                        @Override
                        public int compare(FoodTag lhs, FoodTag rhs) {
                            return lhs.getCalorie() - rhs.getCalorie();
                        }
                    });
    	            // A single section with an empty title; the adapter type has no section
    	            // headers.
    	            addSection(new ListSection<FoodTag>(objects, ""));
                }

                // Called in both cases, so switching to balloon mode also empties the visible
                // list.
                notifyDataSetChanged();
    		}
        }

    };
}
