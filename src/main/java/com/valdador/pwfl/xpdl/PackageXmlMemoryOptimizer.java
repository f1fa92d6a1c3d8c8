/*
 * Walks a parsed package tree recursively and reduces its memory use in two ways: the name and
 * value strings of each XMLElement it reaches are interned, so equal strings share one instance,
 * and backing lists and maps are shrunk to their current sizes. The reflective field handles are
 * resolved once, when the class loads. optimizeElement interns first, then descends into at most
 * one kind of container, then trims the lists specific to extended attributes, processes, activity
 * sets or activities. Run it on a fully built package, since lists grown later lose the trimmed
 * capacity.
 */
package com.valdador.pwfl.xpdl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.enhydra.shark.utilities.SequencedHashMap;
import org.enhydra.shark.xpdl.XMLBaseForCollectionAndComplex;
import org.enhydra.shark.xpdl.XMLComplexChoice;
import org.enhydra.shark.xpdl.XMLElement;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ActivitySet;
import org.enhydra.shark.xpdl.elements.DataTypes;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;

@Slf4j
public class PackageXmlMemoryOptimizer {

    /**
     * These handles reach private library fields that have no public setter, so that interned
     * strings and rebuilt maps can be written back in place.
     */
    private static final Field XML_ELEMENT_NAME_FIELD;
    private static final Field XML_ELEMENT_VALUE_FIELD;
    private static final Field XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENTS_FIELD;
    private static final Field XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENT_MAP_FIELD;
    private static final Field XML_COMPLEX_CHOICE_CHOICES_FIELD;

