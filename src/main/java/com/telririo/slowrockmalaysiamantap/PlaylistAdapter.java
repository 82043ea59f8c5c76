/*
 * Feeds a RecyclerView from a Playlist: getItemCount and onBindViewHolder read the playlist given
 * to the constructor or to setPlaylist, and a null playlist shows an empty list. Each RowHolder
 * looks up its two TextViews once and registers itself as its row's click and context-menu
 * listener. Taps and long presses become adapter positions that go to the listeners, either of
 * which may be null. The adapter keeps no selection of its own; which row is bold comes from the
 * playlist's current index each time a row is bound.
 */
package com.telririo.slowrockmalaysiamantap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each row shows a track's title and description, with the
 * current track in bold and its row activated. A tap on a row and the context menu of a long
 * press go to the screen's listeners, with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }


    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    // A vertical layout holding the TextViews title and description.
    private final int rowLayout;
    /**
     * May be null; every read of it checks for null first.
     */
    private Playlist playlist;


    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }


    /**
     * Rebinds every row, since the adapter cannot tell which tracks changed; this also redraws the
     * current row after the playlist's current index moves.
     */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }


    // null outside the list.
    public AudioItem getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }


    @Override
    public int getItemCount()
    {
        return (playlist != null) ? playlist.size() : 0;
    }


    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }


    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // False for the -1 of no current track, so then no row is bold or activated.
        boolean current = (playlist != null) && playlist.isCurrentIndex(position);

        holder.title.setText((item != null) ? item.title : "");
        // Set on every bind, not only for the current row: holders are reused, so a row that was
        // current before would otherwise keep its bold title.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = (item != null) ? item.description : null;
        holder.description.setText(description);
        // A track without a description takes one line.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(current);
    }


    /**
     * An inner class, not static, so it reads the adapter's listeners directly.
     */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;


        RowHolder(View row)
        {
            super(row);
            title = row.findViewById(R.id.title);
            description = row.findViewById(R.id.description);
            row.setOnClickListener(this);
            // Registering makes the row long-clickable; the menu is the activity's context menu.
            row.setOnCreateContextMenuListener(this);
        }


        @Override
        public void onClick(View view)
        {
            // NO_POSITION while a row is being removed or before the next layout after a data
            // change, so such a tap is dropped instead of being sent with a stale position.
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (clickListener != null))
                clickListener.onItemClick(position);
        }


        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            if ((position != RecyclerView.NO_POSITION) && (menuListener != null))
                menuListener.onCreateItemContextMenu(menu, position);
        }
    }
}
