/*
 * Displays a stored file in a page, choosing the file in one of three ways. Two endpoints take a
 * file id, either from the path or Base64-encoded in a request parameter, and pass it to
 * executeShow, which checks login, read rights and configurable additional rights. The third finds
 * the file by GUID and relies on class-level link rights instead. Each path fills request
 * attributes for the same JSP: a success flag, ids, the script-escaped original name and a sandbox
 * flag. The sandbox flag comes from the read and view event managers, with the XSS-prone type list
 * loaded once in init as a fallback.
 */
package com.valdador.pwfl.webapp.controllers.documents.show;

import com.talrarex.util.Authorization;
import com.talrarex.util.MimeTypeResolver;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.Tools;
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
import com.valdador.pwfl.workflow.support.ReadFileEventManager;
import com.valdador.pwfl.workflow.support.ViewFileEventManager;

import java.io.InputStream;
import java.util.List;
import java.util.UUID;

import javax.annotation.PostConstruct;
import javax.naming.NoPermissionException;
import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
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
@RequiredArgsConstructor(onConstructor = @__({@Autowired}))
public class DocumentShowController {

	private final FileService fileService;
	private final FileFinder fileFinder;
	private final MessageHelperBean messageHelper;
	private final DocumentSearchCache documentSearchCache;
	private final DocumentsService documentsService;
	private final DocumentService documentService;
	private final XSSContentTypeProvider xssContentTypeProvider;
	// Not final, so the Lombok constructor leaves it out; init fills it once after injection, and
	// getSandBoxParameter reads it on every request.
	private List<String> xssProneContentTypes;

	@PostConstruct
	protected void init() {
		// PostConstruct runs after constructor injection, so the provider is already set here.
		xssProneContentTypes = xssContentTypeProvider.getXSSProneContentTypes();
	}

	@RequestMapping("{fileId}/show.do")
	public String show(@PathVariable Long fileId, @RequestParam(required = false) String processId,
			@RequestParam(required = false) String activityId, @RequestParam(required = false) String processRightKey,
			HttpServletRequest request) throws NoPermissionException {
		return executeShow(fileId, processId, activityId, processRightKey, request);
	}

	@RequestMapping("showForActivity.do")
	public String showDecoded(@RequestParam String fileName, @RequestParam String processId,
			@RequestParam String activityId, @RequestParam(required = false) String processRightKey,
			HttpServletRequest request) throws NoPermissionException {
		// The fileName parameter carries the file id in Base64; if the decoded text is not a
		// number, parseLong throws NumberFormatException before any rights check.
		return executeShow(Long.parseLong(Tools.decodeStringBase64(fileName)), processId, activityId, processRightKey,
				request);
	}

