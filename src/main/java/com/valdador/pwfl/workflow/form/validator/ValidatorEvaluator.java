package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.workflow.activity.ActivityContextMap;
import com.valdador.pwfl.workflow.form.validator.declaration.IndexedValidatorDeclaration;
import com.valdador.pwfl.workflow.form.validator.declaration.ValidatorDeclaration;

/**
 * Both overloads signal failure by throwing ValidatorEvaluatorException rather than returning a
 * status, so callers must catch it to continue.
 */
public interface ValidatorEvaluator {

    /**
     * Rzuca wyjątek ValidatorEvaluatorException, jeśli wykonanie walidatora się nie powiedzie.
     *
     * @param validatorDeclaration Parametry walidatora
     * @param context              Kontekst aktywności
     */
    void call(ValidatorDeclaration validatorDeclaration, ActivityContextMap context);

    /**
     * Rzuca wyjątek ValidatorEvaluatorException, jeśli wykonanie walidatora się nie powiedzie.
     *
     * @param indexedValidatorDeclaration Parametry walidatora
     * @param context                     Kontekst aktywności
     */
    void call(IndexedValidatorDeclaration indexedValidatorDeclaration, ActivityContextMap context);

}
