/*
 * Settings screen that edits the current user's preferences: the day start hour, the photo sort
 * order, what the calendar summary shows and whether to sync over mobile data, plus the read-only
 * account code and app version. loadState reads the values from the User into fields. Cell taps
 * change them through a shared picker dialog or a toggle, updateUI redraws them, and saveState
 * writes them back on every pause. When the screen is finishing, the user is also marked modified
 * and synced to the server. The two enums map boolean user properties onto picker rows.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.BaseDialogFragment;
import jp.co.belvedex.cal.fragments.PickerDialogFragment;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.picker.ColumnView;
import jp.co.belvedex.picker.adapter.PickerAdapter;
import jp.co.belvedex.picker.adapter.SimpleColumnAdapter;
import jp.co.belvedex.picker.adapter.SingleColumnPickerAdapter;
import jp.co.belvedex.views.GroupedTableCell;

public class SettingActivity extends NavigationActivity{
  public static final boolean LOG = false;
  
  @Override
  protected NavigatedFragment getRootFragment() {
    return new SettingFragment();
  }

  /**
   * 設定画面
   */
  public static class SettingFragment extends NavigatedFragment {
    /**
     * Working copies of the settings. While the screen is open these fields are the source of
     * truth, and they reach the User only in saveState.
     */
    private int mDateBoundaryHour;
    private PhotoDisplayOrder mDispOrder;
    private PhotoSummaryDisplayItem mSummaryItem;
    private View mRootView = null;
    private GroupedTableCell mDateBoundaryCell = null;
    private GroupedTableCell mSortOrderCell = null;
    private GroupedTableCell mSummaryItemCell = null;
    private GroupedTableCell mFoodLogIdCell = null;
    private GroupedTableCell mSyncUsingMobileCell = null;
    private GroupedTableCell mVersionCell = null;
    
    boolean mSyncWhenMobile = true;
    
    private DateBoundaryHourAdapter mBoundaryAdapter = null;
    private DisplayOrderColumnAdapter mOrderAdapter = null;
    private SummaryItemColumnAdapter mSummaryAdapter = null;
    PickerDialogFragment mPicker = null;
    
    /**
     * Taken once in onCreateView; loadState and saveState both read and write this same object.
     */
    private User user = null;
        
    private final DateFormat boundaryFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);

      mRootView = inflater.inflate(R.layout.activity_setting, container, false);

      mDateBoundaryCell = (GroupedTableCell)mRootView.findViewById(R.id.setting_cell_date_boundary);
      mSortOrderCell = (GroupedTableCell)mRootView.findViewById(R.id.setting_cell_disp_order);
      mSummaryItemCell = (GroupedTableCell)mRootView.findViewById(R.id.setting_cell_summary_item);
      mFoodLogIdCell = (GroupedTableCell)mRootView.findViewById(R.id.setting_cell_foodlog_id);
      mSyncUsingMobileCell = (GroupedTableCell)mRootView.findViewById(R.id.setting_cell_mobile_sync);
      mVersionCell = (GroupedTableCell)mRootView.findViewById(R.id.setting_cell_version_info);
      

      mBoundaryAdapter = new DateBoundaryHourAdapter();
      mOrderAdapter = new DisplayOrderColumnAdapter();
      mSummaryAdapter = new SummaryItemColumnAdapter();
      
      // One picker instance is reused for all three choice cells, and each tap swaps in the
      // adapter for the tapped cell.
      mPicker = new PickerDialogFragment();
      
      mPicker.setShowButtons(false);
      
      mDateBoundaryCell.setOnClickListener(onCellClick);
      mSortOrderCell.setOnClickListener(onCellClick);
      mSummaryItemCell.setOnClickListener(onCellClick);
      mSyncUsingMobileCell.setOnClickListener(onSyncCellClick);
      
      // loadState dereferences this user directly, so the screen needs a current user to exist.
      user = SyncAppBase.getInstance(getActivity()).getCurrentUser();
      
      boundaryFormat.setTimeZone(TimeZone.getDefault());
      
      // The fields must be loaded before updateUI formats them.
      loadState();
      updateUI();
      
      return mRootView;
    }

    @Override
    protected void onAttachedToNavigation(NavigationBar navigation) {
      navigation.setTitle(R.string.label_setting);
    }
    
    @Override
    public void onPause(){
      super.onPause();
      // Saving on each pause stores the current choices locally even when the screen is only
      // hidden. The server sync below is limited to finishing.
      saveState();
      
      //終了する場合だけ、userを変更済みにしてサーバと同期する。
      if(isFinishing()){
        SyncAppBase app = SyncAppBase.getInstance(getActivity());
        app.markUserAsModified(true);
        app.syncUserIfModified(app.getAsyncTaskExecutor());
      }
    }
    
    private void loadState(){
      mDateBoundaryHour = user.getDayStartTime();
      // A true property maps to ASCENDANT. A missing property defaults to false, so a new user
      // sees DESCENDANT.
      mDispOrder = user.getPropertyAsBoolean("calendar_sort_ascending",false)
          ?PhotoDisplayOrder.ASCENDANT:PhotoDisplayOrder.DESCENDANT;
      
      // True means the photo count; the default of false gives TOTAL_CALORIE. Mobile sync alone
      // defaults to true.
      mSummaryItem = user.getPropertyAsBoolean("show_photos_in_calendar_summary", false)
          ?PhotoSummaryDisplayItem.PHOTO_COUNT:PhotoSummaryDisplayItem.TOTAL_CALORIE;
      
      mSyncWhenMobile = user.getPropertyAsBoolean("sync_when_mobile_connection", true);  
    }
    
    private void saveState(){
      // Writes the inverse of loadState's mapping, so a load followed by a save leaves every
      // property unchanged.
      user.setDayStartTime(mDateBoundaryHour);
      user.setProperty("calendar_sort_ascending", mDispOrder==PhotoDisplayOrder.ASCENDANT);
      user.setProperty("show_photos_in_calendar_summary", mSummaryItem==PhotoSummaryDisplayItem.PHOTO_COUNT);
      user.setProperty("sync_when_mobile_connection", mSyncWhenMobile);
      
      SyncAppBase.saveUserInfo(getActivity(), user);
    }
    
    final void updateUI(){
      SyncAppBase app = SyncAppBase.getInstance(getActivity());
      
      mDateBoundaryCell.setText(String.format(getString(R.string.format_label_hour),mDateBoundaryHour));
      mSortOrderCell.setText(getString(mDispOrder.getColumnTextId()));
      mSummaryItemCell.setText(getString(mSummaryItem.getColumnTextId()));
      
      // Shows the account code of the app's current user, read fresh, rather than from the cached
      // user field.
      mFoodLogIdCell.setText(app.getCurrentUser().getAccountCode());
      
      mSyncUsingMobileCell.showEnabled(mSyncWhenMobile);
      
      mVersionCell.setText(getVersionString());
    }
    
    /**
     * Returns an empty string when the package lookup fails.
     */
    private String getVersionString(){
      Context context = getActivity();
      String version = "";
      try {
        PackageManager packageMgr = context.getPackageManager();
        PackageInfo packageInfos = packageMgr.getPackageInfo(context.getPackageName(), 0);
        version = packageInfos.versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      return version;
    }
    
    
    private final View.OnClickListener onSyncCellClick = new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {
        // The toggle only flips the field and redraws; the change reaches the User at the next
        // saveState.
        mSyncWhenMobile = !mSyncWhenMobile;
        updateUI();
      }
    };
    
    private final View.OnClickListener onCellClick = new View.OnClickListener() {
      
      @Override
      public void onClick(View v) {

        // The same adapter instances are reused across taps. Each picker therefore opens at the
        // row for the field's current value through getCurrentRowIndex.
        final PickerAdapter.ColumnAdapter columnAdapter = getAdapterForCell(v);
        
        final PickerAdapter adapter = new SingleColumnPickerAdapter(columnAdapter);
        
        // The adapters write selections straight into the fields in onSelectRow. So the callback
        // only installs the adapter before display, and redraws the cells when the dialog is
        // cancelled.
        BaseDialogFragment.DialogFragmentCallback callback = new BaseDialogFragment.DialogFragmentCallback() {
          @Override
          public void onPrepare(BaseDialogFragment fragment) {
            PickerDialogFragment picker = (PickerDialogFragment) fragment;
            
            picker.setAdapter(adapter);
          }
          
          @Override
          public void onCancel(BaseDialogFragment fragment) {
            updateUI();
          }
        };
        
        ((SettingActivity)getActivity()).storeCallback("settingPicker", callback);
        
        // The callback was stored under "settingPicker", the same tag passed to show. A
        // still-added picker is dismissed first, so the single shared instance is never shown
        // twice.
        if (mPicker.isAdded()) {
          mPicker.dismiss();
        }
        
        mPicker.show(getFragmentManager(), "settingPicker");
        
      }

    };
    
    final PickerAdapter.ColumnAdapter getAdapterForCell(View v) {
      // Only the three choice cells use onCellClick, so any view that is neither the boundary cell
      // nor the sort cell is treated as the summary cell.
      return (v == mDateBoundaryCell) ? mBoundaryAdapter: (v == mSortOrderCell) ? mOrderAdapter : mSummaryAdapter;
    }
    
    /**
     * The row index and the hour are the same number: row n displays and selects hour n. For
     * example, selecting row 3 sets mDateBoundaryHour to 3.
     */
    private class DateBoundaryHourAdapter extends SimpleColumnAdapter.FixedFormatColumnAdapter {
      
      public DateBoundaryHourAdapter() {
        super(SettingFragment.this.getActivity(), 6);
      }
      
      @Override
      protected String getTextForRow(int rowIndex){
        return String.format(SettingFragment.this.getString(R.string.format_label_hour), rowIndex);
      }

      @Override
      public int getCurrentRowIndex() {
        return mDateBoundaryHour;
      }

      @Override
      public void onSelectRow(ColumnView column) {
        mDateBoundaryHour = column.getSelectedRowIndex();
      }
    }
    
    /**
     * Rows follow the order of PhotoDisplayOrder.values(), with ASCENDANT at row 0 and DESCENDANT
     * at row 1.
     */
    public class DisplayOrderColumnAdapter  extends SimpleColumnAdapter.EnumColumnAdapter<PhotoDisplayOrder>{
      public DisplayOrderColumnAdapter(){
        super(SettingFragment.this.getActivity(), PhotoDisplayOrder.values());  
      }

      @Override
      public void onSelectRow(ColumnView column) {
        int rowIndex = column.getSelectedRowIndex();
        mDispOrder = this.getValueAt(rowIndex);
      }

      @Override
      public int getCurrentRowIndex() {
        return rowIndexOf(mDispOrder);
      }

    }
    
    /**
     * Rows follow the order of PhotoSummaryDisplayItem.values(), with PHOTO_COUNT at row 0 and
     * TOTAL_CALORIE at row 1.
     */
    public class SummaryItemColumnAdapter  extends SimpleColumnAdapter.EnumColumnAdapter<PhotoSummaryDisplayItem>{
      public SummaryItemColumnAdapter(){
        super(SettingFragment.this.getActivity(), PhotoSummaryDisplayItem.values());
        
      }

      @Override
      public void onSelectRow(ColumnView column) {
        int rowIndex = column.getSelectedRowIndex();
        mSummaryItem = this.getValueAt(rowIndex);
      }

      @Override
      public int getCurrentRowIndex() {
        return rowIndexOf(mSummaryItem);
      }

    }
    
  }
  
  /** 
   * 写真の表示順序 
   * ユーザ設定の"calendar_sort_ascending"に対応する。
   */
  public static enum PhotoDisplayOrder implements SimpleColumnAdapter.ColumnEnum {
    /**
     * Declaration order sets the picker row order. The stored property is a boolean tested against
     * ASCENDANT, so reordering changes only what each row shows.
     */
    ASCENDANT(R.string.label_disp_order_ascendant),DESCENDANT(R.string.label_disp_order_descendant);
    public final int columnTextId;
    PhotoDisplayOrder(int textId){
      columnTextId = textId;
    }
    @Override
    public int getColumnTextId() {
      return columnTextId;
    }
  }
  
  /**
   * カレンダーの日の下に表示する項目。
   * ユーザ設定の"show_photos_in_calendar_summary"に対応する。
   */
  public static enum PhotoSummaryDisplayItem implements SimpleColumnAdapter.ColumnEnum {
    /**
     * Declaration order sets the picker row order. The stored property is a boolean tested against
     * PHOTO_COUNT, so reordering changes only what each row shows.
     */
    PHOTO_COUNT(R.string.label_summary_item_photo_count),TOTAL_CALORIE(R.string.label_summary_item_total_calorie);
    public final int columnTextId;
    PhotoSummaryDisplayItem(int textId){
      columnTextId = textId;
    }
    @Override
    public int getColumnTextId() {
      return columnTextId;
    }
  }
  
}
