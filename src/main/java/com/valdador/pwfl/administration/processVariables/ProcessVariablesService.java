/*
 * Lists the data fields of one XPDL process definition as variable DTOs for administration use.
 * For each field it reads a translated name through an XPDL translation key scoped to package,
 * process and field. It then asks VariableTypeResolver for the field's type and turns that type
 * into a message key, whose optional message becomes the DTO's type label. Array types are flagged
 * and labelled by their element type.
 */
package com.valdador.pwfl.administration.processVariables;

import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.core.type.ArrayType;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.support.JsonTypeBase;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;

import java.util.List;
import java.util.stream.Collectors;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Service
public class ProcessVariablesService {

    @Autowired
    private VariableTypeResolver variableTypeResolver;

    public List<ProcessVariableDto> getProcessVariables(String processDefId) {
        // The process's package is found first because both the second lookup and the translation
        // key need its id. A null result makes processPackage.getId() throw NullPointerException.
        org.enhydra.shark.xpdl.elements.Package processPackage = XpdlPackageManager.getInstance()
                .getPackageByProcessDefinitionId(processDefId);
        // The translator takes the locale Spring holds for the current thread, so translated names
        // follow the caller's locale.
        I18Nxpdl translator = new I18Nxpdl(LocaleContextHolder.getLocale());
        WorkflowProcess workflowProcess = XpdlPackageManager.getInstance().getPackage(processPackage.getId())
                .getWorkflowProcess(processDefId);
        List<DataField> elements = workflowProcess.getDataFields().toElements();
        // Yields one DTO per data field, in the order the process declares them. A process without
        // data fields gives an empty list.
        return elements.stream()
            .map(dataField -> {
                String dataFieldId = dataField.getId();
                // Scoping the key by package and process keeps equal field ids in different
                // processes on separate translations.
                String translationKey = XpdlKey.forPackage(processPackage.getId())
                            .forProcess(processDefId)
                            .forDataField(dataFieldId)
                            .getKey();
                String translatedName = translator.getStringSilent(translationKey);
                Type<?> type = variableTypeResolver.guessType(dataField);
                Boolean isArray = false;
                String typeTranslationKey;
                // JSON-backed types supply their own translation key. Any other type uses its
                // name() as the key, for example a type named "STRING" is looked up as "STRING".
                if (type instanceof JsonTypeBase) {
                    typeTranslationKey = ((JsonTypeBase) type).translationKey();
                } else if (type instanceof ArrayType) {
                    // Arrays are flagged and labelled by their element type, keyed the same way
                    // as a non-array type.
                    isArray = true;
                    Type elementType = ((ArrayType) type).getElementType();
                    typeTranslationKey = elementType instanceof JsonTypeBase
                            ? ((JsonTypeBase) elementType).translationKey()
                            : elementType.name();
                } else {
                    typeTranslationKey = type.name();
                }
                return ProcessVariableDto.builder()
                        .variableId(dataFieldId)
                        .variableName(translatedName)
                        .type(MessageHelper.getOptionalMessage(typeTranslationKey))
                        .isArray(isArray)
                        .build();
            }).collect(Collectors.toList());
    }

}
