/*
 * Builds per-period menu rankings from tag data. getAllSummaries runs one grouped query over
 * photos joined to tags and menus, which gives each period's calorie total and date key, then
 * creates one summary per row. Each constructor immediately runs two more queries for its period:
 * the highest-calorie menus with a tag ID and their sums, and the set of photo capture times. So n
 * periods cost 1 + 2n queries. Tag and menu objects are still loaded by row ID on each getObjectAt
 * or getMenu call.
 */
package jp.co.belvedex.data.food;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

public class SQLTagSummary implements Summary.TagSummary {
    private static final boolean LOG = false;
    private static final boolean ENABLE_LOG = false;

    private final List<Long> mTagID; // タグID. カロリが高い順に並んでいる
    private final List<Long> mMenuID; // FoodMenuのID. カロリーが高い順
    private final List<Integer> mTagCalories; // mTagIDに対応する食事種類ごとの合計カロリ
    private final long mCalorie; // 集計した写真のエントリに含まれる合計カロリー
    private final AbstractDao<FoodTag> mDao; // タグ取得用のDao
    private final AbstractDao<Menu> mMenuDao; // 食事種類取得用のDao
    private final String mDateString; // strftimeで整形した日付文字列
    private final Set<Date> mPhotoDates; // 同じ日付の写真の撮影日時の集合

    /**
     * 日付ごとの合計カロリーサマリを取得します
     * @param sqliteDateFormat strftimeの第一引数に指定する値
     * @param dateString 日付文字列(年/月/日)
     * @param limitCount 集計上位のものを何件取得するかの値
     * @param calorie カロリー積算値
     * @param diaryDateBoundaryCorrection 日付の境界値補正
     */
    private SQLTagSummary(final AbstractDao<FoodTag> dao,
            final String sqliteDateFormat,
            final String dateString,
            final int limitCount,
            final long calorie,
            final long diaryDateBoundaryCorrection) {
        mTagID = new ArrayList<Long>();
        mMenuID = new ArrayList<Long>();
        mTagCalories = new ArrayList<Integer>();
        mCalorie = calorie;
        mDao = dao;
        mMenuDao = mDao.getHelper().dao(Menu.class);
        mDateString = dateString;

        // カロリの高いリストのロード
        final QueryBuilder builder = createHighCalorieEntriesQuery(sqliteDateFormat, mDateString, limitCount, diaryDateBoundaryCorrection);
        Cursor c = dao.query(builder);
        Long tagId;

        // Rows whose tag column is NULL are skipped as a whole. This keeps mTagID, mTagCalories
        // and mMenuID the same length, so one position indexes all three.
        for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            if (c.isNull(0)) {
                tagId = null;
            } else {
                tagId = c.getLong(0);
            }

            if (tagId != null) {
                mTagID.add(tagId);
                // Column 1 is the menu's calorie sum and column 2 its Menu._id, matching the
                // select order in createHighCalorieEntriesQuery.
                mTagCalories.add(c.getInt(1));
                mMenuID.add(c.getLong(2));
            }
        }
        c.close();

