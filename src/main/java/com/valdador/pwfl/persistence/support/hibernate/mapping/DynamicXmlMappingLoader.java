/*
 * Adds a Hibernate XML mapping to a Configuration after rewriting fixed column names and an id SQL
 * type in it. addMapping builds a map from three default values to their replacements. When the id
 * column is objectid, it hands the raw stream to the parent. Otherwise it parses the stream into a
 * DOM, walks the tree with replaceAttributes and adds the changed document. Only whole attribute
 * values equal to a default, ignoring case, are swapped.
 */
package com.valdador.pwfl.persistence.support.hibernate.mapping;

import com.valdador.plugin.framework.util.XmlUtils;
import com.valdador.pwfl.util.SharkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.hibernate.MappingException;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.Dialect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * This custom mapping loader load xml mapping and process it.<br>
 * Default shark column names are dynamically replaced with the ones obtained from the shark configuration. <br>
 * If the id column name is the default objectid, the original mapping is loaded unchanged.
 *
 */
public class DynamicXmlMappingLoader extends XmlMappingLoader{
	
	/**
	 * Column type that getSharkIdSqlType returns for the shark id on every dialect.
	 */
	public static final String SHARK_MSSQL_ID_SQL_TYPE = "decimal(19,0)";
	
	private static final String DEFAULT_COLUMN_ID = "objectid";
	private static final String DEFAULT_OBJECT_VERSION = "objectversion";
	/**
	 * Serves both as a key in the replacement map and as the sql-type value looked for in id
	 * columns.
	 */
	private static final String DEFAULT_SHARK_ID_SQL_TYPE = "numeric(19,0)";
	
	private static final Logger logger = LoggerFactory.getLogger(DynamicXmlMappingLoader.class);	
	
	/**
	 * Null when built with the one-argument constructor; addMapping then asks SharkUtils for the
	 * id column on each call.
	 */
	private String idColumnName;
	
	/**
	 * Every dialect gets decimal(19,0); dialects other than SQL Server also log a warning with the
	 * dialect class name.
	 */
	private String getSharkIdSqlType(Dialect dialect){
		if(isMSSQL(dialect))
			return SHARK_MSSQL_ID_SQL_TYPE;
		else {
			logger.warn("Niesprawdzony typ shark id dla dialectu"+dialect.getClass().getName());
			return SHARK_MSSQL_ID_SQL_TYPE;
		}
		
	}

	private boolean isMSSQL(Dialect dialect) {
		if(dialect.getClass().getSimpleName().contains("SQLServer")){
			return true;
		}
		return false;
	}
	
	public DynamicXmlMappingLoader(Resource mapping){
		super(mapping);
	}
	
	public DynamicXmlMappingLoader(Resource mapping, String idColumnName){
		super(mapping);
		this.idColumnName = idColumnName;
	}

	@Override
	protected void addMapping(InputStream mappingStream, Configuration configuration) throws MappingException, IOException {		
		
		// The dialect is resolved and the map built before the branch, so both happen even when
		// the original mapping is loaded unchanged.
		Dialect dialect = Dialect.getDialect(configuration.getProperties());
		
		Resource mapping = getMapping();
		
		String idColumn = (idColumnName !=null)?idColumnName:SharkUtils.getSharkIdColumn();		
		String objectVersion = SharkUtils.getSharkObjectValueColumn();
		Map<String, String> mappings = new HashMap<String, String>();
		mappings.put(DEFAULT_COLUMN_ID, idColumn);
		mappings.put(DEFAULT_OBJECT_VERSION, objectVersion);
		mappings.put(DEFAULT_SHARK_ID_SQL_TYPE, getSharkIdSqlType(dialect));
		
		// Only the id column decides: when it equals objectid ignoring case, the stream goes to
		// the parent untouched, so objectversion and sql-type are not rewritten either.
		if (idColumn.equalsIgnoreCase(DEFAULT_COLUMN_ID)) {
			logger.info("Using default [{}] shark column name. Loading original mapping [{}]",DEFAULT_COLUMN_ID , mapping);
			super.addMapping(mappingStream, configuration);
		} else {
			logger.info("Using [{}] shark column name. Processing mapping [{}]", idColumn, mapping);
						
			// The context class loader is set to this class's loader for parsing and addDocument,
			// so lookups made through it during those calls resolve here; finally restores the
			// caller's loader even on failure.
			ClassLoader previousContextClassLoader = Thread.currentThread().getContextClassLoader();
			try {				
				Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
				Document document = getConvertedMappingDocument(mappingStream, mappings);				
				configuration.addDocument(document);
			} catch (Exception e) {
				throw new MappingException("Error procesing dynamic xml mapping ["+mapping+"]",e);
			} finally {				
				Thread.currentThread().setContextClassLoader(previousContextClassLoader);
			}
		}
	}
	
