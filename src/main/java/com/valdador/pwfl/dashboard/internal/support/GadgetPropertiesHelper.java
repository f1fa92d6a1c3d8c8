/*
 * Applies incoming string values to a gadget's existing properties and runs the gadget's optional
 * custom validator, reporting problems through a shared Errors object. Neither method throws for a
 * bad value. Failures from setRawValue are added to Errors, and validator failures are only
 * logged.
 */
package com.valdador.pwfl.dashboard.internal.support;

import com.valdador.plugin.dashboard.Gadget;
import com.valdador.plugin.dashboard.gadget.Errors;
import com.valdador.plugin.dashboard.gadget.GadgetPropertyValidator;
import com.valdador.plugin.dashboard.gadget.Property;
import com.valdador.plugin.framework.Plugin;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.BeansException;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class GadgetPropertiesHelper {

    public void updateGadgetProperties(Gadget gadget, Map<String, String> properties, Errors errors) {
        Map<String, Property<?>> existingProperties = gadget.getProperties();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            Property<?> existingProperty = existingProperties.get(property.getKey());
            // Keys that match no existing property are skipped with a debug log, so a gadget never
            // gains new properties through this path.
            if (existingProperty == null) {
                log.debug("No property [{}] found in gadget {}", property.getKey(), gadget);
                continue;
            }
            try {
                // The text "null", in any letter case, clears the property. A null value makes
                // equalsIgnoreCase throw inside the try, so it is recorded as an error like any
                // other failed value.
                existingProperty.setRawValue(property.getValue().equalsIgnoreCase("null") ? null : property.getValue());
            } catch (RuntimeException e) {
                log.debug("Could not set property [{}] new value: {}", existingProperty, property.getValue());
                // Errors are collected per property and the loop goes on, so one bad value does
                // not stop the rest from being applied.
                errors.add(existingProperty, e.getMessage());
            }
        }
    }

    public void validatePropertiesUsingCustomValidator(Plugin plugin, Gadget gadget, Errors errors) {
        Class<GadgetPropertyValidator> validator = gadget.getPropertyValidatorClass();
        if (validator != null) {
            log.debug("Custom gadget property validator class found [{}]", validator);
            try {
                // The validator is created through the plugin's own autowire-capable bean factory,
                // so its dependencies come from that plugin's context.
                GadgetPropertyValidator validatorBean =
                        plugin.getContext().getAutowireCapableBeanFactory().createBean(validator);
                for (Property<?> property : gadget.getProperties().values()) {
                    log.debug("Validating property [{}] using validator [{}({})]", property, validatorBean, validatorBean.getClass());
                    // Every property of the gadget is validated, not only the ones just updated,
                    // and the validator adds its findings to the same Errors.
                    validatorBean.validateProperty(property, errors);
                }
            } catch (BeansException e) {
                log.warn("Could not instantiate validator class [{}]", validator, e);
            } catch (RuntimeException e) {
                // A runtime failure stops validation of the remaining properties and is only
                // logged, so Errors holds just what was added before it.
                log.warn("Unexpected error occured during gadget [{}] properties validation", gadget, e);
            }
        }
    }
}
