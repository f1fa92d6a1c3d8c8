/*
 * Manages document sets (Link entities), their indices, the connections that pair each set index
 * with a document class index, per-link read rights and translated names and descriptions. Writes
 * go through the injected DAOs. Every change to a link or link index name or description
 * invalidates that element's entry in the translations cache. Every change to a link's rights
 * invalidates the whole document search cache. Access checks call Authorization.checkRight on the
 * link's right node and treat a result of 0 or 1 as access; any other value counts as no access.
 */
package com.valdador.pwfl.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.archive.exception.LinkAlreadyExistsException;
import com.valdador.pwfl.archive.exception.LinkNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.ConfigElementTranslationsCache;
import com.valdador.pwfl.translation.TranslatedConfigElementType;
import com.valdador.pwfl.translation.configElements.LinkIndexTranslation;
import com.valdador.pwfl.translation.configElements.LinkTranslation;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.translation.configElements.dao.LinkIndexTranslationDao;
import com.valdador.pwfl.translation.configElements.dao.LinkTranslationDao;
import com.valdador.pwfl.util.BaseFinderImpl;
import com.valdador.pwfl.util.CollectionsUtils;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.Sneaky;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Implementacja serwisu linków między dokumentami
 *
 */
@Service("linkService")
@Provides(LinkService.class)
public class LinkServiceImpl extends BaseFinderImpl<Link, Long, LinkDao> implements LinkService {

    /**
     * Loads, saves and orders the link indices; also used to check that an index named in a
     * connection request exists.
     */
    @Autowired
    private LinkIndexDao linkIndexDao;

    /**
     * Reads, saves, updates and deletes the connection rows between a link, one of its indices, a
     * document class and one of that class's indices.
     */
    @Autowired
    private LinkConnectionDao linkConnectionDao;

    @Autowired
    private DocumentClassService documentClassService;

    @Autowired
    private DocumentClassIndexFinder documentClassIndexFinder;

    @Autowired
    private LinkTranslationDao linkTranslationDao;

    @Autowired
    private LinkIndexTranslationDao linkIndexTranslationDao;

    @Autowired
    private QueryExecutor queryExecutor;

    /**
     * Keyed by element type, entity id, field type and locale. Entries must be invalidated after
     * an edit, or the old name or description stays visible.
     */
    @Autowired
    private ConfigElementTranslationsCache configElementTranslationsCache;

    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Cleared completely after every right added or deleted for a link, because search results
     * depend on which links a user may read.
     */
    @Autowired
    private DocumentSearchCache documentSearchCache;

    /**
     * Runs the right check on the JDBC connection that belongs to the Hibernate session, so the
     * check does not open a separate connection.
     */
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Fills the dao field inherited from BaseFinderImpl; the base finder methods such as get use
     * this same instance.
     */
    @Autowired
    public void setDao(LinkDao dao) {
        this.dao = dao;
    }

    /**
     * Runs one right check per stored link, so the cost grows with the total number of links. A
     * link is kept only when the check for that username returns 0 or 1. For example, three links
     * whose checks return 0, 2 and 1 give back the first and third.
     */
    @Override
    @Transactional
    public List<Link> getLinks(String username) {
        return dao.getAll().stream()
                .filter(link -> {
                    final String rightLevel = RightTreeBuilder.builder().system().archive().links().custom(link.getId()).build();
                    final int auth = transactionWrapper.doInHibernateJdbcConnection(connection ->
                            Sneaky.throwing(() -> Authorization.checkRight(connection, rightLevel, username, false, false)));
                    return auth == 0 || auth == 1;
                })
                .collect(Collectors.toList());
    }

    /**
     * The translation cache entry is dropped only after the delete call, so a later lookup reads
     * from the database.
     */
    @Transactional
    public void deleteLinkIndex(final Long linkIndexId) {
        final LinkIndex linkIndex = linkIndexDao.get(linkIndexId);
        linkIndexDao.delete(linkIndex);
        configElementTranslationsCache
                .invalidateTranslations(TranslatedConfigElementType.LINK_INDEX, linkIndexId);
    }

