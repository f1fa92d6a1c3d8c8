/*
 * Checked exception that adds nothing to Exception, so callers tell it apart only by its type.
 */
package com.talrarex.util;

public class OmitWhenEmptyException extends Exception {

}
