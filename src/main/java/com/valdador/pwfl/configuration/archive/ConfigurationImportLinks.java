/*
 * Imports link definitions from a configuration transfer into the archive, matching each incoming
 * link to a stored one by exact name. A new link is saved and then given its selected indexes, its
 * document-class connections and its rights. A stored link changes only in override mode: its
 * description and icon are copied over, missing indexes are added and matching ones updated,
 * connections are created or merged, and deletable protections are dropped before the imported
 * rights are applied. Indexes are handled before connections, because connections find their link
 * index by name in the link's current index collection. Every created or matched link is returned,
 * changed or not.
 */
package com.valdador.pwfl.configuration.archive;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkDao;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkIndexDao;
import com.valdador.pwfl.archive.LinkProtection;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.archive.UpsertLinkConnectionDto;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkIndex;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRightsContainer;
import com.valdador.pwfl.configuration.right.ConfigurationImportSystemRights;
import com.valdador.pwfl.transaction.support.TransactionWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class ConfigurationImportLinks {

    private final LinkService linkService;
    private final LinkDao linkDao;
    private final LinkIndexDao linkIndexDao;
    private final DocumentClassService documentClassService;
    private final DocumentClassIndexDao documentClassIndexDao;
    private final ConfigurationImportSystemRights importRights;

    /**
     * Runs inside a Spring transaction, so by default an unchecked exception from any step rolls
     * back the changes made through it in this call.
     */
    @Transactional
    public List<Link> importConfiguration(List<ConfigurationDtoLink> linksDto, ConfigurationTransferAudit importAudit, boolean isOverrideMode) {
        List<Link> importedLinks = new ArrayList<>();
        // Stored links are read once, before the loop, with the listed association paths. Links
        // saved during this call are not added to this list, so two DTOs with the same name would
        // both be treated as new.
        List<Link> linksInBase = linkService.getAll("indexes", "connections", "connections.linkIndex", "connections.documentClass", "connections.documentClassIndex");
        if (CollectionUtils.isNotEmpty(linksDto)) {
            // Document classes and their indexes are loaded once and shared by every link's
            // connection lookups.
            List<DocumentClass> allDocumentClasses = documentClassService.getAll();
            List<DocumentClassIndex> allDocClassIndexes = documentClassIndexDao.getAll();

            for (ConfigurationDtoLink linkDto : linksDto) {
                Link link = ConfigurationDtoLinkConverter.convertToEntity(linkDto);
                // The match uses exact, case-sensitive equality on the name taken from the
                // converted entity.
                Optional<Link> linkInBase = linksInBase.stream().filter(l -> l.getName().equals(link.getName())).findAny();
                if (linkInBase.isPresent()) {
                    Link existingLink = linkInBase.get();
                    // Without override mode a stored link is left as it is and not recorded in the
                    // audit, but it is still returned.
                    if (isOverrideMode) {
                        // Update link
                        existingLink.setDescription(link.getDescription());
                        existingLink.setIconName(link.getIconName());
                        existingLink.setIconColor(link.getIconColor());
                        // The stored name and id are kept; only the description and the two icon
                        // fields come from the import before the link is written back.
                        linkDao.update(existingLink);
                        log.trace("[CONFIG TRANSFER] Link {} updated", linkDto.getMetadata().getDisplayValue());

                        // Indexes must come before connections, since buildUpsertLinkConnectionDto
                        // resolves link indexes by name from link.getIndexes(), which
                        // createLinkIndex refreshes.
                        importIndexes(linkDto, existingLink, isOverrideMode);

                        importLinkConnections(linkDto, existingLink, allDocumentClasses, allDocClassIndexes, isOverrideMode);

                        // Deletable protections are removed before rights are imported, so the
                        // link ends with the imported rights plus any protections that are not
                        // deletable. This happens only for stored links in override mode.
                        deleteExistingRights(existingLink, linkDto.getRights());
                        importRights(linkDto, existingLink);

                        importAudit.addElement(ConfigurationTransferAudit.ElementType.LINKS, link.getName());
                    }
                    importedLinks.add(existingLink);
                } else {
                    // new link
                    linkDao.save(link);
                    log.trace("[CONFIG TRANSFER] Link {} created", linkDto.getMetadata().getDisplayValue());

                    // The link is saved first so that the steps below can use link.getId() for its
                    // index, connection and rights records.
                    importIndexes(linkDto, link, isOverrideMode);

                    importLinkConnections(linkDto, link, allDocumentClasses, allDocClassIndexes, isOverrideMode);

                    importRights(linkDto, link);
                    importedLinks.add(link);
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.LINKS, link.getName());
                }
            }
        }
        return importedLinks;
    }

    /**
     * Runs only when the DTO carries a rights container marked selected. Each deletable protection
     * of the link is removed, and then each distinct user name from those protections has its
     * rights tree cleared in a Hibernate session from TransactionWrapper. The names are collected
     * into a set, so a name with several protections is cleared once.
     */
    private void deleteExistingRights(Link existingLink, ConfigurationDtoRightsContainer rightsContainer) {
        if (rightsContainer != null && rightsContainer.getMetadata().isSelected()) {
            List<LinkProtection> linkProtectionsToDelete = linkService.getLinkProtections(existingLink.getId()).stream().filter(LinkProtection::isDeletable).toList();
            for (LinkProtection linkProtection : linkProtectionsToDelete) {
                linkService.deleteLinkProtection(linkProtection.getLinkId(), linkProtection.getUserName(), linkProtection.getIsGroup());
            }
            Set<String> resourceIdsWithRemovedRights = linkProtectionsToDelete.stream().map(LinkProtection::getUserName).collect(Collectors.toSet());
            TransactionWrapper.get().doInHibernateTransaction((TransactionWrapper.HibernateRunnable) session -> {
                for (String resourceId : resourceIdsWithRemovedRights) {
                    Authorization.clearRightsTree(session, resourceId);
                }
            });
        }
    }

    /**
     * Handles only the selected indexes, and only when the index container is present and
     * selected. An index whose name the link lacks is created in any mode; a name match is updated
     * only in override mode. Stored indexes missing from the import are left untouched.
     */
    private void importIndexes(ConfigurationDtoLink linkDto, Link link, boolean isOverrideMode) {
        if (linkDto.getIndexes() != null
                && linkDto.getIndexes().getMetadata().isSelected()
                && CollectionUtils.isNotEmpty(linkDto.getIndexes().getOnlySelectedElements())) {

            for (ConfigurationDtoLinkIndex indexDto : linkDto.getIndexes().getOnlySelectedElements()) {
                // link.getIndexes() is read again on each pass. Because createLinkIndex refreshes
                // the link, an index created earlier in this loop is found here rather than
                // created a second time.
                Optional<LinkIndex> linkIndexInBase = link.getIndexes() != null
                        ? link.getIndexes().stream().filter(index -> index.getName().equals(indexDto.getName())).findAny()
                        : Optional.empty();
                if (linkIndexInBase.isEmpty()) {
                    createLinkIndex(linkDto, link, indexDto);
                } else if (isOverrideMode) {
                    updateLinkIndex(linkIndexInBase.get(), indexDto);
                }
            }
        }
    }

    /**
     * Saves and flushes the index, then refreshes the link so its index collection is reloaded
     * from the database and includes the new index. Later name lookups in importIndexes and
     * buildUpsertLinkConnectionDto depend on this.
     */
    private void createLinkIndex(ConfigurationDtoLink linkDto, Link link, ConfigurationDtoLinkIndex indexDto) {
        LinkIndex index = ConfigurationDtoLinkIndexConverter.convertToEntity(indexDto);
        index.setLink(link);
        linkIndexDao.save(index);
        linkIndexDao.flush();
        linkDao.refresh(link);
        log.trace("[CONFIG TRANSFER] Link {} index {} added", linkDto.getMetadata().getDisplayValue(), index.getName());
    }

    private void updateLinkIndex(LinkIndex existingLinkIndex, ConfigurationDtoLinkIndex indexDto) {
        // The name is already equal, since the index was matched by it. The other fields are
        // overwritten from the DTO, null values included.
        existingLinkIndex.setName(indexDto.getName());
        existingLinkIndex.setDescription(indexDto.getDescription());
        existingLinkIndex.setType(indexDto.getType());
        existingLinkIndex.setValues(indexDto.getValues());
        existingLinkIndex.setOrder(indexDto.getOrder());
        linkService.updateLinkIndex(existingLinkIndex);
        log.trace("[CONFIG TRANSFER] Link {} index {} updated", indexDto.getMetadata().getDisplayValue(), existingLinkIndex.getName());
    }

    /**
     * Selected connections are grouped by document class name, and entries without one are
     * dropped. A group whose document class is not found here is skipped without a log entry. If
     * the link has no connection to that class yet, the whole group is added; otherwise the group
     * is merged with the stored connections, in override mode only.
     */
    private void importLinkConnections(ConfigurationDtoLink linkDto, Link link, List<DocumentClass> allDocumentClasses, List<DocumentClassIndex> allDocClassIndexes, boolean isOverrideMode) {
        if (linkDto.getConnections() != null
                && linkDto.getConnections().getMetadata().isSelected()
                && CollectionUtils.isNotEmpty(linkDto.getConnections().getOnlySelectedElements())) {
            // Group connections by document class
            Map<String, List<ConfigurationDtoLinkConnection>> groupedByDocumentClassName = linkDto.getConnections().getOnlySelectedElements().stream()
                    .filter(c -> c.getDocumentClassName() != null)
                    .collect(Collectors.groupingBy(ConfigurationDtoLinkConnection::getDocumentClassName));
            for (Map.Entry<String, List<ConfigurationDtoLinkConnection>> connectionsForDocClass : groupedByDocumentClassName.entrySet()) {
                // Document classes are matched by exact name against the list loaded once in
                // importConfiguration.
                Optional<DocumentClass> documentClassOpt = allDocumentClasses.stream().filter(dc -> dc.getName().equals(connectionsForDocClass.getKey())).findFirst();
                if (documentClassOpt.isEmpty()) {
                    continue;
                }
                DocumentClass documentClass = documentClassOpt.get();
                boolean existsLinkConnectionWithDocClass = link.getConnections() != null
                        && link.getConnections().stream().anyMatch(connection -> connection.getDocumentClass().getId().equals(documentClass.getId()));
                if (!existsLinkConnectionWithDocClass) {
                    createLinkConnection(linkDto, link, allDocClassIndexes, connectionsForDocClass.getValue(), documentClass);
                } else if (isOverrideMode) {
                    updateLinkConnection(link, documentClass, allDocClassIndexes, connectionsForDocClass.getValue());
                }
            }
        }
    }

    /**
     * Turns each imported connection into an upsert DTO without an id and adds them all in one
     * call for this link and document class.
     */
    private void createLinkConnection(ConfigurationDtoLink linkDto, Link link, List<DocumentClassIndex> allDocClassIndexes, List<ConfigurationDtoLinkConnection> connections, DocumentClass documentClass) {
        if (connections != null && !connections.isEmpty()) {
            List<UpsertLinkConnectionDto> connectionsToAdd = connections.stream()
                    .map(conn -> buildUpsertLinkConnectionDto(conn, link, documentClass, allDocClassIndexes))
                    .toList();
            linkService.addLinkAssociations(link.getId(), documentClass.getId(), connectionsToAdd);
            log.trace("[CONFIG TRANSFER] {} link {} connections to doc class {} added", connections.size(), linkDto.getMetadata().getDisplayValue(), documentClass.getName());
        }
    }

    /**
     * Resolves the DTO's names to ids. Null is returned when the document class is null, when the
     * link has no index with the DTO's link index name, or when no index of this document class
     * has the DTO's document class index name. The id field is left unset.
     */
    @Nullable
    private UpsertLinkConnectionDto buildUpsertLinkConnectionDto(ConfigurationDtoLinkConnection connectionDto, Link link, DocumentClass documentClass, List<DocumentClassIndex> allDocClassIndexes) {
        if (documentClass == null) {
            return null;
        }
        // The link index is looked up by name among this link's own indexes, because different
        // links can share index names.
        LinkIndex linkIndex = link.getIndexes() == null ? null : link.getIndexes().stream()
                .filter(index -> index.getName().equals(connectionDto.getLinkIndexName())).findFirst().orElse(null);
        if (linkIndex == null) {
            return null;
        }
        // Document class indexes are filtered by owning class id first, so an index with the same
        // name on another class is not picked.
        Optional<DocumentClassIndex> documentClassIndexOpt = allDocClassIndexes.stream().filter(i -> i.getDocumentClass().getId().equals(documentClass.getId()) && i.getName().equals(connectionDto.getDocumentClassIndexName())).findFirst();
        if (documentClassIndexOpt.isEmpty()) {
            return null;
        }
        return UpsertLinkConnectionDto.builder()
                .linkId(link.getId())
                .linkIndexId(linkIndex.getId())
                .documentClassId(documentClass.getId())
                .documentClassIndexId(documentClassIndexOpt.get().getId())
                .build();
    }

    /**
     * Builds DTOs for both the imported and the stored connections of one link and document class,
     * merges them, and passes the merged list to updateLinkAssociations.
     */
    private void updateLinkConnection(Link link, DocumentClass documentClass, List<DocumentClassIndex> allDocClassIndexes, List<ConfigurationDtoLinkConnection> connections) {
        if (connections != null && !connections.isEmpty()) {
            // Convert imported connections to DTOs
            List<UpsertLinkConnectionDto> importedConnections = connections.stream()
                    .map(conn -> buildUpsertLinkConnectionDto(conn, link, documentClass, allDocClassIndexes))
                    .toList();
            // Convert existing connections to DTOs
            List<UpsertLinkConnectionDto> existingConnections = linkService.getConnectionsBetweenLinkAndDocumentClass(link.getId(), documentClass.getId())
                    .stream()
                    .map(linkConnection -> toUpsertLinkConnectionDto(link, documentClass, linkConnection))
                    .toList();

            List<UpsertLinkConnectionDto> connectionsToUpdate = mergeConnections(importedConnections, existingConnections);
            linkService.updateLinkAssociations(link.getId(), documentClass.getId(), connectionsToUpdate);
            log.trace("[CONFIG TRANSFER] Link {} connections to doc class {} updated", link.getName(), documentClass.getName());
        }
    }

    private UpsertLinkConnectionDto toUpsertLinkConnectionDto(Link link, DocumentClass documentClass, LinkConnection linkConnection) {
        return UpsertLinkConnectionDto.builder()
                .id(linkConnection.getId())
                .linkId(link.getId())
                .linkIndexId(linkConnection.getLinkIndex().getId())
                .documentClassId(documentClass.getId())
                .documentClassIndexId(linkConnection.getDocumentClassIndex().getId())
                .build();
    }

    /**
     * The key joins link id, link index id and document class id with underscores; the document
     * class index id is not part of it. Imported DTOs go in first, a later one replacing an
     * earlier one with the same key, and null entries are skipped. Stored DTOs are added only for
     * keys still free. Example: stored (link 5, index 7, class 9, class index 11, id 100) and
     * imported (5, 7, 9, class index 12) share key "5_7_9", so the imported one, without an id, is
     * kept.
     */
    private List<UpsertLinkConnectionDto> mergeConnections(List<UpsertLinkConnectionDto> importedConnections,
                                                           List<UpsertLinkConnectionDto> existingConnections) {
        Map<String, UpsertLinkConnectionDto> mergedMap = new HashMap<>();

        // Function to map the composite key
        Function<UpsertLinkConnectionDto, String> keyExtractor = conn ->
                conn.getLinkId() + "_" + conn.getLinkIndexId() + "_" + conn.getDocumentClassId();

        // Add imported connections
        if (importedConnections != null) {
            for (UpsertLinkConnectionDto conn : importedConnections) {
                if (conn == null) {
                    continue;
                }
                String key = keyExtractor.apply(conn);
                mergedMap.put(key, conn);
            }
        }

        // Add existing connections, but only if there is no imported counterpart
        if (existingConnections != null) {
            for (UpsertLinkConnectionDto conn : existingConnections) {
                String key = keyExtractor.apply(conn);
                if (!mergedMap.containsKey(key)) {
                    mergedMap.put(key, conn);
                }
            }
        }

        // The order of the result follows HashMap iteration, not the order of either input list.
        return new ArrayList<>(mergedMap.values());
    }

    /**
     * Applies only rights of type 0, and only from a rights container marked selected.
     */
    private void importRights(ConfigurationDtoLink linkDto, Link link) {
        if (linkDto.getRights() != null && linkDto.getRights().getMetadata().isSelected()) {
            List<ConfigurationDtoRight> rights = linkDto.getRights().getList().stream()
                    .filter(right -> right.getType() == 0).toList();
            for (ConfigurationDtoRight right : rights) {
                // Every occurrence of the DTO's link name in the level is matched literally and
                // case-insensitively and replaced with this link's id. Example: name "Invoices",
                // id 42, level "x-INVOICES-y" becomes "x-42-y". A null name is matched as the text
                // "null".
                String correctRightLevel = right.getLevel().replaceAll("(?i)" + Pattern.quote(String.valueOf(linkDto.getName())), String.valueOf(link.getId()));
                // The DTO right is changed in place before it is handed to the rights importer.
                right.setLevel(correctRightLevel);
                importRights.importRight(right);
            }
        }
    }
}
