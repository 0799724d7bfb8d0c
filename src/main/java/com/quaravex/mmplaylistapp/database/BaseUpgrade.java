package com.quaravex.mmplaylistapp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base class for database upgrades implemented in code.
 * Subclasses are looked up by name and their execute method is invoked through reflection.
 */
abstract public class BaseUpgrade {

    /**
     * Runs inside the transaction opened by DatabaseHelper.upgrade; a thrown exception aborts that
     * step.
     */
    public abstract void execute(SQLiteDatabase db, Context context);
}
