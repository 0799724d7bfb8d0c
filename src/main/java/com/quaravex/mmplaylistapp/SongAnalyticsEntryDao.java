/*
 * Maps SongAnalyticsEntry to the SONG_ANALYTICS_ENTRY SQLite table on top of greenDAO's
 * AbstractDao. createTable and dropTable manage the schema. bindValues turns an entity into
 * statement parameters, and the two readEntity methods turn a cursor row back into an entity. The
 * column order 0 to 9 is shared by Properties, the CREATE statement, the bind indexes (order plus
 * one) and the cursor offsets, so all four must change together. On insert, a null id lets SQLite
 * pick the row id, and updateKeyAfterInsert copies it back into the entity.
 */
package com.quaravex.mmplaylistapp;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table SONG_ANALYTICS_ENTRY.
*/
public class SongAnalyticsEntryDao extends AbstractDao<SongAnalyticsEntry, Long> {

    public static final String TABLENAME = "SONG_ANALYTICS_ENTRY";

    /**
     * Properties of entity SongAnalyticsEntry.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column's position and doubles as its cursor offset;
         * for example, MaxUsageDuration is 1, so it is read at offset + 1 and bound at index 2.
         */
        public final static Property UsageDuration = new Property(0, int.class, "usageDuration", false, "USAGE_DURATION");
        public final static Property MaxUsageDuration = new Property(1, int.class, "maxUsageDuration", false, "MAX_USAGE_DURATION");
        public final static Property Ticket = new Property(2, String.class, "ticket", false, "TICKET");
        public final static Property Date = new Property(3, java.util.Date.class, "date", false, "DATE");
        public final static Property Type = new Property(4, String.class, "type", false, "TYPE");
        public final static Property Source = new Property(5, String.class, "source", false, "SOURCE");
        public final static Property Realm = new Property(6, String.class, "realm", false, "REALM");
        public final static Property Trigger = new Property(7, String.class, "trigger", false, "TRIGGER");
        public final static Property Offline = new Property(8, boolean.class, "offline", false, "OFFLINE");
        /**
         * The only primary-key property (the flag is true). It maps to the "_id" column rather
         * than to a name derived from the field.
         */
        public final static Property Id = new Property(9, Long.class, "id", true, "_id");
    };


    public SongAnalyticsEntryDao(DaoConfig config) {
        super(config);
    }
    
    public SongAnalyticsEntryDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement begins "CREATE TABLE IF NOT EXISTS
        // 'SONG_ANALYTICS_ENTRY' (", so a second call does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Date and offline become INTEGER columns that hold milliseconds and 1/0. '_id' INTEGER
        // PRIMARY KEY is SQLite's row-id alias, which is why an insert with no id gets one
        // assigned.
        db.execSQL("CREATE TABLE " + constraint + "'SONG_ANALYTICS_ENTRY' (" + //
                "'USAGE_DURATION' INTEGER NOT NULL ," + // 0: usageDuration
                "'MAX_USAGE_DURATION' INTEGER NOT NULL ," + // 1: maxUsageDuration
                "'TICKET' TEXT ," + // 2: ticket
                "'DATE' INTEGER NOT NULL ," + // 3: date
                "'TYPE' TEXT ," + // 4: type
                "'SOURCE' TEXT ," + // 5: source
                "'REALM' TEXT ," + // 6: realm
                "'TRIGGER' TEXT ," + // 7: trigger
                "'OFFLINE' INTEGER NOT NULL ," + // 8: offline
                "'_id' INTEGER PRIMARY KEY );"); // 9: id
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Dropping the table removes every stored entry along with the schema.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SONG_ANALYTICS_ENTRY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SongAnalyticsEntry entity) {
        // The statement is reused across entities. Clearing first makes any null string or id
        // below, which is never bound, go in as SQL NULL instead of keeping the previous entity's
        // value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getUsageDuration());
        stmt.bindLong(2, entity.getMaxUsageDuration());
 
        String ticket = entity.getTicket();
        if (ticket != null) {
            stmt.bindString(3, ticket);
        }
        // No null check here, unlike the string fields, because the column is NOT NULL. The
        // entity's date must be set before it is written.
        stmt.bindLong(4, entity.getDate().getTime());
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(5, type);
        }
 
        String source = entity.getSource();
        if (source != null) {
            stmt.bindString(6, source);
        }
 
        String realm = entity.getRealm();
        if (realm != null) {
            stmt.bindString(7, realm);
        }
 
        String trigger = entity.getTrigger();
        if (trigger != null) {
            stmt.bindString(8, trigger);
        }
        // The boolean is bound as 1 or 0, which readEntity turns back into a boolean by testing
        // for non-zero.
        stmt.bindLong(9, entity.getOffline() ? 1l: 0l);
 
        // An unbound id is NULL, so on insert SQLite assigns the next row id for the INTEGER
        // PRIMARY KEY.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(10, id);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the last column, so with offset 0 it is read from cursor column 9. A
        // NULL value gives a null key.
        return cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9);
    }    

    /** @inheritdoc */
    @Override
    public SongAnalyticsEntry readEntity(Cursor cursor, int offset) {
        // Builds a new entity from columns offset + 0 through offset + 9. The offset lets this
        // entity's columns start partway through a wider cursor row.
        SongAnalyticsEntry entity = new SongAnalyticsEntry( //
            cursor.getInt(offset + 0), // usageDuration
            cursor.getInt(offset + 1), // maxUsageDuration
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ticket
            new java.util.Date(cursor.getLong(offset + 3)), // date
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // source
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // realm
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // trigger
            cursor.getShort(offset + 8) != 0, // offline
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // id
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SongAnalyticsEntry entity, int offset) {
        // Refresh form: overwrites every field of an existing entity from the same column
        // positions as the constructor form.
        entity.setUsageDuration(cursor.getInt(offset + 0));
        entity.setMaxUsageDuration(cursor.getInt(offset + 1));
        entity.setTicket(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDate(new java.util.Date(cursor.getLong(offset + 3)));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSource(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRealm(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTrigger(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        // Any non-zero stored value reads as true, matching the 1/0 written by bindValues.
        entity.setOffline(cursor.getShort(offset + 8) != 0);
        entity.setId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SongAnalyticsEntry entity, long rowId) {
        // Stores the row id SQLite assigned in the entity, so a later update or delete of the same
        // object finds its row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SongAnalyticsEntry entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returns true because this DAO writes into existing entities, both the new id after
        // insert and every field in the refresh form of readEntity.
        return true;
    }
    
}
