/*
 * Holds a snapshot of one workflow file shown in a search result's document preview, with the
 * links to open it and to show its information page.
 */
package com.valdador.pwfl.features.documentspreview;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.WfFile;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

import org.springframework.util.StringUtils;

public class DocumentPreview {
	
	@Getter @Setter
	private String name;
	
	@Getter @Setter
	private Long id;
	
	@Getter
	private final String description;
	
	@Getter
	private final Date date;
	
	@Getter
	private final String translatedName;
	
	private final DocumentClass documentClass;
	
	@Getter
	private final String processId;
	
	@Getter
	private final String activityId;
			
	@Getter
	private final boolean containsInformation;
	
	public DocumentPreview(WfFile file, String processId, String activityId, boolean containsInformation, String translatedName) {
		this.id = file.getId();
		this.name = file.getFileName();
		this.description = file.getDescription();
		this.date = file.getFileDate();
		this.documentClass = file.getDocumentClass();
		this.translatedName = translatedName;
		this.processId = processId;
		this.activityId = activityId;
		this.containsInformation = containsInformation;
	}
	
	/**
	 * Exposes only the class name; a Jackson serializer reading getters therefore writes the name,
	 * not the class object.
	 */
	public String getDocumentClass() {
		return documentClass.getName();
	}
	
	public String getUrl() {
		StringBuilder sb = new StringBuilder();
		sb.append("ShowFile.do?fileName=");
		// The numeric id is Base64-encoded as text: id 42 becomes "42" and then "NDI=", giving
		// ShowFile.do?fileName=NDI=&processId=...
		sb.append(encodeStringBase64(Long.toString(this.id)));
		sb.append("&processId=");
		sb.append(this.processId);
		// The activity parameter is added only when the activity id has non-whitespace text.
		if (StringUtils.hasText(this.activityId)) {
			sb.append("&activityId=");
			sb.append(this.activityId);
		}
		return sb.toString();
	}
	
	public String getUrlInformation() {
		// Without information to show, callers get an empty string rather than a link.
		if (!this.containsInformation) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		sb.append("ShowDocumentInformation.do?fileId=");
		sb.append(encodeStringBase64(Long.toString(this.id)));
		sb.append("&docClassId=");
		// Unlike the file id, the document class id is appended unencoded.
		sb.append(this.documentClass.getId());
		return sb.toString();
	}
	
	private String encodeStringBase64(String stringToEncode) {
		return new String(Base64.getEncoder().encode(stringToEncode.getBytes(StandardCharsets.UTF_8)),
				StandardCharsets.UTF_8);
	}
}
