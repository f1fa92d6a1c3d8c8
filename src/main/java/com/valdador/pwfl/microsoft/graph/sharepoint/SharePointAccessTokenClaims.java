package com.valdador.pwfl.microsoft.graph.sharepoint;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads claims of a Microsoft Graph access token (a JWT) without checking its signature: the token
 * only serves to tell users apart, Graph itself checks it.
 */
public final class SharePointAccessTokenClaims {

    /** Object id of the signed-in user in Entra ID. */
    private static final String USER_ID_CLAIM = "oid";

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private SharePointAccessTokenClaims() {
    }

    /**
     * The user's object id from the token's payload; {@code null} when the token is blank, not a JWT
     * or has no such claim.
     */
    public static String resolveUserId(String accessToken) {
        if (StringUtils.isBlank(accessToken)) {
            return null;
        }
        String[] parts = accessToken.split("\\.");
        if (parts.length < 2) {
            return null;
        }
        try {
            byte[] payload = Base64.getUrlDecoder().decode(parts[1]);
            JsonNode claims = OBJECT_MAPPER.readTree(new String(payload, StandardCharsets.UTF_8));
            JsonNode userId = claims.get(USER_ID_CLAIM);
            return userId != null && userId.isTextual() ? userId.asText() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
