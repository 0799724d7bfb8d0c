/*
 * Reads and writes QueenMyPlaylistDaoEntry objects in a two-column SQLite table using greenDAO's
 * AbstractDao hooks. bindValues fills statements, readKey and readEntity handle cursor rows, and
 * updateKeyAfterInsert copies the row id back into the entity after an insert. The column order in
 * createTable and the Property ordinals must stay in step with the indices used below.
 */
package com.quaravex.mmplaylistapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table QUEEN_MY_PLAYLIST_DAO_ENTRY.
*/
public class QueenMyPlaylistDaoEntryDao extends AbstractDao<QueenMyPlaylistDaoEntry, Long> {

    public static final String TABLENAME = "QUEEN_MY_PLAYLIST_DAO_ENTRY";

    /**
     * Properties of entity QueenMyPlaylistDaoEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Ordinal 1 maps to cursor column offset+1 and statement index 2.
         */
        public final static Property Response_string = new Property(1, String.class, "response_string", false, "RESPONSE_STRING");
    };


    public QueenMyPlaylistDaoEntryDao(DaoConfig config) {
        super(config);
    }
    
    public QueenMyPlaylistDaoEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // Only the true case adds IF NOT EXISTS, which lets creation be repeated without error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'QUEEN_MY_PLAYLIST_DAO_ENTRY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'RESPONSE_STRING' TEXT NOT NULL );"); // 1: response_string
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'QUEEN_MY_PLAYLIST_DAO_ENTRY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, QueenMyPlaylistDaoEntry entity) {
        // Clearing first means any parameter not bound below is NULL rather than a leftover from a
        // previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Skipping the bind for a null id leaves _id NULL, so SQLite generates a key on
            // insert.
            stmt.bindLong(1, id);
        }
 
        // The column is NOT NULL and bindString rejects null, so response_string is required
        // before insert or update.
        stmt.bindString(2, entity.getResponse_string());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public QueenMyPlaylistDaoEntry readEntity(Cursor cursor, int offset) {
        // The response column is read without a NULL check because the schema forbids NULL there.
        QueenMyPlaylistDaoEntry entity = new QueenMyPlaylistDaoEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1) // response_string
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, QueenMyPlaylistDaoEntry entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setResponse_string(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(QueenMyPlaylistDaoEntry entity, long rowId) {
        // Sets the key from the row id so later updates and deletes by key find the same row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(QueenMyPlaylistDaoEntry entity) {
        if(entity != null) {
            return entity.getId();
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
