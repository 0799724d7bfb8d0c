package com.quaravex.mmplaylistapp;

/**
 * Entity mapped to table QUEEN_MY_PLAYLIST_ENTRY_FILE.
 * A downloaded (or downloading) My Playlist song file, keyed by its article id.
 */
public class QueenMyPlaylistEntryFile {

    /**
     * Doubles as the primary key: if null at insert, SQLite picks a row id and the DAO writes it
     * back here as the article id.
     */
    private Long mArticleId;
    private String mTicket;
    private String mUrl;
    private String mFileName;
    /**
     * The column is NOT NULL; an entity from the no-argument constructor stores status 0.
     */
    private int mFileStatus;
    private String mKeyDH;

    public QueenMyPlaylistEntryFile() {
    }

    public QueenMyPlaylistEntryFile(Long mArticleId, String mTicket, String mUrl, String mFileName, int mFileStatus, String mKeyDH) {
        this.mArticleId = mArticleId;
        this.mTicket = mTicket;
        this.mUrl = mUrl;
        this.mFileName = mFileName;
        this.mFileStatus = mFileStatus;
        this.mKeyDH = mKeyDH;
    }

    // KEEP METHODS - put your custom methods here
    /** A queued file: only the article id and the file status are known. */
    public QueenMyPlaylistEntryFile(Long mArticleId, int mFileStatus) {
        // Ticket, URL, file name and key stay null here and are stored as SQL NULL.
        this.mArticleId = mArticleId;
        this.mFileStatus = mFileStatus;
    }
    // KEEP METHODS END

    public Long getMArticleId() {
        return mArticleId;
    }

    public void setMArticleId(Long mArticleId) {
        this.mArticleId = mArticleId;
    }

    public String getMTicket() {
        return mTicket;
    }

    public void setMTicket(String mTicket) {
        this.mTicket = mTicket;
    }

    public String getMUrl() {
        return mUrl;
    }

    public void setMUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getMFileName() {
        return mFileName;
    }

    public void setMFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public int getMFileStatus() {
        return mFileStatus;
    }

    public void setMFileStatus(int mFileStatus) {
        this.mFileStatus = mFileStatus;
    }

    public String getMKeyDH() {
        return mKeyDH;
    }

    public void setMKeyDH(String mKeyDH) {
        this.mKeyDH = mKeyDH;
    }

}
