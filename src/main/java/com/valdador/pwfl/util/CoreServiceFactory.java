/*
 * Gives static, non-Spring code access to two archive services by keeping the ApplicationContext
 * that Spring injects into this component in a static field.
 */
package com.valdador.pwfl.util;

import com.valdador.pwfl.archive.DocumentClassActionService;
import com.valdador.pwfl.archive.DocumentProtectionService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class CoreServiceFactory {

    private static ApplicationContext ctx;

    @Autowired
    public void setContext(ApplicationContext ctx) {
        // Until Spring creates this component the static field is null, and both getters throw
        // NullPointerException.
        CoreServiceFactory.ctx = ctx;
    }

    public static DocumentClassActionService getDocumentClassActionService() {
        return ctx.getBean(DocumentClassActionService.class);
    }
    
    public static DocumentProtectionService getDocumentProtectionService() {
        return ctx.getBean(DocumentProtectionService.class);
    }

}
