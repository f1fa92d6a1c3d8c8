/*
 * Identifier of a share link for a calendar set, required non-blank and stored trimmed.
 */
package com.valdador.pwfl.calendar.calendarSet.domain;

import com.valdador.pwfl.support.ParametrizedEmptyPropertyException;

import org.apache.commons.lang3.StringUtils;

public record ShareLinkId(String shareLinkId) {

    public ShareLinkId {
        if (StringUtils.isBlank(shareLinkId)) {
            throw new ParametrizedEmptyPropertyException("shareLinkId");
        }
        // The trimmed value is what findByShareLink compares against.
        shareLinkId = shareLinkId.trim();
    }

}
