/*
 * Contract for summary form templates: one method builds a template file path from a package,
 * process definition id and form id, and the other reads a template from a Reader, raising Castor
 * marshalling or validation errors.
 */
package com.valdador.pwfl.workflow.summary.form;

import java.io.Reader;

import org.enhydra.shark.xpdl.elements.Package;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.ValidationException;

public interface ProcessSummaryFormTemplateService {


	String buildFormTemplateFilePath(Package thePackage, String processDefinitionId, String formId);

	ProcessSummaryFormTemplate parseFormTemplate(Reader reader) throws MarshalException, ValidationException;
}
