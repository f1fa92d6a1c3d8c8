/*
 * Fetches a remote iCalendar feed with one GET through a Spring RestTemplate and returns the
 * response body as a raw string.
 */
package com.valdador.pwfl.calendar.ical;

import java.net.URI;
import java.net.URISyntaxException;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class ICalRestService {

    private final RestTemplate restTemplate = new RestTemplate();

    public String getICal(String url) throws URISyntaxException {
        // A malformed url fails here with URISyntaxException before any request is sent.
        URI uri = new URI(url);
        ResponseEntity<String> response = restTemplate.getForEntity(uri, String.class);
        return response.getBody();
    }

}
