package com.quaravex.mmplaylistapp.handlers;

import android.os.Handler;
import android.os.Message;

import com.alterego.advancedandroidlogger.interfaces.IAndroidLogger;
import com.quaravex.mmplaylistapp.analytics.AnalyticsData;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerMessages;
import com.quaravex.mmplaylistapp.analytics.AnalyticsHandlerType;
import com.quaravex.mmplaylistapp.analytics.IAnalyticsPlugin;
import com.quaravex.mmplaylistapp.interfaces.ISettingsProvider;
import com.quaravex.mmplaylistapp.managers.SettingsManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Handles the Analytics messages sent through any hooked Analytics plugin.
 * The plugins hooked via {@link AnalyticsHandler#registerPlugin(AnalyticsHandlerType, IAnalyticsPlugin)}
 * will receive the set up initTracking(), startTracking(), stopTracking(), trackAction(), trackEvent() and deInitTracking()
 * commands.
 *
 * All commands except initTracking() are triggered by sending the right message to the handler.
 *
 */
public class AnalyticsHandler extends Handler {

    private final SettingsManager mSettingsManager;
    private final IAndroidLogger mLogger;

    /**
     * One plugin per type; registering a type again replaces the earlier plugin. Iteration order
     * over a HashMap is not defined, so plugins are called in no set order.
     */
    private Map<AnalyticsHandlerType, IAnalyticsPlugin> mPlugins;

    /**
     * The no-argument Handler constructor binds to the calling thread's looper, so this must be
     * built on a thread that has one.
     */
    public AnalyticsHandler(ISettingsProvider settingsProvider) {
        super();

        mSettingsManager = settingsProvider.getSettingsManager();
        mLogger = mSettingsManager.getLogger();
        mPlugins = new HashMap<AnalyticsHandlerType, IAnalyticsPlugin>();
    }

    /**
     * Registers an AnalyticsPlugin to be executed when a message is sent to this AnalyticsHandler.
     * An AnalyticsHandlerType is required to unique identify the Plugin and it's services.
     *
     * @param type The analytics service type that is need to differentiate services.
     * @param plugin The plugin.
     */
    public void registerPlugin(AnalyticsHandlerType type, IAnalyticsPlugin plugin) {
        // Unlike the other commands, this is not posted as a message; it runs directly on the
        // calling thread.
        mPlugins.put(type, plugin);
    }

    /**
     * Triggers initTracking() on all plugins.
     *
     * @param settingsManager The {@link SettingsManager}.
     */
    public void initTracking(SettingsManager settingsManager) {
        Iterator it = mPlugins.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry element = (Map.Entry)it.next();

            mLogger.info("Init " + ((AnalyticsHandlerType)element.getKey()).name());

            IAnalyticsPlugin plugin = (IAnalyticsPlugin)element.getValue();
            plugin.init(settingsManager);
        }
    }

    /**
     * Processes the message, triggers the respective action on the plugins.
     *
     * @param msg The message that is send to this handler.
     */
    @Override public void handleMessage(Message msg) {
        // Message codes: 10 start, 11 stop, 50 action, 51 event, 99 de-init. Any other code is
        // ignored.
        switch (msg.what) {
            case AnalyticsHandlerMessages.STATISTICS_LOGGING_START: // start tracking
                startTracking();
                break;
            case AnalyticsHandlerMessages.STATISTICS_LOGGING_STOP: // stop tracking
                stopTracking();
                break;
            case AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKACTION: // track action
                trackAction(msg.obj);
                break;
            case AnalyticsHandlerMessages.STATISTICS_LOGGING_TRACKEVENT: // track event
                trackEvent(msg.obj);
                break;
            case AnalyticsHandlerMessages.STATISTICS_LOGGING_DEINIT: // de-init tracking
                deInitTracking();
                break;
        }
    }

    /**
     * Triggers startTracking() on all plugins.
     */
    private void startTracking() {
        Iterator it = mPlugins.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry element = (Map.Entry)it.next();

            mLogger.info("Start " + ((AnalyticsHandlerType) element.getKey()).name());

            IAnalyticsPlugin plugin = (IAnalyticsPlugin)element.getValue();
            plugin.startTracking();
        }
    }

    /**
     * Triggers stopTracking() on all plugins.
     */
    private void stopTracking() {
        Iterator it = mPlugins.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry element = (Map.Entry)it.next();

            mLogger.info("Stop " + ((AnalyticsHandlerType) element.getKey()).name());

            IAnalyticsPlugin plugin = (IAnalyticsPlugin)element.getValue();
            plugin.stopTracking();
        }
    }

    /**
     * Triggers trackAction() on the respective plugin.
     *
     * @param data The analytics data object that needs to be send.
     */
    private void trackAction(Object data) {
        // msg.obj must be an AnalyticsData, or the cast throws.
        AnalyticsData analyticsData = (AnalyticsData)data;

        mLogger.debug("Track action " + analyticsData.getAction() + " with " + analyticsData.getType());

        // If no plugin is registered for the data's type, get returns null and the next call
        // throws.
        IAnalyticsPlugin plugin = mPlugins.get(analyticsData.getType());
        plugin.trackAction(analyticsData);
    }

    /**
     * Triggers trackEvent() on the respective plugin.
     *
     * @param data The analytics data object that needs to be send.
     */
    private void trackEvent(Object data) {
        AnalyticsData analyticsData = (AnalyticsData)data;

        mLogger.debug("Track event " + analyticsData.getEvent() + " with " + analyticsData.getType());

        // If no plugin is registered for the data's type, get returns null and the next call
        // throws.
        IAnalyticsPlugin plugin = mPlugins.get(analyticsData.getType());
        plugin.trackEvent(analyticsData);
    }

    /**
     * Triggers deInitTracking() on all plugins.
     */
    private void deInitTracking() {
        Iterator it = mPlugins.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry element = (Map.Entry)it.next();

            mLogger.info("deInit " + ((AnalyticsHandlerType)element.getKey()).name());

            IAnalyticsPlugin plugin = (IAnalyticsPlugin)element.getValue();
            plugin.deInit();
        }
    }
}
