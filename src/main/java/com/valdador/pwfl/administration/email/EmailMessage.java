package com.valdador.pwfl.administration.email;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;

/**
 * An e-mail to send: recipients, subject and either a ready content or a template whose
 * placeholders (the keys of params, e.g. "@code@") are replaced by the values.
 */
@Getter
@Builder
public class EmailMessage {

    @Singular
    private final List<String> recipients;

    private final String subject;

    private final String content;

    private final InputStream templateInputStream;

    private final Map<String, String> params;

    private final boolean isHtml;

    private final EmailInfo emailInfo;
}
