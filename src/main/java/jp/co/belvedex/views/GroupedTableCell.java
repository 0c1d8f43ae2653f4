/*
 * A RelativeLayout row for grouped, table-style forms that inflates a title label, an editable
 * field and a read-only text view into itself. XML attributes choose the position, whether the
 * field or the text view shows, title visibility, hint and title. The position picks both the
 * background drawable and a fixed height. When no position is given it stays null until the first
 * measure, which infers it from adjacent sibling cells. Text and hint go to both value views,
 * while getText reads whichever one is visible.
 */
package jp.co.belvedex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.belvedex.cal.R;

public class GroupedTableCell extends RelativeLayout {
    private TextView mTitleView = null;
    private EditText mValueField = null;
    private TextView mValueView = null;
    /**
     * Cells built from code start as SINGLE, while XML cells without a position attribute get null
     * here. Null is resolved once in onMeasure and then kept, so reordering siblings later changes
     * nothing unless setPosition(null) is called again.
     */
    private Position mPosition = Position.SINGLE;

    /**
     * configure maps the integer attribute to a constant by ordinal, so declaration order matters:
     * 0 is SINGLE, 1 TOP, 2 CENTER, 3 BOTTOM.
     */
    public static enum Position {
        SINGLE(R.drawable.table_cell_single, R.dimen.grouped_table_cell_height_single),
        TOP(R.drawable.table_cell_top, R.dimen.grouped_table_cell_height_top),
        CENTER(R.drawable.table_cell_center, R.dimen.grouped_table_cell_height_center),
        BOTTOM(R.drawable.table_cell_bottom, R.dimen.grouped_table_cell_height_bottom);

        public final int backgroundId;
        public final int heightDimensionId;

        private Position(int bgId, int heightId) {
            this.backgroundId = bgId;
            this.heightDimensionId = heightId;
        }
    }

    /**
     * No attributes are read here, so the position stays SINGLE and the value views keep the
     * visibility the inflated layout gives them.
     */
    public GroupedTableCell(Context context) {
        super(context);
        loadSubviews(context);
    }

    public GroupedTableCell(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The subviews must exist before configure, because every setter it calls writes into them
        // and skips any child that is still null.
        loadSubviews(context);
        configure(context, attrs);
    }

    public GroupedTableCell(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadSubviews(context);
        configure(context, attrs);
    }

    public TextView getTitleView() { return mTitleView; }
    public EditText getTextField() { return mValueField; }
    public TextView getTextView() { return mValueView; }

    private void configure(Context context, AttributeSet attrs) {
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.GroupedTableCell);
        int position = attributes.getInt(R.styleable.GroupedTableCell_position, -1);
        // A missing attribute gives -1 and becomes null, which defers the choice to inferPosition;
        // a value of 2 gives CENTER.
        Position pos = position >= 0 ? Position.values()[position] : null;
        
        final boolean isEditable = attributes.getBoolean(R.styleable.GroupedTableCell_editable, false);
        final boolean showTitle = attributes.getBoolean(R.styleable.GroupedTableCell_show_title, true);
        final String hint = attributes.getString(R.styleable.GroupedTableCell_hint);
        final String title = attributes.getString(R.styleable.GroupedTableCell_title);

        // All values are copied out before recycling, because the TypedArray must not be read
        // after recycle.
        attributes.recycle();
        
