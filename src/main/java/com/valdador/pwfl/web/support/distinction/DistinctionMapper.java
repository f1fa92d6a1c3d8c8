/*
 * Converts distinction settings from two request shapes into the stored VariableDistinguishTable
 * entity, and from the entity or the Base64 payload into DistinctionDto. The entity holds
 * conditions as one JSON string in variableValue, while the Base64 payload and the DTO hold a
 * ConditionDto list, so one path serialises the list and another parses it back. Icons reach the
 * entity resized to ICON_SIZE.
 */
package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrarex.database.variableDistinguish.VariableDistinguishDisplayFormat;
import com.talrarex.database.variableDistinguish.VariableDistinguishDisplayType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.GraphicUtils;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.view.distinction.VariableDistinguishTable;
import com.valdador.pwfl.web.support.distinction.dto.ConditionDto;
import com.valdador.pwfl.web.support.distinction.dto.DistinctionBase64;
import com.valdador.pwfl.web.support.distinction.dto.DistinctionDto;
import com.valdador.pwfl.web.support.distinction.dto.DistinctionFormData;

import java.io.IOException;
import java.util.Base64;
import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

@Component
@AllArgsConstructor(onConstructor=@__({@Autowired}))
public class DistinctionMapper {

    // Supplies the localised text of the upload errors thrown by the form-data mapping.
    private final MessageHelperBean messageHelper;
    // Size passed to GraphicUtils.resizeImage on both paths that store an icon on the entity.
    public static final int ICON_SIZE = 36;
    // Upload limit in bytes: 512 * 1024 = 524288, shown to the user as 524288 / 1048576 = 0.5
    // megabytes.
    public static final double MAX_ICON_SIZE = 512 * 1024.0;

    // Turns the viewId into its decimal string and resolves the display type and format strings
    // through the enums' fromString.
    public VariableDistinguishTable toVariableDistinguishTable(DistinctionBase64 distinctionBase64) throws IOException {
        final ObjectMapper objectMapper = new ObjectMapper();
        final VariableDistinguishTable distinction = new VariableDistinguishTable();
        distinction.setViewId(String.valueOf(distinctionBase64.getViewId()));
        distinction.setVariableId(distinctionBase64.getVariableId());
        distinction.setVariableName(distinctionBase64.getVariableName());
        distinction.setVariableViewType(VariableDistinguishDisplayType.fromString(distinctionBase64.getDisplayType()));
        distinction.setVariableFormat(VariableDistinguishDisplayFormat.fromString(distinctionBase64.getDisplayFormat()));
        distinction.setColor(distinctionBase64.getColor());
        distinction.setBackgroundColor(distinctionBase64.getBackgroundColor());
        // A null conditions list is written as the JSON literal null.
        String conditionsJson = objectMapper.writeValueAsString(distinctionBase64.getConditions());
        distinction.setVariableValue(conditionsJson);
        byte[] icon = null;
        // With no icon, the entity's icon is set to null; otherwise the basic Base64 decoder,
        // which rejects malformed text with IllegalArgumentException, decodes it before resizing.
        if (distinctionBase64.getBase64Icon() != null) {
            icon = GraphicUtils.resizeImage(Base64.getDecoder().decode(distinctionBase64.getBase64Icon()), ICON_SIZE);
        }
        distinction.setIcon(icon);
        return distinction;
    }

