/*
 * Holds the arguments of one call keyed by their parameter's id, keeping the order of the list it
 * was built from. Each get resolves its argument again, while has and size only look at the stored
 * entries. toString renders every resolved value for logging and falls back to the raw argument
 * when resolving fails.
 */
package com.valdador.pwfl.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The arguments of one component or function call, by parameter id in parameter order.
 */
public class Parameters {

    /**
     * A LinkedHashMap keeps insertion order, which position-based binding of the arguments relies
     * on.
     */
    private final Map<String, Argument> arguments = new LinkedHashMap<>();

    public Parameters(List<Argument> arguments) {
        for (Argument argument : arguments) {
            // A repeated id replaces the earlier argument but keeps the position where that id was
            // first inserted.
            this.arguments.put(argument.getParameter().getId(), argument);
        }
    }

    /**
     * Resolved value of the parameter, or null when it has no argument.
     */
    public Object get(String id) {
        Argument argument = arguments.get(id);
        // Resolves on every call, so repeated gets do the work again and may give different
        // values.
        return argument != null ? argument.resolve() : null;
    }

    public boolean has(String id) {
        return arguments.containsKey(id);
    }

    public Map<String, Argument> getRawValues() {
        return Collections.unmodifiableMap(arguments);
    }

    public int size() {
        return arguments.size();
    }

    public boolean isEmpty() {
        return arguments.isEmpty();
    }

    @Override
    public String toString() {
        return toString(Integer.MAX_VALUE);
    }

    /**
     * Resolved values, the text cut to at most the limit of characters.
     */
    public String toString(int limit) {
        StringBuilder text = new StringBuilder("{");
        for (String id : arguments.keySet()) {
            // Only "{" is present before the first entry, so that entry gets no separator.
            if (text.length() > 1) {
                text.append(", ");
            }
            Object value;
            try {
                value = get(id);
            } catch (Exception e) {
                // A failing resolve does not break the text; the raw Argument is shown in its
                // place.
                value = arguments.get(id);
            }
            text.append(id).append('=').append(value != null && value.getClass().isArray() ? arrayToString(value) : value);
        }
        text.append('}');
        // A negative limit never cuts. Otherwise "{a=1, b=2}" with limit 5 becomes "{a=1,...", so
        // the result can exceed the limit by the three dots.
        return limit >= 0 && text.length() > limit ? text.substring(0, limit) + "..." : text.toString();
    }

    private static String arrayToString(Object array) {
        StringBuilder text = new StringBuilder("[");
        // Reflective access lets primitive arrays such as int[] be listed element by element.
        for (int i = 0; i < java.lang.reflect.Array.getLength(array); i++) {
            text.append(i > 0 ? ", " : "").append(java.lang.reflect.Array.get(array, i));
        }
        return text.append(']').toString();
    }

}
