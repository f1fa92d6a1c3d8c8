/*
 * Imports archive link definitions from configuration DTOs, creating each link whose name is not
 * yet stored, along with its indexes, its connections to document classes and its rights.
 * importConfiguration loads the stored links, document classes and document class indexes once.
 * For each new link it then saves the link and calls importIndexes, importLinkConnections and
 * importRights in that order. That order matters because connections look up the link indexes just
 * saved, and rights are rewritten with the link's id. A link whose name already exists goes into
 * the result as the stored entity and is not recorded in the audit.
 */
package com.valdador.pwfl.configuration.imports.archive;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexDao;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkConnection;
import com.valdador.pwfl.archive.LinkConnectionDao;
import com.valdador.pwfl.archive.LinkDao;
import com.valdador.pwfl.archive.LinkIndex;
import com.valdador.pwfl.archive.LinkIndexDao;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.configuration.audit.ConfigurationTransferAudit;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoLinkConverter;
import com.valdador.pwfl.configuration.converters.archive.ConfigurationDtoLinkIndexConverter;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLink;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkConnection;
import com.valdador.pwfl.configuration.dto.archive.ConfigurationDtoLinkIndex;
import com.valdador.pwfl.configuration.dto.common.right.ConfigurationDtoRight;
import com.valdador.pwfl.configuration.imports.right.ConfigurationImportSystemRights;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@AllArgsConstructor(onConstructor = @__(@Autowired))
@Component
public class ConfigurationImportLinks {

    private final LinkService linkService;
    private final LinkDao linkDao;
    private final LinkConnectionDao linkConnectionDao;
    private final LinkIndexDao linkIndexDao;
    private final DocumentClassService documentClassService;
    private final DocumentClassIndexDao documentClassIndexDao;
    private final ConfigurationImportSystemRights importRights;

    @Transactional
    public List<Link> importConfiguration(List<ConfigurationDtoLink> linksDto, ConfigurationTransferAudit importAudit) {

        List<Link> importedLinks = new ArrayList<>();
        // Stored links are loaded once, before the loop, and links saved during this call are not
        // added to this list. So two DTOs with the same new name are both saved as separate links.
        List<Link> linksInBase = linkService.getAll("indexes");
        if (CollectionUtils.isNotEmpty(linksDto)) {
            // Document classes and their indexes are loaded once here and reused for every
            // connection lookup of every link, instead of querying per connection.
            List<DocumentClass> allDocumentClasses = documentClassService.getAll();
            List<DocumentClassIndex> allDocClassIndexes = documentClassIndexDao.getAll();
            for (ConfigurationDtoLink linkDto : linksDto) {
                // Matching against stored links uses the converted entity's name with an exact,
                // case-sensitive comparison.
                Link link = ConfigurationDtoLinkConverter.convertToEntity(linkDto);
                Optional<Link> linkInBase = linksInBase.stream()
                        .filter(l -> l.getName().equals(link.getName()))
                        .findAny();

                if (linkInBase.isPresent()) {
                    // Overriding existing links is currently disabled
                    linkDto.getMetadata().setCanBeOverride(false);
                    if (linkDto.getMetadata().isCanBeOverride()) {
                        linkInBase.get().setDescription(link.getDescription());
                        linkInBase.get().setIconName(link.getIconName());
                        linkInBase.get().setIconColor(link.getIconColor());
                        linkDao.update(linkInBase.get());

                        if (CollectionUtils.isNotEmpty(linkInBase.get().getIndexes())) {
                            linkInBase.get().getIndexes().forEach(li -> linkService.deleteLinkIndex(li.getId()));
                        }
                        if (CollectionUtils.isNotEmpty(linkInBase.get().getConnections())) {
                            linkInBase.get().getConnections().forEach(lc -> linkConnectionDao.delete(lc));
                        }
                        importIndexes(linkDto, link);
                        importLinkConnections(linkDto, link, allDocumentClasses, allDocClassIndexes);
                        importRights(linkDto, link);

                        link.setId(linkInBase.get().getId());
                    }
                    // The result holds the stored entity, not the converted one, so callers get
                    // the existing link with its id.
                    importedLinks.add(linkInBase.get());
                } else {
                    // The link is saved before its children because the later steps read
                    // link.getId(). Indexes point at the link, connections find link indexes by
                    // this id, and rights have the link name replaced by it.
                    linkDao.save(link);
                    // Indexes must be saved before connections are imported. importLinkConnections
                    // reads all link indexes from the DAO and keeps those whose link id equals
                    // this link's id.
                    importIndexes(linkDto, link);
                    importLinkConnections(linkDto, link, allDocumentClasses, allDocClassIndexes);
                    importRights(linkDto, link);
                    importedLinks.add(link);
                    // Only newly created links are recorded in the audit.
                    importAudit.addElement(ConfigurationTransferAudit.ElementType.LINKS, link.getName());
                }
            }
        }
        return importedLinks;
    }

