/*
 * Maps between a commons-configuration Configuration and Java objects whose class carries
 * @ConfigurationProperties. map builds a new object by passing values read from the configuration
 * to a constructor, matched by parameter name; fill does the reverse, writing an existing object's
 * property values back into the configuration. getBean reflects over a type on every call,
 * producing a ConfigBean with its constructor and an ordered list of properties, where a property
 * whose type is itself annotated becomes a nested bean resolved recursively. Fields marked
 * @Encrypted are decrypted when read and encrypted when written.
 */
package com.valdador.pwfl.config.mapper;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.valdador.pwfl.config.properties.PropertiesConfig;
import com.valdador.pwfl.crypt.BasicDataCrypter;
import com.valdador.pwfl.util.Exceptions;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.RecordComponent;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Builder;
import lombok.SneakyThrows;
import lombok.Value;

import org.apache.commons.configuration2.Configuration;
import org.springframework.beans.BeanUtils;

public class PropertiesMapper {

    public <T> T map(PropertiesConfig config, Class<T> type) {
        var bean = getBean(type);
        return bean.create(config.getConfig());
    }

    /**
     * The bean is built from the runtime class of the object, not from the static type T.
     */
    public <T> void fill(T config, PropertiesConfig properties) {
        var bean = getBean(config.getClass());
        bean.fill(properties.getConfig(), config);
    }

    private ConfigurationProperties getAnnotation(Class<?> type) {
        return Preconditions.checkNotNull(
                type.getAnnotation(ConfigurationProperties.class),
                "@%s annotation is not present on %s", ConfigurationProperties.class.getSimpleName(), type.getName()
        );
    }

    private ConfigBean getBean(Class<?> type) {
        var constructor = getConstructor(type);
        return ConfigBean.builder()
                .annotation(getAnnotation(type))
                .constructor(constructor)
                .properties(configProperties(constructor, type))
                .build();
    }

    /**
     * Properties follow constructor parameter order, so the argument array built in create lines
     * up with the constructor's parameters. Each parameter name needs a matching bean property and
     * a field declared on this type itself, since getDeclaredField does not search superclasses.
     */
    private List<ConfigProperty> configProperties(Constructor<?> constructor, Class<?> type) {
        return Stream.of(BeanUtils.getParameterNames(constructor))
                .map(property -> BeanUtils.getPropertyDescriptor(type, property))
                .map(descriptor -> {
                    var propertyType = descriptor.getPropertyType();
                    if (propertyType.isAnnotationPresent(ConfigurationProperties.class)) {
                        var nested = getBean(propertyType);
                        return new NestedConfigProperty(nested, descriptor);
                    } else {
                        var field = Exceptions.sneakyThrows(() -> type.getDeclaredField(descriptor.getName()));
                        return new SimpleProperty(field, descriptor);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Records use their canonical constructor; other types use the first public constructor with
     * parameters in the order getConstructors returns, which the JDK does not fix.
     */
    private Constructor<?> getConstructor(Class<?> type) {
        if (type.isRecord()) {
            return canonicalConstructorOfRecord(type);
        }
        return Stream.of(type.getConstructors())
                .filter(constructor -> constructor.getParameterCount() > 0)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No public constructor with arguments found in " + type.getName()));
    }

    @SneakyThrows
    private static Constructor<?> canonicalConstructorOfRecord(Class<?> recordClass) {
        // A record's canonical constructor takes exactly its component types in declaration order,
        // so these types select it.
        Class<?>[] componentTypes = Arrays.stream(recordClass.getRecordComponents())
                .map(RecordComponent::getType)
                .toArray(Class<?>[]::new);
        return recordClass.getDeclaredConstructor(componentTypes);
    }

    @Value
    @Builder
    private static class ConfigBean {
        ConfigurationProperties annotation;
        Constructor<?> constructor;
        List<ConfigProperty> properties;

        @SneakyThrows
        public <T> T create(Configuration config) {
            Configuration namespace = namespaced(config, annotation);
            // Each property reads its own value, nested ones building a whole sub-object, from the
            // namespaced view.
            var args = properties.stream().map(prop -> prop.getValue(namespace)).toArray();
            return (T) constructor.newInstance(args);
        }

        public <T> void fill(Configuration config, T configObject) {
            Configuration namespace = namespaced(config, annotation);
            properties.forEach(prop -> prop.setValue(configObject, namespace));
        }
    }

    /**
     * A null or empty namespace uses the whole configuration; otherwise subset strips the prefix,
     * so with namespace "db" the key "db.url" is read as "url".
     */
    private static Configuration namespaced(Configuration configuration, ConfigurationProperties annotation) {
        return Strings.isNullOrEmpty(annotation.namespace()) ? configuration : configuration.subset(annotation.namespace());
    }

    private interface ConfigProperty {

        Object getValue(Configuration config);

        void setValue(Object object, Configuration configuration);
    }

    @Value
    private static class SimpleProperty implements ConfigProperty {

        Field field;
        PropertyDescriptor property;

        public boolean isEncrypted() {
            return field.isAnnotationPresent(Encrypted.class);
        }

        @Override
        public Object getValue(Configuration config) {
            String name = field.getName();
            String stringValue = config.getString(name);
            // A missing key or an empty string both yield null for the constructor argument.
            if (Strings.isNullOrEmpty(stringValue)) {
                return null;
            }

            if (isEncrypted()) {
                return BasicDataCrypter.decryptIfNeeded(config.getString(name));
            }
            // Non-encrypted values are converted by the configuration to the field's declared
            // type.
            return config.get(field.getType(), name);
        }

        @SneakyThrows
        @Override
        public void setValue(Object object, Configuration configuration) {
            // The value to store comes from the property's getter, not from the field directly.
            Object objectValue = property.getReadMethod().invoke(object);

            // If new value of property is null we can only set an empty string
            if (objectValue == null) {
                // A null property is stored as an empty string, which getValue reads back as null.
                configuration.setProperty(field.getName(), "");
            } else {
                // Get current value of property in configuration
                Object currentPropertyValue = configuration.getProperty(field.getName());

                // If new value is different than current value, store property in configuration
                Object finalObjectValue = isEncrypted() ? BasicDataCrypter.encrypt((String) objectValue) : objectValue;

                // When the stored value is encrypted and decrypts to the same plaintext, nothing
                // is written, so an unchanged secret keeps its existing ciphertext; in every other
                // case the new value is stored.
                if (currentPropertyValue != null && isEncrypted() && BasicDataCrypter.isEncrypted(((String) currentPropertyValue))) {
                    String currentDecryptedPropertyValue = BasicDataCrypter.decrypt((String) currentPropertyValue);
                    if (!currentDecryptedPropertyValue.equals(objectValue)) {
                        configuration.setProperty(field.getName(), finalObjectValue);
                    }
                } else {
                    configuration.setProperty(field.getName(), finalObjectValue);
                }
            }
        }
    }

    @Value
    private static class NestedConfigProperty implements ConfigProperty {

        ConfigBean bean;
        PropertyDescriptor property;

        @Override
        public Object getValue(Configuration config) {
            // The nested bean receives the parent's already namespaced view, so a nested namespace
            // is resolved relative to the parent's.
            return bean.create(config);
        }

        @SneakyThrows
        @Override
        public void setValue(Object object, Configuration configuration) {
            // The nested object returned by the getter is filled in place into the same
            // configuration view.
            bean.fill(configuration, property.getReadMethod().invoke(object));
        }
    }
}
