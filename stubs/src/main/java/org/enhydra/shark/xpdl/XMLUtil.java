// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark.xpdl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.enhydra.shark.xpdl.elements.Activities;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.ActivitySet;
import org.enhydra.shark.xpdl.elements.ActivitySets;
import org.enhydra.shark.xpdl.elements.ActivityTypes;
import org.enhydra.shark.xpdl.elements.Application;
import org.enhydra.shark.xpdl.elements.ApplicationTypes;
import org.enhydra.shark.xpdl.elements.Applications;
import org.enhydra.shark.xpdl.elements.BasicType;
import org.enhydra.shark.xpdl.elements.Condition;
import org.enhydra.shark.xpdl.elements.Join;
import org.enhydra.shark.xpdl.elements.PackageHeader;
import org.enhydra.shark.xpdl.elements.ProcessHeader;
import org.enhydra.shark.xpdl.elements.Split;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataFields;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.DataTypes;
import org.enhydra.shark.xpdl.elements.Deadline;
import org.enhydra.shark.xpdl.elements.Deadlines;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.ExternalPackage;
import org.enhydra.shark.xpdl.elements.ExternalPackages;
import org.enhydra.shark.xpdl.elements.FormalParameter;
import org.enhydra.shark.xpdl.elements.FormalParameters;
import org.enhydra.shark.xpdl.elements.Implementation;
import org.enhydra.shark.xpdl.elements.ImplementationTypes;
import org.enhydra.shark.xpdl.elements.Package;
import org.enhydra.shark.xpdl.elements.Participant;
import org.enhydra.shark.xpdl.elements.ParticipantType;
import org.enhydra.shark.xpdl.elements.Participants;
import org.enhydra.shark.xpdl.elements.SubFlow;
import org.enhydra.shark.xpdl.elements.Tool;
import org.enhydra.shark.xpdl.elements.Tools;
import org.enhydra.shark.xpdl.elements.Transition;
import org.enhydra.shark.xpdl.elements.TransitionRestriction;
import org.enhydra.shark.xpdl.elements.TransitionRestrictions;
import org.enhydra.shark.xpdl.elements.Transitions;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.enhydra.shark.xpdl.elements.WorkflowProcesses;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Reads XPDL text into the element tree, and (de)serializes loaded packages. */
public class XMLUtil {

	private static final Map<String, Class<? extends XMLElement>> TYPES = new HashMap<>();

	static {
		TYPES.put("Package", Package.class);
		TYPES.put("WorkflowProcesses", WorkflowProcesses.class);
		TYPES.put("WorkflowProcess", WorkflowProcess.class);
		TYPES.put("Activities", Activities.class);
		TYPES.put("Activity", Activity.class);
		TYPES.put("ActivitySets", ActivitySets.class);
		TYPES.put("ActivitySet", ActivitySet.class);
		TYPES.put("Transitions", Transitions.class);
		TYPES.put("Transition", Transition.class);
		TYPES.put("DataFields", DataFields.class);
		TYPES.put("DataField", DataField.class);
		TYPES.put("DataType", DataType.class);
		TYPES.put("BasicType", BasicType.class);
		TYPES.put("FormalParameters", FormalParameters.class);
		TYPES.put("FormalParameter", FormalParameter.class);
		TYPES.put("Participants", Participants.class);
		TYPES.put("Participant", Participant.class);
		TYPES.put("ParticipantType", ParticipantType.class);
		TYPES.put("Applications", Applications.class);
		TYPES.put("Application", Application.class);
		TYPES.put("ExtendedAttributes", ExtendedAttributes.class);
		TYPES.put("ExtendedAttribute", ExtendedAttribute.class);
		TYPES.put("ExternalPackages", ExternalPackages.class);
		TYPES.put("ExternalPackage", ExternalPackage.class);
		TYPES.put("Deadline", Deadline.class);
		TYPES.put("TransitionRestrictions", TransitionRestrictions.class);
		TYPES.put("TransitionRestriction", TransitionRestriction.class);
		TYPES.put("Implementation", Implementation.class);
		TYPES.put("Tool", Tool.class);
		TYPES.put("SubFlow", SubFlow.class);
		TYPES.put("Condition", Condition.class);
		TYPES.put("Join", Join.class);
		TYPES.put("Split", Split.class);
		TYPES.put("PackageHeader", PackageHeader.class);
		TYPES.put("ProcessHeader", ProcessHeader.class);
	}

