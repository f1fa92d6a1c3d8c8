package com.valdador.pwfl.workflow.form.action.json;

/**
 * The function call shape of the action payloads is the one of the component payloads.
 */
class FunctionCallJson extends com.valdador.pwfl.workflow.form.component.json.FunctionCallJson {}
