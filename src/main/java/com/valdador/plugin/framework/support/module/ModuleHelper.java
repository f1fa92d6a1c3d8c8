package com.valdador.plugin.framework.support.module;

import com.valdador.plugin.framework.Plugin;
import com.valdador.plugin.framework.config.InvalidPluginException;
import com.valdador.plugin.framework.config.ModuleDefinition;
import com.valdador.plugin.framework.support.Condition;
import com.valdador.plugin.framework.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.util.ClassUtils;
import org.w3c.dom.Element;

/**
 * Reads attributes and conditions of module definitions.
 */
public final class ModuleHelper {

    private ModuleHelper() {
    }

    public static boolean hasAttribute(String name, ModuleDefinition definition) {
        return definition.getElement().hasAttribute(name);
    }

    /**
     * Mandatory attribute.
     *
     * @throws InvalidPluginException when the module has no such attribute
     */
    public static String getAttribute(String name, ModuleDefinition definition) {
        return getAttribute(name, definition.getElement());
    }

    /**
     * Attribute that may be left out (null then) when optional, else mandatory.
     */
    public static String getAttribute(String name, ModuleDefinition definition, boolean optional) {
        return getAttribute(name, definition.getElement(), optional);
    }

    public static String getAttribute(String name, ModuleDefinition definition, String defaultValue) {
        return getAttribute(name, definition.getElement(), defaultValue);
    }

    public static String getAttribute(String name, Element element) {
        return getAttribute(name, element, false);
    }

    public static String getAttribute(String name, Element element, boolean optional) {
        if (!element.hasAttribute(name)) {
            if (optional) {
                return null;
            }
            throw new InvalidPluginException("Element <" + element.getTagName() + "> has no attribute '" + name + "'");
        }
        return element.getAttribute(name);
    }

    public static String getAttribute(String name, Element element, String defaultValue) {
        return element.hasAttribute(name) ? element.getAttribute(name) : defaultValue;
    }

    /**
     * Conditions given by the &lt;condition class="..."/&gt; child elements, created from the
     * plugin's classes and autowired from its context.
     */
    public static List<Condition> getConditions(Plugin plugin, ModuleDefinition definition) {
        List<Condition> conditions = new ArrayList<>();
        for (Element element : XmlUtils.getChildElements("condition", definition.getElement())) {
            String className = getAttribute("class", element);
            Class<?> clazz = ClassUtils.resolveClassName(className, plugin.getClassLoader());
            if (!Condition.class.isAssignableFrom(clazz)) {
                throw new InvalidPluginException("Condition class " + className + " must implement " + Condition.class.getName());
            }
            Object condition = plugin.getContext() != null
                    ? plugin.getContext().getAutowireCapableBeanFactory().createBean(clazz)
                    : BeanUtils.instantiateClass(clazz);
            conditions.add((Condition) condition);
        }
        return conditions;
    }

}
