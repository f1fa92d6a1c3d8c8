/*
 * Response formats a prompt can request; the serializer sends the lower-cased constant name.
 */
package com.valdador.pwfl.prompting.plusproxy;

enum ResponseFormat {

    TEXT,
    JSON_OBJECT,
    JSON_SCHEMA
}
