/*
 * Wraps a gadget Property in a read-only view: getters delegate to the wrapped property, every
 * setter throws UnsupportedOperationException, and isEditable always reports false.
 */
package com.valdador.pwfl.dashboard.util;

import com.valdador.plugin.dashboard.gadget.Property;

import org.springframework.util.Assert;

public abstract class PropertiesUtils {
    
    /**
     * Fails fast with IllegalArgumentException from Spring's Assert on a null property, rather
     * than leaving a NullPointerException for the first getter call.
     */
    public static Property<?> unmodifiableProperty(Property<?> property) {
        Assert.notNull(property, "Property must not be null");
        return new UnmodifiableProperty(property);
    }
    
    static class UnmodifiableProperty implements Property {

        private Property original;

        public UnmodifiableProperty(Property property) {
            original = property;
        }
        
        @Override
        public void setRawValue(String rawValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void setValue(Object newValue) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getName() {
            return original.getName();
        }

        @Override
        public String getType() {
            return original.getType();
        }

        /**
         * Reports false even when the wrapped property is editable, matching the setters that
         * reject every change.
         */
        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public Object getValue() {
            return original.getValue();
        }

        @Override
        public String getRawValue() {
            return original.getRawValue();
        }

        /**
         * Returns the wrapped property's copy as is, not wrapped again, so the copy is not guarded
         * by this read-only view.
         */
        @Override
        public Property copy() {
            return original.copy();
        }

        @Override
        public void setEditable(boolean editable) {
            throw new UnsupportedOperationException();
        }
        
    }

}
