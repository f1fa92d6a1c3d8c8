/*
 * Offers OneDrive and local Office open/edit buttons in the document view, and serves the
 * JavaScript behind them. getDocumentViewActions checks the file type, the user's OneDrive grant,
 * and read rights on both the shown file and the newest file of its version before building the
 * two action DTOs. Any failed check yields an empty list. getDocumentViewActionJS serves the
 * script for either action id, matching the ids placed in those DTOs.
 */
package com.valdador.pwfl.workflow.form.documentview.actions.providers;

import com.talrarex.util.Authorization;
import com.valdador.pwfl.SystemContext;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.microsoft.graph.onedrive.dao.OneDriveItemGrantDao;
import com.valdador.pwfl.microsoft.graph.onedrive.domain.OneDriveItemGrant;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewActionDto;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewActionsProvider;
import com.valdador.pwfl.workflow.form.documentview.actions.DocumentViewDto;
import com.valdador.pwfl.workflow.form.documentview.graphapi.onedrive.OneDriveItemGrantType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DocumentViewActionEditInOneDriveProvider implements DocumentViewActionsProvider {

    /**
     * These ids tie the action DTOs to their scripts; getDocumentViewActionJS compares against
     * them ignoring case.
     */
    private static final String ONE_DRIVE_EDIT_ACTION_ID = "one-drive-document-edit-action";
    private static final String LOCALLY_OFFICE_EDIT_ACTION_ID = "locally-office-document-edit-action";

    private static final String ONE_DRIVE_EDIT_JS_PATH = "/document-actions/one-drive-edit-action.js";
    private static final String LOCALLY_OFFICE_EDIT_JS_PATH = "/document-actions/locally-office-edit-action.js";

    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private OneDriveItemGrantDao oneDriveItemGrantDao;
    @Autowired
    private FileService fileService;
    @Autowired
    private DocumentSearchCache documentSearchCache;

    @Override
    public List<DocumentViewActionDto> getDocumentViewActions(String procDefId, String actDefId, DocumentViewDto document) {
        if (document.isAllowDisplayByOffice365() && this.isMSOfficeFile(document.getFileName())) {
            String userName = SessionUtils.getLoggedUserName();
            // The two property names are passed along with the id; only the id and version chain
            // of the loaded file are used below.
            WfFile file = fileService.getFile(document.getFileId(), new String[]{"documentClass", "version"});

            // Without a OneDrive grant for this file and the current user, no action is offered,
            // whatever the user's read rights are.
            Optional<OneDriveItemGrant> oneDriveItemGrant = this.oneDriveItemGrantDao.getByFileAndUser(file, userName);
            if (!oneDriveItemGrant.isPresent()) {
                return new ArrayList<>();
            }

            // The search cache is checked first, and the authorization check runs only on a cache
            // miss because || short-circuits.
            boolean hasRights = this.documentSearchCache.containsFileIdForUser(userName, file.getId())
                    || Authorization.hasRightsToReadFile(userName, file.getId());
            if (!hasRights) {
                return new ArrayList<>();
            }

            // Rights to the shown file are not enough: the user must also be able to read the
            // newest file in its version. If the shown file is itself the newest, this repeats the
            // previous check.
            Long newestVersionFileId = file.getVersion().getNewestFile().getId();
            boolean hasRightsToNewestVersion = this.documentSearchCache.containsFileIdForUser(userName, newestVersionFileId)
                    || Authorization.hasRightsToReadFile(userName, newestVersionFileId);
            if (!hasRightsToNewestVersion) {
                return new ArrayList<>();
            }

            String fileId = document.getFileId().toString();

            // A WRITE grant labels the buttons as edit and any other grant type as open; the
            // action ids and JavaScript calls stay the same either way.
            String oneDriveTitle = oneDriveItemGrant.get().getType() == OneDriveItemGrantType.WRITE
                    ? this.messageHelper.getMessage("edit_document_by_one_drive")
                    : this.messageHelper.getMessage("open_document_by_one_drive");
            // The file id is inserted as a bare literal, e.g. file id 42 gives
            // generateOneDriveLink(42).
            String oneDriveClickEventJSMethod = "generateOneDriveLink(" + fileId + ")";
            DocumentViewActionDto oneDriveOption = new DocumentViewActionDto(ONE_DRIVE_EDIT_ACTION_ID, oneDriveTitle, oneDriveClickEventJSMethod);

            String locallyOfficeTitle = oneDriveItemGrant.get().getType() == OneDriveItemGrantType.WRITE
                    ? this.messageHelper.getMessage("edit_document_by_locally_office")
                    : this.messageHelper.getMessage("open_document_by_locally_office");
            String locallyOfficeClickEventJSMethod = "generateLocallyOfficeFromOneDriveLink(" + fileId + ")";
            DocumentViewActionDto locallyOfficeOption = new DocumentViewActionDto(LOCALLY_OFFICE_EDIT_ACTION_ID, locallyOfficeTitle, locallyOfficeClickEventJSMethod);

            // Returns an immutable two-element list with OneDrive first, whereas the rejection
            // paths return mutable empty lists.
            return List.of(oneDriveOption, locallyOfficeOption);
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    @Nullable
    public InputStream getDocumentViewActionJS(String actionId) {
        // Any other id returns null, so callers must handle a missing script; a returned stream is
        // left to the caller to close.
        if (ONE_DRIVE_EDIT_ACTION_ID.equalsIgnoreCase(actionId)) {
            ClassLoader classLoader = SystemContext.get().getServletContext().getClassLoader();
            return classLoader.getResourceAsStream(ONE_DRIVE_EDIT_JS_PATH);
        } else if (LOCALLY_OFFICE_EDIT_ACTION_ID.equalsIgnoreCase(actionId)) {
            ClassLoader classLoader = SystemContext.get().getServletContext().getClassLoader();
            return classLoader.getResourceAsStream(LOCALLY_OFFICE_EDIT_JS_PATH);
        } else {
            return null;
        }
    }

    /**
     * Compares lower-cased suffixes, so "Report.DOCX" matches while "report.docx.txt" does not.
     * OpenDocument .odt and .ods are accepted alongside the Word, Excel and PowerPoint formats.
     */
    private boolean isMSOfficeFile(String fileName) {
        return fileName.toLowerCase().endsWith(".docx")
                || fileName.toLowerCase().endsWith(".doc")
                || fileName.toLowerCase().endsWith(".odt")
                || fileName.toLowerCase().endsWith(".xlsx")
                || fileName.toLowerCase().endsWith(".xls")
                || fileName.toLowerCase().endsWith(".ods")
                || fileName.toLowerCase().endsWith(".pptx")
                || fileName.toLowerCase().endsWith(".ppt");
    }
}
