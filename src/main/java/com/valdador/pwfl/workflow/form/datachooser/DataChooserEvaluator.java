/*
 * Evaluates a parsed data chooser declaration against an activity context; results flow through
 * side effects.
 */
package com.valdador.pwfl.workflow.form.datachooser;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

public interface DataChooserEvaluator {

    void call(DataChooserDeclaration declaration, ActivityContextMap activityContextMap);

}
