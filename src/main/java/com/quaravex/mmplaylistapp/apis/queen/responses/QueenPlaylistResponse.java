/*
 * Wraps playlists with a load state. Instances come only from the static factories or the shared
 * constants, since the constructor and setters are private. newReady parses a JSON array or takes
 * an array and marks it READY, newError records the cause, and toJson writes only the array.
 */
package com.quaravex.mmplaylistapp.apis.queen.responses;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.apis.queen.data.QueenPlaylist;

import lombok.ToString;

@ToString
public class QueenPlaylistResponse extends ApiResponseObject {

    public static final QueenPlaylistResponse Empty = new QueenPlaylistResponse(STATE.EMPTY);
    public static final QueenPlaylistResponse Loading = new QueenPlaylistResponse(STATE.LOADING);
    /**
     * Error carries no cause; newError gives a fresh instance with one.
     */
    public static final QueenPlaylistResponse Error = new QueenPlaylistResponse(STATE.ERROR);

    /**
     * Empty by default, so Empty, Loading and Error report no playlists rather than null.
     */
    private QueenPlaylist[] content = new QueenPlaylist[0];
    private Throwable cause;

    public static QueenPlaylistResponse newReady(Gson g, String json) {
        return newReady(g.fromJson(json, QueenPlaylist[].class));
    }

    public static QueenPlaylistResponse newReady(QueenPlaylist[] content) {
        QueenPlaylistResponse ret = new QueenPlaylistResponse(STATE.READY);
        ret.setContent(content);
        return ret;
    }

    public static QueenPlaylistResponse newError(Throwable e) {
        QueenPlaylistResponse ret = new QueenPlaylistResponse(STATE.ERROR);
        ret.setCause(e);
        return ret;
    }

    private QueenPlaylistResponse(STATE state) {
        super(state);
    }

    public QueenPlaylist[] getContent() {
        return content;
    }

    private void setContent(QueenPlaylist[] content) {
        this.content = content;
    }

    public Throwable getCause() {
        return cause;
    }

    private void setCause(Throwable cause) {
        this.cause = cause;
    }

    /**
     * Writes the bare array, the same shape newReady(Gson, String) parses back.
     */
    public String toJson(Gson g) {
        return g.toJson(getContent());
    }
}