	@NotNull
	private String executeShow(Long fileId, String processId, String activityId, String processRightKey,
			HttpServletRequest request) throws NoPermissionException {
		String userName = SessionUtils.getLoggedUserName();

		// With the setting off, an anonymous caller goes on with a null userName and may still
		// pass the rights checks below.
		boolean authorizeUserForFile = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
		if (authorizeUserForFile && userName == null) {
			log.info("Nieautoryzowana próba dostępu do pliku o id: " + fileId);
			return "redirect:/LoginManual.do";
		}

		WfFile wfFile = fileService.getFile(fileId, "documentClass", "version");
		DocumentClass docClass = wfFile.getDocumentClass();
		// When the file has no document class, no attribute is set, not even success, and the view
		// is still returned.
		if (null != docClass) {
			// Either a hit in the user's search cache or an explicit read right grants access;
			// processRightKey is passed through to the right check.
			boolean hasRights = documentSearchCache.containsFileIdForUser(userName, fileId)
					|| Authorization.hasRightsToReadFile(userName, fileId, processRightKey);
			// The newest file of the same version chain is checked too, so a user who may read the
			// latest file can also open this older one.
			Long newestVersionFileId = wfFile.getVersion().getNewestFile().getId();
			boolean hasRightsToNewestVersion = documentSearchCache.containsFileIdForUser(userName, newestVersionFileId)
					|| Authorization.hasRightsToReadFile(userName, newestVersionFileId, processRightKey);
			if (hasRights || hasRightsToNewestVersion) {
				try {
					// Additional rights are consulted only after the base check passes; a false
					// result aborts the request with NoPermissionException.
					boolean condition = checkAdditionalRights(userName, fileId, processId);
					if (!condition) {
						throw new NoPermissionException(messageHelper.getMessage("Nie_masz_dostepu_do_tego_pliku"));
					}
				} catch (IllegalArgumentException | ClassNotFoundException | InstantiationException
						| IllegalAccessException e) {
					// Reflection failures and the IllegalArgumentException from
					// checkAdditionalRights for a class not implementing AdditionalFileRights all
					// become a NoPermissionException with a generic message.
					log.error(
							"Podana klasa w pliku konfiguracyjnym do sprawdzania dodatkowych uprawnień musi implementować interfejs AdditionalFileRights");
					throw new NoPermissionException(messageHelper.getMessage("Wystapil_nieoczekiwany_blad"));
				}
				long fileSize = wfFile.getSize();
				String fileName = wfFile.getSystemFileName();
				String orgFileName = wfFile.getFileName();
				log.info("Wczytano plik - id: " + fileId + " fileName: " + fileName + " orgFileName: " + orgFileName
						+ " size: " + fileSize);

				boolean oneDrivePreviewAvailable = false;
				boolean googleDocsPreviewAvailable = false;

				// External previews are considered only for MS Office documents; the views service
				// is fetched from the Spring context per request rather than injected.
				if (documentsService.isMSOfficeDocument(orgFileName)) {
					DocumentViewsService documentViewsService = (DocumentViewsService) SpringContext
							.getBean(DocumentViewsService.class);
					DocumentViewDto document = DocumentViewDto.builder()
							.fileId(fileId)
							.fileName(fileName)
							.documentClassId(docClass.getId())
							.build();
					String procDefId = SharkFunctions.getProcessDefId(processId);
					String actDefId = SharkFunctions.getActivityDefId(processId, activityId);
					// OneDrive is tried first and Google Docs only when OneDrive is refused, so at
					// most one of the two flags ends up true.
					if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(procDefId,
							actDefId, document, DocumentViewExternalSource.ONE_DRIVE)) {
						oneDrivePreviewAvailable = true;
					} else if (documentViewsService.checkAllowExternalPreviewInGlobalDocumentViewsSettings(procDefId,
							actDefId, document, DocumentViewExternalSource.GOOGLE_DOCS)) {
						googleDocsPreviewAvailable = true;
					}
				}

				request.setAttribute("success", true);
				request.setAttribute("fileId", fileId);
				request.setAttribute("documentId", documentService.getDocument(fileId).getId());
				request.setAttribute("documentClassId", docClass.getId());
				request.setAttribute("originalFilename", getOriginalFileName(orgFileName));
				request.setAttribute("processId", processId);
				request.setAttribute("activityId", activityId);
				// Computing the sandbox flag opens and reads the stored file content.
				request.setAttribute("sandbox", getSandBoxParameter(wfFile, processId, activityId));
				request.setAttribute("oneDrivePreviewAvailable", oneDrivePreviewAvailable);
				request.setAttribute("googleDocsPreviewAvailable", googleDocsPreviewAvailable);
			} else {
				// A refused user gets the same view with success false, not an exception.
				log.info("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
				request.setAttribute("success", false);
				request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
			}
		}

		// Success and failure share this view; the JSP tells them apart by the success attribute.
		return "/documents/documentShowFile.jsp";

	}

	// Unlike executeShow, this path skips the login setting and per-file read rights. Access
	// instead needs a document class enabled for link display and a class-level link right for the
	// user, which may be null. It sets guid and showByLink rather than fileId.
	@GetMapping
	@RequestMapping("showByLink.do")
	public String show(@RequestParam("guid") UUID guid, HttpServletRequest request) throws NoPermissionException {

		String userName = SessionUtils.getLoggedUserName();

		WfFile wfFile = fileFinder.findByGuid(guid);
		if (wfFile == null) {
			log.warn("Nie znaleziono dokumentu z GUID = " + guid);
			request.setAttribute("success", false);
			request.setAttribute("errorMessage", messageHelper.getMessage("Plik_z_podanym_guid_nie_istnieje"));
			return "/documents/documentShowFile.jsp";
		}

		DocumentClass docClass = wfFile.getDocumentClass();

		if (docClass == null || !docClass.isShowByLink()) {
			log.warn("Klasa dokumentów dla pliku o GUID = {} nie istnieje lub nie obsługuje wyświetlania za pomocą GUID ",
					guid.toString());
			request.setAttribute("success", false);
			request.setAttribute("errorMessage",
					messageHelper.getMessage("Klasa_dokumentow_nie_obsluguje_otwieranie_za_pomoca_linku"));
			return "/documents/documentShowFile.jsp";
		}

		if (!Authorization.hasRightsToDisplayDocumentByLink(docClass.getId(), userName)) {
			log.warn("Brak praw do wyświetlenia dokumentu - użytkownik: " + userName);
			request.setAttribute("success", false);
			request.setAttribute("errorMessage", messageHelper.getMessage("Brak_uprawnien"));
			return "/documents/documentShowFile.jsp";
		}

		String orgFileName = wfFile.getFileName();
		request.setAttribute("success", true);
		request.setAttribute("guid", guid);
		request.setAttribute("originalFilename", getOriginalFileName(orgFileName)); // nazwa oryginalana
		request.setAttribute("sandbox", getSandBoxParameter(wfFile, null, null)); // czy uruchamiać w piaskownicy
		request.setAttribute("showByLink", true);

		return "/documents/documentShowFile.jsp";
	}

