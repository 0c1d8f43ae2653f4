/*
 * Builds per-period photo summaries mostly in SQL. getAllSummaries runs one grouped query that
 * yields a calorie sum and a date key for each year, month or day, and wraps each row in an object
 * holding just those values. A period's photo row IDs are fetched only when getCount or
 * getObjectAt first needs them: reload repeats the date-key filter, and each photo is then loaded
 * by row ID on access. The strftime format and boundary correction given at creation are reused by
 * reload, so both queries compute the key the same way.
 */
package jp.co.belvedex.data.food;

import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.belvedex.adapters.Section;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

public class SQLPhotoSummary implements Summary<FoodPhoto>, Section<FoodPhoto> {
    private static final boolean LOG = false;
    private static final boolean ENABLE_LOG = false;

    private final long mCalorie; // 集計した写真のエントリに含まれる合計カロリー
    private final AbstractDao<FoodPhoto> mDao; // 写真取得用のDao
    private final String mSqlDateFormat; // クエリ対象の構文を作るためのSQLフォーマット
    private volatile boolean mLoaded = false; // データ読み込み完了状態
    private final String mDateString; // strftimeで整形した日付文字列
    private final List<Long> mPhotoID; // FoodPhotoのrowID
    private final boolean mAscendant;
    private final long mTimeDiffInMilli;

    private SQLPhotoSummary(final AbstractDao<FoodPhoto> dao,
            final String sqliteDateFormat,
            final String dateString,
            final long calorie,
            final boolean asc,
            final long timeDiffInMilli) {
        mCalorie = calorie;
        mDao = dao;
        mSqlDateFormat = sqliteDateFormat;
        mDateString = dateString;
        mPhotoID = new ArrayList<Long>();
        mAscendant = asc;

        mTimeDiffInMilli = timeDiffInMilli;
    }

    @Override
    public long getTotalCalorie() {
        // Set at creation from the grouped query. reload does not change it.
        return mCalorie;
    }

    @Override
    public synchronized int getCount() {
        if (!mLoaded) {
            // The first access fills the ID list. Later calls reuse it until reload is called
            // again.
            reload();
        }
        return mPhotoID.size();
    }

    @Override
    public synchronized FoodPhoto getObjectAt(final int index) {
        if (!mLoaded) {
            reload();
        }
        return mDao.getObjectWithRowID(mPhotoID.get(index));
    }

    @Override
    public String getTitle() {
        return mDateString;
    }

    /**
     * 全件取得
     */
    public final void reload() {
        QueryBuilder q = new QueryBuilder();

        // Uses the same format and correction as the grouping query, so the key compared with
        // mDateString has the same form.
        final String diaryDate = FoodPhoto.createDateStringColumn(mSqlDateFormat, mTimeDiffInMilli);

        final String[] columns = {
                "_id",
                diaryDate + " AS date"
        };

        q.setColumns(columns);
        q.setWhere(String.format("date = '%s'", mDateString));
        q.setSortKey("takenAt " + (mAscendant ? "ASC" : "DESC"));

        Cursor c = mDao.query(q);

        // The query runs outside the lock, and only the list refill and the flag happen under it.
        // Readers in the synchronized getters therefore never see a half-filled list.
        synchronized (this) {
            mPhotoID.clear();
            for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
                mPhotoID.add(c.getLong(0));
            }
            mLoaded = true;
        }

        c.close();
    }

    private static QueryBuilder createSumQuery(final String from,
            final String to,
            final String sqliteDateFormat,
            final boolean asc,
            final long timeDiffInMilli) {
        QueryBuilder qb = new QueryBuilder();

        // LEFT joins keep photos that have no tag or no menu, so such a photo's period still
        // produces a row.
        qb.addJoin("FoodTag", QueryBuilder.JoinType.LEFT, "FoodPhoto._id = FoodTag.photo_id");
        qb.addJoin("Menu", QueryBuilder.JoinType.LEFT, "FoodTag.menu_id = Menu._id");

        final String dateString = FoodPhoto.createDateStringColumn(sqliteDateFormat, timeDiffInMilli);
        final String[] columns = {
                "sum( menuAmount * baseCalorie / baseAmount ) AS calorieSum",
                dateString + " AS date"
        };
        qb.setColumns(columns);
        qb.setGroupBy("date");

        // Equal keys select that one period. Otherwise from is inclusive and to is exclusive. The
        // keys are fixed-width digit strings, so text comparison follows time order.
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
     * 一定期間の写真サマリ情報を取得します。
     * @param dao RecordDao実装
     * @param from 開始日
     * @param to 終了日
     * @param unit 集計単位
     * @param asc 昇順で取得したい場合にtrue, それ以外はfalseを指定
     * @return サマリ情報リスト
     */
    public static List<SQLPhotoSummary> getAllSummaries(final AbstractDao<FoodPhoto> dao,
            final Date from,
            final Date to,
            final int unit,
            final boolean asc) {

        // Any unit other than YEAR or MONTH is treated as a day.
        String fmtString;
        if (unit == Calendar.YEAR) {
            fmtString = "yyyy";
        } else if (unit == Calendar.MONTH) {
            fmtString = "yyyyMM";
        } else {
            fmtString = "yyyyMMdd";
        }

        // Each SQLite pattern matches the Java pattern above, so the from and to keys compare
        // against the date column in the same form.
        String sqlFmtString;
        if (unit == Calendar.YEAR) {
            sqlFmtString = "%Y";
        } else if (unit == Calendar.MONTH) {
            sqlFmtString = "%Y%m";
        } else {
            sqlFmtString = "%Y%m%d";
        }

        final DateFormat fmt = new SimpleDateFormat(fmtString, Locale.getDefault());
        fmt.setTimeZone(TimeZone.getDefault());

        // A null bound leaves that side open. Because bounds compare by key, with a MONTH unit a
        // from anywhere in a month keeps that whole month, while a to anywhere in a month drops
        // it.
        String fromStr = null;
        if (from != null) {
            fromStr = fmt.format(from);
        }

        String toStr = null;
        if (to != null) {
            toStr = fmt.format(to);
        }

        final long diffInMilli = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(
                SyncAppBase.getUser(dao.getHelper().getAppContext()));
        final QueryBuilder builder = createSumQuery(fromStr, toStr, sqlFmtString, asc, diffInMilli);

        Cursor c = dao.query(builder);
        List<SQLPhotoSummary> summaries = new ArrayList<SQLPhotoSummary>();

        for(boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            // Column 0 is calorieSum and column 1 is the date key, in the order createSumQuery
            // selects them.
            final int col = 0;
            final long calorie = c.getLong(col);
            final String dateString = c.getString(col + 1);
            final SQLPhotoSummary summary = new SQLPhotoSummary(dao, sqlFmtString, dateString, calorie, asc, diffInMilli);
            summaries.add(summary);
        }

        c.close();
        return summaries;
    }
};
