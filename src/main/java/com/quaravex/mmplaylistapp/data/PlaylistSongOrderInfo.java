package com.quaravex.mmplaylistapp.data;

import com.quaravex.mmplaylistapp.helpers.iterables.Iterables;
import com.quaravex.mmplaylistapp.helpers.iterables.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Play order of the songs in a playlist
 */
public class PlaylistSongOrderInfo
{
    /**
     * Each entry is a song index into the unordered playlist; the list is a permutation of 0 to
     * size minus 1.
     */
    @Getter
    private List<Integer> mOrder;

    @Getter
    private boolean mIsShuffled;

    /**
     * mIsShuffled starts false; a length of 0 gives an empty order.
     */
    public static PlaylistSongOrderInfo createIdentity(int length)
    {
        List<Integer> order = new ArrayList<>(length);
        for (int i = 0; i < length; i++)
        {
            order.add(i);
        }

        PlaylistSongOrderInfo playOrderInfo = new PlaylistSongOrderInfo();
        playOrderInfo.mOrder = order;

        return playOrderInfo;
    }

    /**
     * currentSongPlaylistIndex splits the list; currentSongSongIndex is the song value moved to
     * the front.
     */
    public void setShuffled(boolean isShuffled, final Integer currentSongPlaylistIndex, final Integer currentSongSongIndex)
    {
        if (isShuffled)
        {
            if (currentSongPlaylistIndex == null)
            {
                // No current song = shuffle everything
                Collections.shuffle(mOrder);
            }
            else
            {
                // Current song = shuffle songs before current index

                final List<Integer> songsBeforeCurrentSong = Iterables.monoFrom(mOrder).where(new Predicate<Integer>()
                {
                    @Override
                    public Boolean call(Integer index)
                    {
                        // Filters on song index values, not positions, so this relies on the order
                        // being the identity when this runs.
                        return index < currentSongPlaylistIndex;
                    }
                }).toList();

                Collections.shuffle(songsBeforeCurrentSong);

                int length = mOrder.size();
                mOrder.clear();
                mOrder.addAll(songsBeforeCurrentSong);

                // Songs from the current index onward stay in natural order after the shuffled
                // earlier ones. Example: length 5, current 2 gives shuffled {0,1} followed by
                // 2,3,4.
                for (int i = currentSongPlaylistIndex; i < length; i++)
                {
                    mOrder.add(i);
                }
            }

            if (currentSongSongIndex != null)
            {
                // Current song = keep current song as first song in playlist

                mOrder.remove(currentSongSongIndex);
                // The Integer argument makes remove match by value rather than by position before
                // the song is put at the front.
                mOrder.add(0, currentSongSongIndex);
            }
        }
        else
        {
            for (int i = 0; i < mOrder.size(); i++)
            {
                // Unshuffling restores the identity order, for example [2,0,1] becomes [0,1,2].
                mOrder.set(i, i);
            }
        }

        mIsShuffled = isShuffled;
    }

    public boolean adjustToSize(int size)
    {
        int oldSize = mOrder.size();
        // Returns whether the size differed; when it is equal the order is left untouched.
        boolean changed = (oldSize != size);

        if (changed)
        {
            if (oldSize > size)
            {
                // Remove missing songs
                List<Integer> removedSongs = new ArrayList<>(oldSize - size);

                for (int songIndex : mOrder)
                {
                    // Dropping song indices at or above the new size keeps the survivors in their
                    // current relative order.
                    if (songIndex >= size)
                    {
                        removedSongs.add(songIndex);
                    }
                }

                mOrder.removeAll(removedSongs);
            }
            else
            {
                // Add new songs

                List<Integer> newSongs = new ArrayList<>(size - oldSize);

                for (int i = oldSize; i < size; i++)
                {
                    newSongs.add(i);
                }

                if (mIsShuffled)
                {
                    // New songs are shuffled among themselves only and then appended after all
                    // existing songs.
                    Collections.shuffle(newSongs);
                }

                mOrder.addAll(newSongs);
            }
        }

        return changed;
    }

    /**
     * Move a song within the ordered playlist
     * @param fromPosition The original position of the song in the playlist
     * @param toPosition The new position of the song in the playlist
     */
    public void move(int fromPosition, int toPosition)
    {
        // Unshuffled orders are always the identity, so a move needs no change to them.
        if (mIsShuffled)
        {
            int songIndex = mOrder.remove(fromPosition);
            mOrder.add(toPosition, songIndex);
        }
    }

    /**
     * Remove the song at a specific position
     * @param position The position in the playlist of the song to remove
     */
    public void remove(int position)
    {
        if (!mIsShuffled)
        {
            // Not shuffled so just remove last item
            int lastIndex = mOrder.size() - 1;

            // Guards against an empty order, where lastIndex would be -1.
            if (lastIndex != -1)
            {
                mOrder.remove(lastIndex);
            }
        }
        else
        {
            // Adjust all existing indices to make up for the removed index

            mOrder.remove(Integer.valueOf(position));

            for (int i = 0; i < mOrder.size(); i++) {
                int songIndex = mOrder.get(i);
                // Renumbers later songs so the indices stay contiguous; for example, removing 1
                // from [2,1,0] gives [1,0].
                if (songIndex > position) {
                    mOrder.set(i, songIndex - 1);
                }
            }
        }
    }

    /**
     * Creates a list of songs using the current song play order and the passed song information
     * @param songs The song information to organize
     * @return The ordered list of songs
     */
    public <T> List<T> createOrderedPlaylist(List<T> songs)
    {
        final List<T> orderedPlaylist = new ArrayList<>(songs.size());

        for (int i = 0; i < mOrder.size(); i++)
        {
            // Throws if any order index is outside songs, so the order must be adjusted to the
            // songs' size first.
            orderedPlaylist.add(songs.get(mOrder.get(i)));
        }

        return orderedPlaylist;
    }
}
