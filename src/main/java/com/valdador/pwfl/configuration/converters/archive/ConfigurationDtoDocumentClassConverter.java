/*
 * Converts document classes to configuration DTOs and back. Going to a DTO, scalar settings are
 * copied, the directory becomes a name-only reference, the icon is built from colour and name, and
 * indexes and actions are converted by their own converters into sorted lists. Going back to an
 * entity, only scalar settings and the icon are set.
 */
package com.valdador.pwfl.configuration.converters.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDirectory;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoDocumentClass;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoIcon;
import com.valdador.pwfl.web.ui.DivanteColor;
import com.valdador.pwfl.web.ui.DivanteIcon;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Converter for {@link DocumentClass}. This class contains methods for converting {@link DocumentClass}
 * object to {@link ConfigurationDtoDocumentClass} and versa.
 *
 */
public class ConfigurationDtoDocumentClassConverter {

	/**
	 * The converted classes are sorted by metadata display value.
	 */
	public static List<ConfigurationDtoDocumentClass> convertToDto(List<DocumentClass> docClasses) {
		return docClasses
				.stream()
				.map(ConfigurationDtoDocumentClassConverter::convertToDto)
				.sorted(Comparator.comparing(v -> v.getMetadata().getDisplayValue()))
				.collect(Collectors.toList());
	}
	
	/**
	 * Unlike the directory converter's optional links, the directory here is read without a null
	 * check, so every document class must have one.
	 */
	public static ConfigurationDtoDocumentClass convertToDto(DocumentClass docClass) {
		ConfigurationDtoDocumentClass dto = new ConfigurationDtoDocumentClass(docClass.getName());
		dto.setCipherAlgorithm(docClass.getCipherAlgorithm());
		dto.setCompressing(docClass.isCompressing());
		dto.setDescription(docClass.getDescription());
		dto.setEncoding(docClass.isEncoding());
		dto.setExpiration(docClass.getExpiration());
		dto.setExpirationType(docClass.getExpirationType());
		dto.setFtsServerId(docClass.getFtsServerId());
		dto.setIndexing(docClass.isIndexing());
		dto.setKeyLength(docClass.getKeyLength());
		dto.setOrderId(docClass.getOrderId());
		dto.setMaxFileSize(docClass.getMaxFileSize());
		dto.setLogicalConnection(docClass.getLogicalConnection());
		
		ConfigurationDtoDirectory directory = new ConfigurationDtoDirectory(docClass.getDirectory().getDirectoryName());
		// The directory reference holds only the name, and its metadata has the config-object flag
		// cleared.
		directory.getMetadata().setConfigObject(false);
		dto.setDocClassDirectory(directory);
		
		dto.setIcon(new ConfigurationDtoIcon(docClass.getIconColor(), docClass.getIconName()));
		// Index and action sets are converted into lists sorted by display value and placed into
		// the DTO's list holders.
		dto.getIndexes().setList(ConfigurationDtoDocumentClassIndexConverter.convertToDto(docClass.getIndexes()));
		dto.getActions().setList(ConfigurationDtoDocumentClassActionConverter.convertToDto(docClass.getActions()));
		return dto;
	}
	
	public static List<DocumentClass> convertToEntity(List<ConfigurationDtoDocumentClass> dto) {
		return dto.stream().map(ConfigurationDtoDocumentClassConverter::convertToEntity).collect(Collectors.toList());
	}
	
	/**
	 * Directory, indexes and actions are not set here; only the scalar settings and the icon reach
	 * the entity.
	 */
	public static DocumentClass convertToEntity(ConfigurationDtoDocumentClass dto) {
		DocumentClass docClass = new DocumentClass();
		docClass.setName(dto.getName());
		docClass.setCipherAlgorithm(dto.getCipherAlgorithm());
		docClass.setCompressing(dto.isCompressing());
		docClass.setDescription(dto.getDescription());
		docClass.setEncoding(dto.isEncoding());
		docClass.setExpiration(dto.getExpiration());
		docClass.setExpirationType(dto.getExpirationType());
		docClass.setFtsServerId(dto.getFtsServerId());
		docClass.setIndexing(dto.isIndexing());
		docClass.setKeyLength(dto.getKeyLength());
		docClass.setOrderId(dto.getOrderId());
		docClass.setMaxFileSize(dto.getMaxFileSize());
		docClass.setLogicalConnection(dto.getLogicalConnection());
		
		// The icon is optional; when present, its colour and name codes are mapped to their enum
		// values through fromCode.
		if(dto.getIcon() != null) {
			docClass.setIconColor(DivanteColor.fromCode(dto.getIcon().getColor()));
			docClass.setIconName(DivanteIcon.fromCode(dto.getIcon().getName()));
		}
		return docClass;
	}

}
