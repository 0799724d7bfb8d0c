/*
 * Runs as the version-4 step of the reflective upgrade chain and leaves the database itself
 * untouched. execute binds the default shared preferences for the given context, then deletes the
 * long preference under the scenario key only when isSet reports it present.
 */
package com.quaravex.mmplaylistapp.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import info.metadude.android.typedpreferences.LongPreference;

/**
 * Second code upgrade. Introduced along with DATABASE_VERSION_V004_REMOVE_SCENARIO_SHARED_PREFERENCE.
 * Upgrades the database to version 4.
 * It removes the SharedPreference 'SCENARIO', that existed pre v4.
 */
public class V004Upgrade extends BaseUpgrade {

    private static final String SHARED_PREFERENCE_KEY_SCENARIO = "SCENARIO";

    /**
     * Assigned by execute; both public helpers read it, so they rely on execute having run first.
     */
    protected SharedPreferences mSharedPreferences;

    @Override
    public void execute(SQLiteDatabase db, Context context) {

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (isScenarioStored()) {
            removeScenario();
        }

    }

    public boolean isScenarioStored() {
        LongPreference scenario = new LongPreference(mSharedPreferences, V004Upgrade.SHARED_PREFERENCE_KEY_SCENARIO);
        return scenario.isSet();
    }

    public void removeScenario() {
        LongPreference scenario = new LongPreference(mSharedPreferences, V004Upgrade.SHARED_PREFERENCE_KEY_SCENARIO);
        scenario.delete();

    }

}
