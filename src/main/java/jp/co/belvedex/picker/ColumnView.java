/*
 * Turns the scrolling list into a picker column that settles with a row centred in the view.
 * adjustScrollAmount stretches each fling so it ends on a row midpoint, getCenterRowIndex finds
 * the row covering the centre now or after the remaining scroll, and selectRowAt scrolls a given
 * row to the centre. Each walks rows from the loaded edge on the side being exposed, summing
 * adapter row heights against the distance from that edge to the centre, and each needs the
 * adapter to be set. Selection and scroll events are passed on to the adapter.
 */
package jp.co.belvedex.picker;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.belvedex.picker.adapter.PickerAdapter;

/**
 * 日時を目的とした縦スクロール機能を実装したListView。
 * アダプタはPickerAdapter.ColumnAdapterを実装する必要がある。
 *
 */
public class ColumnView extends ListView {
    public ColumnView(Context context) {
        super(context);
        configure(context);
    }
    public ColumnView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }
    public ColumnView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        configure(context);
    }
    private void configure(Context context) {
    }

    @Override
    public void setAdapter(PickerAdapter.ColumnAdapter adapter) {
        super.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The base layout may move the content when the size changes, so the adapter's current row
        // is centred again afterwards.
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // 大きさが変更された場合、アダプタの現在行を中心に合わせ直す
            PickerAdapter.ColumnAdapter adapter = getAdapter();
            if (adapter != null) {
                selectRowAt(adapter.getCurrentRowIndex());
            }
        }
    }

    @Override
    protected final float adjustScrollAmount(float dy) {
        return adjustScrollAmountInternal(dy);
    }
    /**
     * 与えられたスクロール量を鑑みて、戻り値となる新しいスクロール量を算出する。
     * そのスクロール量でスクロールして、その後最も近いセンター行に着地するよう指定できる。
     * @param dy 現在値から移動する量
     * @return 計算後の移動する量
     */
    private float adjustScrollAmountInternal(float dy) {
        // 上へスクロールするのか下へスクロールするのか
        final boolean upward = dy < 0;

        // 移動量が0かどうか
        final boolean still = Math.abs(dy) < SCROLL_MAX_ERROR;

        // コンテンツの中心高さ
        final float centerHeight = getCurrentContentAreaHeight() / 2;

        // 移動後に中心行がどの程度コンテンツエリア中心から離れているか
        final float fromContentEdgeToCenter
            = centerHeight + (upward ? getBottomMargin() : getTopMargin())
            + Math.abs(dy);

        // 移動後の中心行までの高さ
        float centerRowHeight = 0;

        // Example: area 200 (centre 100), top margin 0, rows 40 high, dy 30: the target is 130
        // from the top edge, the sums 40, 80, 120, 160 first reach it at the fourth row, diff is
        // 160 - 130 - 20 = 10, so dy becomes 40 and that row's middle, 140, lands on the centre.
        final PickerAdapter.ColumnAdapter adapter = getAdapter();
        final int rowCount = adapter.getCount();
        int next = getTopRowIndex() + (upward ? getVisibleRowCount() - 1 : 0);
        // 指定したdyで移動したときにセンターとなる行を探す
        while (next >= 0 && next < rowCount) {
            final float rowHeight = adapter.getRowHeight(next);
            centerRowHeight += rowHeight;
            if (fromContentEdgeToCenter <= centerRowHeight) {
                // 移動後の行の位置と目標センター位置との差を求める
                float diff = centerRowHeight - fromContentEdgeToCenter - rowHeight / 2f;
                // A moving scroll snaps only to a midpoint still ahead of the centre (diff > 0)
                // and otherwise tries the next row, so the fling never turns back. A scroll under
                // SCROLL_MAX_ERROR snaps to the covering row either way. If no row reaches the
                // target, dy is returned unchanged.
                if (still || diff > 0) {
                    if (upward) {
                        diff = -diff;
                    }
                    dy += diff;
                    break;
                }
            }
            next += (upward ? -1 : 1);
        }
        return dy;
    }

    @Override
    protected void onSelectRow() {
        PickerAdapter.ColumnAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.onSelectRow(this);
        }
    }

    public final int getCurrentCenterRowIndex() {
        return getCenterRowIndex(0f);
    }

    /**
     * 選択中の行を取得する。
     */
    public final int getSelectedRowIndex() {
        // The motion state's remaining amount has the opposite sign to a content scroll, hence the
        // negation; since onSelectRow fires as the inertial animation starts, this gives the row
        // it is headed for.
        return getCenterRowIndex(-super.getRemainingScrollAmount());
    }

    @Override
    protected void onScrollContent() {
        PickerAdapter.ColumnAdapter adapter = getAdapter();
        adapter.onScroll(this);
    }

    /**
     * 現在の中心行の番号を取得する。
     * @param remainingScrollAmount スクロールを考慮したい場合は残りのスクロール量を指定する。
     * @return 中心行の列番号
     */
    protected final int getCenterRowIndex(float remainingScrollAmount) {
        // 上へスクロールするのか下へスクロールするのか
        final boolean upward = remainingScrollAmount < 0;

        // コンテンツの中心高さ
        final float centerHeight = getCurrentContentAreaHeight() / 2;

        // 移動後に中心行がどの程度コンテンツエリア中心から離れているか
        final float fromContentEdgeToCenter
            = centerHeight + (upward ? getBottomMargin() : getTopMargin())
            + Math.abs(remainingScrollAmount);

        // 移動後の中心行までの高さ
        float centerRowHeight = 0;

        // 中心に最も近い行
        int result = -1;

        final PickerAdapter.ColumnAdapter adapter = getAdapter();
        final int rowCount = adapter.getCount();
        int next = getTopRowIndex() + (upward ? getVisibleRowCount() - 1 : 0);
        // 指定した量で移動したときにセンターとなる行を探す
        while (next >= 0 && next < rowCount) {
            final float rowHeight = adapter.getRowHeight(next);
            centerRowHeight += rowHeight;
            // Ends as -1 when the start index is outside the rows, as with no rows, or as the last
            // row walked when the sums never reach the target.
            result = next;
            if (fromContentEdgeToCenter <= centerRowHeight) {
                break;
            }
            next += (upward ? -1 : 1);
        }
        return result;
    }
    public final void selectRowAt(int rowIndex) {
        super.stopAnimation();
        final PickerAdapter.ColumnAdapter adapter = getAdapter();
        final int rowCount = adapter.getCount();
        final int topRowIndex = getTopRowIndex();
        final int visibleRowCount = getVisibleRowCount();

        final boolean upward = rowIndex < topRowIndex;

        final float centerHeight = getCurrentContentAreaHeight() / 2 + (upward ? getBottomMargin() : getTopMargin());
        int centerRowHeight = 0;

        // Sums heights from the loaded edge to the middle of rowIndex. Example: area 200, top
        // margin 0, 40-high rows, row 3: 120 + 20 = 140, diff 40, and scrollBy(40) puts its middle
        // on the centre. If rowIndex is never reached, every walked row is summed and the view
        // scrolls toward that end.
        int next = topRowIndex + (upward ? visibleRowCount - 1 : 0);
        while (next >= 0 && next < rowCount) {
            final int rowHeight = adapter.getRowHeight(next);
            if (next == rowIndex) {
                centerRowHeight = (int) (centerRowHeight + rowHeight / 2f);
                break;
            }
            centerRowHeight += rowHeight;
            next += (upward ? -1 : 1);
        }
        final float diff = centerRowHeight - centerHeight;
        scrollBy(upward ? -diff : diff);
    }
}