    /**
     * The rights are looked up by link id through Authorization, not through the deleted entity,
     * so they can still be listed and removed after the row is gone. Each removal clears the
     * document search cache on its own.
     */
    @Transactional
    public void deleteLink(final Long linkId) {
        final Link link = dao.get(linkId);
        dao.delete(link);
        final ArrayList<LinkProtection> linkProtections = getLinkProtections(linkId);
        for (LinkProtection protection : linkProtections) {
            deleteLinkProtection(linkId, protection.getUserName(), protection.getIsGroup());
        }
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.LINK, linkId);
    }

    /**
     * The connection is loaded with its "link" association fetched, because the right check needs
     * the link id. The check uses the current user from UserContext, with both flags false. Only
     * results 0 and 1 allow the delete.
     */
    @Transactional
    public void deleteLinkConnection(final Long linkConnectionId) {
        //Weryfikacja uprawnien
        final LinkConnection linkConnection = linkConnectionDao.get(linkConnectionId, "link");
        final Link link = linkConnection.getLink();
        if (link == null) {
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }
        int auth = 0;
        try {
            auth = Authorization
                    .checkRight(RightTreeBuilder.builder().system().archive().links().custom(link.getId()).build(), UserContext.current().getUser().getUserName(), false, false);
        } catch (SQLException e) {
            // Only the SQL error message is carried into the ServiceException; the original
            // exception is not attached.
            throw new ServiceException(e.getMessage());
        }
        if (auth == 0 || auth == 1) {
            linkConnectionDao.delete(linkConnection);
        } else {
            throw new ServiceException(messageHelper.getMessage("Brak_uprawnien_aby_usunac_powiazanie_zestawu_dokumentow"));
        }
    }

    /**
     * Removes every connection between the given link and document class after checking that both
     * exist. Returns the ids of the removed rows, read from the loaded objects after deletion. The
     * result is an empty list when the pair had no connections.
     */
    @Transactional
    public List<Long> deleteLinkAssociationsForDocumentClass(Long linkId, Long documentClassId) {
        final Link link = get(linkId);
        if (link == null) {
            throw new ServiceException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje", linkId));
        }

        final DocumentClass documentClass = documentClassService.get(documentClassId);
        if (documentClass == null) {
            throw new ServiceException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", documentClassId));
        }

        final List<LinkConnection> associations = getConnectionsBetweenLinkAndDocumentClass(linkId, documentClassId);
        for (LinkConnection linkConnection : associations) {
            linkConnectionDao.delete(linkConnection);
        }

        return associations.stream()
                .map(LinkConnection::getId)
                .collect(Collectors.toList());
    }

    @Transactional
    public List<LinkConnection> getLinkConnectionsForLink(final Long linkId, final String... joins) {
        return getLinkConnections(Restrictions.eq("link.id", linkId), joins);
    }

    @Override
    @Transactional
    public List<LinkConnection> getLinkConnectionsForLinkIndex(Long linkIndexId, String... joins) {
        return getLinkConnections(Restrictions.eq("linkIndex.id", linkIndexId), joins);
    }

    @Transactional
    public List<LinkConnection> getLinkConnectionsForDocClassIndex(final Long docClassIndexId, final String... joins) {
        return getLinkConnections(Restrictions.eq("documentClassIndex.id", docClassIndexId), joins);
    }

    /**
     * Shared by the three connection finders: one criterion picks the rows, and each name in joins
     * is fetched eagerly with FetchMode.JOIN. With no join names, associations load lazily.
     */
    private List<LinkConnection> getLinkConnections(Criterion criterion, final String... joins) {
        final DetachedCriteria dc = DetachedCriteria.forClass(LinkConnection.class);
        dc.add(criterion);
        for (String join : joins) {
            dc.setFetchMode(join, FetchMode.JOIN);
        }
        return linkConnectionDao.findByCriteria(dc);
    }

    @Transactional
    public Link getLink(final Long linkId, final String... joins) {
        return dao.get(linkId, joins);
    }

    @Transactional
    public Link getByName(final String linkName, final String... joins) {
        return dao.getByField("name", linkName, joins);
    }

    @Override
    @Transactional
    public LinkIndex getLinkIndex(Long id, String... joins) {
        return linkIndexDao.get(id, joins);
    }

    @Override
    @Transactional
    public List<LinkIndex> getAllLinkIndices() {
        return linkIndexDao.getAll();
    }

    /**
     * Matches the link id and the exact name. If several rows match, the first one the DAO returns
     * is used; no ordering is set.
     */
    @Transactional
    public Optional<LinkIndex> getLinkIndexByName(Long linkId, final String indexName) {
        final DetachedCriteria dc = DetachedCriteria.forClass(LinkIndex.class);
        dc.add(Restrictions.eq("link.id", linkId));
        dc.add(Restrictions.eq("name", indexName));
        return linkIndexDao.findByCriteria(dc).stream().findFirst();
    }

    /**
     * Every index gets two cache lookups, one for the translated name and one for the description,
     * in the current request locale. Stream.toList returns an unmodifiable list, so callers cannot
     * add to or remove from the result.
     */
    @Transactional
    public List<LinkIndex> getLinkIndicesForLink(final Long linkId) {
        return linkIndexDao.findByLinkId(linkId).stream()
                .map(linkIndex -> {
                    linkIndex.setTranslatedName(getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.NAME));
                    linkIndex.setTranslatedDescription(getLinkIndexTranslation(linkIndex.getId(), TranslatedFieldType.DESCRIPTION));
                    return linkIndex;
                })
                .toList();
    }

    /**
     * Validation runs first, so an empty or duplicate name is rejected before any order is
     * computed.
     */
    @Transactional
    public Long addLinkIndex(LinkIndex linkIndex) {
        validateLinkIndex(linkIndex);

        // Both null and 0 count as "no order given". An index that asks for order 0 is therefore
        // appended after the current maximum instead.
        if (linkIndex.getOrder() == null || linkIndex.getOrder().equals(0L)) {
            linkIndex.setOrder(getNextLinkIndexOrder(linkIndex.getLink()));
        }

        return linkIndexDao.save(linkIndex);
    }

    /**
     * The stored entity is loaded and edited in place, so fields the copy does not touch, such as
     * the owning link, keep their persisted values.
     */
    @Override
    @Transactional
    public void updateLinkIndex(LinkIndex index) {
        LinkIndex indexToUpdate = linkIndexDao.get(index.getId());

        // If type was changed, all connections with other document classes need to be removed
        if (!indexToUpdate.getType().equals(index.getType())) {
            DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkConnection.class);
            detachedCriteria.add(Restrictions.eq("linkIndex.id", index.getId()));
            List<LinkConnection> associationsToDelete = linkConnectionDao.findByCriteria(detachedCriteria);
            for (LinkConnection association : associationsToDelete) {
                linkConnectionDao.delete(association);
            }
        }

        // Validation runs on the stored copy, after trimming and after any connection removal. The
        // duplicate-name check therefore sees the trimmed name and the persisted id. An update
        // that keeps its own name does not clash with itself.
        copyIndexFields(index, indexToUpdate);
        validateLinkIndex(indexToUpdate);
        linkIndexDao.update(indexToUpdate);
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.LINK_INDEX, indexToUpdate.getId());
    }

    /**
     * Name, description and values are trimmed. A null description or values becomes an empty
     * string. The owning link is not copied.
     */
    private void copyIndexFields(LinkIndex indexFrom, LinkIndex indexTo) {
        indexTo.setConnections(indexFrom.getConnections());
        indexTo.setName(indexFrom.getName().trim());
        indexTo.setDescription(indexFrom.getDescription() != null ? indexFrom.getDescription().trim() : "");
        indexTo.setType(indexFrom.getType());
        indexTo.setValues(indexFrom.getValues() != null ? indexFrom.getValues().trim() : "");
        indexTo.setOrder(indexFrom.getOrder());
    }

    /**
     * StringUtils.isEmpty rejects only null and "". A name of spaces passes here, unless an
     * earlier trim has already turned it into "", as happens in updateLinkIndex.
     */
    private void validateLinkIndex(LinkIndex linkIndex) {
        if (StringUtils.isEmpty(linkIndex.getName())) {
            throw new ServiceException(messageHelper.getMessage("Nazwa_indeksu_nie_moze_byc_pusta"));
        }

        // Loads all sibling indices of the same link, and fills their translations as a side
        // effect. Names are compared exactly and with case. The index's own id is excluded: a new
        // index has a null id, so any sibling with the same name is a clash.
        List<LinkIndex> linkIndices = getLinkIndicesForLink(linkIndex.getLink().getId());
        linkIndices.stream()
                .filter(index -> index.getName().equals(linkIndex.getName()))
                .filter(index -> !index.getId().equals(linkIndex.getId()))
                .findAny()
                .ifPresent(index -> {
                    throw new ServiceException(messageHelper.getMessage("Indeks_o_tej_nazwie_juz_istnieje_zestaw"));
                });
    }

    /**
     * Sorts the link's indices by order descending and reads only the first row. For stored orders
     * 0, 1 and 4 the result is 5; a link with no indices gives 0.
     */
    private Long getNextLinkIndexOrder(Link link) {
        final DetachedCriteria dc = DetachedCriteria.forClass(LinkIndex.class);
        dc.add(Restrictions.eq("link.id", link.getId()));
        dc.addOrder(Order.desc("order"));
        final List<LinkIndex> maxOrderIndex = linkIndexDao.findByCriteria(dc, 0, 1);
        if (maxOrderIndex.isEmpty()) {
            return 0L;
        }
        return maxOrderIndex.get(0).getOrder() + 1;
    }

    /**
     * Counts links whose name equals the argument exactly; the caller decides whether to trim
     * first.
     */
    @Transactional
    public boolean existsByName(final String linkName) {
        DetachedCriteria criteria = DetachedCriteria.forClass(Link.class);
        criteria.add(Restrictions.eq("name", linkName));
        return dao.countByCriteria(criteria) > 0;
    }

    /**
     * The uniqueness check uses the trimmed name, the same value that is then stored, so " A " and
     * "A" clash. The description is trimmed as well.
     */
    @Transactional
    public long addLink(final Link link) {
        if (existsByName(link.getName().trim())) {
            throw new LinkAlreadyExistsException(messageHelper.getMessage("Zestaw_dokumentow_o_podanej_nazwie_juz_istnieje"));
        }
        link.setName(link.getName().trim());
        link.setDescription(link.getDescription().trim());

        return dao.save(link);
    }

    /**
     * Copies only the name, description, icon name and icon color onto the stored link; other
     * fields of the argument are ignored. Returns the id of the argument.
     */
    @Transactional
    public long changeLink(final Link link) {
        final Link originalLink = dao.get(link.getId());
        if (originalLink == null) {
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }

        // The comparison uses the trimmed incoming name. A name differing only in surrounding
        // spaces does not run the lookup, so this link is never reported as already existing.
        if (!originalLink.getName().equals(link.getName().trim())) {
            Link existingLink = getByName(link.getName().trim());
            if (existingLink != null) {
                throw new LinkAlreadyExistsException(messageHelper.getMessage("Zestaw_dokumentow_o_podanej_nazwie_juz_istnieje"));
            }
            originalLink.setName(link.getName().trim());
        }

        originalLink.setDescription(link.getDescription().trim());
        originalLink.setIconName(link.getIconName());
        originalLink.setIconColor(link.getIconColor());
        dao.update(originalLink);
        // Invalidated whether or not the name changed, because the description may have changed.
        configElementTranslationsCache.invalidateTranslations(TranslatedConfigElementType.LINK, link.getId());
        return link.getId();
    }

    /**
     * Changes the connections between one link and one document class to match the request, keyed
     * by link index. Stored connections whose link index is not in the request are left as they
     * are. The result holds the ids of newly saved rows first, then those of updated rows.
     * Unchanged rows are not included.
     */
    @Override
    @Transactional
    public List<Long> updateLinkAssociations(Long linkId, Long documentClassId, List<UpsertLinkConnectionDto> linkConnections) {
        // Rejects a request that names the same link index, or the same document class index, more
        // than once. The matching steps below rely on this, because each stored connection can
        // then match at most one request entry.
        validateAssociations(linkConnections);

        final Link link = Optional.ofNullable(dao.get(linkId))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje", linkId)));

        final DocumentClass documentClass = Optional.ofNullable(documentClassService.get(documentClassId))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", documentClassId)));

        // Example: stored connection 7 on link index 3. A request entry with link index 3 and a
        // null id deletes 7 and creates a new row. An entry with id 7 keeps the row and may
        // repoint it to another class index.
        final List<LinkConnection> currentLinkAssociationLists = getConnectionsBetweenLinkAndDocumentClass(linkId, documentClassId);

        //Checking duplications
        final List<LinkConnection> duplicatedLinkConnections = currentLinkAssociationLists
                .stream()
                .filter(association -> linkConnections
                        .stream()
                        .anyMatch(linkConnection -> linkConnection
                                .getLinkIndexId()
                                .equals(association.getLinkIndex().getId())
                        )
                )
                .filter(association -> linkConnections
                        .stream()
                        .noneMatch(linkConnection -> linkConnection.getId() != null && association.getId() != null && linkConnection.getId().equals(association.getId()))
                )
                .toList();
        // Rows removed here are also dropped from the in-memory list, so the request entries that
        // pointed at their link indices are treated as new below.
        for (LinkConnection linkConnection : duplicatedLinkConnections) {
            linkConnectionDao.delete(linkConnection);
        }
        final List<Long> idsToRemove = duplicatedLinkConnections.stream().map(LinkConnection::getId).toList();
        currentLinkAssociationLists.removeIf(association -> idsToRemove.contains(association.getId()));

        // New entries are those whose link index has no remaining stored connection. They go
        // through buildLinkConnection, which checks ownership and type before saving.
        final List<UpsertLinkConnectionDto> newAssociations = linkConnections.stream()
                .filter(linkConnection -> currentLinkAssociationLists.stream()
                        .noneMatch(association -> Objects.equals(linkConnection.getLinkIndexId(), association.getLinkIndex().getId())))
                .toList();

        // Computed with the same test as the loop below. It holds the same entity objects that the
        // loop then changes, so updating them persists the new class index.
        final List<LinkConnection> differences = currentLinkAssociationLists.stream()
                .filter(currentAssociation -> linkConnections.stream()
                        .anyMatch(updatedAssociation -> {
                            boolean haveSameLinkIndexId = Objects.equals(currentAssociation.getLinkIndex().getId(), updatedAssociation.getLinkIndexId());
                            boolean haveDifferentDocumentClassIndexId = !Objects.equals(currentAssociation.getDocumentClassIndex().getId(), updatedAssociation.getDocumentClassIndexId());
                            return haveSameLinkIndexId && haveDifferentDocumentClassIndexId;
                        }))
                .toList();

        // For each stored connection, the single request entry on the same link index that points
        // at another class index is applied. The target must exist, belong to this document class
        // and have the same type as the link index, or a ServiceException is thrown.
        for (LinkConnection currentAssociation : currentLinkAssociationLists) {
            linkConnections.stream()
                    .filter(updatedAssociation -> {
                        boolean haveSameLinkIndexId = Objects.equals(currentAssociation.getLinkIndex().getId(), updatedAssociation.getLinkIndexId());
                        boolean haveDifferentDocumentClassIndexId = !Objects.equals(currentAssociation.getDocumentClassIndex().getId(), updatedAssociation.getDocumentClassIndexId());
                        return haveSameLinkIndexId && haveDifferentDocumentClassIndexId;
                    })
                    .findFirst()
                    .ifPresent(updatedAssociation -> {
                        final DocumentClassIndex updatedDocumentClassIndex = documentClassIndexFinder.get(updatedAssociation.getDocumentClassIndexId());
                        if (updatedDocumentClassIndex == null) {
                            throw new ServiceException(messageHelper.getMessage("Indeks_klasy_dokumentu_nie_istnieje", updatedAssociation.getDocumentClassIndexId()));
                        }
                        if (!updatedDocumentClassIndex.getDocumentClass().getId().equals(documentClass.getId())) {
                            throw new ServiceException(messageHelper.getMessage("Indeks_nie_nalezy_do_klasy_dokumentow", updatedDocumentClassIndex.getId()));
                        }
                        final LinkIndex currentLinkIndex = currentAssociation.getLinkIndex();
                        // The link index stores its type as a String, so the class index type is
                        // compared through its toString form.
                        if (!currentLinkIndex.getType().equals(updatedDocumentClassIndex.getType().toString())) {
                            throw new ServiceException(messageHelper.getMessage("Indeksy_powinny_byc_tego_samego_typu",
                                    "%s -> %s".formatted(currentLinkIndex.getName(), currentLinkIndex.getType()),
                                    "%s -> %s".formatted(updatedDocumentClassIndex.getName(), updatedDocumentClassIndex.getType())
                            ));
                        }
                        currentAssociation.setDocumentClassIndex(updatedDocumentClassIndex);
                    });
        }
        List<Long> updatedAssociationsIds = new ArrayList<>();
        for (UpsertLinkConnectionDto newConnection : newAssociations) {
            LinkConnection linkConnection = buildLinkConnection(newConnection, link, documentClass);
            final Long id = linkConnectionDao.save(linkConnection);
            updatedAssociationsIds.add(id);
        }

        for (LinkConnection updatedConnection : differences) {
            linkConnectionDao.update(updatedConnection);
            updatedAssociationsIds.add(updatedConnection.getId());
        }
        return updatedAssociationsIds;
    }

    /**
     * Throws one ServiceException that lists all repeated values, comma-joined, such as "3,5".
     * Nothing happens when there are none.
     */
    private void checkForDuplicates(final Stream<Long> ids) {
        Set<Long> duplicates = CollectionsUtils.findDuplicates(ids);
        if (!duplicates.isEmpty()) {
            throw new ServiceException(messageHelper.getMessage(
                    "Wykryto_zduplikowane_indeksy",
                    duplicates.stream().map(String::valueOf).collect(Collectors.joining(","))
            ));
        }
    }

    /**
     * Builds an unsaved connection after four checks. The link index must exist and belong to this
     * link. The class index must exist and belong to this document class. Both indices must have
     * the same type. The error messages name each index as "name -> type".
     */
    private LinkConnection buildLinkConnection(UpsertLinkConnectionDto association, Link link, DocumentClass documentClass) {
        final LinkIndex linkIndex = Optional.ofNullable(linkIndexDao.get(association.getLinkIndexId()))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Indeks_zestawu_dokumentow_nie_istnieje", association.getLinkIndexId())));

        if (!linkIndex.getLink().getId().equals(link.getId())) {
            throw new ServiceException(messageHelper.getMessage("Indeks_nie_nalezy_do_zestawu_dokumentow", linkIndex.getId()));
        }

        final DocumentClassIndex documentClassIndex = Optional.ofNullable(documentClassIndexFinder.get(association.getDocumentClassIndexId()))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Indeks_klasy_dokumentu_nie_istnieje", association.getDocumentClassIndexId())));

        if (!documentClassIndex.getDocumentClass().getId().equals(documentClass.getId())) {
            throw new ServiceException(messageHelper.getMessage("Indeks_nie_nalezy_do_klasy_dokumentow", documentClassIndex.getId()));
        }

        if (!linkIndex.getType().equals(documentClassIndex.getType().toString())) {
            throw new ServiceException(messageHelper.getMessage("Indeksy_powinny_byc_tego_samego_typu",
                    "%s -> %s".formatted(linkIndex.getName(), linkIndex.getType()),
                    "%s -> %s".formatted(documentClassIndex.getName(), documentClassIndex.getType())
            ));
        }

        return LinkConnection.builder()
                .link(link)
                .linkIndex(linkIndex)
                .documentClass(documentClass)
                .documentClassIndex(documentClassIndex)
                .build();
    }

    /**
     * Creates the first set of connections between a link and a document class. The link is loaded
     * with "indexes" fetched so its index count is available.
     */
    @Override
    @Transactional
    public List<Long> addLinkAssociations(Long linkId, Long documentClassId, List<UpsertLinkConnectionDto> linkAssociations) {
        validateAssociations(linkAssociations);

        final Link link = Optional.ofNullable(dao.get(linkId, "indexes"))
                .orElseThrow(() -> new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje", linkId)));

        // Together with the duplicate check and the ownership check in buildLinkConnection, this
        // equal count means the request covers each of the link's indices exactly once. For
        // example, a link with 3 indices needs exactly 3 entries with 3 different link index ids.
        if (link.getIndexes().size() != linkAssociations.size()) {
            throw new ServiceException(messageHelper.getMessage("Nalezy_ustawic_wszystkie_powiazania"));
        }

        final DocumentClass documentClass = Optional.ofNullable(documentClassService.get(documentClassId))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", documentClassId)));

        // Adding is refused once any connection exists for this pair; the message points the user
        // to editing instead.
        if (getCurrentLinkAssociationsCount(linkId, documentClassId) > 0) {
            throw new ServiceException(messageHelper.getMessage("Podany_zestaw_posiada_powiazania_z_ta_klasa_dokumentow") + ". " + messageHelper.getMessage("Przejdz_do_edycji"));
        }

        List<Long> addedAssociationIds = new ArrayList<>();
        for (UpsertLinkConnectionDto linkConnectionDto : linkAssociations) {
            LinkConnection linkConnection = buildLinkConnection(linkConnectionDto, link, documentClass);
            final Long associationId = linkConnectionDao.save(linkConnection);
            addedAssociationIds.add(associationId);
        }
        return addedAssociationIds;
    }

    /**
     * The two id kinds are checked separately, so a value that appears once as a link index id and
     * once as a class index id is not a duplicate.
     */
    private void validateAssociations(List<UpsertLinkConnectionDto> linkAssociations) {
        checkForDuplicates(linkAssociations.stream().map(UpsertLinkConnectionDto::getLinkIndexId));
        checkForDuplicates(linkAssociations.stream().map(UpsertLinkConnectionDto::getDocumentClassIndexId));
    }

    @Override
    @Transactional
    public List<LinkConnection> getConnectionsBetweenLinkAndDocumentClass(final Long linkId, final Long documentClassId, String... joins) {
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(LinkConnection.class);
        detachedCriteria.add(Restrictions.eq("link.id", linkId));
        detachedCriteria.add(Restrictions.eq("documentClass.id", documentClassId));

        for (String join : joins) {
            detachedCriteria.setFetchMode(join, FetchMode.JOIN);
        }

        return linkConnectionDao.findByCriteria(detachedCriteria);
    }

    /**
     * Loads the full list just to count it.
     */
    private int getCurrentLinkAssociationsCount(final Long linkId, final Long documentClassId) {
        return getConnectionsBetweenLinkAndDocumentClass(linkId, documentClassId).size();
    }

    /**
     * Only the link is checked for existence. The link index, document class and class index are
     * stored exactly as their finders return them, without the ownership and type checks in
     * buildLinkConnection.
     */
    @Transactional
    public long addLinkConnection(long linkId, long linkIndexId, long docClassId, long docClassIndexId) {
        final Link link = dao.get(linkId);
        if (link == null) {
            throw new LinkNotFoundException(messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje"));
        }
        final LinkIndex linkIndex = linkIndexDao.get(linkIndexId);
        final DocumentClass documentClass = documentClassService.get(docClassId);
        final DocumentClassIndex documentClassIndex = documentClassIndexFinder.get(docClassIndexId);
        LinkConnection linkConnection =
                LinkConnection.builder()
                        .link(link)
                        .linkIndex(linkIndex)
                        .documentClass(documentClass)
                        .documentClassIndex(documentClassIndex)
                        .build();
        return linkConnectionDao.save(linkConnection);
    }

    /**
     * The check passes the protection's group flag, so a group name is checked as a group. Result
     * 0 or 1 aborts with its own message, because a right already exists. Otherwise a read right
     * is added under the link's node.
     */
    @Transactional
    public void addLinkProtection(final Long linkId, final LinkProtection protection) {
        // The initial -1 is never used: the call either assigns a value or throws.
        int auth = -1;
        try {
            auth = Authorization.checkRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).build(), protection.getUserName(),
                    protection.getIsGroup(), false);
        } catch (SQLException e) {
            throw new ServiceException(e.getMessage());
        }

        if (auth == 0)
            throw new ServiceException(
                    messageHelper.getMessage("Uzytkownik_grupa_posiada_calosciowe_uprawnienia_do_tego_zasobu"));
        if (auth == 1)
            throw new ServiceException(messageHelper.getMessage(
                    "Uzytkownik_grupa_posiada_juz_czesciowe_uprawnienia_do_tego_zasobu"));

        Authorization.addRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(), protection.getUserName(),
                protection.getIsGroup());
        documentSearchCache.invalidateAll();
    }

    /**
     * Spring's Assert.notNull throws IllegalArgumentException for a null username or flag. The
     * right is deleted at the link's node itself, one level above the read node where
     * addLinkProtection writes.
     */
    @Override
    public void deleteLinkProtection(final Long linkId, final String username, final Boolean isGroup) {
        Assert.notNull(isGroup, messageHelper.getMessage("Empty_param") + " isGroup");
        Assert.notNull(username, messageHelper.getMessage("Empty_param") + " userName");
        Authorization.deleteRight(RightTreeBuilder.builder().system().archive().links().custom(linkId).build(), username, isGroup);
        documentSearchCache.invalidateAll();
    }

    /**
     * Makes a "read" protection for each name in the set, unless allProtections already holds an
     * entry with that name. The check does not look at the group flag. For example, a user "u1"
     * listed first means a group also named "u1" is skipped.
     */
    private ArrayList<LinkProtection> getLinkProtectionsForUsersOrGroups(final ArrayList<LinkProtection> allProtections, final Set<String> usernames, final boolean isGroup, final Long linkId) {
        final ArrayList<LinkProtection> protectionWrappers = new ArrayList<>();
        usernames.forEach(
                username -> {
                    final Optional<LinkProtection> foundWrapper = allProtections.stream().filter(o -> o.getUserName().equals(username)).findFirst();
                    if (!foundWrapper.isPresent()) {
                        final LinkProtection wrapper = new LinkProtection(linkId, username, isGroup, "read", isLinkProtectionDeletable(username, isGroup));
                        protectionWrappers.add(wrapper);
                    }
                }
        );
        return protectionWrappers;
    }

    /**
     * Checks the general links read node, not a per-link node, and passes the negated group flag
     * as the last argument. The protection is deletable unless that check returns 0.
     */
    private static boolean isLinkProtectionDeletable(final String resourceName, final Boolean isGroup) {
        try {
            final int readRight = Authorization.checkRight(RightTreeBuilder.builder().system().archive().links().read().build(), resourceName, isGroup,
                    !isGroup);
            return readRight != 0;
        } catch (SQLException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Users are added before groups, and the second call reads the list that the first call
     * already filled. The duplicate-name skip in getLinkProtectionsForUsersOrGroups therefore
     * works across both kinds.
     */
    @Override
    @Transactional
    public ArrayList<LinkProtection> getLinkProtections(final Long linkId) {
        final ArrayList<LinkProtection> allProtections = new ArrayList<>();
        allProtections.addAll(getLinkProtectionsForUsersOrGroups(allProtections, getAuthorizationList(linkId, false), false, linkId));
        allProtections.addAll(getLinkProtectionsForUsersOrGroups(allProtections, getAuthorizationList(linkId, true), true, linkId));
        return allProtections;
    }

    /**
     * Lists the names that hold a right at the link's read node, for users or groups depending on
     * the flag.
     */
    private static Set<String> getAuthorizationList(final Long linkId, final boolean isGroup) {
        return Authorization.listRights(RightTreeBuilder.builder().system().archive().links().custom(linkId).read().build(), isGroup);
    }

    @Override
    @Transactional
    public List<LinkTranslation> getTranslationsForLocale(Locale locale, String... joins) {
        return linkTranslationDao.findByLocale(locale, joins);
    }

    @Override
    @Transactional
    public List<LinkIndexTranslation> getLinkIndexTranslationsForLocale(Locale locale, String... joins) {
        return linkIndexTranslationDao.findByLocale(locale, joins);
    }

    @Override
    @Transactional
    public void deleteLinkTranslationsForLocale(Locale locale) {
        linkTranslationDao.findByLocale(locale).forEach(translation -> linkTranslationDao.delete(translation));
    }

    @Override
    @Transactional
    public void deleteLinkIndexTranslationsForLocale(Locale locale) {
        linkIndexTranslationDao.findByLocale(locale).forEach(translation -> linkIndexTranslationDao.delete(translation));
    }

    /**
     * The linkId argument is used only when the translation has no entity set; otherwise the
     * attached entity wins.
     */
    @Override
    @Transactional
    public Long addLinkTranslation(Long linkId, LinkTranslation linkTranslation) {
        if (linkTranslation.getTranslatedEntity() == null) {
            Link link = dao.get(linkId);
            if (link == null) {
                throw new ServiceException(
                        messageHelper.getMessage("Zestaw_dokumentow_nie_istnieje", linkId));
            }
            linkTranslation.setTranslatedEntity(link);
        }
        // Rejects a missing entity or field type, and any translation that translationExists
        // reports as already present.
        validateLinkTranslation(linkTranslation);
        return linkTranslationDao.save(linkTranslation);
    }

    @Override
    @Transactional
    public Long addLinkIndexTranslation(Long linkIndexId, LinkIndexTranslation linkIndexTranslation) {
        if (linkIndexTranslation.getTranslatedEntity() == null) {
            LinkIndex linkIndex = linkIndexDao.get(linkIndexId);
            if (linkIndex == null) {
                throw new ServiceException(
                        messageHelper.getMessage("Indeks_zestawu_dokumentow_nie_istnieje", linkIndexId));
            }
            linkIndexTranslation.setTranslatedEntity(linkIndex);
        }
        validateLinkIndexTranslation(linkIndexTranslation);
        return linkIndexTranslationDao.save(linkIndexTranslation);
    }

    @Override
    @Transactional
    public void updateLinkTranslation(Long id, String newValue) {
        LinkTranslation linkTranslation = linkTranslationDao.get(id);
        if (linkTranslation == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Tlumaczenie_zestawu_dokumentow_nie_istnieje", id));
        }
        linkTranslation.setValue(newValue);
        linkTranslationDao.merge(linkTranslation);
    }

    @Override
    @Transactional
    public void updateLinkIndexTranslation(Long id, String newValue) {
        LinkIndexTranslation linkIndexTranslation = linkIndexTranslationDao.get(id);
        if (linkIndexTranslation == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Tlumaczenie_indeksu_zestawu_dokumentow_nie_istnieje", id));
        }
        linkIndexTranslation.setValue(newValue);
        linkIndexTranslationDao.merge(linkIndexTranslation);
    }

    @Override
    @Transactional
    public void deleteLinkTranslation(Long id) {
        LinkTranslation linkTranslation = linkTranslationDao.get(id);
        if (linkTranslation == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Tlumaczenie_zestawu_dokumentow_nie_istnieje", id));
        }
        linkTranslationDao.delete(linkTranslation);
    }

    @Override
    @Transactional
    public void deleteLinkIndexTranslation(Long id) {
        LinkIndexTranslation linkIndexTranslation = linkIndexTranslationDao.get(id);
        if (linkIndexTranslation == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Tlumaczenie_indeksu_zestawu_dokumentow_nie_istnieje", id));
        }
        linkIndexTranslationDao.delete(linkIndexTranslation);
    }

    /**
     * Uses the locale bound to the current thread by Spring's LocaleContextHolder.
     */
    @Override
    @Transactional
    public String getLinkTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getLinkTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    /**
     * The supplier passed to the cache reads the value from the database for this locale and
     * field.
     */
    @Transactional
    public String getLinkTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.LINK, entityId, fieldType,
                () -> getLinkTranslationFromBase(entityId, fieldType, locale));
    }

    @Transactional
    public String getLinkIndexTranslation(Long entityId, TranslatedFieldType fieldType) {
        return getLinkIndexTranslation(entityId, fieldType, LocaleContextHolder.getLocale());
    }

    @Transactional
    public String getLinkIndexTranslation(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        return configElementTranslationsCache.getTranslation(locale, TranslatedConfigElementType.LINK_INDEX, entityId, fieldType,
                () -> getLinkIndexTranslationFromBase(entityId, fieldType, locale));
    }

    /**
     * Swaps order values with the index in the same link that has the highest order below this
     * one. For example, A at 2 and B at 5: moving B up gives B 2 and A 5. Nothing changes when no
     * lower order exists.
     */
    @Transactional
    public void moveUpDocumentLinkIndex(Long linkIndexId) {
        LinkIndex indexToMoveUp = linkIndexDao.get(linkIndexId, "link");
        Assert.notNull(indexToMoveUp, messageHelper.getMessage("Nie_znaleziono_indeksu_zestawu_dokumentow", linkIndexId));

        DetachedCriteria dc = DetachedCriteria.forClass(LinkIndex.class);
        dc.add(Restrictions.eq("link.id", indexToMoveUp.getLink().getId()));
        // A strict less-than, so an index with an equal order is never chosen as the swap partner.
        dc.add(Restrictions.lt("order", indexToMoveUp.getOrder()));
        dc.addOrder(Order.desc("order"));

        LinkIndex indexToMoveDown = linkIndexDao.findOne(dc);
        if (indexToMoveDown == null) {
            return;
        }

        // The old order is held in a temporary value because indexToMoveUp is overwritten before
        // indexToMoveDown gets its new value.
        long tempOrder = indexToMoveUp.getOrder();
        indexToMoveUp.setOrder(indexToMoveDown.getOrder());
        linkIndexDao.update(indexToMoveUp);

        indexToMoveDown.setOrder(tempOrder);
        linkIndexDao.update(indexToMoveDown);
    }

    /**
     * Applies the same test as the filter in getLinks to a single link.
     */
    @Override
    public boolean hasRightsToLink(String username, Link link) {
        final String rightLevel = RightTreeBuilder.builder().system().archive().links().custom(link.getId()).build();
        final int auth = transactionWrapper.doInHibernateJdbcConnection(connection ->
                Sneaky.throwing(() -> Authorization.checkRight(connection, rightLevel, username, false, false))
        );
        return auth == 0 || auth == 1;
    }

    /**
     * COALESCE returns the translated value when a matching row exists, and otherwise the link's
     * own name or description. A null result becomes an empty string.
     */
    private String getLinkTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        String hqlQueryTranslation =
                "SELECT pt.value FROM LinkTranslation pt WHERE pt.translatedEntity = p AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";

        // The only text spliced into the query is one of the fixed column paths from
        // getLinkColumnNameForFieldType; all values are bound as parameters.
        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getLinkColumnNameForFieldType(fieldType)
                + ") FROM Link p WHERE p.id=:entityId"
        ;

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        // Only the language part of the locale is matched, so Locale "pl_PL" looks up "pl".
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());
        return Optional.ofNullable((String) query.list().get(0)).orElse(StringUtils.EMPTY);
    }

    /**
     * Only NAME and DESCRIPTION map to a column; any other field type throws a ServiceException.
     */
    private String getLinkColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "p.name";
            case DESCRIPTION:
                return "p.description";
            default:
                throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for Link entity");
        }
    }

    /**
     * Works like getLinkTranslationFromBase, but reads LinkIndex rows and their translations.
     */
    private String getLinkIndexTranslationFromBase(Long entityId, TranslatedFieldType fieldType, Locale locale) {
        String hqlQueryTranslation =
                "SELECT pt.value FROM LinkIndexTranslation pt WHERE pt.translatedEntity = p AND pt.locale=:locale AND pt.translatedFieldType=:fieldType";

        String hqlQuery = "SELECT COALESCE((" + hqlQueryTranslation + "), " + getLinkIndexColumnNameForFieldType(fieldType)
                + ") FROM LinkIndex p WHERE p.id=:entityId"
        ;

        Query query = queryExecutor.createQuery(hqlQuery);
        query.setParameter("entityId", entityId);
        query.setString("locale", locale.getLanguage());
        query.setString("fieldType", fieldType.toString());
        return Optional.ofNullable((String) query.list().get(0)).orElse(StringUtils.EMPTY);
    }

    /**
     * Like getLinkColumnNameForFieldType, but the error message names LinkIndex.
     */
    private String getLinkIndexColumnNameForFieldType(TranslatedFieldType fieldType) {
        switch (fieldType) {
            case NAME:
                return "p.name";
            case DESCRIPTION:
                return "p.description";
            default:
                throw new ServiceException("Wrong translated field type - " + fieldType.name() + " for LinkIndex entity");
        }
    }

    /**
     * Runs after the entity has been resolved, so a null entity here means neither the translation
     * nor the linkId supplied one.
     */
    private void validateLinkTranslation(LinkTranslation linkTranslation) {
        if (linkTranslation.getTranslatedEntity() == null || linkTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (linkTranslationDao.translationExists(linkTranslation)) {
            throw new ServiceException(
                    messageHelper.getMessage("Tlumaczenie_dla_zestawu_dokumentow_juz_istnieje",
                            linkTranslation.getTranslatedEntity().getId()));
        }
    }

    /**
     * Same two checks as validateLinkTranslation, with the index-specific duplicate message.
     */
    private void validateLinkIndexTranslation(LinkIndexTranslation linkIndexTranslation) {
        if (linkIndexTranslation.getTranslatedEntity() == null
                || linkIndexTranslation.getTranslatedFieldType() == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Jedno_z_wymaganych_pol_jest_puste"));
        }
        if (linkIndexTranslationDao.translationExists(linkIndexTranslation)) {
            throw new ServiceException(
                    messageHelper.getMessage("Tlumaczenie_dla_indeksu_zestawu_dokumentow_juz_istnieje",
                            linkIndexTranslation.getTranslatedEntity().getId()));
        }
    }
}
