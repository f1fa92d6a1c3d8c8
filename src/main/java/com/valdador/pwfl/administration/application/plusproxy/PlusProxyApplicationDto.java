/*
 * Proxy application data as read or created, including its string id.
 */
package com.valdador.pwfl.administration.application.plusproxy;

public record PlusProxyApplicationDto(String id, String name, boolean defaultConfiguration, String url, String apiKey) {

}
