/*
 * Manages organizational units and positions, along with their per-language name translations,
 * using Hibernate DAOs, finders and raw HQL. Updates, changes and deletes of a unit or position
 * invalidate that entity's translation cache entry. Deleting or changing a position, and assigning
 * or detaching its user, also clears the whole document search cache. Deletes first detach
 * dependent rows with bulk HQL updates, so no position, child unit or sub-position keeps pointing
 * at the removed row. Searches build GroupHibernateFilter trees for the position finder or
 * DetachedCriteria for the unit finder, with the same DBUtils exact, conjunction and like rules.
 * Translation reads go through the cache and fall back to an HQL query that prefers a stored
 * translation and otherwise returns the entity's own name.
 */
package com.valdador.pwfl.administration.structure;

import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionAlreadyExistException;
import com.valdador.pwfl.administration.structure.exception.PositionNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.database.DBUtils;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.HibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.OrganizationalUnitTranslation;
import com.valdador.pwfl.translation.configElements.PositionTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.dao.OrganizationalUnitTranslationDao;
import com.valdador.pwfl.translation.configElements.dao.PositionTranslationDao;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.exception.EmptyPropertyException;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.sql.JoinType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service("structureService")
@Transactional
@Provides(StructureService.class)
public class StructureServiceImpl implements StructureService {

    @Autowired
    private OrganizationalUnitDao ouDao;
    @Autowired
    private OrganizationalUnitTranslationDao ouTranslationDao;
    @Autowired
    private PositionDao positionDao;
    @Autowired
    private PositionTranslationDao positionTranslationDao;
    /**
     * Runs the bulk HQL updates in the delete paths; the queryExecutor field below builds the
     * translation lookups.
     */
    @Autowired
    private QueryExecutor executor;
    @Autowired
    private PositionFinder positionFinder;
    @Autowired
    private OrganizationalUnitFinder organizationalUnitFinder;
    @Autowired
    private UserService userService;
    @Autowired
    private QueryExecutor queryExecutor;
    /**
     * Keyed by config element type and entity id; unit and position updates, changes and deletes
     * drop the entry for that entity.
     */
    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;
    /**
     * Cleared here only as a whole, after position deletes, position changes and user assignment
     * or detachment.
     */
    @Autowired
    private DocumentSearchCache documentSearchCache;
    @Autowired
    private RoleService roleService;
    @Autowired
    private MessageHelperBean messageHelper;

    // Organizational Unit
    public OrganizationalUnit getOrganizationalUnit(Long id, String... joins) {
        // Loads by primary key through the DAO, joining the named associations. The delete-by-id
        // path below treats a null result as no such unit.
        return ouDao.get(id, joins);
    }

    public OrganizationalUnit getOrganizationalUnit(String symbol, String... joins) {
        return organizationalUnitFinder.findBySymbol(symbol, joins);
    }

    @Override
    public Long createOrganizationalUnit(OrganizationalUnit organizationalUnit) {
        // Name and symbol are trimmed before saving, so both must be non-null. No duplicate-symbol
        // check happens here; that lives in validateOrganizationalUnit. Returns the id produced by
        // the DAO save.
        log.info("Create OU: {}", organizationalUnit);
        organizationalUnit.setName(organizationalUnit.getName().trim());
        organizationalUnit.setSymbol(organizationalUnit.getSymbol().trim());
        return ouDao.save(organizationalUnit);
    }