    static {
        // A missing field makes class initialization fail, so a changed library layout shows up on
        // first use rather than as a silent skip.
        try {
            XML_ELEMENT_NAME_FIELD = XMLElement.class.getDeclaredField("name");
            XML_ELEMENT_NAME_FIELD.setAccessible(true);
            XML_ELEMENT_VALUE_FIELD = XMLElement.class.getDeclaredField("value");
            XML_ELEMENT_VALUE_FIELD.setAccessible(true);

            XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENTS_FIELD = XMLBaseForCollectionAndComplex.class.getDeclaredField("elements");
            XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENTS_FIELD.setAccessible(true);
            XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENT_MAP_FIELD = XMLBaseForCollectionAndComplex.class.getDeclaredField("elementMap");
            XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENT_MAP_FIELD.setAccessible(true);

            XML_COMPLEX_CHOICE_CHOICES_FIELD = XMLComplexChoice.class.getDeclaredField("choices");
            XML_COMPLEX_CHOICE_CHOICES_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

	public void optimizeMemoryUsage(org.enhydra.shark.xpdl.elements.Package packageObj) {
		// iterate recursively over whole structure
        optimizeElement(0, packageObj);
	}

	/**
	 * Accepts any object, including null, because raw collections can hold anything; objects that
	 * match none of the checks are only logged.
	 */
	private void optimizeElement(int depth, Object object) {
        if (log.isTraceEnabled()) {
            String objDesc = object != null ? object.getClass().getSimpleName() : "null";
            // Indentation grows by two spaces per container level, because optimizeComplexElement
            // and optimizeElements each add one: the package logs at 0 and its direct children at
            // 2.
            log.trace("{}{}", " ".repeat(depth), objDesc);
        }

        // Interning runs before descending, so each element is handled whether or not it is a
        // container.
        if (object instanceof XMLElement) {
            internStringsByReflection((XMLElement) object);
        }

        // DataTypes must be tested before XMLComplexChoice, since its choices are read through the
        // XMLComplexChoice field and so it is one; swapping the order would send it down the
        // unguarded branch.
        if (object instanceof XMLBaseForCollectionAndComplex) {
            optimizeComplexElement(depth, (XMLBaseForCollectionAndComplex) object);
        } else if (object instanceof DataTypes) {
            optimizeDataTypes(depth, (DataTypes) object);
        } else if (object instanceof XMLComplexChoice) {
            optimizeComplexChoice(depth, (XMLComplexChoice) object);
        }

        // Runs after the recursion above, so children have already been visited when these lists
        // are trimmed.
        if (object instanceof ExtendedAttributes) {
            optimizeExtendedAttributes((ExtendedAttributes) object);
        } else if (object instanceof WorkflowProcess) {
            optimizeWorkflowProcess((WorkflowProcess) object);
        } else if (object instanceof ActivitySet) {
            optimizeActivitySet((ActivitySet) object);
        } else if (object instanceof Activity) {
            optimizeActivity((Activity) object);
        }
	}

    private void optimizeElements(int depth, @SuppressWarnings("rawtypes") ArrayList elements) {
        for (var object : elements) {
            optimizeElement(depth + 1, object);
        }
    }

    @SneakyThrows
    private void internStringsByReflection(XMLElement element) {
        // Null names and values stay null; any other string is replaced by its canonical interned
        // instance.
        String name = (String) XML_ELEMENT_NAME_FIELD.get(element);
        XML_ELEMENT_NAME_FIELD.set(element, internStringSafely(name));

        String value = (String) XML_ELEMENT_VALUE_FIELD.get(element);
        XML_ELEMENT_VALUE_FIELD.set(element, internStringSafely(value));
    }

    @SneakyThrows
    private void optimizeComplexElement(int depth, XMLBaseForCollectionAndComplex complexElement) {
        // Children are walked before the list is trimmed; trimming changes only capacity, not
        // contents or order.
        optimizeElements(depth + 1, complexElement.toElements());

        // optimize ArrayList by adjusting its max capacity to its size
        @SuppressWarnings("unchecked")
        var elements = (ArrayList<XMLElement>) XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENTS_FIELD.get(complexElement);
        elements.trimToSize();

        // optimize SequencedHashMap capacity to the actual needed size
        var elementMap = (SequencedHashMap) XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENT_MAP_FIELD.get(complexElement);
        // The copy is sized to the entry count and then replaces the original map in the element,
        // so extra buckets from earlier growth are dropped.
        var trimmedElementMap = new SequencedHashMap(elementMap.size());
        trimmedElementMap.putAll(elementMap);
        XML_BASE_FOR_COLLECTION_AND_COMPLEX_ELEMENT_MAP_FIELD.set(complexElement, trimmedElementMap);
    }

    @SneakyThrows
    private void optimizeDataTypes(int depth, DataTypes dataTypes) {
        // read the field directly to skip data types whose choices are not set
        @SuppressWarnings("unchecked")
        ArrayList<XMLElement> choices = (ArrayList<XMLElement>) XML_COMPLEX_CHOICE_CHOICES_FIELD.get(dataTypes);
        // A null choices list means there is nothing to walk or trim, so the element is left as it
        // is.
        if (choices != null) {
            optimizeElements(depth + 1, dataTypes.getChoices());
            dataTypes.getChoices().trimToSize();
        }
    }

    private void optimizeComplexChoice(int depth, XMLComplexChoice complexChoice) {
        optimizeElements(depth + 1, complexChoice.getChoices());
        complexChoice.getChoices().trimToSize();
    }

	@SneakyThrows
    private void optimizeExtendedAttributes(ExtendedAttributes extendedAttributes) {
        // The attribute map is rebuilt at its entry count and swapped in before its per-name lists
        // are trimmed.
        var trimmedEaMap = new SequencedHashMap(extendedAttributes.eaMap.size());
        trimmedEaMap.putAll(extendedAttributes.eaMap);
        extendedAttributes.eaMap = trimmedEaMap;

        @SuppressWarnings("unchecked")
        var listsOfEa = (Set<Map.Entry<String, ArrayList<ExtendedAttribute>>>) extendedAttributes.eaMap.entrySet();
        // Only the lists are trimmed here; the attributes in them are reached by the general
        // recursion, not by this loop.
        for (var extendedAttributesEntry : listsOfEa) {
            ArrayList<ExtendedAttribute> extendedAttributesList = extendedAttributesEntry.getValue();
            extendedAttributesList.trimToSize();
        }
    }

	@SneakyThrows
    private void optimizeWorkflowProcess(WorkflowProcess workflowProcess) {
        // Trims only the cached starting and ending activity lists; their elements are not walked
        // here.
        workflowProcess.getStartingActivities().trimToSize();
        workflowProcess.getEndingActivities().trimToSize();
    }

    @SneakyThrows
    private void optimizeActivitySet(ActivitySet activitySet) {
        activitySet.getStartingActivities().trimToSize();
        activitySet.getEndingActivities().trimToSize();
    }

	@SneakyThrows
    private void optimizeActivity(Activity activity) {
        // Each of the four transition lists is trimmed independently; their contents are
        // untouched.
        activity.getOutgoingTransitions().trimToSize();
        activity.getIncomingTransitions().trimToSize();
        activity.getExceptionalOutgoingTransitions().trimToSize();
        activity.getNonExceptionalOutgoingTransitions().trimToSize();
    }

	private String internStringSafely(String s) {
	    return s != null ? s.intern() : null;
    }
}