        // setup parameters
        setPosition(pos);
        // By default the read-only text view shows and the title is visible.
        setEditable(isEditable, showTitle);
        setHint(hint);
        setTitle(title);
    }
    
    private void loadSubviews(Context context) {
        // load layout and set subviews
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the layout's views children of this cell, and
        // getLayoutId lets a subclass supply another layout. Any id missing from that layout makes
        // findViewById return null, which is why the setters check for null.
        inflater.inflate(getLayoutId(), this, true);
        mTitleView = (TextView)findViewById(R.id.grouped_table_cell_label);
        mValueField = (EditText)findViewById(R.id.grouped_table_cell_field);
        mValueView = (TextView)findViewById(R.id.grouped_table_cell_textview);
    }
    
    /**
     * Only directly adjacent siblings that are GroupedTableCells count, so any other view between
     * cells splits the group. For children [TextView, A, B, C] the results are A TOP, B CENTER, C
     * BOTTOM. A cell without a ViewGroup parent is SINGLE.
     */
    protected final Position inferPosition() {
        ViewParent parent = getParent();
        Position pos = Position.SINGLE;
        if (parent instanceof ViewGroup) {
            final ViewGroup p = (ViewGroup)parent;
            final int index = p.indexOfChild(this);
            final int n = p.getChildCount();
            final boolean hasUpperCell = index > 0 && p.getChildAt(index - 1) instanceof GroupedTableCell;
            final boolean hasLowerCell = index + 1 < n && p.getChildAt(index + 1) instanceof GroupedTableCell;
            if (hasUpperCell) {
                if (hasLowerCell) {
                    pos = Position.CENTER;
                } else {
                    pos = Position.BOTTOM;
                }
            } else {
                if (hasLowerCell) {
                    pos = Position.TOP;
                } else {
                    pos = Position.SINGLE;
                }
            }
        }
        return pos;
    }
    
    public void setPosition(Position p) {
        mPosition = p;
        // Passing null only clears the stored position and leaves the background unchanged, so the
        // next measure infers a new one.
        if (mPosition != null) {
            setBackgroundResource(mPosition.backgroundId);
        }
    }

    public void setEditable(boolean editable, boolean showTitle) {
        if (mValueView != null && mValueField != null) {
            // Exactly one value view is visible, and the hidden one is GONE so it takes no layout
            // space.
            mValueField.setVisibility(editable ? VISIBLE : GONE);
            mValueView.setVisibility(editable ? GONE : VISIBLE);
        }
        if (mTitleView != null) {
            mTitleView.setVisibility(showTitle ? VISIBLE : GONE);
        }
    }
    
    public void setTitle(CharSequence title) { if (mTitleView != null) mTitleView.setText(title); }
    public void setTitle(int resId) { setTitle(getContext().getString(resId)); }
    
    public CharSequence getTitle() { return mTitleView != null ? mTitleView.getText() : null; }
    
    public void setHint(CharSequence hint) {
        if (mValueView != null) {
            mValueView.setHint(hint);
        }
        if (mValueField != null) {
            // Both views get the hint so it survives a later switch of editable.
            mValueField.setHint(hint);
        }
    }
    
    public void setText(CharSequence text) {
        if (mValueView != null) {
            mValueView.setText(text);
        }
        if (mValueField != null) {
            // Both views receive the text, but text the user types into the field is not copied to
            // the text view.
            mValueField.setText(text);
        }
    }
    
    public CharSequence getText() {
        // Visibility decides the source, so after setEditable the result matches what is on
        // screen. The method returns null only when neither value view exists or both are hidden.
        if (mValueField != null && mValueField.getVisibility() == View.VISIBLE) {
            return mValueField.getText();
        } else if (mValueView != null && mValueView.getVisibility() == View.VISIBLE) {
            return mValueView.getText();
        }
        return null;
    }
    
    public void setHint(int resId) { setHint(getContext().getString(resId)); }
    public void setText(int resId) { setText(getContext().getString(resId)); }

    public void showEnabled(boolean enabled) {
        // This applies only in read-only mode. It replaces the text with the on or off label
        // string and colours it blue for enabled or grey for disabled.
        if (mValueView != null && mValueView.getVisibility() == View.VISIBLE) {
            int color = enabled ? Color.rgb(0x40, 0x80, 0xff) : Color.rgb(0x80, 0x80, 0x80);
            int labelId = enabled ? R.string.label_on : R.string.label_off ;
            mValueView.setTextColor(color);
            mValueView.setText(labelId);
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first measure of an XML cell without a position resolves and stores it here, before
        // the height lookup dereferences mPosition.
        if (mPosition == null) {
            setPosition(inferPosition());
        }
        int h = getContext().getResources().getDimensionPixelSize(mPosition.heightDimensionId);
        // The height is forced to the position's dimension with EXACTLY, ignoring the parent's
        // height spec, while the width spec passes through unchanged.
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, hSpec);
    }

    /**
     * This is called from the constructor through loadSubviews, so an override runs before a
     * subclass's own fields are initialised and must not depend on them.
     */
    protected int getLayoutId() {
        return R.layout.content_grouped_table_cell;
    }
}
