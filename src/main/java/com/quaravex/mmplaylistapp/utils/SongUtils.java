/*
 * Lookup helpers over playlists and songs held in several wrapper types. Songs are matched by
 * QueenSong id, and getQueenSong unwraps a playlist entry, a My Tracks song or a bare QueenSong.
 * Most song lookups treat an id of 0 as no song and return null or -1 without scanning. Index
 * lookups return the first match, while findSongObjectById keeps the last match.
 */
package com.quaravex.mmplaylistapp.utils;

import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylistEntry;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;
import com.quaravex.mmplaylistapp.data.SongForMyTracks;
import com.quaravex.mmplaylistapp.data.SongForPlaylist;

import java.util.List;

public class SongUtils
{
    /**
     * Gives the first index whose playlist key equals key, or -1.
     */
    public static int indexOfPlaylistByKey(final QueenPlaylist[] playlists, final String key)
    {
        for (int i = 0; i < playlists.length; i++)
        {
            if (playlists[i].getPlaylistKey().equals(key))
                return i;
        }

        return -1;
    }

    /**
     * Gives the first playlist whose key equals key, or null.
     */
    public static QueenPlaylist findPlaylistByKey(final QueenPlaylist[] playlists, final String key)
    {
        for (QueenPlaylist playlist : playlists)
        {
            if (playlist.getPlaylistKey().equals(key))
                return playlist;
        }

        return null;
    }

    /**
     * Unlike the lookups below, an id of 0 is matched like any other id here.
     */
    public static QueenSong findQueenSongById(final List<QueenSong> songs, final long songId)
    {
        for (QueenSong song : songs)
        {
            if (song.getId() == songId)
                return song;
        }

        return null;
    }

    public static SongForMyTracks findSongForMyTracksById(final List<SongForMyTracks> songs, final long songId)
    {
        // An id of 0 returns null without scanning.
        if(songId!=0)
        {
            for (SongForMyTracks song : songs)
            {
                if (song.getSong().getId() == songId)
                    return song;
            }
        }
        return null;
    }

    public static int indexOfSongForMyTracksById(final List<SongForMyTracks> songs, final long songId)
    {
        // An id of 0 gives -1 without scanning.
        if(songId!=0)
        {
            for (int i=0 ; i<songs.size() ; i++)
            {
                if ((songs.get(i)).getSong().getId() == songId)
                    return i;
            }
        }

        return -1;
    }

    public static SongForPlaylist findSongForPlaylistById(final List<SongForPlaylist> songs, final long songId)
    {
        if(songId!=0)
        {
            for (SongForPlaylist song : songs)
            {
                // Matches through the entry's song id.
                if (song.getPlaylistEntry().getSong().getId() == songId)
                    return song;
            }
        }
        return null;
    }

    // Returns the last matching object in the list
    public static Object findSongObjectById(final List<?> songs, final long songId)
    {
        Object foundSongObject = null;

        // A null list or an id of 0 gives null. Elements of other types are skipped.
        if(songs != null && songId!=0)
        {
            for (Object songObject : songs)
            {
                // No break, so a later match overwrites an earlier one.
                if ((songObject instanceof SongForMyTracks) && ((SongForMyTracks)songObject).getSong().getId() == songId)
                    foundSongObject = songObject;
                else if ((songObject instanceof QueenPlaylistEntry) && ((QueenPlaylistEntry)songObject).getSong().getId() == songId)
                    foundSongObject = songObject;
                else if ((songObject instanceof QueenSong) && ((QueenSong) songObject).getId() == songId)
                    foundSongObject = songObject;
            }
        }

        return foundSongObject;
    }

    public static int indexOfSongObject(final List<?> songs, final Object songObject)
    {
        if ((songs.size()!=0) && (songObject != null))
        {
            // The object's class must equal the first element's class exactly, or the result is -1
            // without scanning.
            if (!songs.get(0).getClass().equals(songObject.getClass()))
                return -1;
            // Only the three wrapper types unwrap to a song. Any other type gives null here, and
            // the method returns -1.
            QueenSong songObjectSong = getQueenSong(songObject);
            if (songObjectSong != null)
            {
                // Create a Queen Song from the Object
                for (int i = 0; i < songs.size(); i++)
                {
                    QueenSong songFromList = getQueenSong(songs.get(i));
                    // And compare the two
                    if (songObjectSong.getId() == songFromList.getId())
                        return i;
                }
            }
        }

        return -1;
    }

    public static int indexOfQueenSong(final List<Object> songs, final QueenSong querySong)
    {
        // The first element decides how every element is cast, so the list must be non-empty and
        // hold one type. Any other type gives -1.
        if (songs.get(0) instanceof SongForMyTracks)
        {
            for(int i = 0; i < songs.size(); i++)
            {
                if (querySong.getId() == ((SongForMyTracks)(songs.get(i))).getSong().getId())
                    return i;
            }
        }
        else if (songs.get(0) instanceof QueenPlaylistEntry)
        {
            for(int i = 0; i < songs.size(); i++)
            {
                if (querySong.getId() == ((QueenPlaylistEntry)(songs.get(i))).getSong().getId())
                    return i;
            }
        }
        else if (songs.get(0) instanceof QueenSong)
        {
            for(int i = 0; i < songs.size(); i++)
            {
                if (querySong.getId() == ((QueenSong)(songs.get(i))).getId())
                    return i;
            }
        }

        return -1;
    }

    public static String getSongCover(Object songObj, String density)
    {
        String coverUrl = "";

        // Compared by reference with the Empty instance. Empty, or any object that does not unwrap
        // to a song, leaves the empty-string result.
        if (songObj != QueenSong.Empty)
        {
            QueenSong song = getQueenSong(songObj);
            if (song != null)
                coverUrl = song.getCoverForDensity(density);
        }

        return coverUrl;
    }

    /**
     * Checks types in a fixed order and returns null for anything else, including null.
     */
    public static QueenSong getQueenSong(Object songObj) {

        return 
            (songObj instanceof QueenPlaylistEntry) ?
                ((QueenPlaylistEntry)songObj).getSong() :
            (songObj instanceof SongForMyTracks) ?
                ((SongForMyTracks)songObj).getSong() :
            (songObj instanceof QueenSong) ?
                (QueenSong)songObj :
            null;
    }
}
