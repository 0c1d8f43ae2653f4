/*
 * Creates item views through an Adapter and recycles them. getItemView keeps one pool of views per
 * view type and offers the adapter a pooled view that is not on screen. The add and remove methods
 * move views into and out of the parent from getParentOfItemViews, keeping mVisibleViews in step,
 * so a subclass only chooses which positions to add at the top or bottom as rows scroll in and
 * out.
 */
package jp.co.belvedex.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

public abstract class AdapterView extends ViewGroup {
    private Adapter mAdapter = null;
    private int mItemCount = 0;
    /**
     * Pools keyed by Adapter.getItemViewType; a view stays in its pool until the next setAdapter,
     * whether visible or not.
     */
    private final SparseArray<LinkedList<View>> mViewLinkedListMap = new SparseArray<LinkedList<View>>();
    private final Set<View> mVisibleViews = new HashSet<View>();

    public AdapterView(Context context) {
        super(context);
    }

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdapterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract ViewGroup getParentOfItemViews();

    private void clear() {
        mItemCount = 0;
        mViewLinkedListMap.clear();
    }

    /**
     * Replacing the adapter empties the pools, and the item count is read only here, so
     * getItemView sees the count from the last setAdapter call.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        clear();
        if (mAdapter != null) {
            mItemCount = adapter.getCount();
        }
    }

    /**
     * Needs an adapter to be set. With a zero item count no pool is used and the adapter gets a
     * null convertView every time. Otherwise the first pooled view not in mVisibleViews is passed
     * as convertView, and only a view made without one is added to the pool.
     */
    protected final View getItemView(int position) {
        View convertView = null;
        LinkedList<View> views = null;
        if (mItemCount > 0) {
            int viewType = mAdapter.getItemViewType(position);
            views = mViewLinkedListMap.get(viewType);
            if (views == null) {
                views = new LinkedList<View>();
                mViewLinkedListMap.put(viewType, views);
            }
            for (View v: views) {
                // reuse a view that is not currently visible
                if (!mVisibleViews.contains(v)) {
                    convertView = v;
                    break;
                }
            }
        }
        boolean hadConvertView = convertView != null;
        convertView = mAdapter.getView(position, convertView, getParentOfItemViews());
        if (!hadConvertView && views != null) {
            views.add(convertView);
        }
        return convertView;
    }

    /**
     * Expects the parent to have at least one child; the removed view stays pooled and, once out
     * of mVisibleViews, can be handed out again by getItemView.
     */
    protected final View removeFirstViewFromVisibleSet() {
        ViewGroup p = getParentOfItemViews();
        View v = p.getChildAt(0);
        p.removeViewInLayout(v);
        mVisibleViews.remove(v);
        return v;
    }

    protected final View removeLastViewFromVisibleSet() {
        ViewGroup p = getParentOfItemViews();
        View v = p.getChildAt(p.getChildCount() - 1);
        p.removeViewInLayout(v);
        mVisibleViews.remove(v);
        return v;
    }

    /**
     * The view is marked visible before it is attached, so a later getItemView call cannot reuse
     * it while it is on screen.
     */
    protected final View addFirstViewOfVisibleSet(int position) {
        View v = getItemView(position);
        mVisibleViews.add(v);
        getParentOfItemViews().addView(v, 0);
        return v;
    }

    protected final View addLastViewOfVisibleSet(int position) {
        View v = getItemView(position);
        mVisibleViews.add(v);
        getParentOfItemViews().addView(v);
        return v;
    }
}
