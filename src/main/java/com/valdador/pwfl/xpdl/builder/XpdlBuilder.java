/*
 * Collects package metadata and process builders through chained setters, then build() turns them
 * into XPDL text. build() creates a new DOM document, and buildElement assembles the Package
 * element from its headers, a script element, one child per process builder and fixed extended
 * attributes. An indenting Transformer then serializes the document. Afterwards the namespace
 * declarations on the Package start tag are reordered in the text itself. At least one process
 * must be added before build() or getFirstProcess() is called, or both throw
 * IllegalStateException.
 */
package com.valdador.pwfl.xpdl.builder;

import com.valdador.pwfl.xpdl.builder.utils.LineReplacingStringWriter;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XpdlBuilder extends XpdlBaseBuilder {

    /**
     * Start-tag text with xmlns:xpdl written before xmlns; the valid prefix below holds the same
     * two declarations swapped, so both strings have equal length.
     */
    private static final String INVALID_PACKAGE_TAG_NAMESPACES_ORDER_PREFIX =
            "<xpdl:Package xmlns:xpdl=\"http://www.wfmc.org/2002/XPDL1.0\" xmlns=\"http://www.wfmc.org/2002/XPDL1.0\"";
    private static final String VALID_PACKAGE_TAG_NAMESPACES_ORDER_PREFIX =
            "<xpdl:Package xmlns=\"http://www.wfmc.org/2002/XPDL1.0\" xmlns:xpdl=\"http://www.wfmc.org/2002/XPDL1.0\"";

    private String packageId = "pakietxpdl";

    private String packageName = "PakietXPDL";

    /**
     * Set when this builder is constructed, not when build() runs, so a builder kept for a while
     * stamps its own creation time.
     */
    private LocalDateTime created = LocalDateTime.now();

    private String author = "Administrator PlusWorkflow";

    /**
     * Process builders in insertion order; build() emits them in this order, and duplicates are
     * kept because neither addProcess nor createProcess checks ids.
     */
    private final List<XpdlProcessBuilder> processes = new ArrayList<>();

    public XpdlBuilder() {
    }

    public XpdlBuilder withPackageId(String packageId) {
        this.packageId = packageId;
        return this;
    }

    public XpdlBuilder withPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public XpdlBuilder withCreated(LocalDateTime created) {
        this.created = created;
        return this;
    }

    /**
     * Parses with DATE_TIME_FORMATTER from the base builder; text that does not match throws
     * DateTimeParseException and leaves the current value unchanged.
     */
    public XpdlBuilder withCreated(String created) {
        this.created = LocalDateTime.parse(created, DATE_TIME_FORMATTER);
        return this;
    }

    public XpdlBuilder withAuthor(String author) {
        this.author = author;
        return this;
    }

    public XpdlBuilder addProcess(XpdlProcessBuilder process) {
        this.processes.add(process);
        return this;
    }

    /**
     * Unlike addProcess, this creates the process builder itself and returns it rather than this,
     * so the caller goes on configuring the process, not the package.
     */
    public XpdlProcessBuilder createProcess(String id, String name) {
        XpdlProcessBuilder process = XpdlProcessBuilder.create(id, name);
        this.processes.add(process);
        return process;
    }

    public XpdlProcessBuilder getFirstProcess() {
        if (processes.isEmpty()) {
            throw new IllegalStateException(
                    "No processes have been added. At least one process must be created.");
        }
        return processes.get(0); // First process will always exist
    }

    /**
     * Each call makes a new document and rebuilds every process element, so a second build() after
     * further changes reflects the latest state.
     */
    public String build() {
        if (processes.isEmpty()) {
            throw new IllegalStateException(
                    "No processes have been added. At least one process must be created.");
        }

        Document document = createDocument();
        document.setXmlVersion("1.0");
        document.setXmlStandalone(true);

        Element rootElement = buildElement(document);
        document.appendChild(rootElement);

        return documentToString(document);
    }

    private Document createDocument() {
        try {
            // A default factory is made on each call; ParserConfigurationException is rethrown
            // unchecked, so build() declares no checked exceptions.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            return builder.newDocument();
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new RuntimeException("Error creating XML document", e);
        }
    }

    private String documentToString(Document document) {
        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();

            // Transformer output properties.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // INDENT only switches indentation on; this serializer property sets each nesting
            // level to four spaces.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, "yes");
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

            DOMSource source = new DOMSource(document);
            LineReplacingStringWriter stringWriter = new LineReplacingStringWriter();
            StreamResult result = new StreamResult(stringWriter);
            transformer.transform(source, result);

            // Put the default namespace declaration before xmlns:xpdl on the Package tag.
            StringBuffer xpdlBuffer = stringWriter.getBuffer();
            // Only the first match is replaced; if the serializer writes the declarations in
            // another order, or with other attributes between them, the text is returned
            // unchanged.
            int invalidPackageTagNamespacesOrderPos =
                    xpdlBuffer.indexOf(INVALID_PACKAGE_TAG_NAMESPACES_ORDER_PREFIX);
            if (invalidPackageTagNamespacesOrderPos != -1) {
                // Example: a tag starting with xmlns:xpdl then xmlns is rewritten to xmlns then
                // xmlns:xpdl, and the rest of the tag stays in place because both prefixes have
                // the same length.
                xpdlBuffer.replace(invalidPackageTagNamespacesOrderPos,
                        (invalidPackageTagNamespacesOrderPos
                                + INVALID_PACKAGE_TAG_NAMESPACES_ORDER_PREFIX.length()),
                        VALID_PACKAGE_TAG_NAMESPACES_ORDER_PREFIX);
            }

            // The edit was made on the writer's own buffer, so it must happen before this read to
            // appear in the result.
            return stringWriter.toString();
        } catch (TransformerException e) {
            throw new RuntimeException("Error converting XML document to string", e);
        }
    }

    @Override
    public Element buildElement(Document document) {
        // Tworzenie głównego elementu Package z namespace
        Element packageElement =
                document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Package");
        // Namespace declarations are set as plain attributes so they are written on the tag; the
        // serializer may still put xmlns:xpdl first, which documentToString then corrects.
        packageElement.setAttribute("xmlns", "http://www.wfmc.org/2002/XPDL1.0");
        packageElement.setAttribute("xmlns:xpdl", "http://www.wfmc.org/2002/XPDL1.0");
        packageElement.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        packageElement.setAttribute("Id", packageId);
        packageElement.setAttribute("Name", packageName);
        packageElement.setAttribute("xsi:schemaLocation",
                "http://www.wfmc.org/2002/XPDL1.0 http://wfmc.org/standards/docs/TC-1025_schema_10_xpdl.xsd");

        // PackageHeader element
        Element packageHeader =
                document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:PackageHeader");

        Element xpdlVersion =
                document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:XPDLVersion");
        xpdlVersion.setTextContent("1.0");
        packageHeader.appendChild(xpdlVersion);

        Element vendor = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Vendor");
        vendor.setTextContent("Valdador");
        packageHeader.appendChild(vendor);

        Element createdElement =
                document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Created");
        createdElement.setTextContent(formatDateTime(created));
        packageHeader.appendChild(createdElement);

        // Children of Package are written in append order: PackageHeader, RedefinableHeader,
        // Script, WorkflowProcesses, ExtendedAttributes; moving an append changes the element
        // order in the output.
        packageElement.appendChild(packageHeader);

        // RedefinableHeader element
        Element redefinableHeader = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0",
                "xpdl:RedefinableHeader");

        Element authorElement =
                document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Author");
        authorElement.setTextContent(author);
        redefinableHeader.appendChild(authorElement);

        packageElement.appendChild(redefinableHeader);

        // Script element
        Element script = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0", "xpdl:Script");
        script.setAttribute("Type", "text/javascript");
        packageElement.appendChild(script);

        // WorkflowProcesses element
        Element workflowProcesses = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0",
                "xpdl:WorkflowProcesses");

        // Every process builder receives this same document, because DOM refuses to append nodes
        // owned by another document; one process yields a single child.
        for (XpdlProcessBuilder process : processes) {
            workflowProcesses.appendChild(process.buildElement(document));
        }

        packageElement.appendChild(workflowProcesses);

        packageElement.appendChild(buildPackageExtendedAttributes(document));

        return packageElement;
    }

    /**
     * Adds five fixed name/value pairs through the base builder's addExtendedAttribute; none of
     * them depend on this builder's fields.
     */
    private Element buildPackageExtendedAttributes(Document document) {
        Element extendedAttributes = document.createElementNS("http://www.wfmc.org/2002/XPDL1.0",
                "xpdl:ExtendedAttributes");

        addExtendedAttribute(document, extendedAttributes, "JaWE_CONFIGURATION", "default");
        addExtendedAttribute(document, extendedAttributes, "EDITING_TOOL", "Plus Workflow Editor");
        addExtendedAttribute(document, extendedAttributes, "EDITING_TOOL_VERSION", "2.2");
        addExtendedAttribute(document, extendedAttributes, "EVENT_ACTION_ID_COUNTER", "1");
        addExtendedAttribute(document, extendedAttributes, "PWE_VERSION", "4.2-SNAPSHOT");

        return extendedAttributes;
    }

    // Getters
    public String getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public LocalDateTime getCreated() {
        return created;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Returns the internal list itself, so adding or removing through it changes what build()
     * emits.
     */
    public List<XpdlProcessBuilder> getProcesses() {
        return processes;
    }
}
