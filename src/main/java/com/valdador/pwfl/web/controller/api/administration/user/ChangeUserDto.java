/*
 * Request body for changing a user; the compact constructor turns null strings into empty ones and
 * strips HTML from the name fields only.
 */
package com.valdador.pwfl.web.controller.api.administration.user;

import java.util.Optional;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

record ChangeUserDto(
        Long domainId,
        String username,
        String firstName,
        String lastName,
        String email,
        String number,
        String password,
        boolean deletePassword,
        boolean onlySsoLogin,
        boolean anonymous,
        boolean deleteMfaMethod
) {
    ChangeUserDto {
        // Name fields pass through Jsoup's basic safelist, while email, number and password are
        // only null-defaulted, so their content is kept as sent.
        username = Jsoup.clean(Optional.ofNullable(username).orElse(""), Safelist.basic());
        firstName = Jsoup.clean(Optional.ofNullable(firstName).orElse(""), Safelist.basic());
        lastName = Jsoup.clean(Optional.ofNullable(lastName).orElse(""), Safelist.basic());
        email = Optional.ofNullable(email).orElse("");
        number = Optional.ofNullable(number).orElse("");
        password = Optional.ofNullable(password).orElse("");
    }
}
