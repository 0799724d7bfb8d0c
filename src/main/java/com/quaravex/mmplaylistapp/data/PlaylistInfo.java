/*
 * Groups a playlist name, a song list of any element type and a shuffle flag, with
 * Lombok-generated getters only.
 */
package com.quaravex.mmplaylistapp.data;

import java.util.List;

import lombok.Getter;

@Getter
public class PlaylistInfo<T>
{
    private String mName;
    private List<T> mSongs;
    private boolean mIsShuffled;

    public PlaylistInfo(String name, List<T> songs, boolean isShuffled)
    {
        mName = name;
        mSongs = songs;
        mIsShuffled = isShuffled;
    }
}
