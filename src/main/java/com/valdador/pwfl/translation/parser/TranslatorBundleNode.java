/*
 * Holds one parsed 'bundle' element; JAXB writes the fields directly, so the defaults below stay
 * when the XML leaves out an attribute, and callers read the scope and location through getters
 * that convert them.
 */
package com.valdador.pwfl.translation.parser;

import com.google.common.collect.Sets;
import com.valdador.pwfl.translation.TranslatorScope;

import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.springframework.util.StringUtils;

/**
 * This class is used as a temporary model to hold object from parsed XML file,
 * it represents 'bundle' element.
 */
@XmlRootElement(name = "bundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslatorBundleNode {

    @XmlType
    @XmlEnum(String.class)
    public enum Scope {
        /**
         * The XML values 'server' and 'browser' map to these constants, but getTranslatorScope
         * goes by the constant names.
         */
        @XmlEnumValue("server") SERVER, @XmlEnumValue("browser") BROWSER
    }

    @XmlAttribute(name = "scope")
    private Scope scope = Scope.SERVER;
    @XmlAttribute(name = "location")
    private String location;
    @XmlAttribute(name = "encoding")
    private String encoding = "UTF-8";
    @XmlElement(name = "package")
    private Set<String> packages = Sets.newHashSet();

    public Scope getScope() {
        return scope;
    }

    /**
     * Converts by constant name, so TranslatorScope must declare SERVER and BROWSER, or
     * Enum.valueOf throws IllegalArgumentException.
     */
    public TranslatorScope getTranslatorScope() {
        return TranslatorScope.valueOf(scope.name());
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    /**
     * Splits the raw attribute on spaces, trimming tokens and dropping empty ones, so 'a.xml
     * b.xml' gives two entries.
     */
    public String[] getLocation() {
        return StringUtils.tokenizeToStringArray(location, " ", true, true);
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Set<String> getPackages() {
        return packages;
    }

    public void setPackages(Set<String> packages) {
        this.packages = packages;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

}
