/*
 * Describes an article download as string fields that getParams turns into a map and toJson turns
 * into JSON of the whole object. The one-argument constructor keeps preview "true". The
 * two-argument constructor forces preview "false" and, when encryption is requested, swaps the
 * encryption list to rc4.
 */
package com.quaravex.mmplaylistapp.apis.queen.requests;

import com.google.gson.Gson;
import com.quaravex.mmplaylistapp.managers.SettingsManager;

import java.util.HashMap;

public class QueenArticleDownloadRequest {

    public String articleId = "0";
    public String preview = "true";
    public String[] supportedEncryptions = { "none" };

    /**
     * Transient, so Gson leaves this flag out of toJson output.
     */
    private transient boolean mRequestEncrypted = false;

    public QueenArticleDownloadRequest(long id) {
        articleId = String.valueOf(id);
        this.preview = "true";
    }

    public QueenArticleDownloadRequest(long id, boolean requestEncryptedDownload) {
        articleId = String.valueOf(id);
        this.preview = "false";
        mRequestEncrypted = requestEncryptedDownload;

        if (requestEncryptedDownload) {
            supportedEncryptions = new String[] { "rc4" };
        }
    }

    public HashMap<String, Object> getParams(SettingsManager settings) {
        HashMap<String, Object> ret = new HashMap<>();
        ret.put("articleId", articleId);
        ret.put("preview", preview);
        // Serialized to a JSON string first, so the default list is sent as the text ["none"] in
        // one value.
        ret.put("supportedEncryptions", settings.getGson().toJson(supportedEncryptions));
        return ret;
    }

    public String toJson(Gson g) {
        return g.toJson(this);
    }
}
