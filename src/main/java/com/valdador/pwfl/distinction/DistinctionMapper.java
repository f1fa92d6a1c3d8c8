/*
 * Converts between four shapes of a distinction: the incoming DistinctionBase64, the domain
 * Distinction, the stored VariableDistinguishTable and the outgoing DistinctionDto. Incoming data
 * goes through toDistinction and then toEntity for storage. Stored rows come back out through
 * toDistinctionDto with the variable name supplied by the caller. A DistinctionBase64 can also
 * become a DTO directly, with its icon decoded. Conditions are kept in the entity as a JSON
 * string, and the view id is kept as text. Both are converted back when a DTO is built.
 */
package com.valdador.pwfl.distinction;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.valdador.pwfl.distinction.domain.Condition;
import com.valdador.pwfl.distinction.domain.Distinction;
import com.valdador.pwfl.distinction.domain.DistinctionColor;
import com.valdador.pwfl.distinction.domain.DistinctionIcon;
import com.valdador.pwfl.distinction.domain.VariableId;
import com.valdador.pwfl.distinction.domain.VariableValue;
import com.valdador.pwfl.distinction.domain.ViewId;
import com.valdador.pwfl.distinction.dto.DistinctionBase64;
import com.valdador.pwfl.distinction.dto.DistinctionDto;
import com.valdador.pwfl.util.Sneaky;

import java.util.Base64;
import java.util.List;

public class DistinctionMapper {

    public static final int ICON_SIZE = 36;

    /**
     * Builds a fresh entity, so the caller decides whether it is saved or only used as a source of
     * values.
     */
    public VariableDistinguishTable toEntity(Distinction distinction) {
        // The conditions are serialized with a new ObjectMapper. Sneaky.throwing takes the lambda
        // that can throw Jackson's checked exception, so this method declares none. The view id is
        // stored as text, so 42 becomes "42".
        return new VariableDistinguishTable(
                distinction.getColor().hexColor(),
                distinction.getVariableId().variableId(),
                distinction.getVariableViewType(),
                distinction.getVariableFormat(),
                null,
                Sneaky.throwing(() -> new ObjectMapper().writeValueAsString(distinction.getVariableValue().conditions())),
                String.valueOf(distinction.getViewId().viewId()),
                distinction.getBackgroundColor().hexColor(),
                distinction.getDistinctionIcon().getIconBytes()
        );
    }

    /**
     * The display type and format are parsed leniently by fromString. A null or unknown value
     * becomes TEXT or NORMAL instead of failing.
     */
    public Distinction toDistinction(DistinctionBase64 distinctionBase64) {
        return new Distinction(
                new VariableId(distinctionBase64.getVariableId()),
                VariableDistinguishDisplayType.fromString(distinctionBase64.getDisplayType()),
                VariableDistinguishDisplayFormat.fromString(distinctionBase64.getDisplayFormat()),
                new VariableValue(distinctionBase64.getConditions()),
                new ViewId(distinctionBase64.getViewId()),
                new DistinctionColor(distinctionBase64.getColor()),
                new DistinctionColor(distinctionBase64.getBackgroundColor()),
                new DistinctionIcon(distinctionBase64.getBase64Icon())
        );
    }

    /**
     * Reverses toEntity for one stored row. The caller supplies the variable name because the row
     * does not hold it.
     */
    public DistinctionDto toDistinctionDto(VariableDistinguishTable distinctionTable, String variableName) {
        final ObjectMapper objectMapper = new ObjectMapper();

        DistinctionDto distinction = new DistinctionDto();
        // The stored view id text is parsed back, so "42" gives 42L, and non-numeric text throws
        // NumberFormatException.
        distinction.setViewId(Long.valueOf(distinctionTable.getViewId()));
        distinction.setVariableId(distinctionTable.getVariableId());
        distinction.setVariableName(variableName);
        // The display type and format are emitted as their aliases, with null written as "". Both
        // forms parse back through fromString. For example, NORMAL's alias "" matches no constant
        // name but matches its own alias, so it returns NORMAL.
        distinction.setDisplayType(distinctionTable.getVariableViewType() != null ? distinctionTable.getVariableViewType().getAlias() : "");
        distinction.setDisplayFormat(distinctionTable.getVariableFormat() != null ? distinctionTable.getVariableFormat().getAlias() : "");
        distinction.setColor(distinctionTable.getColor());
        distinction.setBackgroundColor(distinctionTable.getBackgroundColor());
        distinction.setIcon(distinctionTable.getIcon());

        // The collection type is built explicitly so that Jackson yields Condition elements rather
        // than generic maps. A parse failure goes through Sneaky.throwing, as in toEntity.
        final List<Condition> conditions = Sneaky.throwing(
                () -> objectMapper.readValue(
                        distinctionTable.getVariableValue(),
                        TypeFactory.defaultInstance().constructCollectionType(List.class, Condition.class)
                )
        );

        distinction.setConditions(conditions);

        return distinction;
    }

    /**
     * Builds a DTO straight from the request without a database round trip.
     */
    public DistinctionDto toDistinctionDto(DistinctionBase64 distinctionBase64) {
        DistinctionDto distinction = new DistinctionDto();

        distinction.setViewId(distinctionBase64.getViewId());
        distinction.setVariableId(distinctionBase64.getVariableId());
        distinction.setVariableName(distinctionBase64.getVariableName());
        distinction.setDisplayType(distinctionBase64.getDisplayType());
        distinction.setDisplayFormat(distinctionBase64.getDisplayFormat());
        distinction.setColor(distinctionBase64.getColor());
        distinction.setBackgroundColor(distinctionBase64.getBackgroundColor());
        // The standard Base64 decoder turns the text icon into bytes. Invalid Base64 throws
        // IllegalArgumentException, and a null icon stays null.
        final byte[] icon = distinctionBase64.getBase64Icon() != null ? Base64.getDecoder().decode(distinctionBase64.getBase64Icon()) : null;
        distinction.setIcon(icon);
        distinction.setConditions(distinctionBase64.getConditions());

        return distinction;
    }
}
