/*
 * Shows the photos of one day, given as a yyyy-MM-dd "date" extra. It collects their row IDs into
 * the arguments of a PhotoSummaryListFragment, which getRootFragment returns. The fragment and its
 * arguments are fully prepared before super.onCreate runs.
 */
package jp.co.belvedex.cal.activities;

import android.os.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.belvedex.activities.NavigationActivity;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.cal.R;
import jp.co.belvedex.data.food.FoodPhoto;
import jp.co.belvedex.data.food.ListPhotoSummary;
import jp.co.belvedex.fragments.NavigatedFragment;
import jp.co.belvedex.sqlite.AbstractDao;

public class ShowDateActivity extends NavigationActivity {


  private NavigatedFragment mRoot = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    mRoot = new PhotoSummaryListFragment();
    
    String dateStr = getIntent().getStringExtra("date");
    
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    
    Bundle bundle = new Bundle();
    // An empty ID array is set first, so a missing or unparseable date still gives the fragment a
    // valid, empty list.
    bundle.putLongArray("photo_ids", new long[0]);
    mRoot.setArguments(bundle);

    DateFormat df = new SimpleDateFormat(getString(R.string.format_label_foods_of_day), Locale.getDefault());
    
    try {
      Date start = sdf.parse(dateStr);
      
      // The end is exactly 86,400,000 ms (24 × 3600 × 1000) after the parsed midnight, giving a
      // one-day range.
      Date end = new Date(start.getTime() + 24L * 3600L * 1000L); 
      
      AbstractDao<FoodPhoto> dao = SyncAppBase.getInstance(this).getDao(FoodPhoto.class);
      ListPhotoSummary summary = ListPhotoSummary.getPhotoSummary(dao, start, end, true, true);
      
      final int photoCount = summary.getPhotoCount();
      long[] photoIDs = new long[photoCount];
      for(int i = 0; i<photoCount; ++i){
        FoodPhoto photo = summary.getPhoto(i);
        photoIDs[i] = photo.getRowID();
      }
      
      // The title and the real IDs are set only when parsing and the query succeed; on failure the
      // bundle keeps the empty array and has no title.
      bundle.putString("title", df.format(start));
      bundle.putLongArray("photo_ids", photoIDs);
    } catch (Exception e) {
      //日付が読めない場合は写真なしで表示する。
    }
    
    super.onCreate(savedInstanceState);
  }

  @Override
  protected NavigatedFragment getRootFragment() {
    return mRoot;
  }
}
