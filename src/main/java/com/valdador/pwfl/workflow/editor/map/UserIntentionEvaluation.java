/*
 * Holds one intention judgment: action name, reasoning and confidence score.
 */
package com.valdador.pwfl.workflow.editor.map;

record UserIntentionEvaluation(String action, String reasoning, double confidence) {

}
