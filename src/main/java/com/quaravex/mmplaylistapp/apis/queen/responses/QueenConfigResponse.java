/*
 * Holds app configuration decoded by Gson: keys, page definitions with per-language titles and
 * content, text resources, language codes and the lifecycle API address. Shared Empty and Loading
 * constants and newError stand for load states instead of parsed data. selectLifecycleApi picks an
 * operator-specific lifecycle address for the active SIM, or falls back to the default one.
 */
package com.quaravex.mmplaylistapp.apis.queen.responses;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.quaravex.mmplaylistapp.apis.ApiResponseObject;
import com.quaravex.mmplaylistapp.data.SimInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import lombok.ToString;

@ToString
public class QueenConfigResponse  extends ApiResponseObject {

    /**
     * Shared state markers; newError builds a fresh instance instead, so each error keeps its own
     * cause.
     */
    public static final QueenConfigResponse Empty = new QueenConfigResponse(STATE.EMPTY);
    public static final QueenConfigResponse Loading = new QueenConfigResponse(STATE.LOADING);

    public QueenConfigResponse(STATE state) {
        super(state);
    }

    public static QueenConfigResponse newError(Throwable e) {
        QueenConfigResponse res = new QueenConfigResponse(STATE.ERROR);
        res.setCause(e);
        return res;
    }

    /**
     * Each serialized name is the JSON key Gson reads into the field below it, so renaming a field
     * leaves the wire format unchanged.
     */
    @SerializedName("partner_key")
    private String mPartnerKey = "";

    @SerializedName("client_template_key")
    private String mClientTemplateKey = "";

    @SerializedName("configKey")
    private String mConfigKey = "";

    @SerializedName("pages")
    private Page[] mPages = new Page[0];

    @SerializedName("textResources")
    private Map<String, TextResource> mTextResources = new HashMap<>();

    @SerializedName("artworkAspectRatio")
    private String mArtworkAspectRatio = "";

    @SerializedName("displayPlaylistTitles")
    private boolean mDisplayPlaylistTitles = false;

    @SerializedName("lifecycleAPI")
    private String mLifecycleApi = "";

    @SerializedName("language_codes")
    private String[] mLanguageCodes = new String[0];

    @SerializedName("default_language_code")
    private String mDefaultLanguageCode = "";

    /**
     * No initializer, unlike the fields above, so this stays null when no list is given;
     * selectLifecycleApi guards for that.
     */
    @SerializedName("lifecycleAPI_operator")
    private ArrayList<LifecycleApiOperator> mLifecycleApiOperator;

    /**
     * Not tied to a JSON key; filled through setCause, as newError does.
     */
    private Throwable mCause;

    public String getPartnerKey() {
        return mPartnerKey;
    }

    public String getClientTemplateKey() {
        return mClientTemplateKey;
    }

    public String getConfigKey() {
        return mConfigKey;
    }

    public Page[] getPages() {
        return mPages;
    }

    public Map<String, TextResource> getTextResources() {
        return mTextResources;
    }

    public String getArtworkAspectRatio() {
        return mArtworkAspectRatio;
    }

    public boolean isDisplayPlaylistTitles() {
        return mDisplayPlaylistTitles;
    }

    public String getLifecycleApi() {
        return mLifecycleApi;
    }

    public String[] getLanguageCodes() {
        return mLanguageCodes;
    }

    public String getDefaultLanguageCode() {
        return mDefaultLanguageCode;
    }

    public ArrayList<LifecycleApiOperator> getLifecycleApiOperator() {
        return mLifecycleApiOperator;
    }

    public Throwable getCause() {
        return mCause;
    }

    public void setCause(Throwable cause) {
        mCause = cause;
    }

    /**
     * Walks the operator list in order and returns the url of the first entry whose mcc followed
     * by mnc equals activeSim.toSimOperator(), e.g. mcc "310" and mnc "260" compare as "310260". A
     * null SIM, a null list or no match all return the default lifecycle address.
     */
    public String selectLifecycleApi(SimInfo activeSim) {
        if (activeSim == null || mLifecycleApiOperator == null)
            return mLifecycleApi;
        for (LifecycleApiOperator op : mLifecycleApiOperator) {
            if (activeSim.toSimOperator().equals(op.toSimOperator())) {
                return op.getUrl();
            }
        }
        return mLifecycleApi;
    }

    public String toJson(Gson g) {
        return g.toJson(this);
    }

    /**
     * A plain string-to-string map given its own type so Gson can build the values of
     * mTextResources.
     */
    @ToString
    public static class TextResource extends HashMap<String, String> {

    }

    @ToString
    public static class Page {
        @SerializedName("key")
        private String mKey;

        @SerializedName("pageType")
        private String mPageType;

        @SerializedName("titles")
        private HashMap<String, String> mTitles = new HashMap<>();

        @SerializedName("content")
        private HashMap<String, String> mContent = new HashMap<>();

        public String getKey() {
            return mKey;
        }

        public String getPageType() {
            return mPageType;
        }

        public HashMap<String, String> getTitles() {
            return mTitles;
        }

        public HashMap<String, String> getContent() {
            return mContent;
        }

        /**
         * Judged from titles only; a page with content but no titles reports false.
         */
        public boolean isAnyLanguageAvailable() {
            return !mTitles.isEmpty();
        }

        /**
         * Returns whichever key HashMap iteration yields first, an order it does not define, or
         * null when there are no titles.
         */
        public String getAnyAvailableLanguage() {
            for (String lang: mTitles.keySet()) {
                return lang;
            }
            return null;
        }

        /**
         * Exact, case-sensitive key match, so "en" does not match "en_US"; a null argument throws
         * on equals.
         */
        public boolean supportsLocale(String localeString) {
            for (String s: mTitles.keySet()) {
                if (localeString.equals(s)) {
                    return true;
                }
            }

            return false;
        }

        public String getTitle(String langCode) {
            return mTitles.get(langCode);
        }

        /**
         * Gives an empty string only when the map itself is null; a missing language key gives
         * null.
         */
        public String getContent(String langCode) {
            return mContent != null ? mContent.get(langCode) : "";
        }
    }

    @ToString
    public static class LifecycleApiOperator {
        @SerializedName("mcc")
        private String mMcc;

        @SerializedName("mnc")
        private String mMnc;

        @SerializedName("url")
        private String mUrl;

        public String getMcc() {
            return mMcc;
        }

        public String getMnc() {
            return mMnc;
        }

        public String getUrl() {
            return mUrl;
        }

        /**
         * Plain concatenation with no separator, the form compared in selectLifecycleApi.
         */
        public String toSimOperator() {
            return mMcc + mMnc;
        }
    }
}
