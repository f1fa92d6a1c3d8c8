/*
 * Downloads iCal text: the URL is parsed into a URI, fetched with an HTTP GET by a RestTemplate
 * the service creates itself, and the response body is returned.
 */
package com.valdador.pwfl.calendar.external;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
class ICalRestService {

    private final RestTemplate restTemplate = new RestTemplate();

    public String getICal(String url) throws URISyntaxException {
        // A malformed URL throws URISyntaxException to the caller.
        URI uri = new URI(url);
        ResponseEntity<String> response = restTemplate.getForEntity(uri, String.class);
        return response.getBody();
    }
}
