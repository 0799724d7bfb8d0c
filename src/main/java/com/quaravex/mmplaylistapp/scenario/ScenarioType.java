/*
 * Enumerates the scenario identifiers; each value is carried by exactly one Scenario constant.
 */
package com.quaravex.mmplaylistapp.scenario;

public enum ScenarioType {
    LOGGED_OUT,
    LOGGED_IN_NOT_SUBSCRIBED,
    IN_TRIAL_SUBSCRIBED,
    IN_TRIAL_NOT_SUBSCRIBED,
    PAID_SUBSCRIBED,
    PAID_SUBSCRIBED_NOT_CHARGED,
    PAID_UNSUBSCRIBED,
    PAID_UNSUBSCRIBED_NOT_CHARGED,
    ANONYMOUS_UNSUBSCRIBED,
    ANONYMOUS_SUBSCRIBED
}
