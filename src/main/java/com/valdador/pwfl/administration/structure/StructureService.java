/*
 * Write and read operations for the organizational structure: units and positions fetched by id or
 * symbol with optional joins, created and updated, users attached to or detached from positions,
 * and per-locale translations for units and positions added, changed and deleted.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;
import com.valdador.pwfl.translation.configElements.PositionTranslation;
import java.util.List;
import java.util.Locale;

public interface StructureService {

    /**
     * The joins name associations to load together with the unit, as the finders do with fetch
     * joins.
     */
    OrganizationalUnit getOrganizationalUnit(Long id, String... joins);

    OrganizationalUnit getOrganizationalUnit(String symbol, String... joins);

    Long createOrganizationalUnit(OrganizationalUnit organizationalUnit);

    void updateOrganizationalUnit(OrganizationalUnit ou);

    void addPositionToUser(String userName, Long positionId);

    void detachAllPositions(String userName);

    void deletePositionTranslationsForLocale(Locale locale);

    void deleteOrganizationalUnitTranslationsForLocale(Locale locale);

    Long addPositionTranslation(Long positionId, PositionTranslation positionTranslation);

    Long addOrganizationalUnitTranslation(Long organizationalUnitId, OrganizationalUnitTranslation ouTranslation);

    /**
     * Translations are addressed by their own id when updated or deleted, not by the id of the
     * position or unit they belong to.
     */
    void updatePositionTranslation(Long id, String newValue);

    void updateOrganizationalUnitTranslation(Long id, String newValue);

    void deletePositionTranslation(Long id);

    void deleteOrganizationalUnitTranslation(Long id);

    Position getPosition(Long id, String... joins);

    Position getPosition(String symbol, String... joins);

    Long createPosition(Position position, List<Long> roleIds);

    Long createPosition(Position position);

    void updatePosition(Position position);
}
