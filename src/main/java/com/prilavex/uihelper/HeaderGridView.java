/*
 * addHeaderView wraps each header in a HeaderContainer, and setAdapter wraps the caller's adapter
 * in HeaderAdapter, which shifts positions past headers.size() × columns leading cells. The column
 * count is only known after measuring. A change in it, like an added header, notifies the wrapper
 * so the grid recounts its cells. Headers added before setAdapter are kept and show once an
 * adapter is set.
 */
package com.prilavex.uihelper;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose header views scroll with the grid, each on a row of its own across the full
 * width. The adapter is wrapped so that each header takes a whole row of cells: the first cell
 * holds the header at the grid's width, the others are invisible placeholders of its height.
 * Header cells are disabled, so they are never reported as clicked items; the positions the item
 * listeners get count those cells (headers × columns come before the adapter's first item).
 */
public class HeaderGridView extends GridView {
	/**
	 * Shared by the grid and HeaderAdapter; its order is the order of the header rows.
	 */
	private ArrayList<HeaderContainer> headers = new ArrayList<HeaderContainer>();
	private HeaderAdapter headerAdapter;
	/**
	 * Stays 1 until the first measure, so until then each header takes a single cell.
	 */
	private int columns = 1;

	public HeaderGridView(Context context) {
		super(context);
	}

	public HeaderGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addHeaderView(View v) {
		HeaderContainer container = new HeaderContainer(getContext());
		container.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		headers.add(container);
		if (headerAdapter != null) {
			headerAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A null adapter clears the wrapper too; headers added meanwhile are only collected.
		headerAdapter = adapter == null ? null : new HeaderAdapter(adapter);
		super.setAdapter(headerAdapter);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The number of columns is known only once the grid has been measured.
		int n = Math.max(1, getNumColumns());
		if (n != columns) {
			columns = n;
			if (headerAdapter != null) {
				// Notifying from onMeasure makes the grid query the adapter again and lay out once
				// more; it stops once columns matches the grid.
				headerAdapter.notifyDataSetChanged();
			}
		}
	}

	/** Holds a header and measures it at the grid's inner width instead of a column's. */
	private class HeaderContainer extends FrameLayout {
		HeaderContainer(Context context) {
			super(context);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Cells are measured at column width; using the grid's measured width minus its
			// padding makes the header span all columns. Before the grid has a width this is 0 or
			// less, and the given spec is kept.
			int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft() - HeaderGridView.this.getPaddingRight();
			if (width > 0) {
				widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
			}
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/** Fills the rest of a header's row, as tall as that header. */
	private static class Placeholder extends View {
		private View header;

		Placeholder(Context context, View header) {
			super(context);
			this.header = header;
			setVisibility(INVISIBLE);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// Uses the header's last measured height, which is 0 until the header itself has been
			// measured.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), header.getMeasuredHeight());
		}
	}

	private class HeaderAdapter extends BaseAdapter {
		private ListAdapter adapter;

		HeaderAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		private int headerCells() {
			// Example: 2 headers on a 3-column grid give 6 leading cells, so the adapter's item 0
			// sits at position 6.
			return headers.size() * columns;
		}

		@Override
		public int getCount() {
			return headerCells() + adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position < headerCells() ? null : adapter.getItem(position - headerCells());
		}

		@Override
		public long getItemId(int position) {
			return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
		}

		@Override
		public boolean areAllItemsEnabled() {
			// With any header present some cells are disabled, so this must be false for the grid
			// to ask isEnabled per position.
			return headers.isEmpty() && adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return position >= headerCells() && adapter.isEnabled(position - headerCells());
		}

		@Override
		public int getViewTypeCount() {
			// The header type is negative and not counted. The grid's recycler keeps only
			// non-negative types, so header cells are never handed to the wrapped adapter as
			// convertView.
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return position < headerCells() ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : adapter.getItemViewType(position - headerCells());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position >= headerCells()) {
				return adapter.getView(position - headerCells(), convertView, parent);
			}
			// position / columns picks the header row: with 3 columns, positions 3 to 5 belong to
			// header 1, and only position 3 gets the container itself.
			HeaderContainer header = headers.get(position / columns);
			// Placeholders are not recycled, so a fresh one is made for each request.
			return position % columns == 0 ? header : new Placeholder(parent.getContext(), header);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Registering with both lets the grid hear changes in the wrapped adapter as well as
			// the header notifications of this wrapper.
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
