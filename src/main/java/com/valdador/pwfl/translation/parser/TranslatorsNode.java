package com.valdador.pwfl.translation.parser;

import com.google.common.collect.Lists;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * This class is used as a temporary model to hold object from parsed XML file,
 * it represents 'translators' root element.
 */
@XmlRootElement(name = "translators")
@XmlAccessorType(XmlAccessType.FIELD)
public class TranslatorsNode {

    /**
     * Repeated translator elements under the root collect here; it stays empty when there are
     * none.
     */
    @XmlElement(name = "translator")
    private List<TranslatorNode> translators = Lists.newArrayList();

    public List<TranslatorNode> getTranslators() {
        return translators;
    }

    public void setTranslators(List<TranslatorNode> translators) {
        this.translators = translators;
    }

}
