/*
 * Holds an article id and a preview flag for a streaming request, exposed either as a parameter
 * map or as JSON of the object.
 */
package com.quaravex.mmplaylistapp.apis.queen.requests;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.managers.SettingsManager;

import java.util.HashMap;

public class QueenArticleStreamingRequest {

    public String articleId = "0";
    public boolean preview = true;


    public QueenArticleStreamingRequest(long id) {
        articleId = String.valueOf(id);
    }

    public QueenArticleStreamingRequest(long id, boolean preview) {
        articleId = String.valueOf(id);
        this.preview = preview;
    }

    public HashMap<String, Object> getParams(SettingsManager settings) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("articleId", articleId);
        // Put in as a Boolean, not the string "true"/"false" the download request sends.
        ret.put("preview", preview);
        return ret;
    }

    public String toJson(Gson g) {
        return g.toJson(this);
    }
}
