/*
 * Maps UserInfoResponseEntry to the USER_INFO_RESPONSE_ENTRY SQLite table through greenDAO's
 * AbstractDao, with the uuid string as primary key. createTable and dropTable manage the schema.
 * bindValues writes statement parameters 1 and 2, and readKey and readEntity read cursor columns
 * offset+0 and offset+1, both in the uuid, userprofile order of the Properties ordinals. Because
 * the key is the uuid rather than the SQLite row id, the insert path keeps the entity's own uuid.
 */
package com.quaravex.mmplaylistapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "USER_INFO_RESPONSE_ENTRY".
*/
public class UserInfoResponseEntryDao extends AbstractDao<UserInfoResponseEntry, String> {

    public static final String TABLENAME = "USER_INFO_RESPONSE_ENTRY";

    /**
     * Properties of entity UserInfoResponseEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the true flag mark the primary key. Ordinals must match the cursor offsets
         * used in readEntity.
         */
        public final static Property Uuid = new Property(0, String.class, "uuid", true, "UUID");
        public final static Property Userprofile = new Property(1, String.class, "userprofile", false, "USERPROFILE");
    }

    public UserInfoResponseEntryDao(DaoConfig config) {
        super(config);
    }
    
    public UserInfoResponseEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // For example, ifNotExists true gives "CREATE TABLE IF NOT EXISTS
        // 'USER_INFO_RESPONSE_ENTRY' (...)".
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'USER_INFO_RESPONSE_ENTRY' (" + //
                "'UUID' TEXT PRIMARY KEY NOT NULL ," + // 0: uuid
                "'USERPROFILE' TEXT NOT NULL );"); // 1: userprofile
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER_INFO_RESPONSE_ENTRY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, UserInfoResponseEntry entity) {
        stmt.clearBindings();
 
        String uuid = entity.getUuid();
        // Android's bindString rejects null, so both uuid and userprofile must be set before
        // insert or update, matching the NOT NULL columns.
        stmt.bindString(1, uuid);
 
        String userprofile = entity.getUserprofile();
        stmt.bindString(2, userprofile);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor, 0 for a plain row of
        // this table.
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public UserInfoResponseEntry readEntity(Cursor cursor, int offset) {
        UserInfoResponseEntry entity = new UserInfoResponseEntry( //
            cursor.getString(offset + 0), // uuid
            cursor.getString(offset + 1) // userprofile
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, UserInfoResponseEntry entity, int offset) {
        entity.setUuid(cursor.getString(offset + 0));
        entity.setUserprofile(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(UserInfoResponseEntry entity, long rowId) {
        // rowId is ignored because the key is the entity's uuid.
        return entity.getUuid();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(UserInfoResponseEntry entity) {
        if(entity != null) {
            return entity.getUuid();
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