	/**
	 * Parses the stream, merges adjacent text nodes with normalize, then rewrites matching
	 * attributes in place across the whole tree.
	 */
	private Document getConvertedMappingDocument(InputStream inputStream, Map<String, String> mappings) throws ParserConfigurationException, SAXException, IOException {
		
		DocumentBuilderFactory dbFactory = XmlUtils.createSecureDocumentBuilderFactory();		
		
		// mapping files declare a DOCTYPE, so it has to be allowed here
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();				
		Document document = dBuilder.parse(inputStream);
		document.normalize();
		
		replaceAttributes(document.getChildNodes(), mappings);
		return document;
	}
	
	/**
	 * Depth-first walk over element nodes; element names are compared ignoring case. With id
	 * column oid, an id element's column objectid becomes oid, and a column element inside id with
	 * name OBJECTID and sql-type numeric(19,0) gets name oid and sql-type decimal(19,0).
	 */
	private void replaceAttributes(NodeList nodes, Map<String, String> mappings) {

		for (int i = 0; i < nodes.getLength(); i++) {

			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element element = (Element) nodes.item(i);
				// replace id
				if ("id".equalsIgnoreCase(element.getNodeName())) {
					Node attibute = element.getAttributeNode("column");
					if (attibute != null) {
						replaceAttributeValue(attibute, DEFAULT_COLUMN_ID, mappings.get(DEFAULT_COLUMN_ID));
					}
				} else if ("column".equalsIgnoreCase(element.getNodeName())
						&& "id".equalsIgnoreCase(element.getParentNode().getNodeName())) {
					// replace id name i sql type
					Node attibute = element.getAttributeNode("name");
					if (attibute != null) {
						replaceAttributeValue(attibute, DEFAULT_COLUMN_ID, mappings.get(DEFAULT_COLUMN_ID));
					}
					Node type = element.getAttributeNode("sql-type");
					if (type != null) {
						replaceAttributeValue(type, DEFAULT_SHARK_ID_SQL_TYPE, mappings.get(DEFAULT_SHARK_ID_SQL_TYPE));
					}
					
				} else if ("column".equalsIgnoreCase(element.getNodeName()) 
						&& "property".equalsIgnoreCase(element.getParentNode().getNodeName())) {
									
					// replace objectversion name
					Node attibute = element.getAttributeNode("name");
					// This check is case-sensitive, so a name of ObjectVersion is left as is,
					// unlike the id cases.
					if (attibute != null && attibute.getNodeValue().equals(DEFAULT_OBJECT_VERSION)) {
						replaceAttributeValue(attibute, DEFAULT_OBJECT_VERSION, mappings.get(DEFAULT_OBJECT_VERSION));
					}
				}
				// Recursion reaches every element at any depth, including ones just rewritten.
				if (element.hasChildNodes()) {
					replaceAttributes(element.getChildNodes(), mappings);
				}
			}
		}
	}

	/**
	 * Replaces only when the whole value matches; a partial match such as objectid_old stays
	 * unchanged.
	 */
	private void replaceAttributeValue(Node attribute, String toReplace, String replacement) {
		String attributeValue = attribute.getNodeValue();
		if( attributeValue!=null && attributeValue.equalsIgnoreCase(toReplace)){
			logger.info("Replacing column name [{}] with [{}]", attributeValue, replacement);
			attribute.setNodeValue(replacement);
		}
	}
}
