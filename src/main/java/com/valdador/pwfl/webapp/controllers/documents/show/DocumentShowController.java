/*
 * Prepares the document preview page: each endpoint finds a WfFile, checks the user's rights and
 * stores request attributes for documentShowFile.jsp, which is the returned view except for the
 * login redirect. The two id-based endpoints share executeShow, which checks read rights on the
 * file or its newest version, then an optional configured AdditionalFileRights class, then works
 * out external preview flags. The GUID endpoint instead requires a document class that allows
 * display by link. Both paths compute the iframe sandbox flag from DocumentHookCache and the
 * XSS-prone content types loaded once in init.
 */
package com.valdador.pwfl.webapp.controllers.documents.show;

import com.talrarex.util.Authorization;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
import com.valdador.pwfl.administration.archive.DocumentHookCache;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.UserContext;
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
import com.valdador.pwfl.workflow.support.OpenedFileContext;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.naming.NoPermissionException;
import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.translate.AggregateTranslator;
import org.apache.commons.text.translate.CharSequenceTranslator;
import org.apache.commons.text.translate.EntityArrays;
import org.apache.commons.text.translate.JavaUnicodeEscaper;
import org.apache.commons.text.translate.LookupTranslator;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Slf4j
@Controller
@RequestMapping("documents")
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class DocumentShowController {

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
    private final XSSContentTypeProvider xssContentTypeProvider;
    private final DocumentHookCache documentHookCache;
    /**
     * Filled once by init after injection and read by getSandBoxParameter on every request; it
     * stays null until init has run.
     */
    private List<String> xssProneContentTypes;

    @PostConstruct
    protected void init() {
        xssProneContentTypes = xssContentTypeProvider.getXSSProneContentTypes();
    }


    @RequestMapping("{fileId}/show.do")
    public String show(
            @PathVariable Long fileId,
            @RequestParam(required = false) String processId,
            @RequestParam(required = false) String activityId,
            @RequestParam(required = false) String processRightKey,
            HttpServletRequest request) throws NoPermissionException {
        return executeShow(fileId, processId, activityId, processRightKey, request);
    }

    @RequestMapping("showForActivity.do")
    public String showDecoded(
            @RequestParam String fileName,
            @RequestParam String processId,
            @RequestParam String activityId,
            @RequestParam(required = false) String processRightKey,
            HttpServletRequest request) throws NoPermissionException {
        // The fileName parameter carries the file id as Base64 text, e.g. text decoding to "123"
        // opens file 123; decoded text that is not a long makes Long.parseLong throw
        // NumberFormatException.
        return executeShow(Long.parseLong(Tools.decodeStringBase64(fileName)), processId, activityId, processRightKey, request);
    }

    @NotNull
    private String executeShow(Long fileId, String processId, String activityId, String processRightKey, HttpServletRequest request) throws NoPermissionException {
        String userName = SessionUtils.getLoggedUserName();

        // Login is forced only when this switch is on; with it off an anonymous caller goes on
        // with a null userName into the rights checks below.
        boolean authorizeUserForFile = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
        if (authorizeUserForFile && userName == null) {
            log.info("Nieautoryzowana próba dostępu do pliku o id: " + fileId);
            return "redirect:/LoginManual.do";
        }

        WfFile wfFile = fileService.getFile(fileId, "documentClass", "version");

        DocumentClass docClass = wfFile.getDocumentClass();
        // A file without a document class gets no attributes at all, so the page renders with
        // neither success nor an error message.
        if (docClass != null) {
            // The per-user search cache is checked first, and Authorization is consulted only on a
            // miss.
            boolean hasRights = documentSearchCache.containsFileIdForUser(userName, fileId)
                    || Authorization.hasRightsToReadFile(userName, fileId, processRightKey);

            // Rights on the newest version also open older versions: access is refused only when
            // both checks fail.
            Long newestVersionFileId = wfFile.getVersion().getNewestFile().getId();
            boolean hasRightsToNewestVersion = documentSearchCache.containsFileIdForUser(userName, newestVersionFileId)
                    || Authorization.hasRightsToReadFile(userName, newestVersionFileId, processRightKey);

            // Missing read rights are reported through request attributes, whereas a failed
            // additional-rights check below throws NoPermissionException out of the handler.
            if (!hasRights && !hasRightsToNewestVersion) {
                log.info("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
                request.setAttribute("success", false);
                request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
            } else {
                try {
                    boolean condition = checkAdditionalRights(userName, fileId, processId);
                    if (!condition) {
                        throw new NoPermissionException(messageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku"));
                    }
                } catch (IllegalArgumentException | ClassNotFoundException | InstantiationException
                        | IllegalAccessException e) {
                    // Reaching here means the configured class could not be loaded or
                    // instantiated, or does not implement AdditionalFileRights
                    // (checkAdditionalRights then throws IllegalArgumentException); every such
                    // case surfaces as the generic unexpected-error message.
                    log.error("Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnień musi "
                            + "implementować interfejs AdditionalFileRights");
                    throw new NoPermissionException(messageHelper.getMessage("Wystapil_nieoczekiwany_blad"));
                }
                long fileSize = wfFile.getSize();
                String fileName = wfFile.getSystemFileName();
                String orgFileName = wfFile.getFileName();
                log.info("Wczytano plik - id: " + fileId + " fileName: " + fileName + " orgFileName: " + orgFileName + " size: " + fileSize);

                // At most one flag ends up true: OneDrive is checked first and Google Docs only
                // when OneDrive is not allowed; for names documentsService does not treat as MS
                // Office both stay false.
                boolean oneDrivePreviewAvailable = false;
                boolean googleDocsPreviewAvailable = false;

                if (documentsService.isMSOfficeDocument(orgFileName)) {
                    // Looked up from the Spring context on each call rather than injected through
                    // the constructor.
                    DocumentViewsService documentViewsService = SpringContext.getBean(DocumentViewsService.class);
                    DocumentViewDto document = DocumentViewDto.builder().fileId(fileId).fileName(fileName).documentClassId(docClass.getId()).build();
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
                request.setAttribute("documentId", documentService.getDocument(fileId).getId());
                request.setAttribute("documentClassId", docClass.getId());
                // The name is escaped for use inside a script string literal; see
                // getOriginalFileName.
                request.setAttribute("originalFilename", getOriginalFileName(orgFileName));
                request.setAttribute("processId", processId);
                request.setAttribute("activityId", activityId);
                request.setAttribute("sandbox", getSandBoxParameter(wfFile, processId, activityId));
                request.setAttribute("oneDrivePreviewAvailable", oneDrivePreviewAvailable);
                request.setAttribute("googleDocsPreviewAvailable", googleDocsPreviewAvailable);
            }
        }

        return "/documents/documentShowFile.jsp";
    }

    @GetMapping
    @RequestMapping("showByLink.do")
    public String show(
            @RequestParam("guid") UUID guid,
            HttpServletRequest request) throws NoPermissionException {
        // userName is null for an anonymous caller and is passed as it is to the link-display
        // rights check.
        String userName = SessionUtils.getLoggedUserName();

        WfFile wfFile = fileFinder.findByGuid(guid);
        if (wfFile == null) {
            log.warn("Nie znaleziono dokumentu z GUID = " + guid);
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Plik_z_podanym_guid_nie_istnieje"));
            return "/documents/documentShowFile.jsp";
        }

        DocumentClass docClass = wfFile.getDocumentClass();
        // A missing document class and a class without the show-by-link flag end with the same
        // error message.
        if (docClass != null && docClass.isShowByLink()) {
            if (!Authorization.hasRightsToDisplayDocumentByLink(docClass.getId(), userName)) {
                log.warn("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
                request.setAttribute("success", false);
                request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
                return "/documents/documentShowFile.jsp";
            }

            String orgFileName = wfFile.getFileName();
            request.setAttribute("success", true);
            request.setAttribute("guid", guid);
            request.setAttribute("originalFilename", getOriginalFileName(orgFileName));
            // Link opens have no process or activity, so the hook context is looked up with null
            // for both.
            request.setAttribute("sandbox", getSandBoxParameter(wfFile, null, null));
            // Link opens set guid and showByLink instead of fileId, documentId and the process
            // attributes.
            request.setAttribute("showByLink", true);
        } else {
            log.warn("Klasa dokumentów dla pliku o GUID = {} nie istnieje lub nie obsługuje wyświetlania za pomocą GUID ", guid.toString());
            request.setAttribute("success", false);
            request.setAttribute("errorMessage", messageHelper.getMessage("Klasa_dokumentow_nie_obsluguje_otwieranie_za_pomoca_linku"));
            return "/documents/documentShowFile.jsp";
        }

        return "/documents/documentShowFile.jsp";
    }

    /**
     * The user comes from UserContext rather than the session, and the cache key combines file id,
     * user, process and activity. An explicit sandbox value from the context wins; otherwise the
     * file is sandboxed only when its MIME type equals one of the XSS-prone types. Any exception,
     * including a null context, yields true.
     */
    private boolean getSandBoxParameter(WfFile wfFile, String processId, String activityId) {
        String username = UserContext.isActive() ? UserContext.current()
                .getUser()
                .getUserName() : null;
        OpenedFileContext viewFileContext = null;
        try {
            viewFileContext = documentHookCache.getOrLoad(
                    new DocumentHookCache.Key(wfFile.getId(), username, processId, activityId)
            );
            if (viewFileContext.getSandbox() != null) {
                return viewFileContext.getSandbox();
            }
            final String targetMimeType = viewFileContext.getMimeType();
            // The comparison is exact and case-sensitive, so "text/html; charset=UTF-8" does not
            // match a "text/html" entry; a null MIME type matches nothing and gives false.
            return xssProneContentTypes.stream().anyMatch(type -> type.equals(targetMimeType));
        } catch (Exception e) {
            log.error("Couldn't resolve if file is save to display in iframe. Sandbox will be enabled.");
            log.error(e.getMessage(), e);
            return true;
        } finally {
            // The loaded context holds an input stream, which is closed on every path, including
            // the returns above, since only the flag is used.
            if (viewFileContext != null) {
                IOUtils.closeQuietly(viewFileContext.getInputStream());
            }
        }
    }

    /**
     * The translator escapes first, then every slash and backslash becomes "_", including the
     * backslashes it added: "a/b.pdf" becomes "a\/b.pdf" and then "a__b.pdf"; "O'Brien.pdf"
     * becomes "O\'Brien.pdf", then "O_'Brien.pdf", then "O_\'Brien.pdf". A newline likewise ends
     * as "_n".
     */
    private String getOriginalFileName(String orgFileName) {
        return ESCAPE_FILE_NAME.translate(orgFileName)
                .replaceAll("/", "_")
                .replaceAll("\\\\", "_")
                .replace("'", "\\'");
    }

    /**
     * Returns true when no class name is configured. Otherwise the class is loaded by name and a
     * new instance is made on every call, then asked with callPlace "process" when processId is
     * given and "archive" when it is null or empty; loading and type errors propagate to
     * executeShow.
     */
    private boolean checkAdditionalRights(String username, Long fileId, String processId) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
        String additionalFileRights = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);
        if (StringUtils.isEmpty(additionalFileRights)) {
            return true;
        }
        String callPlace = "process";
        if (StringUtils.isEmpty(processId)) {
            callPlace = "archive";
        }

        Class<?> cls = Class.forName(additionalFileRights);
        if (!AdditionalFileRights.class.isAssignableFrom(cls)) {
            throw new IllegalArgumentException();
        }
        final AdditionalFileRights fileRights = (AdditionalFileRights) cls.newInstance();
        return fileRights.checkAdditionalRights(username, fileId.toString(), callPlace);
    }
}
