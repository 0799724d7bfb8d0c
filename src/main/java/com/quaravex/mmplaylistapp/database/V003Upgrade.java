/*
 * Runs as the version-3 step of the reflective upgrade chain and leaves the database itself
 * untouched. execute binds the default shared preferences for the given context, then deletes the
 * long preference under the last-login key only when isSet reports it present.
 */
package com.quaravex.mmplaylistapp.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import info.metadude.android.typedpreferences.LongPreference;

/**
 * First code upgrade. Introduced along with DATABASE_VERSION_V003_REMOVE_LAST_LOGIN_SHARED_PREFERENCE.
 * Upgrades the database to version 3.
 * It removes the SharedPreference 'LAST_LOGIN', that existed pre v3.
 */
public class V003Upgrade extends BaseUpgrade {

    private static final String SHARED_PREFERENCE_KEY_LAST_LOGIN = "LAST_LOGIN";

    /**
     * Assigned by execute; both public helpers read it, so they rely on execute having run first.
     */
    protected SharedPreferences mSharedPreferences;

    @Override
    public void execute(SQLiteDatabase db, Context context) {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (isLastLoginStored()) {
            removeLastLogin();
        }

    }

    public boolean isLastLoginStored() {
        LongPreference lastLogin = new LongPreference(mSharedPreferences, V003Upgrade.SHARED_PREFERENCE_KEY_LAST_LOGIN);
        return lastLogin.isSet();
    }

    public void removeLastLogin() {
        LongPreference lastLogin = new LongPreference(mSharedPreferences, V003Upgrade.SHARED_PREFERENCE_KEY_LAST_LOGIN);
        lastLogin.delete();

    }

}
