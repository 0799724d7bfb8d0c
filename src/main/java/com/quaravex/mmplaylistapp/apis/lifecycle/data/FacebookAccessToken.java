/*
 * An immutable wrapper for a Facebook access token. Lombok adds the getter, equals, hashCode and
 * toString, and the constructor rejects null.
 */
package com.quaravex.mmplaylistapp.apis.lifecycle.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class FacebookAccessToken {
    @NonNull
    private String facebookAccessToken;

    public FacebookAccessToken(@NonNull String facebookAccessToken) {
        if (facebookAccessToken == null) throw new NullPointerException("facebookAccessToken");
        this.facebookAccessToken = facebookAccessToken;
    }
}
