/*
 * Opens the app's SQLite database under a fixed name and brings its schema up one version at a
 * time. onUpgrade walks each step from the old version to the new, and each step takes its entry
 * from a table indexed by target version. It then runs either a bundled SQL asset script or a
 * reflectively loaded upgrade class inside a transaction that is marked successful only when the
 * step completes. Any failure stops the chain with a DatabaseUpgradeException.
 */
package com.quaravex.mmplaylistapp.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.DaoMaster;
import com.quaravex.mmplaylistapp.utils.IoUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import lombok.Getter;

public class DatabaseHelper extends DaoMaster.OpenHelper {

    /**
     * %1$03d zero-pads the target version to three digits, so version 2 maps to
     * database/tops/v002_migrate.sql in the assets.
     */
    private static final String DATABASE_MIGRATE_SCRIPT_FILE_PATH_TEMPLATE = "database/tops/v%1$03d_migrate.sql";
    /**
     * First argument is this class's package, second the padded version: version 3 yields the
     * package name plus .V003Upgrade, so upgrade classes must live in this helper's package.
     */
    private static final String DATABASE_MIGRATE_CODE_CLASS_NAME_FORMAT = "%1$s.V%2$03dUpgrade";
    private static final String DATABASE_MIGRATE_CODE_EXECUTE_METHOD_NAME = "execute";


    private static final String DATABASE_NAME = "mmplaylist-db";
    private static final int DATABASE_VERSION_V002_ADD_GOOGLE_PURCHASE = 2;
    private static final int DATABASE_VERSION_V003_REMOVE_LAST_LOGIN_SHARED_PREFERENCE = 3;
    private static final int DATABASE_VERSION_V004_REMOVE_SCENARIO_SHARED_PREFERENCE = 4;

    private IAndroidLogger mLogger;
    private Context mAppContext;

    /**
     * The context is kept to read asset scripts and is handed to code upgrades.
     */
    public DatabaseHelper(Context context, IAndroidLogger logger) {
        super(context, DATABASE_NAME, null);
        mAppContext = context;
        mLogger = logger;
    }

    // indexed by the version being upgraded to
    private static final DatabaseUpgradeInfo[] sUpgrades = {
        null,
        null, // to version 1
        new DatabaseUpgradeInfo(DATABASE_VERSION_V002_ADD_GOOGLE_PURCHASE, DatabaseUpgradeSource.SQL_SCRIPT), // to version 2: implemented as SQL script v002_migrate.sql
        new DatabaseUpgradeInfo(DATABASE_VERSION_V003_REMOVE_LAST_LOGIN_SHARED_PREFERENCE, DatabaseUpgradeSource.CODE),
        new DatabaseUpgradeInfo(DATABASE_VERSION_V004_REMOVE_SCENARIO_SHARED_PREFERENCE, DatabaseUpgradeSource.CODE)
    };

    /**
     * Example: from 2 to 4 this calls upgrade(2, 3) then upgrade(3, 4), so steps run in version
     * order and none is skipped; when oldVersion is not below newVersion nothing runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // upgrades one version step at a time
        if (oldVersion < newVersion) {
            for (int upgradeToVersion = oldVersion; upgradeToVersion < newVersion; upgradeToVersion++) {
                upgrade(db, upgradeToVersion, upgradeToVersion + 1);
            }
        }
    }

    /**
     * Runs one step and marks the transaction successful only after the step returns, so any
     * exception before that leaves endTransaction to discard the step's changes. SQLiteException
     * is rewrapped with both versions in the message; DatabaseUpgradeException from the helpers
     * passes through unchanged.
     */
    private void upgrade(SQLiteDatabase db, int fromVersion, int toVersion) {

        mLogger.debug("LOCAL_DATABASE_TAG", String.format("Upgrading database from version %1$d to version %2$d...", fromVersion, toVersion));

        DatabaseUpgradeInfo upgrade = sUpgrades[toVersion];
        db.beginTransaction();
        try {
            switch (upgrade.getUpgradeSource()) {

                case SQL_SCRIPT:
                    upgradeWithSqlScript(db, upgrade);
                    break;

                case CODE:
                    upgradeWithCode(db, upgrade);
                    break;

            }

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            throw new DatabaseUpgradeException(String.format("Upgrading database from version %1$d to version %2$d failed.", fromVersion, toVersion), e);
        } finally {
            db.endTransaction();
        }

        mLogger.debug("LOCAL_DATABASE_TAG", String.format("Upgrading database from version %1$d to version %2$d succeeded.", fromVersion, toVersion));
    }

