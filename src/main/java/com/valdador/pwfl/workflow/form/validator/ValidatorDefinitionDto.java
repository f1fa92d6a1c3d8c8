/*
 * Extends the base component DTO with two flags saying whether a validator declares confirmation
 * and error message types.
 */
package com.valdador.pwfl.workflow.form.validator;

import com.valdador.pwfl.component.ComponentDefinitionDto;

import java.util.Set;

public class ValidatorDefinitionDto extends ComponentDefinitionDto {

    /**
     * Defaults to false; only the constructor sets it to true, and nothing sets it back.
     */
    private Boolean errorConfiguration = false;

    private Boolean confirmationConfiguration = false;

    public ValidatorDefinitionDto(Validator validator) {
        super(validator);
        // The two flags are set independently: a validator with both CONFIRMATION and ERROR sets
        // both, and one with neither keeps both false.
        Set<ValidatorMessage> messageTypes = validator.getMessageTypes();
        if (messageTypes.contains(ValidatorMessage.CONFIRMATION)) {
            this.confirmationConfiguration = true;
        }
        if (messageTypes.contains(ValidatorMessage.ERROR)) {
            this.errorConfiguration = true;
        }
    }

    public Boolean getErrorConfiguration() {
        return this.errorConfiguration;
    }

    public Boolean getConfirmationConfiguration() {
        return this.confirmationConfiguration;
    }
}
