/*
 * Marker type for resolver inputs; it declares no methods, so resolvers cast it.
 */
package com.quaravex.mmplaylistapp.scenario;

public interface ISubscription {
}
