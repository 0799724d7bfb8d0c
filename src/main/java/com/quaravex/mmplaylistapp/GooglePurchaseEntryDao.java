/*
 * Maps GooglePurchaseEntry objects to a two-column SQLite table through the greenDAO AbstractDao
 * hooks. bindValues fills insert and update statements, and readKey and readEntity turn cursor
 * rows back into objects. After an insert, updateKeyAfterInsert copies the new row id into the
 * entity so that getKey returns it.
 */
package com.quaravex.mmplaylistapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table GOOGLE_PURCHASE_ENTRY.
*/
public class GooglePurchaseEntryDao extends AbstractDao<GooglePurchaseEntry, Long> {

    public static final String TABLENAME = "GOOGLE_PURCHASE_ENTRY";

    /**
     * Properties of entity GooglePurchaseEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n lines up with cursor column offset+n and bind index n+1, so the order here
         * must match createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Purchase_response = new Property(1, String.class, "purchase_response", false, "PURCHASE_RESPONSE");
    };


    public GooglePurchaseEntryDao(DaoConfig config) {
        super(config);
    }
    
    public GooglePurchaseEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With false the CREATE fails if the table already exists; with true it does nothing in
        // that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GOOGLE_PURCHASE_ENTRY' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'PURCHASE_RESPONSE' TEXT NOT NULL );"); // 1: purchase_response
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GOOGLE_PURCHASE_ENTRY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GooglePurchaseEntry entity) {
        // Clearing first keeps values from an earlier entity out when the statement is reused, and
        // leaves an unbound id as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A NULL _id in an INTEGER PRIMARY KEY column makes SQLite choose the next row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // The column is NOT NULL and bindString rejects null, so purchase_response must be set
        // before saving.
        stmt.bindString(2, entity.getPurchase_response());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GooglePurchaseEntry readEntity(Cursor cursor, int offset) {
        // At offset 0, id is column 0 and purchase_response is column 1; a NULL key stays null
        // rather than becoming 0.
        GooglePurchaseEntry entity = new GooglePurchaseEntry( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1) // purchase_response
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GooglePurchaseEntry entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPurchase_response(cursor.getString(offset + 1));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GooglePurchaseEntry entity, long rowId) {
        // Keeps the in-memory entity's id equal to the row SQLite wrote.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GooglePurchaseEntry entity) {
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
