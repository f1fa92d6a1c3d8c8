/*
 * Immutable holder for a locale and a user, both set once through the generated all-arguments
 * constructor.
 */
package com.valdador.pwfl.calendar.event.notification.builder;

import com.valdador.pwfl.administration.user.User;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class EmailBuilderParams {
    private final Locale locale;
    private final User user;
}
