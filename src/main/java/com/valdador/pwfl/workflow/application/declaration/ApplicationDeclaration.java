/*
 * Declaration of an application component that adds an optional error-handler declaration to the
 * id and inactive flag kept by the base component declaration, and shortens its custom description
 * for display.
 */
package com.valdador.pwfl.workflow.application.declaration;

import com.valdador.pwfl.workflow.component.declaration.ComponentDeclaration;

public class ApplicationDeclaration extends ComponentDeclaration {
    
    private final ApplicationErrorHandlerDeclaration errorHandler;

    public ApplicationDeclaration(String applicationId, ApplicationErrorHandlerDeclaration errorHandler, boolean inactive) {
        super(applicationId, inactive);
        this.errorHandler = errorHandler;
    }

    public ApplicationErrorHandlerDeclaration getErrorHandler() {
        return errorHandler;
    }
    
    @Override
    public String getCustomDescription(){
        String description = this.customDescription.replaceAll("\\R+", " ");
        // Longer than 100 characters keeps the first 100 and appends "...", so a 250-character
        // text becomes 103 characters.
        if (description.length() > 100) {
            description = description.substring(0, 100).concat("...");
        }
        return description;
    }    
}
