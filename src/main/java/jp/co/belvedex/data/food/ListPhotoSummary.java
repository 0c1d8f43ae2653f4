/*
 * Collects the food photos of one period and works out that period's calorie figures from them.
 * Photos come either from a caller's list or from a cursor read by the static getPhotoSummary
 * overloads (one time range) or by getAllSummaries (all rows, split by year or month). prepare
 * fills the total and the per-menu ranking the first time they are needed. The synchronized
 * getters call it first, so several threads can read one summary.
 */
package jp.co.belvedex.data.food;

import android.content.Context;
import android.database.Cursor;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.belvedex.api.ApiUtils;
import jp.co.belvedex.api.User;
import jp.co.belvedex.app.SyncAppBase;
import jp.co.belvedex.data.menu.Menu;
import jp.co.belvedex.sqlite.AbstractDao;
import jp.co.belvedex.sqlite.QueryBuilder;

/**
 * 写真一覧リスト用の集計情報
 */
public class ListPhotoSummary {

    // 写真カロリー合計
    private int totalCalorie = -1;
    // 写真から集計した、食事種類ごとのカロリー合計一覧(降順)
    private List<Map.Entry<Menu, Integer>> menuCalorieList = null;
    // 食事種類とタグの対応
    private Map<Menu, FoodTag> menuTagMap = null;
    // 範囲に含まれる写真の情報
    private final List<FoodPhoto> photos;

    public ListPhotoSummary(final List<FoodPhoto> photoList) {
        // Copies the caller's list, so later changes to that list do not reach this summary.
        this.photos = new ArrayList<>(photoList);
    }

