package com.valdador.pwfl.workflow.summary.form;

import com.talrarex.util.FormTemplateManager;

import java.io.File;
import java.io.Reader;

import org.enhydra.shark.xpdl.elements.Package;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.springframework.stereotype.Service;

/**
 * Summary form templates are files of the package version's form templates directory
 * (forms/{packageId}/{version} in the XPDL repository): {processDefinitionId}/{formId}.xml, read
 * with Castor's introspecting unmarshaller into {@link ProcessSummaryFormTemplate}.
 */
@Service
public class ProcessSummaryFormTemplateServiceImpl implements ProcessSummaryFormTemplateService {

	@Override
	public String buildFormTemplateFilePath(Package thePackage, String processDefinitionId, String formId) {
		File directory = FormTemplateManager.getDirectory(thePackage.getId(), thePackage.getInternalVersion());
		return new File(new File(directory, processDefinitionId), formId + ".xml").getPath();
	}

	@Override
	public ProcessSummaryFormTemplate parseFormTemplate(Reader reader) throws MarshalException, ValidationException {
		return (ProcessSummaryFormTemplate) Unmarshaller.unmarshal(ProcessSummaryFormTemplate.class, reader);
	}
}