        // 写真の日付時刻の集合のロード
        AbstractDao<FoodPhoto> photoDao = dao.getHelper().dao(FoodPhoto.class);
        c = photoDao.query(createPhotoDateSetQuery(sqliteDateFormat, mDateString, diaryDateBoundaryCorrection));
        // A set removes repeated capture times, so two photos taken at the same millisecond count
        // as one in getPhotoCount.
        Set<Date> dateSet = new HashSet<Date>();
        for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            if (c.isNull(0) == false) {
                // takenAt is read as milliseconds since the epoch.
                final Date date = new Date(c.getLong(0));
                dateSet.add(date);
            }
        }
        c.close();

        // Wrapped so that callers of getDateSet cannot change what getPhotoCount reports.
        mPhotoDates = Collections.unmodifiableSet(dateSet);
    }

    /**
     * 合計カロリを取得します
     * @return 合計カロリ
     */
    @Override
    public long getTotalCalorie() {
        return mCalorie;
    }

    @Override
    public int getPhotoCount() {
        return mPhotoDates.size();
    }

    @Override
    public int getCount() {
        // At most limitCount. It is fewer when the period has fewer menus or when rows were
        // dropped for a NULL tag column.
        return mTagID.size();
    }

    public String getDateString() {
        return mDateString;
    }

    @Override
    public FoodTag getObjectAt(final int position) {
        // Loads the tag from the database on each call. position must be below getCount.
        return mDao.getObjectWithRowID(mTagID.get(position));
    }

    @Override
    public Set<Date> getDateSet() {
        return mPhotoDates;
    }

    /// 指定位置に対応する合計カロリを返す
    @Override
    public int getTotalCalories(final int position) {
        // Returns the menu's summed calories for the period, not the calories of the single tag at
        // this position.
        return mTagCalories.get(position);
    }

    @Override
    public Menu getMenu(final int position) {
        // Also a database lookup on each call, using the menu ID stored at the same position.
        return mMenuDao.getObjectWithRowID(mMenuID.get(position));
    }

    /**
     * 日付ごとのFoodPhotoのカロリ集計クエリを作成するメソッド
     * @param from 開始日付指定
     * @param to 終了日付指定(含まれない)
     * @param sqliteDateFormat strftimeの第一引数に指定するフォーマット文字列
     * @param asc 昇順で日付ごとにならべたい場合はtrue
     * @param diffInMilli 日付の境界値補正
     * @return 写真のエントリ集計クエリ
     */
    private static QueryBuilder createSumQuery(final String from,
            final String to,
            final String sqliteDateFormat,
            final boolean asc,
            final long diffInMilli) {
        QueryBuilder qb = new QueryBuilder();

        // The query starts from FoodPhoto, so getAllSummaries runs it on the photo dao. LEFT joins
        // keep untagged photos in their period.
        qb.addJoin("FoodTag", QueryBuilder.JoinType.LEFT, "FoodPhoto._id = FoodTag.photo_id");
        qb.addJoin("Menu", QueryBuilder.JoinType.LEFT, "FoodTag.menu_id = Menu._id");

        final String dateString = FoodPhoto.createDateStringColumn(sqliteDateFormat, diffInMilli);
        final String[] columns = {
                "FoodTag._id",
                "sum( menuAmount * baseCalorie / baseAmount ) AS calorieSum",
                dateString + " AS date" // NOTE: group by に利用する
        };

        qb.setColumns(columns);
        qb.setGroupBy("date");

        // Equal keys select one period. Otherwise from is inclusive and to is exclusive, compared
        // as fixed-width digit strings.
        if (from != null && to != null && from.equals(to)) {
            qb.addWhere(String.format("date = '%s'", from));
        } else {
            if (from != null) {
                qb.addWhere(String.format("date >= '%s'", from));
            }

            if (to != null) {
                qb.addWhere(String.format("date < '%s'", to));
            }
        }

        qb.setSortKey("date " + (asc ? "ASC" : "DESC"));

        return qb;
    }

    /**
     * 指定日付の食事種類ごとのカロリ集計を取得するクエリを作るメソッド
     * @param sqliteDateFormat strftimeの第一引数に指定するフォーマット文字列
     * @param dateString 日付文字列
     * @param maxCount 取得する件数
     * @param diaryDateBoundaryCorrection 日付の境界値補正
     */
    private static QueryBuilder createHighCalorieEntriesQuery(final String sqliteDateFormat,
            final String dateString,
            final int maxCount,
            final long diaryDateBoundaryCorrection) {
        // A null or empty key is rejected before any SQL is built.
        if (dateString == null || dateString.length() == 0) {
            throw new IllegalArgumentException();
        }

        QueryBuilder qb = new QueryBuilder();
        // INNER joins keep only tags that have both a photo and a menu.
        qb.addJoin("FoodPhoto", QueryBuilder.JoinType.INNER, "FoodTag.photo_id = FoodPhoto._id");
        qb.addJoin("Menu", QueryBuilder.JoinType.INNER, "FoodTag.menu_id = Menu._id");

        final String dateColumn = FoodPhoto.createDateStringColumn(sqliteDateFormat, diaryDateBoundaryCorrection);
        final String[] columns = {
                "max( FoodTag._id * FoodPhoto.hasPhoto )",
                "sum(menuAmount * baseCalorie / baseAmount) AS calorieSum",
                "Menu._id" // NOTE: 食事種類ごとにまとめるため、Menu._idでGroup Byを行う
        };

        qb.setColumns(columns);
        // No date alias is selected here, so the filter repeats the full column expression instead
        // of naming it.
        qb.addWhere(dateColumn + String.format(" = '%s'", dateString));
        qb.setSortKey("calorieSum DESC");
        // With the descending sort, the limit keeps the maxCount menus with the most calories.
        qb.setLimitCount(maxCount );
        qb.setGroupBy("Menu._id"); // NOTE: 食事種類単位でGroup Byを取る

        return qb;
    }

    private static QueryBuilder createPhotoDateSetQuery(final String sqliteDateFormat, final String dateString, final long diffInMilli) {
        if (dateString == null || dateString.length() == 0) {
            throw new IllegalArgumentException();
        }

        QueryBuilder qb = new QueryBuilder();

        final String dateColumn = FoodPhoto.createDateStringColumn(sqliteDateFormat, diffInMilli);
        final String[] columns = {
                "takenAt",
                dateColumn + " AS date"
        };
        qb.setColumns(columns);
        // No sort is set, since the rows only fill a set.
        qb.addWhere(String.format("date = '%s'", dateString));

        return qb;
    }

    /**
     * 指定日付範囲内の集計単位ごとのタグ集計情報をリストとして返します。
     * 各集計情報の食事種類はカロリ降順に並びます。
     * @param dao FoodTagのDao
     * @param from 開始日付
     * @param to 終了日付
     * @param limitCount 取得データ数
     * @param unit 集計単位
     * @param asc 昇順で取得したい場合にtrue
     * @return 集計情報のリスト
     */
    public static List<SQLTagSummary> getAllSummaries(final AbstractDao<FoodTag> dao,
            final Date from,
            final Date to,
            final int limitCount,
            final int unit,
            final boolean asc) {

        // Units other than YEAR or MONTH fall back to a day key. The SQLite pattern below must
        // stay in step with this one.
        String fmtString;
        if (unit == Calendar.YEAR) {
            fmtString = "yyyy";
        } else if (unit == Calendar.MONTH) {
            fmtString = "yyyyMM";
        } else {
            fmtString = "yyyyMMdd";
        }

        String sqlite_format;
        if (unit == Calendar.YEAR) {
            sqlite_format = "%Y";
        } else if (unit == Calendar.MONTH) {
            sqlite_format = "%Y%m";
        } else {
            sqlite_format = "%Y%m%d";
        }

        final DateFormat fmt = new SimpleDateFormat(fmtString, Locale.getDefault());
        // The from and to keys are formed in local time, as the date column is.
        fmt.setTimeZone(TimeZone.getDefault());

        // A null bound leaves that side open. With a MONTH unit, a from anywhere in a month keeps
        // that month, and a to anywhere in a month drops it.
        String fromStr = null;
        if (from != null) {
            fromStr = fmt.format(from);
        }

        String toStr = null;
        if (to != null) {
            toStr = fmt.format(to);
        }

        final long dayEdgeDiffInMS = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(
                SyncAppBase.getUser(dao.getHelper().getAppContext()));

        // NOTE: 各日の合計値を得る際はFoodPhotoがメインとなるので主となるdaoを切り替える
        final AbstractDao<FoodPhoto> photoDao = dao.getHelper().dao(FoodPhoto.class);
        // The correction goes only into the date column expression; the from and to keys are
        // formatted without it.
        final QueryBuilder builder = createSumQuery(fromStr, toStr, sqlite_format, asc, dayEdgeDiffInMS);
        final Cursor c = photoDao.query(builder);

        final List<SQLTagSummary> summaries = new ArrayList<SQLTagSummary>();
        for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            // Column 0 holds FoodTag._id, so the calorie sum is column 1 and the date key column
            // 2.
            final int col = 1;
            final long calorie = c.getLong(col);
            final String dateString = c.getString(col + 1);

            // Each construction runs two more queries at once, so a long range with a day unit
            // means many round trips.
            final SQLTagSummary summary = new SQLTagSummary(dao, sqlite_format, dateString, limitCount, calorie, dayEdgeDiffInMS);
            summaries.add(summary);
        }
        c.close();

        return summaries;
    }
};
