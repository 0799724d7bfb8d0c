/*
 * Carries a single id string, left null until a value is assigned.
 */
package com.quaravex.mmplaylistapp.apis.queen.models;

public class CreatedEntityResponse {

    public String id = null;

}
