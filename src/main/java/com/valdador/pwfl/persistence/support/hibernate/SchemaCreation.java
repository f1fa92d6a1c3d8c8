/*
 * Schema handling at startup: update, validate, or leave the schema untouched.
 */
package com.valdador.pwfl.persistence.support.hibernate;

public enum SchemaCreation {
	UPDATE, VALIDATE, NONE;
}
