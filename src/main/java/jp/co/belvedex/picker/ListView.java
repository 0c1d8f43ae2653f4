/*
 * Implements a vertically scrolling list that loads only the rows near the screen and draws them
 * stacked by hand. The position is held as two margins: mTopMargin is how far the first loaded
 * row's top lies above the view top, and mBottomMargin is how far the last loaded row's bottom
 * lies below the view bottom, so the two plus the area height equal the loaded rows' height. Touch
 * moves and the main-thread animation both go through scrollContent, which shifts the margins,
 * unloads rows that left one side, loads rows on the other and clamps so the first and last rows
 * cannot pass the centre. Subclasses hook in through adjustScrollAmount, onScrollContent and
 * onSelectRow.
 */
package jp.co.belvedex.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.co.belvedex.picker.adapter.PickerAdapter;

/**
 * 縦方向に遅延要素なしでタッチスクロールすることが可能なListView。
 *
 */
public class ListView extends AdapterView {
    //////////////////////////////////////////////////////////////////////////
    /* Constants
    //////////////////////////////////////////////////////////////////////////*/
    /// 誤差定数
    public static final float SCROLL_MAX_ERROR = 1f;
    /// デフォルトのコンテンツ領域高さ
    private static final int DEFAULT_AREA_HEIGHT = 0;
    /// ログ出力フラグ
    private static final boolean LOG = false;
    /// 下端空白高さの初期値
    private static final float MARGIN = 0.1f;
    /// スクロールアニメーションの間隔
    private static final long ANIMATION_UPDATE_INTERVAL = (long) ((1f / 60f) * 1000f);
    //////////////////////////////////////////////////////////////////////////
    /* property
    //////////////////////////////////////////////////////////////////////////*/
    /// 現在のコンテンツエリア高さ
    private int mCurrentContentAreaHeight = 0;
    /// 上端の行のインデックス
    private volatile int mTopRowIndex = 0;
    /// プールからフェッチされた可視行の量
    private volatile int mVisibleRowCount = 0;
    /// 認識上の上端空白高さ
    private volatile float mTopMargin = 0;
    /// 認識上の下端空白高さ
    private volatile float mBottomMargin = MARGIN;
    /// 上端の行の高さ
    private int mFirstRowHeight = 0;
    /// 下端の行の高さ
    private int mLastRowHeight = 0;
    // 行数
    private int mRowCount = 0;
    // アンロード可能な行の最小値
    private int mMinUnloadableRowIndex = Integer.MAX_VALUE;
    // アンロード可能な行の最大値
    private int mMaxUnloadableRowIndex = -1;
    // 上部マージンの最大値
    private int mMaxTopMargin = 0;
    // 下部マージンの最大値
    private int mMaxBottomMargin = 0;
    // アダプタ
    private PickerAdapter.ColumnAdapter mAdapter = null;
    //////////////////////////////////////////////////////////////////////////
    /* member
    //////////////////////////////////////////////////////////////////////////*/
    private Set<View> mLayoutedViews = new HashSet<View>();
    //////////////////////////////////////////////////////////////////////////
    /* スクロール動作を管理する
    //////////////////////////////////////////////////////////////////////////*/
    private final VerticalMotionState mMotionState = new VerticalMotionState();
    /** アニメーションを実行するためのHandler。 */
    private Handler mHandler = null;
    /**
     * タッチ／アニメーションスクロール時のイベントをフックし、スクロール動作を実現する。
     */
    private final Runnable mUpdateAnimation = new Runnable() {
        // Runs on the main looper about every 16 ms (the cast truncates 16.67) while the motion
        // state yields movement. Its delta has the opposite sign to a content scroll, hence the
        // negation. The loop ends when the delta is zero or scrollContent reports no change, for
        // example when a clamp holds the first or last row at the centre.
        @Override
        public void run() {
            final float dy = mMotionState.update();
            if (dy != 0) {
                // スクロール。コンテンツの範囲外になる場合は停止させるべき
                final boolean isMoved = scrollContent(-dy);
                if (isMoved) {
                    mHandler.postDelayed(this, ANIMATION_UPDATE_INTERVAL);
                } else {
                    // 範囲限界に到達してもこの処理は呼ばれる
                    stopAnimation();
                }
            } else {
                // 動作が終了した場合はアニメーションを停止する
                stopAnimation();
            }
        }
    };

