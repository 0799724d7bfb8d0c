package com.quaravex.mmplaylistapp.apis.queen.responses;

import com.google.gson.annotations.SerializedName;

import lombok.ToString;

/**
 * Answer of /article/download and /article/streaming: the article id, the URL to fetch or stream
 * it from, and the ticket that its usage reports are sent under.
 */
@ToString
public class QueenArticleDownloadResponse {

    /**
     * JSON keys map to the m-prefixed fields. id is a primitive, so a missing "id" reads as 0.
     */
    @SerializedName("id")
    private long mId;

    @SerializedName("url")
    private String mUrl;

    @SerializedName("ticket")
    private String mTicket;

    public long getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTicket() {
        return mTicket;
    }
}
