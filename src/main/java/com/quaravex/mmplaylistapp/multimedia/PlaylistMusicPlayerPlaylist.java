/*
 * Holds a playlist's key, display name, song list and shuffle flag, all set once in the
 * constructor and read through getters. Equality and hashing cover all four fields, so two
 * instances with the same values match in hash-based collections.
 */
package com.quaravex.mmplaylistapp.multimedia;

import java.util.List;

public class PlaylistMusicPlayerPlaylist {

    private String mKey;
    private String mName;
    /**
     * The element type is unchecked, and the field keeps the reference passed in, so changes the
     * caller makes to that list show through getSongs.
     */
    private List<?> mSongs;
    private boolean mIsShuffled;

    public String getKey() {
        return mKey;
    }

    public String getName() {
        return mName;
    }

    public List<?> getSongs() {
        return mSongs;
    }

    public boolean isShuffled() {
        return mIsShuffled;
    }

    public PlaylistMusicPlayerPlaylist(String key, String name, List<?> songs, boolean isShuffled) {
        mKey = key;
        mName = name;
        mSongs = songs;
        mIsShuffled = isShuffled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaylistMusicPlayerPlaylist)) return false;

        PlaylistMusicPlayerPlaylist that = (PlaylistMusicPlayerPlaylist) o;

        return (mKey != null ? mKey.equals(that.mKey) : that.mKey == null) &&
                (mName != null ? mName.equals(that.mName) : that.mName == null) &&
                (mSongs != null ? mSongs.equals(that.mSongs) : that.mSongs == null) &&
                mIsShuffled == that.mIsShuffled;
    }

    @Override
    public int hashCode() {
        int result = mKey == null ? 0 : mKey.hashCode();
        // Folds the fields in the order key, name, songs, shuffled; with all three references null
        // and shuffled true, result goes 0, then 16337, then 506447, then 15699858.
        result = 31 * (527 + result) + (mName == null ? 0 : mName.hashCode());
        result = 31 * result + (mSongs == null ? 0 : mSongs.hashCode());
        result = 31 * result + (mIsShuffled ? 1 : 0);
        return result;
    }

}
