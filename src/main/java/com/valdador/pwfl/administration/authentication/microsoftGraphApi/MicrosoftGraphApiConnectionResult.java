package com.valdador.pwfl.administration.authentication.microsoftGraphApi;

import java.util.Collections;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Outcome of testing a Microsoft Graph configuration: whether any check passed, the checks that
 * passed, those that failed although others passed, and the errors of a total failure.
 */
@Getter
@AllArgsConstructor
public class MicrosoftGraphApiConnectionResult {

    private final boolean success;
    private final List<String> successMessages;
    private final List<String> partialErrorMessages;
    private final List<String> errorMessages;

    public static MicrosoftGraphApiConnectionResult error(String message) {
        return new MicrosoftGraphApiConnectionResult(false, null, null, Collections.singletonList(message));
    }
}
