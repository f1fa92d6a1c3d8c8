/*
 * Prepares the document preview page documentShowFile.jsp in two ways, by numeric file id or by a
 * GUID link. Neither method writes file content. Both only set request attributes for the JSP: a
 * success flag, the escaped original name, a sandbox flag, and either the ids or the GUID. The id
 * route checks read rights on the file or its newest version, then an optional configurable extra
 * rights class, then whether an external Office preview is allowed. The GUID route relies on the
 * document class allowing links and on a per-class right. The sandbox decision uses the
 * content-type list loaded once in init.
 */
package com.valdador.pwfl.webapp.controllers.documents.show;

import com.talrarex.util.Authorization;
import com.talrarex.util.MimeTypeResolver;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.archive.DocumentClassProtectionService;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentViewExternalSource;
import com.valdador.pwfl.archive.DocumentViewsService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.form.service.DocumentsService;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.security.XSSContentTypeProvider;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;
import com.valdador.pwfl.workflow.support.AdditionalFileRights;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.naming.NoPermissionException;
import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.commons.text.translate.LookupTranslator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("documents")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentShowController {
    private static final Logger log = LoggerFactory.getLogger(DocumentShowController.class);
    // ECMAScript escaping that leaves letters above ASCII as they are.
    private static final CharSequenceTranslator ESCAPE_FILE_NAME = new AggregateTranslator(
            new LookupTranslator(Map.of("'", "\\'", "\"", "\\\"", "\\", "\\\\", "/", "\\/")),
            new LookupTranslator(EntityArrays.JAVA_CTRL_CHARS_ESCAPE),
            JavaUnicodeEscaper.below(32));

    private final FileService fileService;
    private final FileFinder fileFinder;
    private final MessageHelperBean messageHelper;
    private final DocumentSearchCache documentSearchCache;
    private final DocumentsService documentsService;
    private final DocumentService documentService;
    private final DocumentClassProtectionService documentClassProtectionService;
    private final XSSContentTypeProvider xssContentTypeProvider;

    /**
     * Set in init after constructor injection and only compared against by getSandBoxParameter, so
     * it is null before init runs.
     */
    private List<String> xssProneContentTypes;

    /**
     * Runs once after the constructor has injected the provider, so the list is fetched a single
     * time and shared by all requests.
     */
    @PostConstruct
    protected void init() {
        xssProneContentTypes = xssContentTypeProvider.getXSSProneContentTypes();
    }

    /**
     * Prepares the preview page for a stored file by id. processRightKey goes to both read-right
     * checks. processId selects the process or archive context for the extra rights check and the
     * definitions used for external previews. If the file has no document class, no attributes are
     * set and the view is returned as is.
     */
    @RequestMapping("{fileId}/show.do")
    public String show(
            @PathVariable Long fileId,
            @RequestParam(required = false) String processId,
            @RequestParam(required = false) String activityId,
            @RequestParam(required = false) String processRightKey,
            HttpServletRequest request) throws NoPermissionException {
        String userName = SessionUtils.getLoggedUserName();
        WfFile wfFile = this.fileService.getFile(fileId, "documentClass", "version");
        DocumentClass docClass = wfFile.getDocumentClass();
        if (docClass != null) {
            // Access holds if the user's cached search results contain this file id or the
            // authorization check allows reading it; with ||, the authorization call is skipped
            // when the cache already has the id.
            boolean hasRights = documentSearchCache.containsFileIdForUser(userName, fileId)
                    || Authorization.hasRightsToReadFile(userName, fileId, processRightKey);
            // Rights on the newest version of the same document also open this file, so a user who
            // may read the latest file passes even without rights on fileId itself.
            Long newestVersionFileId = wfFile.getVersion().getNewestFile().getId();
            boolean hasRightsToNewestVersion = documentSearchCache.containsFileIdForUser(userName, newestVersionFileId)
                    || Authorization.hasRightsToReadFile(userName, newestVersionFileId, processRightKey);
            if (hasRights || hasRightsToNewestVersion) {
                // Wywołanie metody, która sprawdza czy są dodatkowe uprawnienia do pliku
                try {
                    // Reached only after the basic rights passed; a false result becomes a
                    // NoPermissionException, which is not in the catch list and so propagates to
                    // the caller.
                    boolean condition = checkAdditionalRights(userName, fileId, processId);
                    if (!condition)
                        throw new NoPermissionException(messageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku"));
                } catch (IllegalArgumentException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                    // Problems with the configured class (unknown name, wrong interface, not
                    // instantiable) are logged and shown to the user as a generic error, still
                    // thrown as NoPermissionException.
                    log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnień musi implementować interfejs AdditionalFileRights");
                    throw new NoPermissionException(messageHelper.getMessage("Wystapil_nieoczekiwany_blad"));
                }
                long fileSize = wfFile.getSize();
                String fileName = wfFile.getSystemFileName();
                String orgFileName = wfFile.getFileName();
                // The MIME type comes from the original file name, not the system name, and here
                // it only drives the sandbox flag.
                String mimeType = MimeTypeResolver.resolve(wfFile.getFileName());
                log.info("Wczytano plik - id: " + fileId + " fileName: " + fileName + " orgFileName: " + orgFileName + " size: " + fileSize);

                boolean oneDrivePreviewAvailable = false;
                boolean googleDocsPreviewAvailable = false;

                // External preview is considered only for Office documents. OneDrive is tried
                // first and Google Docs only when OneDrive is refused, so at most one of the two
                // flags ends up true.
                if (documentsService.isMSOfficeDocument(orgFileName)) {
                    DocumentViewsService documentViewsService = SpringContext.getBean(DocumentViewsService.class);
                    DocumentViewDto document = DocumentViewDto.builder()
                            .fileId(fileId)
                            .fileName(fileName)
                            .documentClassId(docClass.getId())
                            .build();
                    // The view settings are matched by process and activity definition, so the
                    // instance ids passed in are resolved to their definitions first.
                    String procDefId = SharkFunctions.getProcessDefId(processId);
                    String actDefId = SharkFunctions.getActivityDefId(processId, activityId);
                    if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(procDefId, actDefId, document, DocumentViewExternalSource.ONE_DRIVE)) {
                        oneDrivePreviewAvailable = true;
                    } else if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(procDefId, actDefId, document, DocumentViewExternalSource.GOOGLE_DOCS)) {
                        googleDocsPreviewAvailable = true;
                    }
                }

                request.setAttribute("success", true);
                request.setAttribute("fileId", fileId);
                // documentId comes from a separate lookup by file id, while fileId stays the
                // requested one even when access was granted through the newest version.
                request.setAttribute("documentId", documentService.getDocument(fileId).getId());
                request.setAttribute("documentClassId", docClass.getId());
                request.setAttribute("originalFilename", getOriginalFileName(orgFileName));
                // True only when the resolved MIME type exactly equals an entry of the XSS-prone
                // list.
                request.setAttribute("sandbox", getSandBoxParameter(mimeType));
                request.setAttribute("oneDrivePreviewAvailable", oneDrivePreviewAvailable);
                request.setAttribute("googleDocsPreviewAvailable", googleDocsPreviewAvailable);
            } else {
                // A denied user gets success=false and a message instead of an exception, so the
                // same page renders the error.
                log.info("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
                request.setAttribute("success", false);
                request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
            }
        }
        return "/documents/documentShowFile.jsp";
    }

    @GetMapping
    @RequestMapping("showByLink.do")
    public String show(@RequestParam("guid") UUID guid, HttpServletRequest request) throws NoPermissionException {
        String userName = SessionUtils.getLoggedUserName();
        WfFile wfFile = this.fileFinder.findByGuid(guid);
        if (wfFile == null) {
            log.warn("Nie znaleziono dokumentu z GUID = " + guid);
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Plik_z_podanym_guid_nie_istnieje"));
            return "/documents/documentShowFile.jsp";
        }
        DocumentClass docClass = wfFile.getDocumentClass();
        // Needs both a document class and its showByLink switch; a file without a class falls to
        // the else branch.
        if (docClass != null && docClass.isShowByLink()) {
            if (!Authorization.hasRightsToDisplayDocumentByLink(docClass.getId(), userName)) {
                log.warn("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
                request.setAttribute("success", false);
                request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
                return "/documents/documentShowFile.jsp";
            }
            String orgFileName = wfFile.getFileName();
            String mimeType = MimeTypeResolver.resolve(wfFile.getFileName());

            request.setAttribute("success", true);
            request.setAttribute("guid", guid);
            request.setAttribute("originalFilename", getOriginalFileName(orgFileName));
            request.setAttribute("sandbox", getSandBoxParameter(mimeType));
            request.setAttribute("showByLink", true);
            return "/documents/documentShowFile.jsp";
        } else {
            log.warn("Klasa dokumentów dla pliku o GUID = {} nie istnieje lub nie obsługuje wyświetlania za pomocą GUID ", guid.toString());
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Klasa_dokumentow_nie_obsluguje_otwieranie_za_pomoca_linku"));
            return "/documents/documentShowFile.jsp";
        }
    }

    /**
     * Exact, case-sensitive string comparison, so a null or unlisted type yields false, and
     * "text/html; charset=UTF-8" would not match an entry "text/html".
     */
    private boolean getSandBoxParameter(final String mimeType) {
        return xssProneContentTypes.stream()
                .anyMatch(type -> type.equals(mimeType));
    }

    /**
     * Applies ESCAPE_FILE_NAME, then turns every slash and backslash into an underscore, including
     * backslashes the escaper just added, then escapes single quotes again. Traced: a/b'c becomes
     * a\/b\'c, then a\_b\'c, then a__b_'c, and finally a__b_\'c; a newline becomes \n and then _n.
     */
    private String getOriginalFileName(String orgFileName) {
        return ESCAPE_FILE_NAME.translate(orgFileName)
                .replaceAll("/", "_")
                .replaceAll("\\\\", "_")
                .replace("'", "\\'");
    }

    /**
     * Loads the configured class by name on every call and requires it to implement
     * AdditionalFileRights, otherwise it throws IllegalArgumentException. It then creates a fresh
     * instance and delegates, passing the file id as a string and the call place.
     */
    private boolean checkAdditionalRights(String username, Long fileId, String processId) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        // Pobranie nazwy klasy do sprawdzania dodatkowych uprawnien do pliku
        String additionalFileRights = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);
        // Jeżeli wartość parametru jest pusta to zwracamy true
        if (StringUtils.isEmpty(additionalFileRights))
            return true;

        // Metoda checkAdditionalRights wymaga przekazania miejsca wywołania
        String callPlace = "process";
        // A null or empty processId means the file is opened outside a process, so "archive" is
        // reported instead of "process".
        if (StringUtils.isEmpty(processId))
            callPlace = "archive";

        // An unknown name throws ClassNotFoundException, which show turns into the generic error.
        Class<?> cls = Class.forName(additionalFileRights);
        if (!AdditionalFileRights.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException();
        }

        // A new instance is made per call through the no-argument constructor, so no instance
        // state survives between checks.
        AdditionalFileRights additionalRights = (AdditionalFileRights) cls.newInstance();

        return additionalRights.checkAdditionalRights(username, fileId.toString(), callPlace);
    }
}
