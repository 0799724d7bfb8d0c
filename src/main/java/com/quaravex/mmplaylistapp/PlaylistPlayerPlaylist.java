package com.quaravex.mmplaylistapp;

/**
 * Entity mapped to table PLAYLIST_PLAYER_PLAYLIST.
 * The playlist last handed to the player: its key and its songs as JSON.
 */
public class PlaylistPlayerPlaylist {

    /**
     * Null until inserted, after which the DAO fills in the row id SQLite assigned.
     */
    private Long id;
    /**
     * This and playlist_content must be non-null when saved, since both columns are NOT NULL.
     */
    private String playlist_key;
    private String playlist_content;

    public PlaylistPlayerPlaylist() {
    }

    public PlaylistPlayerPlaylist(Long id, String playlist_key, String playlist_content) {
        this.id = id;
        this.playlist_key = playlist_key;
        this.playlist_content = playlist_content;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPlaylist_key() {
        return playlist_key;
    }

    public void setPlaylist_key(String playlist_key) {
        this.playlist_key = playlist_key;
    }

    public String getPlaylist_content() {
        return playlist_content;
    }

    public void setPlaylist_content(String playlist_content) {
        this.playlist_content = playlist_content;
    }

}
