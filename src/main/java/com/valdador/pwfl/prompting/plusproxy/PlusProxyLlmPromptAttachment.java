/*
 * One attachment given as a MIME type plus base64 data. Each MimeType's toString returns the MIME
 * string that the serializer places in the data URI.
 */
package com.valdador.pwfl.prompting.plusproxy;

import lombok.RequiredArgsConstructor;

record PlusProxyLlmPromptAttachment(MimeType type, String base64Value) {

    @RequiredArgsConstructor
    enum MimeType {

        IMAGE_PNG("image/png"),
        IMAGE_JPEG("image/jpeg"),
        VIDEO_MP4("video/mp4"),
        DOCUMENT_PDF("application/pdf");

        private final String value;

        @Override
        public String toString() {
            return value;
        }
    }

}