    private ListPhotoSummary(final AbstractDao<FoodPhoto> dao,
            final Cursor c) {
        photos = new ArrayList<FoodPhoto>();

        // Reads every row, starting from the first. The cursor is left open for the caller, and
        // getPhotoSummary closes it right after construction.
        for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            final FoodPhoto photo = dao.getObject(c);
            photos.add(photo);
        }
    }

    /**
     * 写真枚数
     * @return
     */
    public final int getPhotoCount() {
        return photos.size();
    }

    /**
     * 写真情報
     * @param position
     * @return
     */
    public final FoodPhoto getPhoto(final int position) {
        return photos.get(position);
    }

    /**
     * 集計値の準備を行う
     */
    public synchronized void prepare() {
        // A negative total or a null list means nothing is cached yet. Once both are set, later
        // calls return at once.
        if (totalCalorie < 0 || menuCalorieList == null) {
            int sum = 0;
            final Map<Menu, Integer> menuCalorieMap = new HashMap<Menu, Integer>();
            // Rebuilt together with the sums, so the tag kept for each menu belongs to the same
            // pass as the ranking.
            menuTagMap = new HashMap<Menu, FoodTag>();

            for(final FoodPhoto photo: photos) {
                sum += photo.getTotalCalorie();
                for(final FoodTag tag: photo.getCalorieEntries()) {
                    final Menu m = tag.getMenu();
                    // Tags without a menu are left out of the per-menu sums. sum comes from each
                    // photo's own total instead, so it does not depend on this check.
                    if (m != null) {
                        final Integer v = menuCalorieMap.get(m);
                        final int calorie = tag.getCalorie();

                        menuCalorieMap.put(m, (v == null ? 0: v) + calorie);
                        // When several tags share a menu, the last one met in photo order is kept,
                        // and it is the one getHighCalorieMenuTags may return.
                        menuTagMap.put(m, tag);
                    }
                }
            }

            totalCalorie = sum;

            List<Map.Entry<Menu, Integer>> entries = new ArrayList<Map.Entry<Menu, Integer>>(menuCalorieMap.entrySet());

            // 降順でソートする
            Collections.sort(entries, new Comparator<Map.Entry<Menu, Integer>>(){
                @Override
                public int compare(final Map.Entry<Menu, Integer> lhs,
                        final Map.Entry<Menu, Integer> rhs) {
                    final int lc = lhs.getValue();
                    final int rc = rhs.getValue();
                    // The comparison is reversed, so the highest calorie comes first: menus with
                    // 300, 800 and 500 end up ordered 800, 500, 300. Ties keep their HashMap
                    // iteration order, which is unspecified.
                    return (lc == rc? 0 : (lc < rc? 1: -1));
                }});
                menuCalorieList = entries;
        }
    }

    /**
     * 総カロリー数を返す
     * @return
     */
    public synchronized int getTotalCalorie() {
        prepare();
        return totalCalorie;
    }

    /**
     * カロリーが大きい食事種類のタグを返す
     * @param dest
     * @param count
     */
    public synchronized void getHighCalorieMenuTags(final List<FoodTag> dest, final int count) {
        prepare();

        if (dest != null) {
            dest.clear();

            int i = 0;
            for(final Map.Entry<Menu, Integer> entry: menuCalorieList) {
                // count limits the ranking entries examined, not the tags added. A skipped entry
                // still uses a slot, so with count 3 and one top menu lacking thumbnail
                // properties, dest gets at most two tags. A count of zero or less leaves dest
                // empty.
                if (i++ >= count) {
                    break;
                }
                final FoodTag tag = menuTagMap.get(entry.getKey());
                if (tag != null) {
                    if (tag.hasThumbnailProperties()) {
                        dest.add(tag);
                    }
                }
            }
        }
    }

    /**
     * 指定日時を含む、指定単位の期間の写真サマリ情報を取得する
     * @param dao RecordDao実装
     * @param date 期間に含まれる日時
     * @param unit 集計単位(Calendarのフィールド)
     * @param useDiaryDate 日記の日付を利用するかどうか
     * @param asc 時間昇順でソートする場合にtrue
     * @param boundaryCorrected dateが区切り時刻で補正済みの場合にtrue
     * @return サマリ情報
     */
    public static ListPhotoSummary getPhotoSummary(final AbstractDao<FoodPhoto> dao,
            final Date date, final int unit,
            final boolean useDiaryDate, final boolean asc, final boolean boundaryCorrected) {
        // The user is needed only for the boundary correction applied below.
        final Context context = dao.getHelper().getAppContext();
        final User user = SyncAppBase.getUser(context);

        final Calendar c = Calendar.getInstance();
        c.setTime(date);
        if (!boundaryCorrected) {
            // Moves the time back by the correction, because the range overload adds it again.
            // Example with a one-hour correction and a day unit: 00:30 on day 2 becomes 23:30 on
            // day 1 and is truncated to day 1 00:00. The query then covers takenAt from day 1
            // 01:00 up to day 2 01:00, so that photo counts for day 1.
            c.add(Calendar.SECOND, (int) -(FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(user) / 1000L));
        }

        // 集計単位より細かいフィールドを最小値に揃える
        final int[] units = {
                Calendar.MILLISECOND,
                Calendar.SECOND,
                Calendar.MINUTE,
                Calendar.HOUR_OF_DAY,
                Calendar.DAY_OF_MONTH,
                Calendar.MONTH,
                Calendar.YEAR
        };
        // Fields are reset from the finest upward, and the loop stops at unit. For MONTH, the time
        // of day and the day of month drop to their minimum while the month and year stay.
        for (final int u : units) {
            if (u == unit) {
                break;
            }
            c.set(u, c.getMinimum(u));
        }

        final Date fromDate = c.getTime();
        // Adding one unit to the truncated start gives the exclusive end, so the range spans
        // exactly one period.
        c.add(unit, 1);
        final Date toDate = c.getTime();

        return getPhotoSummary(dao, fromDate, toDate, useDiaryDate, asc);
    }

    /**
     * 一定期間の写真サマリ情報を取得する
     * @param dao RecordDao実装
     * @param from 開始日時
     * @param to 終了日時(含まれない)
     * @param useDiaryDate 日記の日付を利用するかどうか
     * @param asc 時間昇順でソートする場合にtrue
     * @return サマリ情報
     */
    public static ListPhotoSummary getPhotoSummary(final AbstractDao<FoodPhoto> dao,
            final Date from, final Date to,
            final boolean useDiaryDate, final boolean asc) {

        // Any null argument throws before a query is built.
        if (dao == null || from == null || to == null) {
            throw new IllegalArgumentException();
        }

        final Context context = dao.getHelper().getAppContext();
        final User u = SyncAppBase.getUser(context);

        // 日付の区切り時刻による補正値
        final long diff = FoodPhoto.getDiaryDateBoundaryCorrectionInMilliSeconds(u);

        QueryBuilder qb = new QueryBuilder();

        // Both ends are shifted by the same correction, which keeps the length of the range and
        // moves its edges to the diary-day boundary.
        final long fromTime = from.getTime() + diff;
        final long toTime = to.getTime() + diff;

        // 検索キーには撮影日時を用いる
        final String key = "takenAt";
        // Locale.US keeps the numbers as plain ASCII digits whatever the device locale, so the SQL
        // literals stay valid numbers.
        final String where = String.format(Locale.US, "%s >= %d AND %s < %d", key, fromTime, key, toTime);
        final String sort = "takenAt " + (asc ? "ASC": "DESC");

        qb.setWhere(where);
        qb.setSortKey(sort);

        final Cursor c = dao.query(qb);

        ListPhotoSummary summary = new ListPhotoSummary(dao, c);
        c.close();
        return summary;
    }

    /**
     * 全データの月単位/年単位の写真情報を取得する
     * @param dao RecordDao
     * @param unit 集計単位(Calendar.YEAR または Calendar.MONTH)
     * @param asc 時間昇順でソートする場合にtrue
     * @return ListPhotoSummaryリスト
     */
    public static List<ListPhotoSummary> getAllSummaries(final AbstractDao<FoodPhoto> dao, final int unit,
            final boolean asc) {

        // unit must be Calendar.YEAR or Calendar.MONTH. Any other value leaves keyFormat null, and
        // the SimpleDateFormat constructor then throws.
        if (dao == null) {
            throw new IllegalArgumentException();
        }

        String keyFormat = null;
        if (unit == Calendar.YEAR) {
            keyFormat = "yyyy";
        } else if (unit == Calendar.MONTH) {
            keyFormat = "yyyyMM";
        }

        final DateFormat fmt = new SimpleDateFormat(keyFormat, Locale.US);
        fmt.setTimeZone(ApiUtils.TIMEZONE_DIARY_DATE);

        final List<ListPhotoSummary> summaries = new ArrayList<ListPhotoSummary>();

        String currentKey = "";
        List<FoodPhoto> currentList = null;

        // 撮影日時順にソートする
        final QueryBuilder qb = new QueryBuilder();
        // Sorting by takenAt places photos of the same year or month next to each other, so one
        // pass can split them into runs without a map.
        qb.setSortKey("takenAt " + (asc ? "ASC" : "DESC"));
        final Cursor c = dao.query(qb);

        for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
            final FoodPhoto p = dao.getObject(c);

            // 撮影日時の集計単位ごとにまとめる
            final String key = fmt.format(p.getTakenAt());
            if (key.equals(currentKey)) {
                currentList.add(p);
            } else {
                // A changed key closes the previous run. On the first row there is no run yet.
                if (currentList != null) {
                    summaries.add(new ListPhotoSummary(currentList));
                }

                currentKey = key;
                currentList = new ArrayList<FoodPhoto>();
                currentList.add(p);
            }
        }
        c.close();

        // The last run has no later key change to close it, so it is added after the loop. With no
        // rows, the result is empty.
        if (currentList != null && currentList.size() > 0) {
            summaries.add(new ListPhotoSummary(currentList));
        }

        return summaries;
    }
}