	// Returns true when the file should be shown in a sandboxed iframe. The user name comes from
	// UserContext rather than the session, and is null when no context is active. The stream is
	// closed by try-with-resources even when a handler throws.
	private boolean getSandBoxParameter(WfFile wfFile, String processId, String activityId) {
		// The type is resolved from the file name only; the view handlers may replace it, which is
		// why the fallback compares against viewFileContext's type.
		String mimeType = MimeTypeResolver.resolve(wfFile.getFileName());
		String username = UserContext.isActive() ? UserContext.current().getUser().getUserName() : null;
		try (InputStream is = fileService.getFileInputStream(wfFile.getId())) {
			OpenedFileContext fileContext = ReadFileEventManager.execute(is, wfFile, mimeType, processId, activityId,
					username);
			OpenedFileContext viewFileContext = ViewFileEventManager.execute(fileContext);

			// The view handlers may decide on iframe sandboxing themselves
			if (viewFileContext.getSandbox() != null) {
				return viewFileContext.getSandbox();
			}

			// Otherwise check the resolved mimetype against the list of XSS-prone content types
			return xssProneContentTypes.stream().anyMatch(t -> t.equals(viewFileContext.getMimeType()));
		} catch (Exception e) {
			// If anything fails - let's stay on the safe side and choose sandboxing
			log.error("Couldn't resolve if file is save to display in iframe. Sandbox will be enabled.");
			log.error(e.getMessage(), e);
			return true;
		}
	}

	// The file name is prepared for embedding in page script. In the result there is no '/', and
	// the only backslashes stand before single quotes or begin \\u escapes of other characters.
	private String getOriginalFileName(String orgFileName) {
		// Example: "a/b'c" becomes "a\/b\'c" after escapeEcmaScript, then "a\_b\'c" once slashes
		// are replaced. The regex turns both remaining backslashes into "_", giving "a__b_'c", and
		// the last step yields "a__b_\'c". A literal backslash in "a\b" is escaped to a pair,
		// which is replaced as one unit: "a_b".
		return StringEscapeUtils.escapeEcmaScript(orgFileName).replaceAll("/", "_")
				.replaceAll("\\\\\\\\|\\\\(?!u[0-9A-F]{4})", "_")
				.replace("'", "\\'");
	}

	private boolean checkAdditionalRights(String username, Long fileId, String processId)
			throws ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		// An empty or missing setting means no extra check, so access rests on the base rights
		// alone.
		String additionalFileRights = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);
		if (StringUtils.isEmpty(additionalFileRights))
		{
			return true;
		}
		// An absent processId marks a call from the archive rather than from a process; the
		// implementation receives this as callPlace.
		String callPlace = "process";
		if (StringUtils.isEmpty(processId))
		{
			callPlace = "archive";
		}

		// The configured class is loaded and instantiated through its no-arg constructor on every
		// call. A missing class throws ClassNotFoundException up to executeShow.
		Class<?> cls = Class.forName(additionalFileRights);
		if (!AdditionalFileRights.class.isAssignableFrom(cls))
		{
			// Caught in executeShow and turned into a NoPermissionException.
			throw new IllegalArgumentException();
		}
		AdditionalFileRights sfc = (AdditionalFileRights) cls.newInstance();
		return sfc.checkAdditionalRights(username, fileId.toString(), callPlace);
	}
}
