/*
 * Wraps an array of songs parsed from a JSON array. The Gson constructor parses and marks the
 * result READY, while toJson writes back only the array, not the state.
 */
package com.quaravex.mmplaylistapp.apis.queen.responses;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenSong;

import lombok.ToString;

@ToString
public class QueenMyPlaylistResponse extends ApiResponseObject {

    /**
     * Shared singletons, so setContent on them changes what every holder sees.
     */
    public static final QueenMyPlaylistResponse Empty = new QueenMyPlaylistResponse(STATE.EMPTY);
    public static final QueenMyPlaylistResponse Error = new QueenMyPlaylistResponse(STATE.ERROR);
    public QueenSong[] content = new QueenSong[0];

    public QueenMyPlaylistResponse(STATE state) {
        super(state);
    }

    /**
     * Malformed JSON throws from fromJson before setState runs.
     */
    public QueenMyPlaylistResponse(Gson g, String json) {
        setContent(g.fromJson(json, QueenSong[].class));
        setState(STATE.READY);
    }

    public QueenSong[] getContent() {
        return content;
    }

    public void setContent(QueenSong[] content) {
        this.content = content;
    }

    public String toJson(Gson g) {
        return g.toJson(getContent());
    }

    public static QueenMyPlaylistResponse fromJson(Gson g, String json) {
        return new QueenMyPlaylistResponse(g, json);
    }
}
