/*
 * Stores PlaylistPlayerPlaylist objects in a three-column SQLite table via greenDAO's AbstractDao.
 * bindValues writes id, key and content into a statement, and readKey and readEntity read them
 * back from a cursor. updateKeyAfterInsert writes the row id SQLite assigned into the entity, and
 * getKey then reports it. The column order in createTable, the Property ordinals and the bind and
 * cursor indices all follow the same 0, 1, 2 sequence.
 */
package com.quaravex.mmplaylistapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table PLAYLIST_PLAYER_PLAYLIST.
*/
public class PlaylistPlayerPlaylistDao extends AbstractDao<PlaylistPlayerPlaylist, Long> {

    public static final String TABLENAME = "PLAYLIST_PLAYER_PLAYLIST";

    /**
     * Properties of entity PlaylistPlayerPlaylist.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Playlist_key is ordinal 1, so it reads from cursor column offset+1 and binds at index 2.
         */
        public final static Property Playlist_key = new Property(1, String.class, "playlist_key", false, "PLAYLIST_KEY");
        public final static Property Playlist_content = new Property(2, String.class, "playlist_content", false, "PLAYLIST_CONTENT");
    };


    public PlaylistPlayerPlaylistDao(DaoConfig config) {
        super(config);
    }
    
    public PlaylistPlayerPlaylistDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // An empty constraint gives a plain CREATE TABLE, which throws if the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PLAYLIST_PLAYER_PLAYLIST' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PLAYLIST_KEY' TEXT NOT NULL ," + // 1: playlist_key
                "'PLAYLIST_CONTENT' TEXT NOT NULL );"); // 2: playlist_content
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLAYLIST_PLAYER_PLAYLIST'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PlaylistPlayerPlaylist entity) {
        // Without this, a reused statement could keep a value bound for a previous entity; an id
        // that is not bound below stays NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null, _id is inserted as NULL and SQLite assigns the next integer row id.
            stmt.bindLong(1, id);
        }
 
        // Both text columns are NOT NULL and bindString rejects null, so key and content must be
        // set before insert or update.
        stmt.bindString(2, entity.getPlaylist_key());
 
        stmt.bindString(3, entity.getPlaylist_content());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PlaylistPlayerPlaylist readEntity(Cursor cursor, int offset) {
        // Neither text column is checked for NULL here because the schema forbids NULL in them.
        PlaylistPlayerPlaylist entity = new PlaylistPlayerPlaylist( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // playlist_key
            cursor.getString(offset + 2) // playlist_content
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PlaylistPlayerPlaylist entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPlaylist_key(cursor.getString(offset + 1));
        entity.setPlaylist_content(cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PlaylistPlayerPlaylist entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PlaylistPlayerPlaylist entity) {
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
