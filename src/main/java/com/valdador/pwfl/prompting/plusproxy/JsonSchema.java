package com.valdador.pwfl.prompting.plusproxy;

/**
 * Empty record used as the type of a prompt's response schema.
 */
record JsonSchema() {

}