    private void importIndexes(ConfigurationDtoLink linkDto, Link link) {
        // Indexes are imported only when the section exists, is marked selected and has at least
        // one entry; otherwise the link is saved without indexes.
        if (linkDto.getIndexes() != null && linkDto.getIndexes().getMetadata().isSelected() &&
                CollectionUtils.isNotEmpty(linkDto.getIndexes().getList())) {
            for (ConfigurationDtoLinkIndex indexDto : linkDto.getIndexes().getList()) {
                LinkIndex index = ConfigurationDtoLinkIndexConverter.convertToEntity(indexDto);
                index.setLink(link);
                linkIndexDao.save(index);
            }
        }
    }

    private void importLinkConnections(ConfigurationDtoLink linkDto, Link link, List<DocumentClass> allDocumentClasses,
                                       List<DocumentClassIndex> allDocClassIndexes) {
        if (linkDto.getConnections() != null && linkDto.getConnections().getMetadata().isSelected() &&
                CollectionUtils.isNotEmpty(linkDto.getConnections().getList())) {
            for (ConfigurationDtoLinkConnection connDto : linkDto.getConnections().getList()) {
                LinkConnection linkConnection = new LinkConnection();
                // The document class is matched by exact name. If none matches, the connection is
                // still saved with a null document class.
                linkConnection.setDocumentClass(allDocumentClasses.stream()
                        .filter(dc -> dc.getName().equals(connDto.getDocumentClassName()))
                        .findFirst().orElse(null));
                // The class index is searched only among indexes of the class resolved above. When
                // that class is null, the first filter condition rejects every index, so the index
                // is null too.
                linkConnection.setDocumentClassIndex(allDocClassIndexes.stream()
                        .filter(i -> linkConnection.getDocumentClass() != null &&
                                i.getDocumentClass().getId().equals(linkConnection.getDocumentClass().getId()) &&
                                i.getName().equals(connDto.getDocumentClassIndexName()))
                        .findFirst().orElse(null));
                // Link indexes are looked up by name among the indexes of this link only.
                linkConnection.setLinkIndex(linkIndexDao.getAll().stream()
                        .filter(li -> li.getLink() != null && li.getLink().getId().equals(link.getId()) &&
                                li.getName().equals(connDto.getLinkIndexName()))
                        .findFirst().orElse(null));
                // The connection is attached to the link only after all lookups, and each
                // connection is saved on its own.
                linkConnection.setLink(link);
                linkConnectionDao.save(linkConnection);
            }
        }
    }

    private void importRights(ConfigurationDtoLink linkDto, Link link) {
        if (linkDto.getRights() != null && linkDto.getRights().getMetadata().isSelected()) {
            for (ConfigurationDtoRight right : linkDto.getRights().getList()) {
                // Every occurrence of the DTO link name in the right level is replaced by the new
                // link id, ignoring case. The name is quoted, so regex characters in it count as
                // literal text. For example, name "Invoice", level "link.invoice.read" and id 42
                // give "link.42.read".
                String correctRightLevel = right.getLevel().replaceAll("(?i)" + Pattern.quote(linkDto.getName()), String.valueOf(link.getId()));
                right.setLevel(correctRightLevel);
                importRights.importRight(right);
            }
        }
    }
}
