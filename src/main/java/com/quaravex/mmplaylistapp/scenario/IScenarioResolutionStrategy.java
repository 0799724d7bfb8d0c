/*
 * Maps a subscription input to a Scenario; each implementation casts to its own input type.
 */
package com.quaravex.mmplaylistapp.scenario;

public interface IScenarioResolutionStrategy {

    Scenario resolve(ISubscription subscriptionType);

}
