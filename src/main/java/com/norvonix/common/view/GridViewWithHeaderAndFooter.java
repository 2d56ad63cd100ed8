package com.norvonix.common.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * GridView with full-width header rows above the items and footer rows below them. The adapter
 * handed to setAdapter sees item positions only; header, footer and the blank cells that fill
 * their rows (and the last row of items) are added around it.
 */
public class GridViewWithHeaderAndFooter extends GridView {

    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    // Set from the constructor of GridView too, so it has no initializer.
    private int numColumns;
    private HeaderFooterAdapter wrapper;

    public GridViewWithHeaderAndFooter(Context context) {
        super(context);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addHeaderView(View view) {
        headers.add(wrap(view));
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    public void addFooterView(View view) {
        footers.add(wrap(view));
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        this.numColumns = numColumns;
        if (wrapper != null) {
            wrapper.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        wrapper = adapter == null ? null : new HeaderFooterAdapter(adapter);
        super.setAdapter(wrapper);
    }

    private View wrap(View view) {
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        container.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return container;
    }

    private int columns() {
        int columns = numColumns > 0 ? numColumns : getNumColumns();
        return columns > 0 ? columns : 1;
    }

    /** Holds a header or footer in the first cell of its row, stretched over the whole row. */
    private class FullWidthLayout extends FrameLayout {

        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            GridViewWithHeaderAndFooter grid = GridViewWithHeaderAndFooter.this;
            int width = grid.getMeasuredWidth() - grid.getPaddingLeft() - grid.getPaddingRight();
            if (width <= 0) {
                width = MeasureSpec.getSize(widthMeasureSpec);
            }
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /** An empty cell as tall as the cell left of it, so its row keeps that height. */
    private static class FillerView extends View {

        FillerView(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            if (getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                int index = parent.indexOfChild(this);
                if (index > 0) {
                    height = parent.getChildAt(index - 1).getMeasuredHeight();
                }
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    private class HeaderFooterAdapter extends BaseAdapter {
        private final ListAdapter adapter;

        HeaderFooterAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        private int itemCells() {
            int columns = columns();
            return (adapter.getCount() + columns - 1) / columns * columns;
        }

        /** The adapter's position for a grid position, or -1 for a header, footer or filler cell. */
        private int itemPosition(int position) {
            int index = position - headers.size() * columns();
            return index >= 0 && index < adapter.getCount() ? index : -1;
        }

        /** The header or footer whose row starts at this position, or null. */
        private View fixedView(int position) {
            int columns = columns();
            if (position % columns != 0) {
                return null;
            }
            int row = position / columns;
            if (row < headers.size()) {
                return headers.get(row);
            }
            int footerRow = (position - headers.size() * columns - itemCells()) / columns;
            return footerRow >= 0 && footerRow < footers.size() ? footers.get(footerRow) : null;
        }

        @Override
        public int getCount() {
            return (headers.size() + footers.size()) * columns() + itemCells();
        }

        @Override
        public Object getItem(int position) {
            int index = itemPosition(position);
            return index >= 0 ? adapter.getItem(index) : null;
        }

        @Override
        public long getItemId(int position) {
            int index = itemPosition(position);
            return index >= 0 ? adapter.getItemId(index) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int index = itemPosition(position);
            if (index >= 0) {
                return adapter.getItemViewType(index);
            }
            // Kept out of the recycler, so each header and footer always comes back as itself.
            return fixedView(position) != null ? ITEM_VIEW_TYPE_IGNORE : adapter.getViewTypeCount();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int index = itemPosition(position);
            if (index >= 0) {
                return adapter.getView(index, convertView, parent);
            }
            View fixed = fixedView(position);
            if (fixed != null) {
                return fixed;
            }
            if (convertView == null) {
                convertView = new FillerView(parent.getContext());
            }
            // Measured again in every row, so a recycled filler takes its new neighbour's height.
            convertView.forceLayout();
            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int index = itemPosition(position);
            return index >= 0 && adapter.isEnabled(index);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
