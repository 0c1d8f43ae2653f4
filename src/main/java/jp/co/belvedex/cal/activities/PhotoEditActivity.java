/*
 * Hosts a screen for editing a stored food photo: its title, memo, taken-at time and the calorie
 * tags attached to it. The activity only builds the launch intent and wraps the nested fragment,
 * which loads the photo by row ID in onCreate, fills its views on every resume and writes title,
 * memo and time changes to the photo at once. Tags are added or edited through the menu selection
 * screen, and returning from it triggers a resume that refreshes the photo and rebuilds the tag
 * list. Save and delete both finish through the save listener, which marks the DAO transaction
 * successful; onPause uses the same monitor to store all tags when the screen is finishing.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.activities.BaseActivity;
import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.activity.RestorableField;
import jp.co.belvedex.adapters.IndexPath;
import jp.co.belvedex.adapters.ListSection;
import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.adapters.GroupedListAdapter;
import jp.co.belvedex.cal.fragments.BaseDialogFragment;
import jp.co.belvedex.cal.fragments.PickerDialogFragment;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.FoodTag;
import jp.co.belvedex.data.image.BitmapUtils;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.data.menu.Unit;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.listener.SimpleTextWatcher;
import jp.co.belvedex.picker.PickerView;
import jp.co.belvedex.picker.adapter.DatePickerAdapter;
import jp.co.belvedex.picker.adapter.DateTimeAdapter;
import jp.co.belvedex.picker.adapter.PickerAdapter;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.views.GroupedTableCell;

public class PhotoEditActivity extends NavigationActivity {

    /**
     * Only the photo's row ID goes into the intent, so the photo must already be stored; the one
     * autoTransaction flag is passed for both transaction arguments.
     */
    public static Intent editPhotoForResult(Context context, FoodPhoto photo, boolean addTagOnStart, boolean autoTransaction) {
    	Intent intent = new Intent(context, PhotoEditActivity.class);
    	intent.putExtra(EXTRA_LONG_KEY_PHOTOID, photo.getRowID());
    	intent.putExtra(EXTRA_BOOLEAN_KEY_ADDTAG, addTagOnStart);

    	NavigationActivity.setEnableTransaction(intent, autoTransaction, autoTransaction);

    	return intent;
    }

	@Override
	protected NavigatedFragment getRootFragment() {
    	// The activity's own extras become the fragment arguments, which is how loadArguments
    	// finds the photo ID and the add-tag flag.
    	PhotoEditFragment fragment = new PhotoEditFragment();
    	Bundle extra = getIntent().getExtras();
    	fragment.setArguments(extra);

    	return fragment;
	}

	@Override
	protected boolean allowAutoTransaction() {
		return true;
	}

    private final static String EXTRA_LONG_KEY_PHOTOID = "photo_id";
	private final static String EXTRA_BOOLEAN_KEY_ADDTAG = "add_tag";
	/**
	 * Both createTag and openSelectMenu, when closeIfCancelled is set, use this code, so a
	 * cancelled result from either closes this screen.
	 */
	private final static int REQUEST_CODE_SELECT_MENU = 1001;

    public static class PhotoEditFragment extends NavigatedFragment {
    	private final static DateFormat dateFormat;
    	private final static DateFormat dateFormatShort;

    	static {
    		dateFormat = new SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault());
    		dateFormat.setTimeZone(TimeZone.getDefault());

    		dateFormatShort = new SimpleDateFormat("yyyy/M/d HH:mm", Locale.getDefault());
    		dateFormatShort.setTimeZone(TimeZone.getDefault());
    	}

    	@Override
    	public void addRestorableFields(List<RestorableField> fields) {
    		super.addRestorableFields(fields);

    		// The field is restored by its name, so renaming mCreateTag breaks restoring it after
    		// recreation.
    		fields.add(RestorableField.createBooleanField(PhotoEditFragment.class, "mCreateTag"));
    	}

    	private ViewGroup mRootView = null;
    	GroupedTableCell mTitleCell = null;
    	private GroupedTableCell mDatetimeCell = null;
    	private TextView mUpdateTimeView = null;
    	private TextView mModifyTimeView = null;
    	EditText mMemoField = null;
    	private ListView mListView = null;
        private TextView mDiaryDateView = null;
        private View mDeleteButton = null;
    	private PhotoTagAdapter mAdapter = null;

    	FoodPhoto mPhoto = null;

    	/**
    	 * True means the menu selection for a new tag should open on the next resume.
    	 */
    	private boolean mCreateTag = false;

        private DateFormat mDiaryDateFormat = null;

    	@Override
    	public void onCreate(Bundle savedInstanceState) {
    		super.onCreate(savedInstanceState);

    		loadArguments();
    	}

    	@Override
    	public View onCreateView(LayoutInflater inflater, ViewGroup container,
    			Bundle savedInstanceState) {
    		super.onCreateView(inflater, container, savedInstanceState);

    		mRootView = (ViewGroup) inflater.inflate(R.layout.activity_photo_edit, container, false);

    		mTitleCell = (GroupedTableCell) mRootView.findViewById(R.id.photo_edit_cell_title);
    		mDatetimeCell = (GroupedTableCell) mRootView.findViewById(R.id.photo_edit_cell_datetime);
    		mMemoField = (EditText) mRootView.findViewById(R.id.photo_edit_memo_field);
    		mListView = (ListView) mRootView.findViewById(R.id.photo_edit_tag_listview);

    		mUpdateTimeView = (TextView) mRootView.findViewById(R.id.photo_edit_note_sync);
    		mModifyTimeView = (TextView) mRootView.findViewById(R.id.photo_edit_note_update);

            mDiaryDateView = (TextView) mRootView.findViewById(R.id.photo_edit_diary_date);
            mDiaryDateFormat = new SimpleDateFormat(getString(R.string.format_message_diary_date), Locale.getDefault());

    		mDeleteButton = mRootView.findViewById(R.id.photo_edit_button_delete);

    		// The info section and footer are taken out of the layout and re-added as list header
    		// and footer so they scroll with the tags; the AbsListView params are needed because a
    		// ListView rejects other layout params on its headers.
    		View headerView = mRootView.findViewById(R.id.photo_edit_section_info);
    		View footerView = mRootView.findViewById(R.id.photo_edit_footer);
    		mRootView.removeView(headerView);
    		mRootView.removeView(footerView);

    		headerView.setLayoutParams(new AbsListView.LayoutParams(headerView.getLayoutParams()));
    		footerView.setLayoutParams(new AbsListView.LayoutParams(footerView.getLayoutParams()));

    		mListView.addHeaderView(headerView);
    		mListView.addFooterView(footerView);

    		// The adapter's constructor reads the tags of mPhoto at once, so loadArguments in
    		// onCreate must have run before this point.
    		mAdapter = new PhotoTagAdapter(getActivity());

    		mListView.setAdapter(mAdapter);

    		View addTagButton = mRootView.findViewById(R.id.photo_edit_button_add);
			addTagButton.setOnClickListener(onAddClick);

    		mDatetimeCell.setOnClickListener(onDatetimeCellClick);
    		mDeleteButton.setOnClickListener(onPhotoDeleteClick);

    		return mRootView;
    	}

    	@Override
    	protected void onAttachedToNavigation(NavigationBar navigation) {
    		navigation.setRightButtonTitle(R.string.label_save, NavigationBar.NavigationButtonStyle.SAVE, onSaveClick);
   		}

    	@Override
    	public void onResume() {
    		super.onResume();

    		// The flag is cleared before createTag so that resuming after the menu screen returns
    		// does not open it again.
    		if (mCreateTag) {
    			mCreateTag = false;
    			createTag(null);
    		}

    		// The photo is re-read from the DAO on each resume because the menu screen may have
    		// changed it and its tags.
    		mPhoto.getDao().refreshObject(mPhoto);

    		setPhotoInfo();
    		mAdapter.reloadTags();
    		mAdapter.notifyDataSetChanged();
    	}

    	@Override
    	public void onPause() {
    		super.onPause();

    		// Shares its monitor with the save listener; when the activity is finishing, the photo
    		// is marked modified and every tag is written back.
    		synchronized (this) {
    			if (isFinishing()) {
    				mPhoto.markAsModified();
    				try {
    					mPhoto.updateAllTags();
    				} catch (InterruptedException e) {
    					throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
    				}
    			}
    		}
    	}

    	@Override
    	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		switch (requestCode) {
    		case REQUEST_CODE_SELECT_MENU:
    			// Only a cancel closes the screen; a RESULT_OK from menu selection leaves it open
    			// and the next resume shows the new data.
    			if (resultCode == Activity.RESULT_CANCELED) {
    				setShouldFinishOnResume();
    			}
    			break;
    		}
    	}

    	private void loadArguments() {
    		Bundle arguments = getArguments();
    		AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(getActivity()).getDao(FoodPhoto.class);

    		// The key check is needed because getLong returns 0 for a missing key, which could not
    		// be told apart from a real ID.
    		if (arguments.containsKey(EXTRA_LONG_KEY_PHOTOID)) {
				// 引数Bundleにnullは渡せないという仕様のため, nullかどうかで直接判定出来ない.
    			Long photoID = getArguments().getLong(EXTRA_LONG_KEY_PHOTOID);
				mPhoto = dao.getObjectWithRowID(photoID);
				mPhoto.markAsModified();
    		}

    		// On recreation the flag comes from the restored field instead, so a tag screen that
    		// was already opened is not opened twice.
    		if (mPhoto != null && ! isRecreated()) {
    			mCreateTag = arguments.getBoolean(EXTRA_BOOLEAN_KEY_ADDTAG, false);
    		}
    	}

    	final void setPhotoInfo() {
    		// Every step below depends on the photo, so nothing is shown when loading failed.
    		if (mPhoto == null) return;

    		// These setText calls fire the info watcher on later passes, but its equality check
    		// returns early because the text already matches the photo.
    		mTitleCell.setText(mPhoto.getTitle());
    		mDatetimeCell.setText(dateFormat.format(mPhoto.getTakenAt()));
    		mMemoField.setText(mPhoto.getComment());

    		Date modificationDate = mPhoto.getModifiedAt();
    		Date updateDate = mPhoto.getUpdatedAt();

    		String modStr = modificationDate != null ? dateFormatShort.format(modificationDate) : "---";
    		String upStr = updateDate != null ? dateFormatShort.format(updateDate) : "---";

    		mModifyTimeView.setText(String.format(getString(R.string.format_label_modified_date), modStr));
    		mUpdateTimeView.setText(String.format(getString(R.string.format_label_sync_date), upStr));

			// The delete button is hidden for photos that were inserted locally.
			mDeleteButton.setVisibility(mPhoto.insertedLocally() ? View.INVISIBLE : View.VISIBLE);

    		mTitleCell.getTextField().addTextChangedListener(onInfoEdit);
    		mMemoField.addTextChangedListener(onInfoEdit);

            User user = SyncAppBase.getUser(getActivity());
            long diff = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(user);
            // The diary day is the taken-at time moved back by the user's correction; with a
            // correction of 3 600 000 ms, a photo taken at 00:30 is shown under the previous day.
            Date date = new Date(mPhoto.getTakenAt().getTime() - diff);

            String message = String.format(getString(R.string.format_message_diary_date_str), mDiaryDateFormat.format(date));
            mDiaryDateView.setText(message);
    	}

    	final void confirmDelete() {
    		((PhotoEditActivity)getActivity()).showConfirmDialog(R.string.message_confirm_delete_photo,
    				new Runnable() {
    			@Override
    			public void run() {
    				try {
						// Only a successful local delete goes on to the save path, which commits
						// and finishes; if deleteLocally returns false the screen stays open.
						if (mPhoto.deleteLocally())
							onSaveClick.onClick(null);
					} catch (InterruptedException e) {
    					throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
					}
    			}
    		});
    	}

    	/**
    	 * A null tag does nothing. The transaction flags tell the menu screen whether it begins or
    	 * ends the DAO transaction, and closeIfCancelled decides whether a cancel there also
    	 * closes this screen.
    	 */
    	final void openSelectMenu(FoodTag tag, boolean beginTransaction, boolean endTransaction, boolean selectAmount, boolean closeIfCancelled) {
    		if (tag != null) {
    		    Intent intent = MenuSelectActivity.openMenuSelect(getActivity(), tag, beginTransaction, endTransaction, selectAmount);
    		    if (closeIfCancelled) {
    		        startActivityForResult(intent, REQUEST_CODE_SELECT_MENU);
    		    } else {
    		        startActivity(intent);
    		    }
    		}
    	}

    	private void createTag(RectF rect) {
			// The rect is null when called from onResume; the result code lets a cancelled new tag
			// close this screen.
			Intent intent = MenuSelectActivity.createTagForResult(getActivity(), mPhoto, rect, true);
			startActivityForResult(intent, REQUEST_CODE_SELECT_MENU);
    	}

    	// *****************************************
    	// フィールド変更時のリスナ.
    	// *****************************************
    	private final TextWatcher onInfoEdit = new SimpleTextWatcher(this) {
			@Override
			public void onEditText(Editable s) {
    			// Title and memo share this watcher, so any change rewrites both fields and stores
    			// the photo at once. Nothing is stored while both still match the photo.
    			if (mPhoto == null || (mTitleCell.getTextField().getText().toString().equals(mPhoto.getTitle())
    					&& mMemoField.getText().toString().equals(mPhoto.getComment()))) return;

    			// Both fields are written together because either edit sends the whole pair
    			// through this one watcher.
    			mPhoto.setTitle(mTitleCell.getTextField().getText().toString());
    			mPhoto.setComment(mMemoField.getText().toString());

    			try {
    				mPhoto.update();
    			} catch (InterruptedException e) {
    				throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
    			}
			}
    	};

    	// *****************************************
    	// ナビゲーションバーのクリックリスナ.
    	// *****************************************
    	final View.OnClickListener onSaveClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		PhotoEditActivity activity = (PhotoEditActivity) getActivity();

				synchronized (PhotoEditFragment.this) {
					// Marks the open DAO transaction successful so it is committed, then reports
					// RESULT_OK; confirmDelete also calls this with a null view after a delete.
					mPhoto.getDao().setTransactionSuccessful();

					activity.setResult(Activity.RESULT_OK);

					activity.enableAutoSync();
					activity.finish();
				}
			}
    	};

    	private final View.OnClickListener onAddClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// トランザクションを開始する.
				mPhoto.getDao().beginTransaction();

				// The transaction begun above is not ended here: openSelectMenu is told not to
				// begin another one but to end it, so the menu screen closes it.
				FoodTag tag;
				try {
					tag = FoodTag.createTag(mPhoto, null);
				} catch (InterruptedException e) {
					throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
				}

				// The amount step is skipped for a new tag, and since closeIfCancelled is false,
				// cancelling keeps this screen open.
				openSelectMenu(tag, false, true, false, false);
			}
    	};

    	private final View.OnClickListener onPhotoDeleteClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDelete();
			}
    	};

    	// *****************************************
    	// 補助メソッド・クラス.
    	// *****************************************
        private final View.OnClickListener onDatetimeCellClick = new View.OnClickListener() {
            // Kept across clicks so the adapter from the last page switch is reused; onPrepare
            // resets its zone and time each time the dialog is prepared.
            PickerAdapter.TimePickerAdapter mTimeAdapter = null;

            @Override
            public void onClick(View v) {
                PickerDialogFragment dialog = new PickerDialogFragment();
                BaseDialogFragment.DialogFragmentCallback callback = new BaseDialogFragment.DialogFragmentCallback() {
                    @Override
                    public void onPrepare(BaseDialogFragment fragment) {
                        PickerView picker = ((PickerDialogFragment) fragment).getPickerView();

                        if (mTimeAdapter == null) {
                            mTimeAdapter = new DateTimeAdapter(getActivity());
                        }

                        mTimeAdapter.setTimeZone(TimeZone.getDefault());
                        mTimeAdapter.setTime(mPhoto.getTakenAt());
                        mTimeAdapter.setToPickerView(picker);
                    }

                    @Override
                    public void onDone(BaseDialogFragment fragment, int action) {
                        Date date = mTimeAdapter.getCurrentTime();
                        Date current = new Date();

                        // A chosen time later than now is clamped to the current moment.
                        mPhoto.setTakenAt(date.after(current) ? current : date);
                        // Stored at once, as title and memo are: deleting a tag reloads the photo.
                        try {
                            mPhoto.update();
                        } catch (InterruptedException e) {
                            throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
                        }
    					// Re-renders the taken-at text and the diary date line from the updated
    					// photo.
    					setPhotoInfo();
    					fragment.dismiss();
                    }
                };

                PickerDialogFragment.OnPickerSwitchListener onSwitch = new PickerDialogFragment.OnPickerSwitchListener() {
                    @Override
                    public void onSwitch(int oldIndex, int newIndex, PickerDialogFragment fragment) {
                        final PickerAdapter.TimePickerAdapter adapter;
                        // Page index picks the adapter: even (0) gives date and time, odd (1)
                        // gives date only. Switching from 0 to 1 copies the current time into a
                        // new DatePickerAdapter so the chosen value carries over.
                        if (newIndex % 2 == 0) {
                            adapter = new DateTimeAdapter(getActivity());
                        } else {
                            adapter = new DatePickerAdapter(getActivity());
                        }

                        // The time is copied from the adapter being replaced before it is swapped
                        // out, so onDone reads whichever adapter was shown last.
                        adapter.setTime(mTimeAdapter.getCurrentTime());
                        adapter.setTimeZone(TimeZone.getDefault());
                        adapter.setToPickerView(fragment.getPickerView());

                        mTimeAdapter = adapter;
                    }

                    @Override
                    public int getCount() {
                        return 2;
                    }
                };

                dialog.setOnSwitchListener(onSwitch);
                ((BaseActivity) getActivity()).storeCallback("datetime_picker", callback);
                dialog.show(getFragmentManager(), "datetime_picker");
            }
        };

        class PhotoTagAdapter extends GroupedListAdapter<FoodTag> {
        	public PhotoTagAdapter(Context c) {
        		super(c);
        		reloadTags();
        	}

        	/**
        	 * Rebuilds the list as a single section from a copy of the photo's tags, so sorting
        	 * never reorders the photo's own list.
        	 */
        	final void reloadTags() {
        		removeAllSections();

        		List<FoodTag> tags = new ArrayList<FoodTag>(mPhoto.getCalorieEntries());

                Collections.sort(tags, new Comparator<FoodTag>() {
					@Override
					public int compare(FoodTag lhs, FoodTag rhs) {
						// Sorts tags by calorie, lowest first: tags of 300 and 120 kcal are listed
						// as 120 then 300.
						return lhs.getCalorie() - rhs.getCalorie();
					}
                });

        		addSection(new ListSection<FoodTag>(tags, getString(R.string.label_calorie_info)));
        	}

    		@Override
    		protected int getItemLayoutId() {
    			return R.layout.table_cell_thumbnail;
    		}

    		@Override
    		protected int getCellFrameViewId() {
    			return R.id.table_cell_thumb_frame;
    		}

    		@Override
    		protected void configureItemView(IndexPath indexPath, View itemView) {
    			final Section<FoodTag> s = getSection(indexPath.section);
    			FoodTag tag = s.getObjectAt(indexPath.row);

    			TextView titleView = (TextView) itemView.findViewById(R.id.table_cell_thumb_title);
    			TextView amountView = (TextView) itemView.findViewById(R.id.table_cell_thumb_amount);
    			ImageView thumbView = (ImageView) itemView.findViewById(R.id.table_cell_thumb_image);
    			ImageView deleteButton = (ImageView) itemView.findViewById(R.id.table_cell_thumb_delete);

    			// Title and amount both read the tag's menu; a tag with no menu shows the untitled
    			// label and leaves the amount text untouched.
    			Menu m = tag.getMenu();

    			if (titleView != null) {
    				titleView.setText((m != null) ? m.getTitle() : getString(R.string.label_untitled));
    				// The tag is stored on the view so the shared click listener knows which tag
    				// was tapped.
    				titleView.setTag(tag);
    				titleView.setOnClickListener(onTagClick);
    			}

    			if (amountView != null) {
    				Activity a = getActivity();
    				if (m != null) {
    					Unit u = Unit.getUnit(a, m.getUnitCode());
    					Float amount = tag.getMenuAmount();

    					// A missing amount counts as 0 and an unknown unit shows "---"; for 250
    					// kcal and amount text X the line reads "250 kcal (X)".
    					String amountString = (u != null) ? u.getHumanReadableString(a, amount != null ? amount : 0) : "---";
    					String str = String.format(Locale.getDefault(), "%d kcal (%s)", tag.getCalorie(), amountString);

    					amountView.setText(str);
    				}
    			}

    			if (thumbView != null) {
    				byte[] data = tag.getThumbnailData();
    				// Thumbnails are scaled to 300 by 300 with the tag's orientation; a tag with
    				// no data clears the image so a reused row does not keep an old one.
    				thumbView.setImageBitmap((data != null) ? BitmapUtils.getScaledBitmap(data, 300, 300, false, false, tag.getImageOrientation()) : null);
    			}

    			if (deleteButton != null) {
    				deleteButton.setTag(tag);
    				deleteButton.setOnClickListener(onDeleteClick);
    			}
    		}

    		private final View.OnClickListener onDeleteClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FoodTag tag = (FoodTag) v.getTag();
					if (tag != null) {
						try {
							// After the delete the sections are rebuilt from the photo's tag list
							// and the list view is told to redraw.
							tag.delete();
						} catch (InterruptedException e) {
	    					throw new RuntimeException("内部のロック周りのロジックに誤りが無いか確認して下さい.", e);
						}
						reloadTags();
						notifyDataSetChanged();
					}
				}
    		};

    		private final View.OnClickListener onTagClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object tag = v.getTag();
					if (tag instanceof FoodTag) {
						// Editing an existing tag opens the menu screen with amount selection, and
						// that screen begins and ends its own transaction.
						openSelectMenu((FoodTag) tag, true, true, true, false);
					}
				}
    		};
        }
    }
}
