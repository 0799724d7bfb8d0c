package com.quaravex.mmplaylistapp;

/**
 * Entity mapped to table QUEEN_PLAYLIST_DAO_ENTRY.
 * The cached Queen playlists JSON; the id holds the last-modified time in millis.
 */
public class QueenPlaylistDaoEntry {

    /**
     * Any long is stored here as is, since _id aliases the row id; only null lets SQLite choose a
     * value.
     */
    private Long id;
    private String response_string;

    public QueenPlaylistDaoEntry() {
    }

    public QueenPlaylistDaoEntry(Long id, String response_string) {
        this.id = id;
        this.response_string = response_string;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResponse_string() {
        return response_string;
    }

    public void setResponse_string(String response_string) {
        this.response_string = response_string;
    }

}
