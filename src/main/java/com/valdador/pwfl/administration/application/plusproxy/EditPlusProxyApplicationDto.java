/*
 * Edit payload for a proxy application: the record without its id.
 */
package com.valdador.pwfl.administration.application.plusproxy;

public record EditPlusProxyApplicationDto(String name, boolean defaultConfiguration, String url, String apiKey) {

}
