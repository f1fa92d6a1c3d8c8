/*
 * Supplies one fixed instruction string to use as the system message, and @Primary makes Spring
 * inject it when several providers exist.
 */
package com.valdador.pwfl.prompting;

import com.valdador.pwfl.prompting.api.LlmInstructionProvider;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
class DefaultLlmInstructionProvider implements LlmInstructionProvider {

    @Override
    public String getInstruction() {
        return "Odpowiadaj po \u015bl\u0105sku";
    }

}