    @Override
    public void updateOrganizationalUnit(OrganizationalUnit ou) {
        // A plain update with no symbol check or trimming. The cache entry is dropped afterwards
        // so the next translation read reloads from the database.
        ouDao.update(ou);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.ORGANIZATIONAL_UNIT, ou.getId());
    }

    public void changeOrganizationalUnit(OrganizationalUnit ou) throws OrganizationalUnitAlreadyExistException {
        // Checks symbol uniqueness against the symbol as passed, before trimming. A match owned by
        // another id is rejected, while a match owned by this same unit is allowed, so a unit can
        // keep its own symbol. ou.getId() must be non-null because it is compared with equals.
        Optional<OrganizationalUnit> organizationalUnit = Optional.ofNullable(organizationalUnitFinder.findBySymbol(ou.getSymbol()));
        if (organizationalUnit.isPresent()) {
            if (!ou.getId().equals(organizationalUnit.get().getId())) {
                throw new OrganizationalUnitAlreadyExistException(messageHelper.getMessage("Jednostka_organizacyjna_o_podanym_symbolu_juz_istnieje"));
            }
        }
        // Trimming happens after the check. merge copies the state onto the persistent instance,
        // then the cache entry for this id is invalidated.
        ou.setSymbol(ou.getSymbol().trim());
        ou.setName(ou.getName().trim());
        ouDao.merge(ou);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.ORGANIZATIONAL_UNIT, ou.getId());
    }

    public void deleteOrganizationalUnit(String symbol) {
        // An unknown symbol is ignored rather than reported.
        OrganizationalUnit organizationalUnit = getOrganizationalUnit(symbol);
        if (organizationalUnit != null) {
            deleteOrganizationalUnit(organizationalUnit);
        }
    }

    public void deleteOrganizationalUnit(Long id) {
        OrganizationalUnit organizationalUnit = getOrganizationalUnit(id);
        if (organizationalUnit != null) {
            deleteOrganizationalUnit(organizationalUnit);
        }
    }

    private void deleteOrganizationalUnit(OrganizationalUnit ou) {
        // Positions in the unit lose their unit reference first, then child units lose their
        // parent link, so the delete leaves no row pointing at the removed unit. Children become
        // units without a higher unit and are kept. Both are bulk HQL updates that run before
        // ouDao.delete in the same transaction.
        Query q = executor.createQuery("update Position p set p.organizationalUnit=null where p.organizationalUnit.id=:ouId");
        q.setParameter("ouId", ou.getId());
        q.executeUpdate();
        q = executor.createQuery(
                "update OrganizationalUnit organizationalUnit set organizationalUnit.higherOrganizationalUnit=null where organizationalUnit.higherOrganizationalUnit.id=:ouId");
        q.setParameter("ouId", ou.getId());
        q.executeUpdate();
        ouDao.delete(ou);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.ORGANIZATIONAL_UNIT, ou.getId());
    }

    public void validateOrganizationalUnit(OrganizationalUnit organizationalUnit)
            throws OrganizationalUnitAlreadyExistException, EmptyPropertyException {
        // Checks run in order and stop at the first failure: blank name, blank symbol, then symbol
        // uniqueness. A new unit (null id) fails on any existing unit with the trimmed symbol. An
        // existing unit fails only when that symbol belongs to a different id: unit 5 submitted
        // with " HR " fails if unit 7 holds "HR", but passes if unit 5 itself holds it.
        if (StringUtils.isBlank(organizationalUnit.getName())) {
            throw new EmptyPropertyException(messageHelper.getMessage("Nazwa"));
        }
        if (StringUtils.isBlank(organizationalUnit.getSymbol())) {
            throw new EmptyPropertyException(messageHelper.getMessage("Symbol"));
        }
        if (organizationalUnit.getId() == null && getOrganizationalUnit(organizationalUnit.getSymbol().trim()) != null) {
            throw new OrganizationalUnitAlreadyExistException(messageHelper.getMessage("Jednostka_organizacyjna_o_podanym_symbolu_juz_istnieje", organizationalUnit.getSymbol().trim()));
        }
        if (organizationalUnit.getId() != null && isOrgUnitSymbolDuplicated(organizationalUnit)) {
            throw new OrganizationalUnitAlreadyExistException(messageHelper.getMessage("Jednostka_organizacyjna_o_podanym_symbolu_juz_istnieje", organizationalUnit.getSymbol().trim()));
        }
    }

    private boolean isOrgUnitSymbolDuplicated(OrganizationalUnit newUnit) {
        // Looks up by the trimmed symbol and compares trimmed values again, so leading or trailing
        // spaces on either side do not make the symbols differ. The found unit must have an id for
        // the equals call.
        OrganizationalUnit existingUnit = getOrganizationalUnit(newUnit.getSymbol().trim());
        return existingUnit != null &&
                newUnit.getSymbol().trim().equals(existingUnit.getSymbol().trim()) &&
                !existingUnit.getId().equals(newUnit.getId());
    }

    // Position
    public void deletePosition(String symbol) {
        // Loads the position with its directored units joined because deletePosition walks them.
        // There is no null check, so the symbol must name an existing position.
        Position position = getPosition(symbol, "directoredUnits");
        deletePosition(position);
    }

    public void deletePosition(Long id) {
        Position position = getPosition(id, "directoredUnits");
        // Roles are detached by id before the position row itself is deleted.
        roleService.detachAllRoles(id);
        deletePosition(position);
    }

    private void deletePosition(Position position) {
        // Each unit this position directs loses its director link through the loaded entities.
        // Then the user link and the sub-positions' parent links are cleared, and only then is the
        // row deleted. detachPositionFromUser reloads the position by id and clears the search
        // cache on its own as well.
        for (OrganizationalUnit organizationalUnit : position.getDirectoredUnits()) {
            organizationalUnit.setDirectorPosition(null);
        }
        if (position.getUser() != null) {
            detachPositionFromUser(position.getId());
        }
        detachSubPositions(position);
        positionDao.delete(position);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.POSITION, position.getId());
        documentSearchCache.invalidateAll();
    }

    private void detachSubPositions(Position position) {
        // One bulk update clears higherPosition on every direct child, which becomes top-level.
        // Deeper descendants keep their links to those children.
        Query q = executor.createQuery("update Position p set p.higherPosition=null where p.higherPosition.id=:pId");
        q.setParameter("pId", position.getId());
        q.executeUpdate();
    }

    @Override
    public void addPositionToUser(String userName, Long positionId) {
        // Loads the position with roles joined and the user by name, and overwrites any current
        // holder, so a position held by another user is reassigned rather than rejected. The save
        // goes through updatePosition, which also invalidates the position's translation cache
        // entry.
        Position position = getPosition(positionId, "roles");
        User user = userService.getUser(userName);
        position.setUser(user);
        updatePosition(position);
        documentSearchCache.invalidateAll();
    }

    public void addPositionsToUser(String userName, List<Long> positionIds) {
        // Assigns one id at a time within the caller's transaction. Each step clears the search
        // cache, and an empty list changes nothing.
        for (Long id : positionIds) {
            addPositionToUser(userName, id);
        }
    }

    public void detachPositionFromUser(Long positionId) {
        // Loads the position with roles and user joined. When no user is assigned it returns
        // before updating, so the search cache is cleared only when a user was actually removed.
        Position position = getPosition(positionId, "roles", "user");
        User user = position.getUser();
        if (user == null) {
            return;
        }
        position.setUser(null);
        updatePosition(position);
        documentSearchCache.invalidateAll();
    }

    @Override
    public void detachAllPositions(String userName) {
        // Each position found for the user name is detached in turn by id, which reloads it. If
        // the user has no positions, nothing is written.
        List<Position> positions = positionFinder.findByUserName(userName);
        for (Position position : positions) {
            detachPositionFromUser(position.getId());
        }
    }

    public void validatePosition(Position position) throws EmptyPropertyException, PositionAlreadyExistException, PositionNotFoundException {
        // Uses the same ordered checks as for units, plus one more: a referenced higher position
        // that carries an id must exist, otherwise PositionNotFoundException is thrown. A higher
        // position object with a null id passes. The duplicate check for existing positions runs
        // last, so a missing higher position is reported before a duplicate symbol.
        if (StringUtils.isBlank(position.getName())) {
            throw new EmptyPropertyException(messageHelper.getMessage("Nazwa"));
        }
        if (StringUtils.isBlank(position.getSymbol())) {
            throw new EmptyPropertyException(messageHelper.getMessage("Symbol"));
        }
        if (position.getId() == null && getPosition(position.getSymbol().trim()) != null) {
            throw new PositionAlreadyExistException(messageHelper.getMessage("Stanowisko_z_symbolem_juz_istnieje", position.getSymbol().trim()));
        }
        if (position.getHigherPosition() != null && position.getHigherPosition().getId() != null
                && getPosition(position.getHigherPosition().getId()) == null) {
            throw new PositionNotFoundException(messageHelper.getMessage("Stanowisko_o_podanym_id_nie_istnieje", position.getHigherPosition().getId()));
        }
        if (position.getId() != null && isPositionSymbolDuplicated(position)) {
            throw new PositionAlreadyExistException(messageHelper.getMessage("Stanowisko_z_symbolem_juz_istnieje", position.getSymbol().trim()));
        }
    }

    @Override
    public void deletePositionTranslationsForLocale(Locale locale) {
        // Loads every translation the DAO finds for the locale and deletes each one through the
        // DAO.
        positionTranslationDao.findByLocale(locale)
                .forEach(translation -> positionTranslationDao.delete(translation));
    }

    @Override
    public void deleteOrganizationalUnitTranslationsForLocale(Locale locale) {
        // Same per-row delete as for positions, applied to unit translations.
        ouTranslationDao.findByLocale(locale)
                .forEach(translation -> ouTranslationDao.delete(translation));
    }

    @Override
    public Long addPositionTranslation(Long positionId, PositionTranslation positionTranslation) {
        // When the translation has no entity yet, the position is loaded from positionId, and a
        // missing id raises ServiceException. When an entity is already set, positionId is not
        // used. Validation then requires an entity and a field type and rejects a translation the
        // DAO reports as existing. The generated id is returned.
        if (positionTranslation.getTranslatedEntity() == null) {
            Position position = positionDao.get(positionId);
            if (position == null) {
                throw new ServiceException(messageHelper.getMessage("Stanowisko_nie_istnieje", positionId));
            }
            positionTranslation.setTranslatedEntity(position);
        }
        validatePositionTranslation(positionTranslation);
        return positionTranslationDao.save(positionTranslation);
    }

    @Override
    public Long addOrganizationalUnitTranslation(Long organizationalUnitId, OrganizationalUnitTranslation ouTranslation) {
        // Mirrors addPositionTranslation for units in the same order: resolve the entity only when
        // absent, validate, then save.
        if (ouTranslation.getTranslatedEntity() == null) {
            OrganizationalUnit organizationalUnit = ouDao.get(organizationalUnitId);
            if (organizationalUnit == null) {
                throw new ServiceException(messageHelper.getMessage("Jednostka_organizacyjna_nie_istnieje", organizationalUnitId));
            }
            ouTranslation.setTranslatedEntity(organizationalUnit);
        }
        validateOrganizationalUnitTranslation(ouTranslation);
        return ouTranslationDao.save(ouTranslation);
    }

    @Override
    public void updatePositionTranslation(Long id, String newValue) {
        // Loads with the translated entity joined; an unknown id raises ServiceException. The new
        // value replaces the old one as given, null included, and is merged.
        PositionTranslation positionTranslation = positionTranslationDao.get(id, "translatedEntity");
        if (positionTranslation == null) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_stanowiska_nie_istnieje", id));
        }
        positionTranslation.setValue(newValue);
        positionTranslationDao.merge(positionTranslation);
    }

    @Override
    public void updateOrganizationalUnitTranslation(Long id, String newValue) {
        // Same steps as updatePositionTranslation, applied to unit translations.
        OrganizationalUnitTranslation ouTranslation = ouTranslationDao.get(id, "translatedEntity");
        if (ouTranslation == null) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_jednostki_organizacyjnej_nie_istnieje", id));
        }
        ouTranslation.setValue(newValue);
        ouTranslationDao.merge(ouTranslation);
    }

    @Override
    public void deletePositionTranslation(Long id) {
        // An unknown id raises ServiceException; otherwise the row is deleted through the DAO.
        PositionTranslation positionTranslation = positionTranslationDao.get(id, "translatedEntity");
        if (positionTranslation == null) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_stanowiska_nie_istnieje", id));
        }
        positionTranslationDao.delete(positionTranslation);
    }

    @Override
    public void deleteOrganizationalUnitTranslation(Long id) {
        // Same lookup-or-throw before delete as for position translations.
        OrganizationalUnitTranslation ouTranslation = ouTranslationDao.get(id, "translatedEntity");
        if (ouTranslation == null) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_jednostki_organizacyjnej_nie_istnieje", id));
        }
        ouTranslationDao.delete(ouTranslation);
    }

    public String getPositionTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the locale bound to the current thread by Spring's LocaleContextHolder.
        return getPositionTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    public String getPositionTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // Looks the value up in the cache by locale, type, id and field. The lambda reads it from
        // the database, and the cache decides when to call it.
        return configElementTranslationsCache.getTranslation(locale,
                TranslatedConfigElementType.POSITION,
                entityId,
                fieldType,
                () -> getPositionTranslationsFromBase(entityId, fieldType, locale));
    }

    public String getOrganizationalUnitTranslation(Long entityId, TranslatedFieldType fieldType) {
        // Uses the current thread's locale, as the position variant does.
        return getOrganizationalUnitTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    public String getOrganizationalUnitTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // Same cache lookup as for positions, keyed by the ORGANIZATIONAL_UNIT type.
        return configElementTranslationsCache.getTranslation(locale,
                TranslatedConfigElementType.ORGANIZATIONAL_UNIT,
                entityId,
                fieldType,
                () -> getOrganizationalUnitTranslationFromBase(entityId, fieldType, locale));
    }

    private String getPositionTranslationsFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // The correlated subquery picks the stored translation for the language and field, and
        // COALESCE falls back to the entity column given by getPositionColumnNameForFieldType.
        // Example: with locale pl_PL and field NAME, the lookup uses "pl". With no such row the
        // result is p.name, and if that is also null the method returns an empty string.
        String hqlQueryTranslation = "SELECT pt.value FROM PositionTranslation pt WHERE pt.translatedEntity = p" +
                " AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
                getPositionColumnNameForFieldType(fieldType) + ") " +
                "FROM Position p " +
                "WHERE p.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Only the language part of the locale is bound, so pl_PL and pl resolve to the same
        // translation.
        query.setString("locale", locale.getLanguage());
        // The field type is matched by its toString value.
        query.setString("fieldType", fieldType.toString());
        // The outer query selects a single Position by id, so the entity must exist: an empty
        // result list makes get(0) throw IndexOutOfBoundsException.
        return Optional.ofNullable((String) query.list().get(0)).orElse("");
    }

    private String getOrganizationalUnitTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        // Same COALESCE lookup as for positions, against OrganizationalUnitTranslation and
        // OrganizationalUnit; here the alias p refers to the unit.
        String hqlQueryTranslation = "SELECT pt.value FROM OrganizationalUnitTranslation pt WHERE pt.translatedEntity = p" +
                " AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " +
                getOrgUnitColumnNameForFieldType(fieldType) + ") " +
                "FROM OrganizationalUnit p " +
                "WHERE p.id=:entityId";
        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());
        return Optional.ofNullable((String) query.list().get(0)).orElse("");
    }

    private String getPositionColumnNameForFieldType(TranslatedFieldType fieldType) {
        // Only NAME maps to a column; any other field type falls out of the switch into a
        // ServiceException. The returned text is a fixed literal spliced into the HQL, so it must
        // use the outer alias p.
        switch (fieldType) {
            case NAME:
                return "p.name";
        }
        throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for Position entity");
    }

    private String getOrgUnitColumnNameForFieldType(TranslatedFieldType fieldType) {
        // Same single NAME mapping, for units.
        switch (fieldType) {
            case NAME:
                return "p.name";
        }
        throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for OrganizationalUnit entity");
    }

    private void validatePositionTranslation(PositionTranslation positionTranslation) {
        // Entity and field type are checked first, because the existence message needs the entity
        // id.
        if (positionTranslation.getTranslatedEntity() == null || positionTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (positionTranslationDao.translationExists(positionTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_stanowiska_juz_istnieje",
                    positionTranslation.getTranslatedEntity().getId()));
        }
    }

    private void validateOrganizationalUnitTranslation(OrganizationalUnitTranslation ouTranslation) {
        // Same two checks as for position translations.
        if (ouTranslation.getTranslatedEntity() == null || ouTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (ouTranslationDao.translationExists(ouTranslation)) {
            throw new ServiceException(messageHelper.getMessage("Tlumaczenie_dla_jednostki_organizacyjnej_juz_istnieje", ouTranslation.getTranslatedEntity().getId()));
        }
    }

    private boolean isPositionSymbolDuplicated(Position newPosition) {
        // Looks up by the trimmed symbol and compares trimmed values, so only a different id
        // holding the same symbol counts as a duplicate.
        Position existingPosition = getPosition(newPosition.getSymbol().trim());
        return existingPosition != null &&
                newPosition.getSymbol().trim().equals(existingPosition.getSymbol().trim()) &&
                !existingPosition.getId().equals(newPosition.getId());
    }

    public Position getPosition(Long id, String... joins) {
        // Delegates to the finder, joining the named associations.
        return positionFinder.getPosition(id, joins);
    }

    public CountedResult<Position> getPositions(String name, String symbol, String higherPositionName, String higherPositionSymbol,
                                                String organizationalUnitName, String organizationalUnitSymbol, Long roleId, String userId) {
        // Builds the AND filter group and passes null pagination to the finder.
        return positionFinder.findByFilters(buildFilters(name,
                symbol,
                higherPositionName, higherPositionSymbol,
                organizationalUnitName, organizationalUnitSymbol,
                roleId,
                userId), null);
    }

    public CountedResult<Position> getPositions(String name, String symbol, String higherPositionName, String higherPositionSymbol,
                                                String organizationalUnitName, String organizationalUnitSymbol, Long roleId, String userId,
                                                Pagination pagination) {
        // Same filters as above, with the caller's pagination.
        return positionFinder.findByFilters(buildFilters(name,
                symbol,
                higherPositionName, higherPositionSymbol,
                organizationalUnitName, organizationalUnitSymbol,
                roleId,
                userId), pagination);
    }

    public CountedResult<Position> getAvailablePositions(String name, String symbol, Pagination pagination) {
        // Lists only positions without a user, optionally narrowed by name and symbol.
        return positionFinder.findByFilters(buildAvailablePositionsFilters(name, symbol), pagination);
    }

    public CountedResult<OrganizationalUnit> getOrganizationalUnits(String organizationalUnitName, String organizationalUnitSymbol,
                                                                     String higherOrganizationalUnitName, String higherOrganizationalUnitSymbol,
                                                                     String directorPositionName, String directorPositionSymbol) {
        // Arguments are passed in the criteria builder's order, where directorPositionName comes
        // before the higher unit's symbol.
        DetachedCriteria dc = buildCriteriaForOrganizationalUnits(organizationalUnitName, organizationalUnitSymbol,
                higherOrganizationalUnitName,
                directorPositionName,
                higherOrganizationalUnitSymbol,
                directorPositionSymbol);
        // Uses a Sorter on symbol and passes null for the last two finder arguments; the paginated
        // overload below passes only the pagination.
        return organizationalUnitFinder.getCountedResult(dc, new Sorter("symbol"), null, null);
    }

    public CountedResult<OrganizationalUnit> getOrganizationalUnits(String organizationalUnitName, String organizationalUnitSymbol,
                                                                     String higherOrganizationalUnitName, String higherOrganizationalUnitSymbol,
                                                                     String directorPositionName, String directorPositionSymbol, Pagination pagination) {
        DetachedCriteria dc = buildCriteriaForOrganizationalUnits(organizationalUnitName, organizationalUnitSymbol,
                higherOrganizationalUnitName,
                directorPositionName,
                higherOrganizationalUnitSymbol,
                directorPositionSymbol);
        return organizationalUnitFinder.getCountedResult(dc, pagination);
    }

    private GroupHibernateFilter buildFilters(String positionName,
                                              String positionSymbol,
                                              String higherPositionName,
                                              String higherPositionSymbol,
                                              String organizationalUnitName,
                                              String organizationalUnitSymbol,
                                              Long roleId, String userId) {
        // Each argument adds a filter only when non-blank (non-null for roleId), and all filters
        // are ANDed, so with every argument blank the group holds no filters. Roles are matched by
        // exact id on roles.id, and userId is matched against user.userName with the same search
        // rules as the text fields.
        GroupHibernateFilter filters = new GroupHibernateFilter();
        filters.setLogicOperator(LogicOperator.AND);
        createStringFilter(filters, "higherPosition.name", higherPositionName, FilterOperator.ILIKE);
        createStringFilter(filters, "higherPosition.symbol", higherPositionSymbol, FilterOperator.ILIKE);
        createStringFilter(filters, "organizationalUnit.name", organizationalUnitName, FilterOperator.ILIKE);
        createStringFilter(filters, "organizationalUnit.symbol", organizationalUnitSymbol, FilterOperator.ILIKE);
        createStringFilter(filters, "symbol", positionSymbol, FilterOperator.ILIKE);
        createStringFilter(filters, "name", positionName, FilterOperator.ILIKE);
        createLongFilter(filters, "roles.id", roleId, FilterOperator.EQ);
        createStringFilter(filters, "user.userName", userId, FilterOperator.ILIKE);
        return filters;
    }

    private GroupHibernateFilter buildAvailablePositionsFilters(String positionName, String positionSymbol) {
        GroupHibernateFilter filters = new GroupHibernateFilter();
        filters.setLogicOperator(LogicOperator.AND);
        createStringFilter(filters, "symbol", positionSymbol, FilterOperator.ILIKE);
        createStringFilter(filters, "name", positionName, FilterOperator.ILIKE);
        // The ISNULL filter on user restricts results to unassigned positions whatever the name
        // and symbol arguments are.
        filters.addFilter(new SimpleHibernateFilter("user", null, FilterOperator.ISNULL));
        return filters;
    }

    private void createStringFilter(GroupHibernateFilter filters, String property, String value, FilterOperator operator) {
        // Blank values add nothing. For ILIKE, DBUtils decides among three forms: an exact query
        // becomes an EQ filter on the extracted value, a conjunction search becomes a nested AND
        // group with one ILIKE per term, and anything else becomes a single ILIKE on the pattern
        // from searchCriteriaForLike. Other operators use the raw value.
        if (StringUtils.isNotBlank(value)) {
            if (FilterOperator.ILIKE.equals(operator)) {
                if (DBUtils.isExactQuery(value)) {
                    filters.addFilter(new SimpleHibernateFilter(property, DBUtils.getExactQueryValue(value), FilterOperator.EQ));
                } else if (DBUtils.isConjunctionSearch(value)) {
                    // The nested group is ANDed, so every term of a conjunction search must match
                    // the same property.
                    GroupHibernateFilter conjunctionFilter = new GroupHibernateFilter(LogicOperator.AND);
                    List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(value));
                    List<HibernateFilter> searchFilters = searchValues.stream()
                            .map(filterValue -> new SimpleHibernateFilter(property, filterValue, FilterOperator.ILIKE))
                            .collect(Collectors.toList());
                    conjunctionFilter.setFilters(searchFilters);
                    filters.addFilter(conjunctionFilter);
                } else {
                    filters.addFilter(new SimpleHibernateFilter(property, DBUtils.searchCriteriaForLike(value), FilterOperator.ILIKE));
                }
            } else {
                filters.addFilter(new SimpleHibernateFilter(property, value, operator));
            }
        }
    }

    private void createLongFilter(GroupHibernateFilter filters, String property, Long value, FilterOperator operator) {
        // A null value adds no filter, so that criterion is skipped rather than matched against
        // null.
        if (value != null) {
            filters.addFilter(new SimpleHibernateFilter(property, value, operator));
        }
    }

    public Position getPosition(String symbol, String... joins) {
        // Symbol lookup through the finder with the named associations joined; used by validation,
        // the duplicate check and the symbol-based delete.
        return positionFinder.findBySymbol(symbol, joins);
    }

    public Long createPosition(Position position, @NonNull List<Long> roleIds) {
        // Lombok's @NonNull makes a null roleIds list throw NullPointerException on entry. Every
        // id is resolved before saving: the first unknown one raises ServiceException before the
        // save runs, and an empty list saves the position without adding roles.
        for (Long id : roleIds) {
            Role role = Optional.ofNullable(roleService.getRole(id))
                    .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Rola_o_podanym_identyfikatorze_nie_istnieje", id)));
            position.addRole(role);
        }
        return createPosition(position);
    }

    @Override
    public Long createPosition(Position position) {
        // Trims name and symbol, so both must be non-null, and returns the id from the DAO save.
        position.setName(position.getName().trim());
        position.setSymbol(position.getSymbol().trim());
        return positionDao.save(position);
    }

    @Override
    public void updatePosition(Position position) {
        // Also the save path for addPositionToUser and detachPositionFromUser; the translation
        // cache entry for the id is dropped after the update.
        positionDao.update(position);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.POSITION, position.getId());
    }

    public void changePosition(Position position) throws PositionAlreadyExistException {
        // The symbol is checked as passed, before trimming: a match owned by another id is
        // rejected, and a match owned by this position is allowed. After the trim and merge, both
        // the translation entry and the whole search cache are invalidated.
        Optional<Position> positionOptional = Optional.ofNullable(positionFinder.findBySymbol(position.getSymbol()));
        if (positionOptional.isPresent()) {
            if (!positionOptional.get().getId().equals(position.getId())) {
                throw new PositionAlreadyExistException(
                        messageHelper.getMessage("Wprowadzony_symbol_stanowiska_juz_istnieje_w_systemie"));
            }
        }
        position.setName(position.getName().trim());
        position.setSymbol(position.getSymbol().trim());
        positionDao.merge(position);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.POSITION, position.getId());
        documentSearchCache.invalidateAll();
    }

    private void addRestriction(String property, String value, DetachedCriteria dc) {
        // Exact queries become an equality restriction and conjunction searches an AND of ilike
        // restrictions. Everything else becomes a single ilike on the pattern from
        // searchCriteriaForLike, which addILikeRestriction drops when blank.
        if (StringUtils.isNotBlank(value) && DBUtils.isExactQuery(value)) {
            dc.add(Restrictions.eq(property, DBUtils.getExactQueryValue(value)));
        } else if (DBUtils.isConjunctionSearch(value)) {
            dc.add(conjunctionSearchCriteria(value, property));
        } else {
            addILikeRestriction(property, DBUtils.searchCriteriaForLike(value), dc);
        }
    }

    private Conjunction conjunctionSearchCriteria(String value, String propertyName) {
        // Builds a Hibernate Conjunction, so every term from DBUtils must match the property
        // case-insensitively.
        Conjunction conjunction = Restrictions.conjunction();
        List<String> searchValues = DBUtils.searchCriteriaForConjunctionLike(DBUtils.conjunctionValuesForLike(value));
        searchValues.forEach(searchValue -> conjunction.add(Restrictions.ilike(propertyName, searchValue)));
        return conjunction;
    }

    private DetachedCriteria buildCriteriaForOrganizationalUnits(String ouName, String ouSymbol, String higherOuName, String directorPositionName,
                                                                 String higherOuSymbol, String directorPositionSymbol) {
        // Restrictions on higherOrganizationalUnit and directorPosition paths resolve through the
        // aliases created below, which Hibernate applies when the criteria runs. Left outer joins
        // keep units that have no higher unit or no director, and FetchMode.JOIN loads both
        // associations in the same query. The two symbol arguments go straight to
        // addILikeRestriction as patterns, while the names use addRestriction.
        DetachedCriteria dc = DetachedCriteria.forClass(OrganizationalUnit.class);
        addRestriction("name", ouName, dc);
        addRestriction("symbol", ouSymbol, dc);
        addRestriction("higherOrganizationalUnit.name", higherOuName, dc);
        addRestriction("directorPosition.name", directorPositionName, dc);
        dc.createAlias("higherOrganizationalUnit", "higherOrganizationalUnit", JoinType.LEFT_OUTER_JOIN);
        dc.createAlias("directorPosition", "directorPosition", JoinType.LEFT_OUTER_JOIN);
        dc.setFetchMode("higherOrganizationalUnit", FetchMode.JOIN);
        dc.setFetchMode("directorPosition", FetchMode.JOIN);
        addILikeRestriction("higherOrganizationalUnit.symbol", higherOuSymbol, dc);
        addILikeRestriction("directorPosition.symbol", directorPositionSymbol, dc);
        return dc;
    }

    private void addILikeRestriction(String field, String value, DetachedCriteria dc) {
        // Blank values add no restriction; otherwise the value is used unchanged as the ilike
        // pattern.
        if (StringUtils.isNotBlank(value)) {
            dc.add(Restrictions.ilike(field, value));
        }
    }

}
