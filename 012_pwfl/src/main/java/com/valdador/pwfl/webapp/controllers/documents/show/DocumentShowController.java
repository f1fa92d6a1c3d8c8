/*
 * Serves the preview page for one file. show first checks that the user may read either the
 * requested file or the newest file of its version, using the search cache or Authorization. It
 * then runs an optional extra rights check whose class is named in system properties and loaded by
 * reflection in checkAdditionalRights. Last, it fills request attributes for the
 * documentShowFile.jsp view. The XSS-prone content type list is read once by init and checked on
 * each request to set the sandbox flag.
 */
package com.valdador.pwfl.webapp.controllers.documents.show;

import com.talrarex.util.Authorization;
import com.talrarex.util.MimeTypeResolver;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.DocumentViewExternalSource;
import com.valdador.pwfl.archive.DocumentViewsService;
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

import javax.annotation.PostConstruct;
import javax.naming.NoPermissionException;
import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("documents/{fileId}")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class DocumentShowController {

    private static final Logger log = LoggerFactory.getLogger(DocumentShowController.class);

    private final FileService fileService;
    private final MessageHelperBean messageHelper;
    private final DocumentSearchCache documentSearchCache;
    private final DocumentsService documentsService;
    private final DocumentService documentService;
    private final XSSContentTypeProvider xssContentTypeProvider;

    /**
     * Set by init after injection and then only read by each request; it stays null until init has
     * run.
     */
    private List<String> xssProneContentTypes;

    @PostConstruct
    protected void init() {
        this.xssProneContentTypes = xssContentTypeProvider.getXSSProneContentTypes();
    }

    /**
     * Always returns the same view and reports the outcome through request attributes. A file
     * without a document class gets no attributes at all. Missing read rights give success=false
     * and a message, while a failed or broken additional check ends in NoPermissionException
     * instead.
     */
    @RequestMapping("show.do")
    public String show(@PathVariable Long fileId,
                      @RequestParam(required = false)  String processId,
                      @RequestParam(required = false)  String activityId,
                      @RequestParam(required = false)  String processRightKey,
                      HttpServletRequest request) throws NoPermissionException {

        String userName = SessionUtils.getLoggedUserName();

        // The extra arguments name related data to load with the file; the document class and
        // version are both used below.
        WfFile wfFile = fileService.getFile(fileId, "documentClass", "version");
        DocumentClass docClass = wfFile.getDocumentClass();    

        if (docClass != null) {
            boolean hasRights = documentSearchCache.containsFileIdForUser(userName, fileId)
                || Authorization.hasRightsToReadFile(userName, fileId, processRightKey);

            // An older file is viewable if the newest file of its version is readable: when file
            // 12 is newest for the version of file 10, rights to 12 open 10.
            Long newestVersionFileId = wfFile.getVersion().getNewestFile().getId();
            boolean hasRightsToNewestVersion = documentSearchCache.containsFileIdForUser(userName, newestVersionFileId)
                || Authorization.hasRightsToReadFile(userName, newestVersionFileId, processRightKey);

            // Access is denied only when both files fail both checks, and the view is still
            // returned.
            if (!hasRights && !hasRightsToNewestVersion) {
                log.info("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
                request.setAttribute("success", false);
                request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
            } else {  
                try {
                    // A NoPermissionException thrown here is not one of the caught types, so it
                    // leaves the method carrying the no-access message.
                    boolean condition = checkAdditionalRights(userName, fileId, processId);
                    if (!condition) {
                        throw new NoPermissionException(messageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku"));
                    }
                } catch (IllegalArgumentException
                    | ClassNotFoundException
                    | InstantiationException
                    | IllegalAccessException e) {
                    // Reflection failures and a configured class that does not implement
                    // AdditionalFileRights both end in the same generic NoPermissionException.
                    log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnień musi implementować interfejs AdditionalFileRights");
                    throw new NoPermissionException(messageHelper.getMessage("Wystapil_nieoczekiwany_blad"));
                }

                long fileSize = wfFile.getSize();
                String fileName = wfFile.getSystemFileName();
                String orgFileName = wfFile.getFileName();
                // The MIME type comes from the original file name, while the Office check below
                // uses the system file name.
                String mimeType = MimeTypeResolver.resolve(wfFile.getFileName());
                log.info("Wczytano plik - id: " + fileId + " fileName: " + fileName + " orgFileName: " + orgFileName + " size: " + fileSize);

                // Both flags stay false for files that are not Office documents.
                boolean oneDrivePreviewAvailable = false;
                boolean googleDocsPreviewAvailable = false;
                // Zewnętrzny podgląd (OneDrive / Google Docs) tylko dla dokumentów MS Office, zgodnie z globalnymi
                //  ustawieniami widoków dokumentów.
                if (documentsService.isMSOfficeDocument(fileName)) {

                    // Fetched from the Spring context on each request rather than injected into
                    // the controller.
                    DocumentViewsService documentViewsService = SpringContext.getBean(DocumentViewsService.class);

                    // Only the file id, the system file name and the document class id go into the
                    // preview settings check.
                    DocumentViewDto document = DocumentViewDto.builder()
                        .fileId(fileId)
                        .fileName(fileName)
                        .documentClassId(docClass.getId())
                        .build();

                    // Definition ids derived from the process and activity instance ids, passed
                    // with the document to both settings checks.
                    String procDefId = SharkFunctions.getProcessDefId(processId);
                    String actDefId = SharkFunctions.getActivityDefId(processId, activityId);

                    // Prewencyjnie OneDrive przed GoogleDocuments, bo jak w global config są ustawienia, preferuj
                    //  OneDrive, a nie Google.
                    if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(
                        procDefId, actDefId, document, DocumentViewExternalSource.ONE_DRIVE)) {
                        oneDrivePreviewAvailable = true;

                    } else if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(
                        procDefId, actDefId, document, DocumentViewExternalSource.GOOGLE_DOCS)) {
                        googleDocsPreviewAvailable = true;
                    }

                }

                request.setAttribute("success", true);
                request.setAttribute("fileId", fileId);
                // The document id found for this file id is exposed alongside the file id itself.
                request.setAttribute("documentId", documentService.getDocument(fileId).getId());
                request.setAttribute("documentClassId", docClass.getId());
                // The result is a single-quoted script string with no path separators. Example:
                // in a/b'c.txt the slash becomes an underscore giving a_b'c.txt, which is then
                // escaped, ending as a_b\'c.txt.
                request.setAttribute("originalFilename", StringEscapeUtils.escapeEcmaScript(orgFileName.replaceAll("/","_").replaceAll("\\\\","_")));
                // The resolved MIME type must equal a list entry exactly; if the list holds
                // text/html, a file resolved to text/html is shown sandboxed.
                request.setAttribute("sandbox", xssProneContentTypes.stream().anyMatch(type -> type.equals(mimeType)));
                request.setAttribute("oneDrivePreviewAvailable", oneDrivePreviewAvailable);
                request.setAttribute("googleDocsPreviewAvailable", googleDocsPreviewAvailable);
            }
        }

        return "/documents/documentShowFile.jsp";
    }

    /**
     * Returns true with no check when ADDITIONAL_FILE_RIGHTS is unset or empty. Otherwise a fresh
     * instance of the named class decides.
     */
    private boolean checkAdditionalRights(String username, Long fileId, String processId)
        throws ClassNotFoundException, InstantiationException, IllegalAccessException {

        String additionalFileRights = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);
        if (StringUtils.isEmpty(additionalFileRights)) {
            return true;
        }

        // Tells the implementation where the call comes from: "archive" when processId is null or
        // empty, "process" otherwise.
        String callPlace = "process";

        if (StringUtils.isEmpty(processId)) {
            callPlace = "archive";
        }

        // The class is loaded and instantiated on every call, so it needs an accessible
        // no-argument constructor.
        Class<?> cls = Class.forName(additionalFileRights);

        // This rejection surfaces in show exactly like a class that fails to load.
        if (!AdditionalFileRights.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException();
        }

        AdditionalFileRights sfc = (AdditionalFileRights) cls.newInstance();

        // The file id is passed as its decimal string.
        return sfc.checkAdditionalRights(username, fileId.toString(), callPlace);
    }
}
