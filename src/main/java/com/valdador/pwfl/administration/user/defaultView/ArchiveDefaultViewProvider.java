/*
 * Builds the archive-related default views a user may choose from: an archive entry, a document
 * classes header with one entry per class, and a links header with one entry per link. Each header
 * is gated by a right from the right tree, checked through Authorization and mapped to a boolean
 * by hasRights. The per-class and per-link entries come from the services for that user, without
 * those right checks. Order values sit in the 2100 to 2500 band, between the create-process and
 * calendar entries of the system provider.
 */
package com.valdador.pwfl.administration.user.defaultView;

import static com.talrarex.database.authorization.RightTreeBuilder.builder;

import com.talrarex.util.Authorization;
import com.valdador.plugin.framework.defaultView.DefaultView;
import com.valdador.plugin.framework.defaultView.DefaultViewProvider;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.Link;
import com.valdador.pwfl.archive.LinkService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
class ArchiveDefaultViewProvider implements DefaultViewProvider {

    private static final int ARCHIVE_ORDER = 2100;
    private static final int DOCUMENT_CLASSES_ORDER = 2200;
    private static final int LINKS_ORDER = 2500;

    private final DocumentClassService documentClassService;
    private final LinkService linkService;
    private final MessageHelperBean messageHelper;

    @Override
    public List<DefaultView> getDefaultViewsForUser(String userId) {
        List<DefaultView> defaultViews = new LinkedList<>();
        // The archive entry is built without the trailing level argument that the headers and
        // entries below pass.
        int archiveRights = getRights(builder().system().archive().build(), userId);

        if (hasRights(archiveRights)) {
            defaultViews.add(new DefaultView("archive", messageHelper.getMessage("Archiwum_dokumentow"),
                    "ShowArchiveViews.do", ARCHIVE_ORDER));
        }

        defaultViews.addAll(getDocumentClassDefaultViews(userId));
        defaultViews.addAll(getLinksDefaultViews(userId));

        return defaultViews;
    }

    private List<DefaultView> getDocumentClassDefaultViews(String userId) {
        List<DefaultView> defaultViews = new ArrayList<>();
        int documentClassRights = getRights(builder().system().archive().docClasses().build(), userId);

        // The class entries below are added even when this header is not.
        if (hasRights(documentClassRights)) {
            defaultViews.add(new DefaultView("docclasses", messageHelper.getMessage("Klasy_dokumentow"),
                    "ShowArchiveViews.do", DOCUMENT_CLASSES_ORDER, 1));
        }

        List<DocumentClass> documentClasses = documentClassService.getDocumentClassesForUser(userId);
        // Entries take DOCUMENT_CLASSES_ORDER + i + 1, so the third class (i = 2) gets 2203;
        // orders stay below LINKS_ORDER for up to 299 classes.
        for (int i = 0; i < documentClasses.size(); i++) {
            DocumentClass documentClass = documentClasses.get(i);
            defaultViews.add(new DefaultView("docclass_" + documentClass.getId(),
                    documentClassService.getDocumentClassTranslation(documentClass.getId(), TranslatedFieldType.NAME),
                    "ShowIndexesForArchiveSearch.do?docclassId=" + documentClass.getId(),
                    DOCUMENT_CLASSES_ORDER + i + 1, 2));
        }

        return defaultViews;
    }

    private List<DefaultView> getLinksDefaultViews(String userId) {
        List<DefaultView> defaultViews = new ArrayList<>();
        int linkRights = getRights(builder().system().archive().links().build(), userId);

        if (hasRights(linkRights)) {
            defaultViews.add(new DefaultView("links", messageHelper.getMessage("Zestawy_dokumentow"),
                    "ShowArchiveViews.do?tab=DOCUMENT_LINKS", LINKS_ORDER, 1));
        }

        List<Link> links = linkService.getLinks(userId);
        // Same numbering as for classes: the first link (i = 0) gets 2501.
        for (int i = 0; i < links.size(); i++) {
            Link link = links.get(i);
            defaultViews.add(new DefaultView("link_" + link.getId(),
                    linkService.getLinkTranslation(link.getId(), TranslatedFieldType.NAME),
                    "documents/links/" + link.getId() + "/search/result.do", LINKS_ORDER + i + 1, 2));
        }

        return defaultViews;
    }

    /**
     * Wraps the checked SQLException from the right lookup in ServiceException, so a database
     * failure aborts building the whole list rather than only hiding one entry.
     */
    private int getRights(String rightPath, String userId) {
        try {
            return Authorization.checkRight(rightPath, userId, false, false);
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Only results 0 and 1 count as granted; any other value from checkRight hides the gated
     * header.
     */
    private boolean hasRights(int rights) {
        return rights == 1 || rights == 0;
    }
}
