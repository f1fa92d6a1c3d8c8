/*
 * Declares a condition type that reuses FunctionCallJson unchanged, adding no members.
 */
package com.valdador.pwfl.workflow.form.action.json;

class ConditionJson extends FunctionCallJson {}
