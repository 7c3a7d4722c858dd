/*
 * Binds each row of a RecyclerView to one track of a Playlist, showing the track's title, or its
 * uri when the title is empty, together with its description. The row at the current index is
 * activated and shows a pause icon while the playlist's player state is Playing, and a play icon
 * otherwise. Clicks and context-menu requests go to the two listeners with the holder's adapter
 * position. setPlaylist swaps the list and rebinds every row.
 */
package com.evrinor.rbt.elv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description, and on the current row a play or pause marker.
 * Clicks and long presses are handed on with the row's position.
 */
class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	interface OnItemClickListener {
		void onItemClick(int position);
	}

	interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener,
			Playlist playlist, int rowLayoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// A null playlist shows no rows, so onBindViewHolder runs only while a list is present.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every holder comes from onCreateViewHolder, so the cast holds.
		RowHolder row = (RowHolder) holder;
		AudioItem item = getItem(position);
		row.title.setText(item.title == null || item.title.length() == 0 ? item.uri : item.title);
		row.description.setText(item.description);
		// The current flag and the icon are set on every bind because holders are recycled; a row
		// that stops being current hides its marker again.
		boolean current = playlist.isCurrentIndex(position);
		row.itemView.setActivated(current);
		row.state.setVisibility(current ? View.VISIBLE : View.GONE);
		row.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Playing
				? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
	}

	private class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.row_title);
			description = row.findViewById(R.id.row_description);
			state = row.findViewById(R.id.row_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) {
			// getAdapterPosition is RecyclerView.NO_POSITION (-1) when the row is not bound to an
			// item at the time of the click, and it is passed on as is.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
