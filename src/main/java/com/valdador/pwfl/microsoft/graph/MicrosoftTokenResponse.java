package com.valdador.pwfl.microsoft.graph;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;
import lombok.Setter;

/**
 * Answer of the Microsoft identity platform token endpoint (OAuth2 client credentials or
 * refresh_token grant).
 */
@Getter
@Setter
@JsonIgnoreProperties(ignoreUnknown = true)
class MicrosoftTokenResponse {

    @JsonProperty("access_token")
    private String accessToken;

    @JsonProperty("refresh_token")
    private String refreshToken;

    /** Lifetime of the access token in seconds. */
    @JsonProperty("expires_in")
    private Integer expiresIn;
}