    private void upgradeWithSqlScript(SQLiteDatabase db, DatabaseUpgradeInfo upgrade) {
        // Uses the entry's own version, which for every table entry equals its index.
        String filePath = getUpgradeAssetSqlFilePath(upgrade.getVersion());
        executeAssetSql(mAppContext, db, filePath);
    }

    private String getUpgradeAssetSqlFilePath(int upgradeToVersion) {

        // upgrading to version 2? Then execute file "v002_migrate.sql"
        return String.format(Locale.US, DatabaseHelper.DATABASE_MIGRATE_SCRIPT_FILE_PATH_TEMPLATE, upgradeToVersion);

    }

    /**
     * Reads the whole asset into one string and then executes it piece by piece; read and
     * execution failures both surface as DatabaseUpgradeException naming the file and the cause's
     * message.
     */
    private void executeAssetSql(Context context, SQLiteDatabase db, String fileName) {

        String sql;
        try {
            sql = IoUtils.readAssetFileContents(context, fileName);
        } catch (IOException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute SQL script '%1$s'. Reason: %2$s.", fileName, e.getMessage()), e);
        }

        try {
            // execSQL runs only one statement per call, so the script is split on semicolons.
            for (String statement : sql.split(";")) {
                // Skips blank pieces, such as text after a trailing semicolon.
                if (statement.trim().length() > 0) {
                    db.execSQL(statement);
                }
            }
        } catch (SQLException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute SQL script '%1$s'. Reason: %2$s.", fileName, e.getMessage()), e);
        }
    }

    /**
     * Creates the named class through its public no-argument constructor and invokes its public
     * execute(SQLiteDatabase, Context) by reflection; getMethod also finds an inherited execute.
     * Each reflective failure maps to its own message, and InvocationTargetException carries
     * whatever execute threw as its cause.
     */
    private void upgradeWithCode(SQLiteDatabase db, DatabaseUpgradeInfo upgrade) {

        String className = String.format(Locale.US, DATABASE_MIGRATE_CODE_CLASS_NAME_FORMAT, getClass().getPackage().getName(), upgrade.getVersion());

        try {
            Class upgradeClass = Class.forName(className);
            Object upgradeInstance = upgradeClass.newInstance();

            Method method = upgradeClass.getMethod(DATABASE_MIGRATE_CODE_EXECUTE_METHOD_NAME, SQLiteDatabase.class, Context.class);
            method.invoke(upgradeInstance, db, mAppContext);
        } catch (ClassNotFoundException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute code upgrade, class '%1$s' not found. Reason: %2$s.", className, e.getMessage()), e);
        } catch (InstantiationException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute code upgrade, class '%1$s' could not be instantiated. Reason: %2$s.", className, e.getMessage()), e);
        } catch (IllegalAccessException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute code upgrade, class '%1$s' or its '%2$s' method could not be accessed. Reason: %3$s.", className, DATABASE_MIGRATE_CODE_EXECUTE_METHOD_NAME, e.getMessage()), e);
        } catch (NoSuchMethodException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute code upgrade, class '%1$s' has no %2$s method. Reason: %3$s.", className, DATABASE_MIGRATE_CODE_EXECUTE_METHOD_NAME, e.getMessage()), e);
        } catch (IllegalArgumentException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute code upgrade, method %2$s of class '%1$s' could not be called. Reason: %3$s.", className, DATABASE_MIGRATE_CODE_EXECUTE_METHOD_NAME, e.getMessage()), e);
        } catch (InvocationTargetException e) {
            throw new DatabaseUpgradeException(String.format("Failed to execute code upgrade, method %2$s of class '%1$s' threw exception. Reason: %3$s.", className, DATABASE_MIGRATE_CODE_EXECUTE_METHOD_NAME, e.getMessage()), e);
        }

    }

    /**
     * Selects which branch upgrade() takes for a step.
     */
    private enum DatabaseUpgradeSource {
        SQL_SCRIPT,
        CODE
    }

    /**
     * Pairs a target version with its source; the version also drives the script path or class
     * name.
     */
    private static class DatabaseUpgradeInfo {

        @Getter
        private int mVersion;

        @Getter
        private DatabaseUpgradeSource mUpgradeSource;

        DatabaseUpgradeInfo(int version, DatabaseUpgradeSource upgradeSource) {
            this.mVersion = version;
            this.mUpgradeSource = upgradeSource;
        }

    }

    /**
     * Unchecked, so it can leave onUpgrade, which declares no checked exceptions.
     */
    public class DatabaseUpgradeException extends RuntimeException {

        public DatabaseUpgradeException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

    }

}