    // The icon is handled first, so a rejected upload throws before any other field is mapped.
    public VariableDistinguishTable toVariableDistinguishTable(DistinctionFormData distinctionFormData, MultipartFile file) throws IOException {
        final VariableDistinguishTable distinction = new VariableDistinguishTable();
        // The delete flag wins over any upload; with neither flag nor a non-empty file, setIcon is
        // never called.
        if (distinctionFormData.isShouldDeleteIcon()) {
            distinction.setIcon(null);
        } else if (file != null && !file.isEmpty()) {
            // A 600000-byte file exceeds 524288 and is rejected; one of exactly 524288 bytes
            // passes.
            if (file.getSize() > MAX_ICON_SIZE) {
                throw new ServiceException(messageHelper.getMessage("Maksymalny_rozmiar_pliku_MB") + ": " + (MAX_ICON_SIZE / (1024.0 * 1024.0)));
            }
            // A missing content type skips this check; only a declared type not starting with
            // image/ is rejected.
            if (file.getContentType() != null && !file.getContentType().startsWith("image/")) {
                throw new ServiceException(messageHelper.getMessage("file-format-unsupported"));
            }
            distinction.setIcon(GraphicUtils.resizeImage(file.getBytes(), ICON_SIZE));
        }
        distinction.setViewId(String.valueOf(distinctionFormData.getViewId()));
        distinction.setVariableId(distinctionFormData.getVariableId());
        distinction.setVariableName(distinctionFormData.getVariableName());
        distinction.setVariableViewType(VariableDistinguishDisplayType.fromString(distinctionFormData.getDisplayType()));
        distinction.setVariableFormat(VariableDistinguishDisplayFormat.fromString(distinctionFormData.getDisplayFormat()));
        distinction.setColor(distinctionFormData.getColor());
        distinction.setBackgroundColor(distinctionFormData.getBackgroundColor());
        // The conditions string is stored unparsed; it is first read as JSON in toDistinctionDto.
        distinction.setVariableValue(distinctionFormData.getConditions());
        return distinction;
    }

    // The icon is passed through as stored, without resizing.
    public DistinctionDto toDistinctionDto(VariableDistinguishTable distinctionTable) throws JsonProcessingException {
        final ObjectMapper objectMapper = new ObjectMapper();
        final DistinctionDto distinction = new DistinctionDto();
        // The stored viewId must be a decimal number for Long.valueOf to parse it.
        distinction.setViewId(Long.valueOf(distinctionTable.getViewId()));
        distinction.setVariableId(distinctionTable.getVariableId());
        distinction.setVariableName(distinctionTable.getVariableName());
        // A missing enum becomes an empty string rather than null.
        distinction.setDisplayType(distinctionTable.getVariableViewType() != null ? distinctionTable.getVariableViewType().getAlias() : "");
        distinction.setDisplayFormat(distinctionTable.getVariableFormat() != null ? distinctionTable.getVariableFormat().getAlias() : "");
        distinction.setColor(distinctionTable.getColor());
        distinction.setBackgroundColor(distinctionTable.getBackgroundColor());
        distinction.setIcon(distinctionTable.getIcon());
        // Malformed JSON in variableValue surfaces as JsonProcessingException.
        List<ConditionDto> conditions = objectMapper.readValue(
            distinctionTable.getVariableValue(),
            TypeFactory.defaultInstance().constructCollectionType(List.class, ConditionDto.class));
        distinction.setConditions(conditions);
        return distinction;
    }

    // Keeps the type and format strings as given, and decodes the icon without resizing it, unlike
    // the entity path.
    public DistinctionDto toDistinctionDto(DistinctionBase64 distinctionBase64) {
        final DistinctionDto distinction = new DistinctionDto();
        distinction.setViewId(distinctionBase64.getViewId());
        distinction.setVariableId(distinctionBase64.getVariableId());
        distinction.setVariableName(distinctionBase64.getVariableName());
        distinction.setDisplayType(distinctionBase64.getDisplayType());
        distinction.setDisplayFormat(distinctionBase64.getDisplayFormat());
        distinction.setColor(distinctionBase64.getColor());
        distinction.setBackgroundColor(distinctionBase64.getBackgroundColor());
        byte[] icon = null;
        if (distinctionBase64.getBase64Icon() != null) {
            icon = Base64.getDecoder().decode(distinctionBase64.getBase64Icon());
        }
        distinction.setIcon(icon);
        distinction.setConditions(distinctionBase64.getConditions());
        return distinction;
    }
}
