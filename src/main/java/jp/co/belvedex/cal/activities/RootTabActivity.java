/*
 * Entry activity of the calendar app. On a fresh start it initializes the app and adds the root
 * tab fragment. When it is launched with one of its three custom actions, it also reports the
 * current user's codes back to the caller as the activity result. loadExtra runs first and may
 * finish the activity when there is no user, and the action dispatch in onCreate checks
 * isFinishing so that no date or photo screen opens in that case. SHOW_DATE opens the list for a
 * yyyy-MM-dd day, and SHOW_LOG opens the detail of the photo taken at a given timestamp.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.belvedex.activities.ChildTransactionActivity;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.cal.fragments.RootTabFragments;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.sqlite.AbstractDao;

public class RootTabActivity
extends ChildTransactionActivity
{
  public RootTabActivity(){
    super();
  }

  
  
  @Override
  protected void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);


    // Initialization and the full sync run only on a fresh start, not when the activity is
    // recreated from saved state. The sync is started inside the callback so that it begins only
    // after initialization has completed.
    if(savedInstanceState==null){
      final SyncAppBase app = SyncAppBase.getInstance(this);
      app.initializeApplication(this, new Runnable(){
        @Override
        public void run() {
          //初期化が終わったら、全体の同期を開始する。
          app.startSyncAll();
        }});
    }
    
    loadExtra();
    setContentView(R.layout.activity_root_tab);
    // On recreation the fragment manager restores the existing fragment, so adding it again here
    // would stack a second copy in the container.
    if(savedInstanceState==null){
      getSupportFragmentManager().beginTransaction()
        .add(R.id.root_tab_fragment_container, new RootTabFragments(), TAG_FRAGMENT_TAG).commit();
    }
    
    Intent intent = getIntent();
    if(intent!=null && savedInstanceState==null && !isFinishing()){
      String action = intent.getAction();
      if(action!=null && action.length()>0){
        if(action.equals(ACTION_SHOW_DATE)){
          Bundle extras = intent.getExtras();
          if(extras!=null){
            // The date text is forwarded unparsed; ShowDateActivity parses it and falls back to an
            // empty list when it can't.
            CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
            if(text!=null){
              //日付の形式は yyyy-MM-dd 
              Intent newIntent = new Intent(this, ShowDateActivity.class);
              newIntent.putExtra("date", text);
              startActivity(newIntent);
            }
          }
        }else if(action.equals(ACTION_SHOW_LOG)){
          Bundle extras = intent.getExtras();
          if(extras!=null){
            CharSequence text = extras.getCharSequence(Intent.EXTRA_TEXT);
            //日付の形式は yyyy-MM-dd HH:mm:ss 
            if(text!=null){
              // Parsing uses the device's default locale and time zone. A malformed timestamp
              // throws here and is caught below, so nothing extra opens.
              SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
              
              try {
                Date d = sdf.parse(text.toString());
                AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(this).getDao(FoodPhoto.class);
                

                // A null result means no photo matches the timestamp, and the activity just stays
                // on the tabs.
                FoodPhoto photo = FoodPhoto.photoTakenAt(dao, d);
                if(photo!=null){
                  Intent newIntent = PhotoDetailActivity.openPhoto(this, photo);
                  startActivity(newIntent);
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              
              
            }
          }
        }
      }
    }
  }

  @Override
  protected void onPause(){
    super.onPause();
  }
  
  public static final String TAG_FRAGMENT_TAG = "root_tab_fragment";
  
  
  public static final String ACTION_SHOW_DATE = "jp.co.belvedex.cal.SHOW_DATE";


  public static final String ACTION_SHOW_LOG = "jp.co.belvedex.cal.SHOW_LOG";
  

  public static final String ACTION_SHOW_CALENDAR = "jp.co.belvedex.cal.SHOW_CALENDAR";
  
  
  /**
   * All three actions are handled the same way. The result is RESULT_OK with the user's ID and
   * passcode when a user exists and seemsToBeValid, and RESULT_CANCELED with an empty intent
   * otherwise. Only a missing user finishes the activity; a user that fails the check leaves it
   * open with the cancel result set. Any other action, or no action, leaves the result untouched.
   */
  private void loadExtra(){
    //外部から呼び出された場合、ユーザ情報を結果として返す。
    //ログイン前なら、コードの無いキャンセルの結果を返して閉じる。
    Intent intent = getIntent();
    if(intent==null){
      return;
    }
    final String action = intent.getAction();
    if(action!=null && action.equals(ACTION_SHOW_CALENDAR)){
      User user = SyncAppBase.getInstance(this).getCurrentUser();
      boolean result = (user!=null && user.seemsToBeValid());
      
      Intent i = new Intent();
      if(result){
        i.putExtra("foodlog_user_code", user.getID());
        i.putExtra("foodlog_pass_code", user.getPasscode());
      }
      setResult(result?RESULT_OK:RESULT_CANCELED, i);
      if(user==null) finish();
    }else if(action!=null && action.equals(ACTION_SHOW_DATE)){
      User user = SyncAppBase.getInstance(this).getCurrentUser();
      boolean result = (user!=null && user.seemsToBeValid());
      
      Intent i = new Intent();
      if(result){
        i.putExtra("foodlog_user_code", user.getID());
        i.putExtra("foodlog_pass_code", user.getPasscode());
      }
      setResult(result?RESULT_OK:RESULT_CANCELED, i);
      if(user==null) finish();
    }else if(action!=null && action.equals(ACTION_SHOW_LOG)){
      User user = SyncAppBase.getInstance(this).getCurrentUser();
      boolean result = (user!=null && user.seemsToBeValid());
      
      Intent i = new Intent();
      if(result){
        i.putExtra("foodlog_user_code", user.getID());
        i.putExtra("foodlog_pass_code", user.getPasscode());
      }
      setResult(result?RESULT_OK:RESULT_CANCELED, i);
      if(user==null) finish();
    }
  }

  
  /**
   * The intent carries no action, so loadExtra sets no result and onCreate opens no extra screen.
   */
  public static Intent openRootTab(Context ctx){
    return new Intent(ctx, RootTabActivity.class);
  }

}
