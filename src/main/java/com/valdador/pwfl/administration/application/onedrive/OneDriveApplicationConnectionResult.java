package com.valdador.pwfl.administration.application.onedrive;

import java.util.Collections;
import java.util.List;

import lombok.Getter;

/**
 * Outcome of testing the OneDrive application: the steps that succeeded and those that failed.
 */
@Getter
public class OneDriveApplicationConnectionResult {

    private final List<String> successMessages;
    private final List<String> errorMessages;

    public OneDriveApplicationConnectionResult(List<String> successMessages, List<String> errorMessages) {
        this.successMessages = successMessages;
        this.errorMessages = errorMessages;
    }

    public static OneDriveApplicationConnectionResult error(String message) {
        return new OneDriveApplicationConnectionResult(Collections.emptyList(), Collections.singletonList(message));
    }

    public boolean isSuccess() {
        return errorMessages.isEmpty();
    }
}