	/** A new element of the given type (every element type has a (parent, name) constructor). */
	public static XMLElement newElement(Class<? extends XMLElement> type, XMLElement parent, String name) {
		try {
			return type.getConstructor(XMLElement.class, String.class).newInstance(parent, name);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot create XPDL element " + name, e);
		}
	}

	/** Parses XPDL text (or the file it names when isFile) into a package. */
	public static Package parsePackage(String toParse, boolean isFile) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc;
		if (isFile) {
			doc = f.newDocumentBuilder().parse(new java.io.File(toParse));
		} else {
			doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(toParse)));
		}
		Element root = doc.getDocumentElement();
		if (!"Package".equals(localName(root))) {
			throw new IllegalArgumentException("Not an XPDL package: " + localName(root));
		}
		Package pkg = new Package(null, "Package");
		fill(pkg, root);
		pkg.initCaches();
		return pkg;
	}

	private static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	private static void fill(XMLElement target, Element source) {
		NamedNodeMap attrs = source.getAttributes();
		if (target instanceof XMLComplexElement) {
			XMLComplexElement ce = (XMLComplexElement) target;
			for (int i = 0; i < attrs.getLength(); i++) {
				Attr a = (Attr) attrs.item(i);
				if (a.getName().startsWith("xmlns")) {
					continue;
				}
				XMLAttribute xa = new XMLAttribute(ce, localName(a));
				xa.setValue(a.getValue());
				ce.add(xa);
			}
		}
		NodeList kids = source.getChildNodes();
		StringBuilder text = new StringBuilder();
		boolean hasChildElements = false;
		for (int i = 0; i < kids.getLength(); i++) {
			Node k = kids.item(i);
			if (k.getNodeType() == Node.TEXT_NODE || k.getNodeType() == Node.CDATA_SECTION_NODE) {
				text.append(k.getNodeValue());
			} else if (k.getNodeType() == Node.ELEMENT_NODE) {
				hasChildElements = true;
				addChild(target, (Element) k);
			}
		}
		if (!hasChildElements) {
			target.setValue(text.toString().trim());
		}
	}

	private static void addChild(XMLElement target, Element k) {
		String n = localName(k);
		Class<? extends XMLElement> type = TYPES.get(n);
		if (type == null) {
			type = hasElementChildren(k) || k.getAttributes().getLength() > 0 ? XMLComplexElement.class : XMLSimpleElement.class;
		}
		XMLElement child = newElement(type, target, n);
		fill(child, k);
		if (target instanceof XMLCollection) {
			((XMLCollection) target).add(child);
		} else if (target instanceof Activity && (child instanceof Deadline)) {
			((Activity) target).getDeadlines().add(child);
		} else if (target instanceof Activity && ("Route".equals(n) || "Implementation".equals(n) || "BlockActivity".equals(n))) {
			((Activity) target).getActivityTypes().setChoosen(child);
		} else if (target instanceof Implementation && ("No".equals(n) || "Tool".equals(n) || "SubFlow".equals(n))) {
			ImplementationTypes types = ((Implementation) target).getImplementationTypes();
			if (child instanceof Tool) {
				types.getTools().add(child);
				types.setChoosen(types.getTools());
			} else {
				types.setChoosen(child);
			}
		} else if (target instanceof DataType) {
			((DataType) target).getDataTypes().setChoosen(child);
		} else if (target instanceof Application && ("FormalParameters".equals(n) || "ExternalReference".equals(n))) {
			((Application) target).getApplicationTypes().setChoosen(child);
		} else if (target instanceof XMLComplexElement) {
			((XMLComplexElement) target).add(child);
		}
	}

	private static boolean hasElementChildren(Element e) {
		NodeList kids = e.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			if (kids.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}

	/** The id under which an external package given by its href is known: its file name without extension. */
	public static String getExternalPackageId(String extPkgHref) {
		String name = extPkgHref.replace('\\', '/');
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static byte[] serialize(Object obj) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
			oos.writeObject(obj);
		}
		return out.toByteArray();
	}

	public static Object deserialize(byte[] content) throws Exception {
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(content))) {
			return ois.readObject();
		}
	}
}
