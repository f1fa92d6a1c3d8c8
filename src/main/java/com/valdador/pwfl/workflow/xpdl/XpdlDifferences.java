/*
 * Turns the difference tree of two loaded versions of an XPDL package into text.
 * getDifferenceLines loads both packages, gets the tree root from the XpdlDifferencesService bean
 * and walks it recursively, collecting pairs of element path and difference description. The plain
 * and HTML methods format the same pairs, the HTML one escaping them and stopping at a character
 * limit.
 */
package com.valdador.pwfl.workflow.xpdl;

import com.talrarex.i18n.AbstractI18N;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.internal.differences.XpdlDifferencesService;

import java.util.ArrayList;
import java.util.List;

import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.web.util.HtmlUtils;

/**
 * Differences between two versions of a loaded XPDL package as text: one line per difference,
 * prefixed with the path of the element it concerns (e.g. "Process Request / Activity Review"). Labels
 * come from the messages (keys xpdl.element.TYPE, xpdl.difference.TYPE, xpdl.modification.TYPE),
 * the constant names otherwise.
 */
public class XpdlDifferences {

    /**
     * Source of the labels; each lookup passes a fallback, so a missing key falls back to the
     * constant name.
     */
    private final AbstractI18N messages;

    public XpdlDifferences(AbstractI18N messages) {
        this.messages = messages;
    }

    /**
     * All differences, one a line; empty when the versions do not differ.
     */
    public String getAllXpdlDifferences(String packageId, String baseVersion, String newVersion) {
        List<String[]> lines = getDifferenceLines(packageId, baseVersion, newVersion);
        StringBuilder text = new StringBuilder();
        for (String[] line : lines) {
            // Each line, including the last, ends with the platform separator.
            text.append(line[0]).append(": ").append(line[1]).append(System.lineSeparator());
        }
        return text.toString();
    }

    /**
     * All differences as HTML lines (escaped, joined by &lt;br/&gt;), whole lines up to charLimit
     * characters, "..." marking that more were left off; empty when the versions do not differ.
     */
    public String getAllXpdlDifferencesHtml(String packageId, String baseVersion, String newVersion, int charLimit) {
        List<String[]> lines = getDifferenceLines(packageId, baseVersion, newVersion);
        StringBuilder html = new StringBuilder();
        for (String[] line : lines) {
            String htmlLine = "<b>" + HtmlUtils.htmlEscape(line[0]) + "</b>: " + HtmlUtils.htmlEscape(line[1]) + "<br/>";
            // Only whole lines fit: with charLimit 100, 70 characters written and a 40-character
            // next line, 110 exceeds 100, so "..." is added and the loop stops; the result may
            // pass the limit by those three characters, and a first line over the limit yields
            // just "...".
            if (html.length() + htmlLine.length() > charLimit) {
                html.append("...");
                break;
            }
            html.append(htmlLine);
        }
        return html.toString();
    }

    private List<String[]> getDifferenceLines(String packageId, String baseVersion, String newVersion) {
        Package basePackage = getPackage(packageId, baseVersion);
        Package newPackage = getPackage(packageId, newVersion);
        XpdlElement root = SpringContext.getBean(XpdlDifferencesService.class).getXpdlPackageDifferences(basePackage, newPackage);
        List<String[]> lines = new ArrayList<>();
        // The walk starts with no parent path so the root label begins every path; lines come out
        // depth-first, a node's own differences before its children's.
        collect(root, null, lines);
        return lines;
    }

    private static Package getPackage(String packageId, String version) {
        Package pkg = XpdlPackageManager.getInstance().getPackage(packageId, version);
        // A version that is not loaded stops the comparison with IllegalArgumentException rather
        // than passing null on.
        if (pkg == null) {
            throw new IllegalArgumentException("Package [" + packageId + "] in version [" + version + "] is not loaded");
        }
        return pkg;
    }

    private void collect(XpdlElement element, String parentPath, List<String[]> lines) {
        // With no message, a PROCESS node named Request is labelled "PROCESS Request".
        String label = messages.getStringWithDefault("xpdl.element." + element.getType(), element.getType().name());
        if (element.getName() != null) {
            label += " " + element.getName();
        }
        String path = parentPath == null ? label : parentPath + " / " + label;
        // A node with a null differences list adds no lines, but its children are still walked.
        if (element.getDifferences() != null) {
            for (XpdlElementDifference difference : element.getDifferences()) {
                lines.add(new String[] { path, describe(difference) });
            }
        }
        for (XpdlElement child : element.getChildren()) {
            collect(child, path, lines);
        }
    }

    private String describe(XpdlElementDifference difference) {
        StringBuilder text = new StringBuilder();
        if (difference.getXpdlElementDifferenceType() != null) {
            text.append(messages.getStringWithDefault("xpdl.difference." + difference.getXpdlElementDifferenceType(),
                    difference.getXpdlElementDifferenceType().name())).append(' ');
        }
        if (difference.getModificationType() != null) {
            text.append(messages.getStringWithDefault("xpdl.modification." + difference.getModificationType(),
                    difference.getModificationType().name()));
        }
        // Values are shown when either side exists, a missing side as "-", e.g. an added value
        // reads ': - -> "x"'.
        if (difference.getOldValue() != null || difference.getNewValue() != null) {
            text.append(": ").append(quote(difference.getOldValue())).append(" -> ").append(quote(difference.getNewValue()));
        }
        // Trim drops the trailing space left when a difference type has no modification type after
        // it.
        return text.toString().trim();
    }

    private static String quote(String value) {
        return value == null ? "-" : "\"" + value + "\"";
    }
}
