/*
 * Binds a Playlist to RecyclerView rows and turns taps and long presses into calls on the two
 * listeners. Each holder's listeners are set once, when the holder is created, and they read the
 * holder's adapter position when the event happens. Binding a row only fills its texts. The row
 * badge and the context menu both look up the cache file named after the playlist's folder, so
 * they agree on a track's status. Replacing the playlist through setPlaylist rebinds every row.
 */
package com.miritix.fallyipupa;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miritix.fallyipupa.AudioService.PlayerState;
import com.miritix.fallyipupa.CacheItem.CacheStatus;

/**
 * The rows of a screen's playlist: title, description and whether the track cache keeps or is
 * fetching the track. A tap plays the row (ItemClickListener); a long press opens its context
 * menu, filled by the screen (AdapterDataListener) and then with the cache and playback items,
 * whose group says the action and whose item id is the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface AdapterDataListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;
		final TextView cacheStatus;

		RowHolder(final View row) {
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			cacheStatus = (TextView) row.findViewById(R.id.row_cache_status);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final AdapterDataListener dataListener;
	private final int rowLayout;
	/**
	 * May be null; getItem then gives null and getItemCount gives 0, so the list shows no rows.
	 */
	private Playlist playlist;

	public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
			final AdapterDataListener dataListener, final Playlist playlist, final int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.dataListener = dataListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(final Playlist playlist) {
		this.playlist = playlist;
		// Rebinds every visible row, which also moves the bold title to the new current track.
		notifyDataSetChanged();
	}

	/** The item at a position, null for none. */
	public AudioItem getItem(final int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// attachToRoot is false because RecyclerView attaches the row itself; parent is passed
		// only so the row gets its layout params.
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Read at click time rather than at creation because the holder is reused for
				// other rows. NO_POSITION means the row is being removed or the data changed
				// before layout, so the click is dropped.
				final int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					clickListener.onItemClick(position);
				}
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(final ContextMenu menu, final View view,
					final ContextMenu.ContextMenuInfo menuInfo) {
				final int position = holder.getAdapterPosition();
				if (position != RecyclerView.NO_POSITION) {
					createContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(final RowHolder holder, final int position) {
		final AudioItem item = getItem(position);
		// A position the playlist returns no item for leaves the holder showing its previous
		// texts.
		if (item == null) {
			return;
		}
		holder.title.setText(item.title);
		// Both branches set the typeface because a recycled holder may still be bold from the row
		// it showed before.
		holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
		holder.description.setText(item.description);
		final CacheItem cacheItem = getCacheItem(item);
		// cached is checked first, so a kept track shows the downloaded badge whatever its status
		// is.
		if (cacheItem.cached) {
			holder.cacheStatus.setText(R.string.status_downloaded);
			holder.cacheStatus.setVisibility(View.VISIBLE);
		} else if (cacheItem.status == CacheStatus.QUEUED || cacheItem.status == CacheStatus.DOWNLOADING) {
			holder.cacheStatus.setText(R.string.status_downloading);
			holder.cacheStatus.setVisibility(View.VISIBLE);
		} else {
			// GONE rather than INVISIBLE, so the row gives up the badge's space.
			holder.cacheStatus.setVisibility(View.GONE);
		}
	}

	/** The track cache's record of the item, kept in the file of the playlist's folder. */
	private CacheItem getCacheItem(final AudioItem item) {
		// The name is the folder plus "_cache.dat": folder "shows" gives "shows_cache.dat".
		// SetRingtoneService builds the same name. When no cache is registered under it, the empty
		// record is returned and no badge shows.
		final AudioCacheMap cache = AudioCacheService.getCache(playlist.folder + "_cache.dat");
		return cache != null ? cache.getItem(item.uri) : CacheItem.empty();
	}

	/**
	 * The screen's items, then: download and play (11) and download (12) for a downloadable track
	 * the cache neither keeps nor fetches, cancel (13) while it fetches, delete (19) once it keeps
	 * it; play (14) unless the row's track is playing, pause (16) while it plays, stop (17) while
	 * it plays, pauses or prepares; back to the start (18) for a track that is played or paused or
	 * has a kept position.
	 */
	private void createContextMenu(final ContextMenu menu, final int position) {
		// The screen's own items come first, ahead of the cache and playback items.
		dataListener.onCreateItemContextMenu(menu, position);
		final AudioItem item = getItem(position);
		// Only the screens that keep a track cache (they select its file) handle these items.
		if (item == null || AudioCacheService.getCache(playlist.folder + "_cache.dat") == null) {
			return;
		}
		final CacheItem cacheItem = getCacheItem(item);
		// Live streams never get cache items, even when they are downloadable.
		if (item.isDownloadable() && !item.type.isLiveStream()) {
			if (cacheItem.status == CacheStatus.QUEUED || cacheItem.status == CacheStatus.DOWNLOADING) {
				menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			} else if (cacheItem.cached) {
				menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
			} else {
				menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
				menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
			}
		}
		// Only the current row uses the player's state. Every other row counts as Stopped, so it
		// gets play but never pause or stop.
		final PlayerState state = playlist.isCurrentIndex(position) ? playlist.playerState : PlayerState.Stopped;
		if (state == PlayerState.Playing) {
			menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
		} else {
			menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
		}
		if (state != PlayerState.Stopped) {
			menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
		}
		// Example: a track that is not current and not live, with cache progress 0, gets only
		// play; with progress 1200 it also gets restart (18).
		if (!item.type.isLiveStream()
				&& (state == PlayerState.Playing || state == PlayerState.Paused || cacheItem.progress > 0)) {
			menu.add(18, position, Menu.NONE, R.string.audio_context_menu_restart);
		}
	}
}