    //////////////////////////////////////////////////////////////////////////
    /* method
    //////////////////////////////////////////////////////////////////////////*/
    public ListView(Context context) {
        super(context);
        configure(context);
    }
    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }
    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure(context);
    }


    //////////////////////////////////////////////////////////////////////////
    /// プライベートメンバ
    //////////////////////////////////////////////////////////////////////////
    /**
     * コンストラクタ時のイニシャライズ。
     * Handlerを初期化する。
     * @param context このViewが所属するAcitivityのContext。
     */
    private void configure(Context context) {
        // メインスレッドのHandlerを使用
        mHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * Every child is laid out at y = 0, so vertical placement happens here: the canvas starts
     * mTopMargin above the view top and moves down by each child's height after drawing it.
     * Zero-height children are neither drawn nor given space.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(0, -this.mTopMargin);
        int count = super.getChildCount();
        for (int i = 0; i < count; i++) {
            final View v = super.getChildAt(i);
            int height = v.getHeight();
            if (height > 0) {
                v.draw(canvas);
                canvas.translate(0, height);
            }
        }
        canvas.restore();
    }
    @Override
    protected ViewGroup getParentOfItemViews() {
        return this;
    }

    /**
     * Sizes the child exactly to the view width minus the padding offsets and to the adapter
     * height of row mTopRowIndex + index, so it must run right after that row's child is added.
     * Views already in mLayoutedViews are skipped until a size change clears the set.
     */
    private void layoutView(int index) {
        View v = super.getChildAt(index);
        if (!mLayoutedViews.contains(v)) {

            final int left = getLeft();
            final int right = getRight();
            final int leftOffset = getLeftPaddingOffset();
            final int rightOffset = getRightPaddingOffset();
            final int width = Math.max(0, right - left - (leftOffset + rightOffset));

            final int height = mAdapter.getRowHeight(mTopRowIndex + index);

            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            v.measure(widthMeasureSpec, heightMeasureSpec);

            final int measuredWidth = v.getMeasuredWidth();
            final int measuredHeight = v.getMeasuredHeight();

            v.layout(leftOffset, 0, leftOffset + measuredWidth, measuredHeight);
            mLayoutedViews.add(v);
        }
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // 大きさが変更された場合、全てのアイテムを再レイアウトする
            mLayoutedViews.clear();
            int count = super.getChildCount();
            for (int i = 0; i < count; i++) {
                layoutView(i);
            }
        }

        int topOffset = getTopPaddingOffset();
        int bottomOffset = getBottomPaddingOffset();
        int contentHeight = Math.max(0, b - t - (topOffset + bottomOffset));
        // コンテンツエリアの高さの変動量を計算する（変動があった場合は位置を初期化する）
        final int diffHeight = contentHeight - mCurrentContentAreaHeight;
        // The height is stored before reloadData, and reloadData runs before
        // calculateUnloadableIndex because it refreshes mFirstRowHeight and mLastRowHeight. Any
        // height change, including the first layout from 0, re-centres the first row while keeping
        // mTopRowIndex.
        mCurrentContentAreaHeight = contentHeight;
        reloadData(false, diffHeight != 0);
        if (diffHeight != 0) {
            calculateUnloadableIndex();
        }
    }

    //////////////////////////////////////////////////////////////////////////
    // override from View
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every event: each move scrolls the content by the negated motion delta, and
        // lifting or cancelling the touch hands the remaining movement to the inertial animation.
        float dy = mMotionState.onTouchEvent(event);
        if (dy != 0) {
            scrollContent(-dy);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP
            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // タッチ処理が終了した場合に慣性アニメーションの開始
            startAnimation();
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////////
    /// 外部インターフェイス
    //////////////////////////////////////////////////////////////////////////
    /**
     * タッチ終了後、慣性アニメーションを開始するときに呼ばれる。
     */
    protected void onSelectRow() {
    }
    //////////////////////////////////////////////////////////////////////////
    /// デバッグ用
    //////////////////////////////////////////////////////////////////////////
    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "ColumnView : indices(%d, %d), margins(%f, %f), currentAreaHeight(%d); ",
            mTopRowIndex, mTopRowIndex + mVisibleRowCount,
            mTopMargin, mBottomMargin, mCurrentContentAreaHeight);
    }

    private void startAnimation() {
        // タッチ処理が終了した場合に慣性アニメーションの開始
        float remain = mMotionState.getRemainingScrollAmount();
        // Negated into content-scroll sign for adjustScrollAmount and back, so a subclass can
        // stretch the fling to land on a row. onSelectRow runs after the new target is set and
        // before the first frame, which is posted one interval later.
        remain = -adjustScrollAmount(-remain);
        mMotionState.scrollBy(remain, 300);
        onSelectRow();
        mHandler.postDelayed(mUpdateAnimation, ANIMATION_UPDATE_INTERVAL);
    }
    /**
     * コンテンツを動かすインターフェイス。
     * @param dy スクロールするピクセル数
     */
    public void scrollBy(float dy) {
        scrollContent(dy);
    }
    /**
     * コンテンツ移動。
     * 戻り値でスクロールが行われたかどうか検知する。
     * @param dy スクロールするY座標。
     * @return　スクロールが行われたか(false:移動していないのでアニメーション終了)
     */
    private synchronized boolean scrollContent(float dy) {
        boolean result = false;
        // NaN or infinite amounts are ignored and give false. Otherwise the margins move by dy in
        // opposite directions, keeping their sum fixed, before rows are unloaded, loaded and
        // clamped; a negative dy exposes rows above. The result is true when the top margin or
        // either end of the loaded range changed.
        if (!Float.isNaN(dy) && !Float.isInfinite(dy)) {
            final float prevMargin = mTopMargin;
            final int prevIndex = mTopRowIndex;
            final int prevLastIndex = mTopRowIndex + mVisibleRowCount;
            // そのままずらす
            mTopMargin = mTopMargin + dy;
            mBottomMargin = mBottomMargin - dy;
            loadVisibleRows(dy < 0);   // 上方向かどうか
            onScrollContent();
            super.invalidate(); // 再描画

            if (prevMargin != mTopMargin || prevIndex != mTopRowIndex || prevLastIndex != mTopRowIndex + mVisibleRowCount) {
                result = true;  // 変更したことを伝える
            }
        }
        return result;
    }
    public final PickerAdapter.ColumnAdapter getAdapter() {
        return mAdapter;
    }
    /**
     * Resets the position: views are removed, the top row becomes 0 and is centred, and the
     * unloadable bounds are recomputed for the new rows.
     */
    public void setAdapter(PickerAdapter.ColumnAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter;
        reloadData(true, true);
        calculateUnloadableIndex();
    }
    /**
     * Finds the rows that must stay loaded at each end. With the first row centred, heights are
     * summed from its midpoint until they pass half the area; the minimum index is the row after
     * the last one reached, and mMaxBottomMargin is the overhang past the bottom edge. Example:
     * area 200, rows 40: -20 + 40 gives 20, 60, 100, 140, so the minimum is 4 and the margin 40,
     * the bottom margin with row 0 centred. The walk from the last row gives
     * mMaxUnloadableRowIndex and mMaxTopMargin.
     */
    private void calculateUnloadableIndex() {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        mMinUnloadableRowIndex = count;
        mMaxUnloadableRowIndex = -1;
        if (count > 0) {
            // 半分の高さ
            int hThreashold = mCurrentContentAreaHeight / 2;
            // 1rowが丸まるまで高さを加える
            int ht = - (mFirstRowHeight / 2);
            for (int i = 0; i < count; i++) {
                int h = mAdapter.getRowHeight(i);
                ht += h;
                if (ht > hThreashold) {
                    // 半分を超えた場合はそこがアンロード可能最小値
                    mMinUnloadableRowIndex = i + 1;
                    break;
                }
            }
            // マージン調整はアンロード可能最小値をまたがない範囲とするため、最大値を算出する
            mMaxBottomMargin = ht - hThreashold;

            int hb = - (mLastRowHeight / 2);
            for (int i = count-1; i >= 0; i--) {
                int h = mAdapter.getRowHeight(i);
                hb += h;
                if (hb > hThreashold) {
                    mMaxUnloadableRowIndex = i - 1;
                    break;
                }
            }
            mMaxTopMargin = hb - hThreashold;
        }
    }
    /**
     * Rebuilds all views from the adapter's current data, keeping the top margin and the top index
     * clamped into the row range.
     */
    public void reloadData() {
        reloadData(true, false);
        calculateUnloadableIndex();
    }
    /**
     * データをリロードする。
     */
    private synchronized void reloadData(boolean forceClear, boolean updatePosition) {
        int count = mAdapter != null ? mAdapter.getCount() : 0;
        if (forceClear) {
            super.removeAllViews();
            if (updatePosition) {
                mTopRowIndex = 0;
            } else {
                // できるだけ同じ場所になるように
                mTopRowIndex = Math.max(0, Math.min(count - 1, mTopRowIndex));
            }
            mVisibleRowCount = 0;
        }
        if (mAdapter != null && mCurrentContentAreaHeight > 0) {
            mRowCount = count;
            if (mRowCount > 0) {
                // 高さが取得できる場合はfirstとlastの高さを取得しておく
                mFirstRowHeight = mAdapter.getRowHeight(0);
                mLastRowHeight = mRowCount == 1 ? mFirstRowHeight : mAdapter.getRowHeight(mRowCount - 1);
                // Centring example: area 200, first row 40 gives a top margin of -80, so row 0
                // spans 80 to 120. Without an adapter or area height the margins return to their
                // starting values and no rows load.
                if (updatePosition) {
                    // 先頭の数字が中央に表示されるように調整する
                    mTopMargin = 0 - (mCurrentContentAreaHeight - mFirstRowHeight) / 2;
                }
                // 表示中の行の高さから下端空白高さを算出する
                mBottomMargin = loadedContentHeight() - (mTopMargin + mCurrentContentAreaHeight);
            }
            loadVisibleRows(false);
        } else {
            mRowCount = count;
            mFirstRowHeight = 0;
            mLastRowHeight = 0;
            mTopMargin = 0;
            mBottomMargin = MARGIN;
        }
        super.invalidate();
    }
    /**
     * 現在表示している行の高さを算出する。
     */
    private int loadedContentHeight() {
        int result = 0;
        for (int i = 0; i < mVisibleRowCount; i++) {
            result += mAdapter.getRowHeight(mTopRowIndex + i);
        }
        return result;
    }
    /**
     * 上にはみ出ている項目を上に加える。
     * 新しく加わった項目の高さだけ上マージン値は増加する。
     */
    private boolean loadVisibleUpperRows() {
        // Walks up from the row above the first loaded one while there is a gap above, adding each
        // row's height to the margin and making it the top row. A row at or after
        // mMinUnloadableRowIndex gets no view while the gap is still a whole area height or more.
        // With row 0 on top, the margin is then kept at or above the centring value, -80 for area
        // 200 and first row 40.
        boolean requireLayout = false;
        for (int i = mTopRowIndex-1; i >= 0; i--) {
            // topMarginの正は上端見切れなので、それが0を越えたらそれ以上のスペースが無い
            if (mTopMargin <= 0) {
                int h = mAdapter.getRowHeight(i);
                if (h > 0) {
                    mTopMargin += h;
                }
                mTopRowIndex = i;
                if (mTopMargin <= -mCurrentContentAreaHeight && i >= mMinUnloadableRowIndex) {
                    // 表示エリアにあふれる場合は追加しない
                    continue;
                }
                super.addFirstViewOfVisibleSet(i);
                mVisibleRowCount++;
                requireLayout = true;
                layoutView(0);
            } else {
                break;
            }
        }
        // トップが表示されている場合は、限界値をもうける
        if (mTopRowIndex == 0 && mTopMargin < 0) {
            // ヘッダーが極端に見切れないようにする。（中央に表示されるような値を上限とする）
            mTopMargin = Math.max(-(mCurrentContentAreaHeight - mFirstRowHeight) / 2, mTopMargin);
        }
        return requireLayout;
    }
    /**
     * 下にはみ出ている項目を下に加える。
     * 新しく加わった項目の高さだけ下マージン値は増加する。
     */
    private boolean loadVisibleLowerRows() {
        // Mirror of the upward load: rows are appended while there is a gap below, rows up to
        // mMaxUnloadableRowIndex get no view while the gap is a whole area height or more, and
        // once the last row is loaded the bottom margin is kept from letting it rise past the
        // centre.
        boolean requireLayout = false;
        for (int i = mTopRowIndex + mVisibleRowCount; i < mRowCount; i++) {
            // bottomMarginの正は下端見切れなので、それが0を越えたらそれ以上のスペースが無い
            if (mBottomMargin <= 0) {
                int h = mAdapter.getRowHeight(i);
                if (h > 0) {
                    mBottomMargin += h;
                }
                if (mBottomMargin <= -mCurrentContentAreaHeight && i <= mMaxUnloadableRowIndex) {
                    // 表示エリアにあふれる場合は追加しない
                    continue;
                }
                super.addLastViewOfVisibleSet(i);
                mVisibleRowCount++;
                requireLayout = true;
                layoutView(super.getChildCount()-1);
            } else {
                break;
            }
        }
        // 最下部が表示されている場合は、限界値をもうける
        if (mTopRowIndex + mVisibleRowCount == mRowCount && mBottomMargin < 0) {
            // フッターが極端に見切れないようにする。（中央に表示されるような値を上限とする）
            mBottomMargin = Math.max(-(mCurrentContentAreaHeight - mLastRowHeight) / 2, mBottomMargin);
        }
        return requireLayout;
    }

    /**
     * 可視範囲コンテンツのリロード処理。
     * コンテンツ移動に基づいてマージン値を計算し、そのマージン値から可視行数を決定する。
     * @param moveUp コンテンツが上方向に動かされた場合trueを指定
     */
    private synchronized void loadVisibleRows(boolean moveUp) {
        // The exposed side is loaded only after the other side is unloaded and zeroCountCheck
        // restores the margin sum. Upward, while the loaded rows end within the first
        // mMinUnloadableRowIndex rows, the bottom margin is capped at mMaxBottomMargin. Downward,
        // once the top row is past mMaxUnloadableRowIndex, the top margin is capped at
        // mMaxTopMargin, which stops the last row at the centre.
        if (moveUp) {
            unloadInvisibleLowerRows();
            zeroCountCheck();
            loadVisibleUpperRows();
            if (mTopRowIndex + mVisibleRowCount <= mMinUnloadableRowIndex) {
                mBottomMargin = Math.min(mBottomMargin, mMaxBottomMargin);
            }
        } else {
            unloadInvisibleUpperRows();
            zeroCountCheck();
            loadVisibleLowerRows();
            if (mTopRowIndex >= mMaxUnloadableRowIndex+1) {
                mTopMargin = Math.min(mTopMargin, mMaxTopMargin);
            }
        }
    }
    /**
     * VisibleCountが０の場合のbottomMargin調整
     */
    private void zeroCountCheck() {
        // With nothing loaded, sets the bottom margin so that the two margins plus the area height
        // come to 0, the loaded height.
        if (mVisibleRowCount == 0) {
            mBottomMargin = -(mCurrentContentAreaHeight + mTopMargin);
        }
    }
    /**
     * 上側にはみ出している項目を削除。
     * 1つ削除する度に、その項目の高さだけ上マージン値が減少する。
     */
    private void unloadInvisibleUpperRows() {
        // Drops rows whose whole height lies above the view top, taking their height out of the
        // margin. mTopRowIndex stops at the last row, and rows after mMaxUnloadableRowIndex, those
        // on screen with the last row centred, are never dropped.
        for (int i = mTopRowIndex; i <= mMaxUnloadableRowIndex; i++) {
            int h = mAdapter.getRowHeight(i);
            if (mTopMargin < h) {
                break;
            }

            // 上マージン値の減少
            mTopMargin -= h;

            if (mTopRowIndex + 1 < mRowCount) {
                // 最下列ではない場合は項目を一行削除する
                mTopRowIndex++;
                if (mVisibleRowCount > 0) {
                    // 0行時は一度もアンロードしない
                    super.removeFirstViewFromVisibleSet();
                    mVisibleRowCount--;
                }
            }
        }
    }

    private void unloadInvisibleLowerRows() {
        // Drops rows lying wholly below the view bottom, from the last loaded row down to
        // mMinUnloadableRowIndex; mTopRowIndex stays put because the range shrinks from its end.
        for (int i = mTopRowIndex + mVisibleRowCount - 1; i >= mMinUnloadableRowIndex; i--) {
            int h = mAdapter.getRowHeight(i);
            if (mBottomMargin < h) {
                break;
            }

            // 下マージン値の減少
            mBottomMargin -= h;

            if (mVisibleRowCount > 0) {
                mVisibleRowCount--;
                super.removeLastViewFromVisibleSet();
            }
        }
    }
    public final int getTopRowIndex() {
        return mTopRowIndex;
    }
    public final int getVisibleRowCount() {
        return mVisibleRowCount;
    }
    public final float getTopMargin() {
        return mTopMargin;
    }
    public final float getBottomMargin() {
        return mBottomMargin;
    }
    /**
     * 実際のコンテンツ領域の高さを取得する。
     * この値はViewサイズが実行時に変化すると変化する。
     */
    public final int getCurrentContentAreaHeight() {
        return mCurrentContentAreaHeight;
    }
    /**
     * 静止までに必要な残りスクロール量を数値で取得する。
     */
    public final float getRemainingScrollAmount() {
        // In the motion state's sign, the opposite of scrollBy's.
        return mMotionState.getRemainingScrollAmount();
    }
    /**
     * コンテンツの描写に必要な情報を算出することで派生クラスの描写を補助するためのメソッド。
     */
    protected void onScrollContent() { }
    /**
     * コンテンツ移動に先立ってこのメソッドが呼ばれる。
     * このメソッドで補正した値を戻り値として指定することでスクロールする量を変更させることが出来る。
     * 各値の変更は出来ず、補助するためのメソッド。
     */
    protected float adjustScrollAmount(float dy) {
        return dy;
    }
    public final void stopAnimation() {
        mMotionState.stopAnimation();
    }
}
