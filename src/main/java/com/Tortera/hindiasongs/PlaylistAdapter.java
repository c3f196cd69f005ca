/*
 * Binds a Playlist to a RecyclerView: each row shows an item's title, or its url, and its
 * description when that is non-empty. Click and context-menu callbacks report the holder's
 * position at the time of the event. setPlaylist swaps the source and redraws every row; the bold
 * row follows the current index only when rows are bound again.
 */
package com.Tortera.hindiasongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row per index, the current one in bold. A click plays the row's
 * track; a long press opens the row's context menu, which the listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	public static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;

		RowHolder(View itemView)
		{
			super(itemView);
			// Both views must exist in every rowLayout passed to the constructor.
			title = (TextView) itemView.findViewById(R.id.row_title);
			description = (TextView) itemView.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final OnItemClickListener listener;
	private final OnContextMenuListener menuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener listener, OnContextMenuListener menuListener, Playlist playlist, @LayoutRes int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Redraws every row, since a different list may share no positions with the old one.
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows an empty list.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		// The position is read when the click happens, so a moved row reports where it is now;
		// during a layout change it may be NO_POSITION (-1).
		holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition()));
		holder.itemView.setOnCreateContextMenuListener((menu, v, info) -> menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item.title == null || item.title.isEmpty() ? item.url : item.title);
		// Bold changes only on a rebind; changing the current index alone does not refresh rows.
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);

		if (item.description == null || item.description.isEmpty())
		{
			// GONE frees the line's space, and VISIBLE below restores it when a holder is
			// recycled.
			holder.description.setVisibility(View.GONE);
		}
		else
		{
			holder.description.setText(item.description);
			holder.description.setVisibility(View.VISIBLE);
		}
	}
}
