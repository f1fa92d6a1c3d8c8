/*
 * Generates two XPDL documents from one template, parses them with the Shark parser and stamps
 * them with internal versions "1" and "2". XpdlDifferencesService, taken from a Spring context
 * scanned over its own package, turns them into a difference tree. The template varies only the
 * name of activity a1, the id and name of the third activity, and the basic type of data field
 * amount. Activity a2 "Approved", the participant and the headers stay the same. Helpers filter
 * children by type, pick an element by name and require exactly one difference on it, listing
 * every difference when that fails. The context lives for the whole class.
 */
package com.valdador.pwfl.xpdl.internal.differences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valdador.pwfl.xpdl.XpdlElement;
import com.valdador.pwfl.xpdl.XpdlElementType;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifference;
import com.valdador.pwfl.xpdl.differences.XpdlElementDifferenceType;
import com.valdador.pwfl.xpdl.differences.XpdlModificationType;

import java.util.List;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.XMLInterfaceForJDK13;
import org.enhydra.shark.xpdl.elements.Package;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The XPDL differences of two versions of a package, as the Spring context joins the differ
 * components: a renamed activity, an added and a deleted activity, a changed variable and the
 * stamp of the new version.
 */
class XpdlDifferencesServiceTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void startContext() {
        // Scanning the package lets Spring wire every differ component found there into the
        // service.
        context = new AnnotationConfigApplicationContext("com.valdador.pwfl.xpdl.internal.differences");
    }

    @AfterAll
    static void closeContext() {
        context.close();
    }

    @Test
    void reportsChangesOfTwoPackageVersionsAsATree() {
        // The base has a1 "First", third activity a3 "Rework" and amount STRING; the updated
        // version has "First step", a4 "Check" and INTEGER.
        Package base = parse(xpdl("First", "a3", "Rework", "STRING"), "1");
        Package updated = parse(xpdl("First step", "a4", "Check", "INTEGER"), "2");

        // The root is the package element; its process child holds the activity and variable
        // elements.
        XpdlElement root = context.getBean(XpdlDifferencesService.class).getXpdlPackageDifferences(base, updated);

        assertEquals(XpdlElementType.PACK, root.getType());
        assertTrue(root.getDifferences().isEmpty(), "package name and description did not change");
        XpdlElement process = single(root.getChildren(), XpdlElementType.PROCESS);

        List<XpdlElement> activities = of(process.getChildren(), XpdlElementType.ACTIVITY);
        // The element is found under its old name "First", and its single difference carries the
        // version of the updated package, "2".
        XpdlElementDifference renamed = only(named(activities, "First"));
        assertEquals(XpdlElementDifferenceType.NAME, renamed.getXpdlElementDifferenceType());
        assertEquals(XpdlModificationType.MODIFIED, renamed.getModificationType());
        assertEquals("First", renamed.getOldValue());
        assertEquals("First step", renamed.getNewValue());
        assertEquals("2", renamed.getVersion());

        // The third activities have different ids, so they come out as a deletion of a3 and an
        // addition of a4, not as a rename; their values are the ids.
        XpdlElementDifference deleted = only(named(activities, "Rework"));
        assertEquals(XpdlModificationType.DELETED, deleted.getModificationType());
        assertEquals("a3", deleted.getOldValue());
        XpdlElementDifference added = only(named(activities, "Check"));
        assertEquals(XpdlModificationType.ADDED, added.getModificationType());
        assertEquals("a4", added.getNewValue());
        // a2 is identical in both documents.
        assertTrue(named(activities, "Approved").getDifferences().isEmpty(), "unchanged activity has no differences");

        // Differences of all variable elements are flattened; one TYPE MODIFIED entry (STRING to
        // INTEGER) must be among them, others may exist.
        List<XpdlElementDifference> variableChanges = of(process.getChildren(), XpdlElementType.VARIABLE).stream()
                .flatMap(variable -> variable.getDifferences().stream())
                .collect(Collectors.toList());
        assertTrue(variableChanges.stream().anyMatch(diff -> diff.getXpdlElementDifferenceType() == XpdlElementDifferenceType.TYPE
                && diff.getModificationType() == XpdlModificationType.MODIFIED), "variable type change: " + describe(variableChanges));
    }

    private static Package parse(String xpdl, String version) {
        Package pkg = new XMLInterfaceForJDK13().parseDocument(xpdl, false);
        assertNotNull(pkg, "XPDL must parse");
        // The internal version is set after parsing; the updated package's "2" is what the
        // differences report.
        pkg.setInternalVersion(version);
        return pkg;
    }

    private static List<XpdlElement> of(List<XpdlElement> elements, XpdlElementType type) {
        return elements.stream().filter(element -> element.getType() == type).collect(Collectors.toList());
    }

    private static XpdlElement single(List<XpdlElement> elements, XpdlElementType type) {
        List<XpdlElement> found = of(elements, type);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /**
     * Takes the first element with that name; a missing one becomes an AssertionError naming it
     * instead of a NoSuchElementException.
     */
    private static XpdlElement named(List<XpdlElement> elements, String name) {
        return elements.stream().filter(element -> name.equals(element.getName())).findFirst()
                .orElseThrow(() -> new AssertionError("no element " + name));
    }

    /**
     * On a count other than one, the failure message lists the differences found.
     */
    private static XpdlElementDifference only(XpdlElement element) {
        assertEquals(1, element.getDifferences().size(), describe(element.getDifferences()));
        return element.getDifferences().get(0);
    }

    /**
     * Each difference reads "type modification old -> new", joined by "; ".
     */
    private static String describe(List<XpdlElementDifference> differences) {
        return differences.stream()
                .map(diff -> diff.getXpdlElementDifferenceType() + " " + diff.getModificationType() + " " + diff.getOldValue() + " -> " + diff.getNewValue())
                .collect(Collectors.joining("; "));
    }

    /**
     * Every activity has the same description, no implementation, performer clerk, an asynchronous
     * deadline and XOR join and split, so only id and name can differ between versions.
     */
    private static String activity(String id, String name) {
        return "<xpdl:Activity Id=\"" + id + "\" Name=\"" + name + "\"><xpdl:Description>d</xpdl:Description>"
                + "<xpdl:Implementation><xpdl:No/></xpdl:Implementation><xpdl:Performer>clerk</xpdl:Performer>"
                + "<xpdl:Deadline Execution=\"ASYNCHR\"><xpdl:DeadlineCondition>1000</xpdl:DeadlineCondition><xpdl:ExceptionName>late</xpdl:ExceptionName></xpdl:Deadline>"
                + "<xpdl:TransitionRestrictions><xpdl:TransitionRestriction><xpdl:Join Type=\"XOR\"/><xpdl:Split Type=\"XOR\"/></xpdl:TransitionRestriction></xpdl:TransitionRestrictions>"
                + "</xpdl:Activity>";
    }

    /**
     * The four parameters are the only parts that change; the single transition a1 to a2 is the
     * same in both versions.
     */
    private static String xpdl(String firstName, String thirdId, String thirdName, String amountType) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<xpdl:Package xmlns:xpdl=\"http://www.wfmc.org/2002/XPDL1.0\" xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" Id=\"diffpkg\" Name=\"Diff package\">"
                + "<xpdl:PackageHeader><xpdl:XPDLVersion>1.0</xpdl:XPDLVersion><xpdl:Vendor>t</xpdl:Vendor><xpdl:Created>2024</xpdl:Created><xpdl:Description>pkg</xpdl:Description></xpdl:PackageHeader>"
                + "<xpdl:Participants><xpdl:Participant Id=\"clerk\" Name=\"Clerk\"><xpdl:ParticipantType Type=\"ROLE\"/></xpdl:Participant></xpdl:Participants>"
                + "<xpdl:WorkflowProcesses><xpdl:WorkflowProcess Id=\"proc1\" Name=\"Process one\" AccessLevel=\"PUBLIC\">"
                + "<xpdl:ProcessHeader><xpdl:Description>proc</xpdl:Description></xpdl:ProcessHeader>"
                + "<xpdl:DataFields><xpdl:DataField Id=\"amount\" Name=\"Amount\" IsArray=\"FALSE\"><xpdl:DataType><xpdl:BasicType Type=\"" + amountType + "\"/></xpdl:DataType></xpdl:DataField></xpdl:DataFields>"
                + "<xpdl:Activities>" + activity("a1", firstName) + activity("a2", "Approved") + activity(thirdId, thirdName) + "</xpdl:Activities>"
                + "<xpdl:Transitions><xpdl:Transition Id=\"t1\" From=\"a1\" To=\"a2\"/></xpdl:Transitions>"
                + "</xpdl:WorkflowProcess></xpdl:WorkflowProcesses></xpdl:Package>";
    }
}
