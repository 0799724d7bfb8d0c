/*
 * Pairs a playlist entry with a settable saved-in-my-tracks flag; Lombok generates constructor,
 * getters and toString.
 */
package com.quaravex.mmplaylistapp.data;

import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylistEntry;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@ToString
public class SongForPlaylist {

    @Getter
    public QueenPlaylistEntry mPlaylistEntry;

    @Getter
    @Setter
    private boolean mIsSongSavedInMyTracks;

}
