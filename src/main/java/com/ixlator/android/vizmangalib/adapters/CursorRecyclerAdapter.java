/*
 * Adapts an Android Cursor to a RecyclerView, with each cursor row becoming one item that the
 * subclass binds in bindItem after the cursor has been moved to that row. The cursor's "_id"
 * column supplies stable item ids, and swapCursor replaces the data and notifies the view. A
 * selected position, when set, caps how many items are reported.
 */
package com.ixlator.android.vizmangalib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends
		RecyclerView.Adapter<VH> {
	private static final String TAG = CursorRecyclerAdapter.class
			.getSimpleName();

	private Cursor cursor;
	private boolean cursorValid;
	private Context context;
	private int idColumn;
	/**
	 * -1 means no cap; any other value can limit getItemCount.
	 */
	protected int selectedPosition = -1;

	public CursorRecyclerAdapter(Context context, Cursor cursor) {
		this.cursor = cursor;
		cursorValid = cursor != null;
		this.context = context;

		// getColumnIndexOrThrow throws when the cursor has no "_id" column, so stable ids always
		// rest on that column.
		idColumn = cursorValid ? cursor.getColumnIndexOrThrow("_id") : -1;
		setHasStableIds(true);
	}

	@Override
	public int getItemCount() {
		int itemCount = 0;
		if (cursorValid && cursor != null) {
			itemCount = cursor.getCount();
			// Example: a cursor of 10 rows with selectedPosition 4 reports 4 items, while a
			// selectedPosition of 12 leaves the count at 10.
			if (selectedPosition != -1 && itemCount > selectedPosition)
				itemCount = selectedPosition;
		}
		return itemCount;
	}

	public Cursor swapCursor(Cursor newCursor) {
		// Passing the current cursor returns null and changes nothing; otherwise the previous
		// cursor is returned unclosed, for the caller to handle.
		if (newCursor == cursor)
			return null;

		Cursor oldCursor = cursor;
		cursor = newCursor;
		if (newCursor != null) {
			// Get the column that contains our identifier
			idColumn = newCursor.getColumnIndexOrThrow("_id");
			cursorValid = true;
			notifyDataSetChanged();
		} else {
			idColumn = -1;
			cursorValid = false;
			notifyDataSetChanged();
		}
		return oldCursor;
	}

	@Override
	public void onBindViewHolder(VH holder, int position) {
		if (!cursorValid) {
			throw new IllegalStateException(
					"this should only be called when the cursor is valid");
		}

		if (cursor.isClosed()) {
			throw new IllegalStateException(
					"this should only be called on an open cursor");
		}

		if (cursor.moveToPosition(position)) {
			bindItem(holder, cursor);
		} else {
			throw new IllegalStateException("couldn't move cursor to position "
					+ position);
		}
	}

	public abstract void bindItem(VH holder, Cursor cursor);

	@Override
	public long getItemId(int position) {
		// Stays 0 when the cursor is missing or closed, or can't reach the position.
		long itemId = 0;
		if (cursorValid && cursor != null && !cursor.isClosed()
				&& cursor.moveToPosition(position)) {
			itemId = cursor.getLong(idColumn);
		}
		return itemId;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public Context getContext() {
		return context;
	}
}
