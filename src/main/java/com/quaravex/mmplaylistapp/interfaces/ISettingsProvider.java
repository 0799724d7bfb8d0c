package com.quaravex.mmplaylistapp.interfaces;

import com.quaravex.mmplaylistapp.managers.SettingsManager;

/**
 * Gives access to the shared SettingsManager.
 */
public interface ISettingsProvider
{
    SettingsManager getSettingsManager();
}
