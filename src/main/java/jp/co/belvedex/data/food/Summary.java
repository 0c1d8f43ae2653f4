/*
 * A read-only view shared by the photo and tag summaries: a calorie total plus indexed access to
 * getCount items. TagSummary adds per-position menus and calorie sums, the photo count and the set
 * of capture times.
 */
package jp.co.belvedex.data.food;

import java.util.Date;
import java.util.Set;

import jp.co.belvedex.data.menu.Menu;

public interface Summary<T> {
    /// 合計カロリを取得する
    public abstract long getTotalCalorie();

    /// 要素数を取得する
    public abstract int getCount();

    /**
     * 配列形式で指定された位置のオブジェクトを取得する.
     * @param index 配列の位置
     * @return 指定された位置のオブジェクト
     */
    public abstract T getObjectAt(final int index);

    public static interface TagSummary extends Summary<FoodTag> {
        /**
         * 写真の枚数を取得する
         */
        public abstract int getPhotoCount();

        /**
         * 同じ日付フィールドを持つ全写真の日時値集合
         */
        public abstract Set<Date> getDateSet();

        /// 指定位置に対応する合計カロリを返す
        public abstract int getTotalCalories(final int index);

        public abstract Menu getMenu(final int index);
    };
};
