package com.quaravex.mmplaylistapp.apis.lifecycle.responses;

import lombok.Getter;
import lombok.ToString;

/**
 * Answer of the LCM auto-login: the user's access and refresh tokens.
 */
@Getter
@ToString
public class AutoLoginResponse {
    /**
     * Lombok generates only getters and toString; there are no setters.
     */
    private String accessToken;
    private String refreshToken;
}
