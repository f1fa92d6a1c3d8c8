/*
 * Struts form bean that holds one uploaded file together with the text and id fields submitted
 * with it. Lombok generates the getters and setters that Struts uses to fill it from the request.
 */
package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;
import org.apache.struts.upload.FormFile;

public class CheckInFileForm extends ActionForm {

	@Getter
	@Setter
	private FormFile theFile;
	
	@Getter
	@Setter
	private String description;
	
	@Getter
	@Setter
	private String docclassId;
	
	@Getter
	@Setter
	private Long fileId;
	
	@Getter
	@Setter
	private String forward;
	
	@Getter
	@Setter
	private Long documentId;
	
	@Getter
	@Setter
	private String comment;
	
	@Getter
	@Setter
	private String processId;
	
	@Getter
	@Setter
	private String activityId;

	
	
}
