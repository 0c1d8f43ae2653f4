/*
 * Lets the user pick one menu from the full local menu list, optionally leaving one menu out, and
 * returns it to the caller. selectMenuFromLocal builds the launch intent with the excluded row ID.
 * The activity passes those extras on as the fragment's arguments, and the fragment filters its
 * query and finishes with the chosen row ID. getSelectedMenuFromResult then turns that ID back
 * into a Menu through the DAO.
 */
package jp.co.belvedex.cal.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

/**
 * メニュー 
 * 
 */
public class SearchAllMenuListActivity extends NavigationActivity {
  private static final String RESULT_LONG_KEY_MENUID = "selected_menu_id";
  private static final String ARGS_LONG_KEY_EXCEPTIONMENUID = "exception_menu_id";
  
  
  public static Intent selectMenuFromLocal(Context context, Menu exceptionMenu) {
    Intent intent = new Intent(context, SearchAllMenuListActivity.class);

    // Only an inserted menu has a row ID to exclude; otherwise no extra is set and the whole list
    // is shown.
    if(exceptionMenu!=null && exceptionMenu.isInserted()){
      intent.putExtra(ARGS_LONG_KEY_EXCEPTIONMENUID, exceptionMenu.getRowID());
    }
    
    return intent;
  }
  
  public static Menu getSelectedMenuFromResult(Activity activity, Intent data){
    final AbstractDao<Menu> dao = SyncAppBase.getInstance(activity).getDao(Menu.class);
    if(data!=null && data.hasExtra(RESULT_LONG_KEY_MENUID)){
      Long menuID = data.getLongExtra(RESULT_LONG_KEY_MENUID, -1);
      // -1 is the default for a missing extra, so a negative ID is treated as no selection and
      // null is returned.
      if(menuID>=0){
        return dao.getObjectWithRowID(menuID);
      }
    }
    return null;
  }
  
  @Override
  protected NavigatedFragment getRootFragment() {
    NavigatedFragment f = new SearchAllMenuListFragment();
    
    Intent intent = getIntent();
    if(intent!=null){
      Bundle extra = intent.getExtras();
      if(extra!=null){
        f.setArguments(extra);
      }
    }
    return f;
  }

  public static class SearchAllMenuListFragment  extends AllMenuListFragment{
    //一覧から除くメニューのID
    private Long mExceptionMenuId = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      
      Bundle args = getArguments();
      if(args!=null && args.containsKey(ARGS_LONG_KEY_EXCEPTIONMENUID)){
        mExceptionMenuId = args.getLong(ARGS_LONG_KEY_EXCEPTIONMENUID);
      }
    }
    
    @Override
    protected void onMenuSelected(Menu menu){
      // A menu without a row ID can't be returned, so the tap is ignored and the activity stays
      // open.
      if(menu!=null && menu.isInserted()){
        Intent intent = new Intent();
        intent.putExtra(RESULT_LONG_KEY_MENUID, menu.getRowID());
        
        Activity a = getActivity();
        a.setResult(Activity.RESULT_OK, intent);
        a.finish();
      }
    }
    
    @Override
    protected void configureQuery(QueryBuilder qb){
      if(mExceptionMenuId!=null){
        // Locale.US keeps the number in ASCII digits; for example, ID 42 gives the clause "_id !=
        // 42".
        qb.addWhere(String.format(Locale.US, "_id != %d", mExceptionMenuId));
      }
    }
  }
}
