/*
 * Persists QueenMyPlaylistEntryFile objects in a six-column SQLite table whose primary key is the
 * article id, through greenDAO's AbstractDao hooks. bindValues writes fields into statements, and
 * readKey and readEntity rebuild objects from cursor rows. updateKeyAfterInsert stores the row id
 * back as the article id so getKey returns it. Most columns here may be NULL, so each nullable
 * field is bound only when set and is checked with isNull when read.
 */
package com.quaravex.mmplaylistapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table QUEEN_MY_PLAYLIST_ENTRY_FILE.
*/
public class QueenMyPlaylistEntryFileDao extends AbstractDao<QueenMyPlaylistEntryFile, Long> {

    public static final String TABLENAME = "QUEEN_MY_PLAYLIST_ENTRY_FILE";

    /**
     * Properties of entity QueenMyPlaylistEntryFile.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The article id itself is the key column, so there is no separate _id; ordinal n still
         * matches cursor column offset+n and bind index n+1.
         */
        public final static Property MArticleId = new Property(0, Long.class, "mArticleId", true, "M_ARTICLE_ID");
        public final static Property MTicket = new Property(1, String.class, "mTicket", false, "M_TICKET");
        public final static Property MUrl = new Property(2, String.class, "mUrl", false, "M_URL");
        public final static Property MFileName = new Property(3, String.class, "mFileName", false, "M_FILE_NAME");
        /**
         * The only primitive field, so it has no null state and maps to the only column declared
         * NOT NULL.
         */
        public final static Property MFileStatus = new Property(4, int.class, "mFileStatus", false, "M_FILE_STATUS");
        public final static Property MKeyDH = new Property(5, String.class, "mKeyDH", false, "M_KEY_DH");
    };


    public QueenMyPlaylistEntryFileDao(DaoConfig config) {
        super(config);
    }
    
    public QueenMyPlaylistEntryFileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // M_ARTICLE_ID as INTEGER PRIMARY KEY aliases the row id, so a given article id becomes
        // the row id directly.
        db.execSQL("CREATE TABLE " + constraint + "'QUEEN_MY_PLAYLIST_ENTRY_FILE' (" + //
                "'M_ARTICLE_ID' INTEGER PRIMARY KEY ," + // 0: mArticleId
                "'M_TICKET' TEXT ," + // 1: mTicket
                "'M_URL' TEXT ," + // 2: mUrl
                "'M_FILE_NAME' TEXT ," + // 3: mFileName
                "'M_FILE_STATUS' INTEGER NOT NULL ," + // 4: mFileStatus
                "'M_KEY_DH' TEXT );"); // 5: mKeyDH
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'QUEEN_MY_PLAYLIST_ENTRY_FILE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, QueenMyPlaylistEntryFile entity) {
        // Needed because nullable fields are skipped below; clearing makes each skipped parameter
        // NULL instead of a value left from the previous entity.
        stmt.clearBindings();
 
        Long mArticleId = entity.getMArticleId();
        // A queued file built with only an article id and a status binds here and at index 5,
        // leaving ticket, URL, file name and key NULL.
        if (mArticleId != null) {
            stmt.bindLong(1, mArticleId);
        }
 
        String mTicket = entity.getMTicket();
        if (mTicket != null) {
            stmt.bindString(2, mTicket);
        }
 
        String mUrl = entity.getMUrl();
        if (mUrl != null) {
            stmt.bindString(3, mUrl);
        }
 
        String mFileName = entity.getMFileName();
        if (mFileName != null) {
            stmt.bindString(4, mFileName);
        }
        // Bound unconditionally: an int cannot be null, and a status never set is written as 0.
        stmt.bindLong(5, entity.getMFileStatus());
 
        String mKeyDH = entity.getMKeyDH();
        if (mKeyDH != null) {
            stmt.bindString(6, mKeyDH);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public QueenMyPlaylistEntryFile readEntity(Cursor cursor, int offset) {
        // Each nullable column goes through isNull so a NULL cell becomes null in the entity;
        // status uses getInt because its column is NOT NULL.
        QueenMyPlaylistEntryFile entity = new QueenMyPlaylistEntryFile( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // mArticleId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // mTicket
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // mUrl
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // mFileName
            cursor.getInt(offset + 4), // mFileStatus
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5) // mKeyDH
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, QueenMyPlaylistEntryFile entity, int offset) {
        entity.setMArticleId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setMTicket(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMUrl(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMFileName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setMFileStatus(cursor.getInt(offset + 4));
        entity.setMKeyDH(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(QueenMyPlaylistEntryFile entity, long rowId) {
        // For an insert with article id 42, rowId is 42 and the field keeps that value; with a
        // null article id, the row id SQLite chose becomes the article id.
        entity.setMArticleId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(QueenMyPlaylistEntryFile entity) {
        if(entity != null) {
            return entity.getMArticleId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
