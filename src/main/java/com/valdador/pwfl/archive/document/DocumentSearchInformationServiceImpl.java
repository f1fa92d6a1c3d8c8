/*
 * Builds read-only views of an archived document for search screens. It loads the document and its
 * class, rejects a missing one or a class id that does not match, then gives each index its
 * position from the class definition and a translated name. The extended view adds a file that
 * must belong to the document, formatted dates, the file's uploader, description, size and current
 * version, and every version of the file sorted by number. Both methods repeat the same load,
 * check and index steps in the same order, and dates go through one shared formatter guarded by a
 * lock.
 */
package com.valdador.pwfl.archive.document;

import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.FileFinder;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.document.dto.DocumentData;
import com.valdador.pwfl.archive.document.dto.ExtendedDocumentData;
import com.valdador.pwfl.archive.document.dto.FileVersionDto;
import com.valdador.pwfl.archive.exception.DocumentClassNotFoundException;
import com.valdador.pwfl.archive.exception.DocumentNotFoundException;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.val;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
@AllArgsConstructor(onConstructor = @__ (@Autowired))
public class DocumentSearchInformationServiceImpl implements DocumentSearchInformationService {

    /**
     * A shared SimpleDateFormat is not thread-safe; calls to format on this one instance
     * synchronize on it.
     */
    public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private final DocumentService documentService;
    private final MessageHelperBean messageHelper;
    private final DocumentClassService documentClassService;
    private final FileService fileService;
    private final FileFinder fileFinder;

    @Override
    public DocumentData getDocumentData(final Long documentClassId, final Long documentId) {

        // Both ids are passed to the lookup, and a null result becomes DocumentNotFoundException
        // before the class is even loaded.
        final val document = Optional.ofNullable(documentService.getDocument(documentId, documentClassId))
                .orElseThrow(() -> new DocumentNotFoundException(messageHelper.getMessage("Dokument_nie_istnieje")));
        final val documentClass = Optional.ofNullable(documentClassService.get(documentClassId))
                .orElseThrow(() -> new DocumentClassNotFoundException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", documentClassId)));
        // The document's own class id must equal the requested one, otherwise a ServiceException
        // is thrown, so a document cannot be shown under another class.
        if (!document.getDocumentClassId().equals(documentClassId)) {
            throw new ServiceException(messageHelper.getMessage("Podano_nieprawdlowe_id_klasy_dokumentow"));
        }
        List<IndexInfo> indexes = document.getIndexes();
        Set<DocumentClassIndex> documentClassIndexes = documentClass.getIndexes();
        // The order has to be looked up before the name is replaced, because the match compares
        // the stored name with the class index names; once the name is translated it would no
        // longer match.
        for (val index : indexes) {
            // Example: an index named INVOICE_NO matches a class index invoice_no with order id 3,
            // so its order becomes 3. With no match the order is null, and if several names match
            // ignoring case, findAny may return any of them.
            Long indexOrder = documentClassIndexes.stream()
                    .filter(documentClassIndex -> documentClassIndex.getName().equalsIgnoreCase(index.getName()))
                    .findAny()
                    .map(DocumentClassIndex::getOrderId).orElse(null);
            index.setOrder(indexOrder);
            // The name is replaced with the translation looked up by the index id, and this same
            // list is returned in the DTO.
            index.setName(documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME));
        }

        val documentClassName = documentClassService.getDocumentClassTranslation(documentClassId, TranslatedFieldType.NAME);

        // The version number comes from the document's version object, not from the requested
        // file.
        return new DocumentData(
                documentId,
                documentClassName,
                document.getVersion().getVersion(),
                indexes
        );
    }

    /**
     * The file lookup fails with ServiceException when the file is missing or belongs to another
     * document.
     */
    @Override
    public ExtendedDocumentData getExtendedDocumentData(final Long documentClassId, final Long documentId, final Long fileId) {
        final val document = Optional.ofNullable(documentService.getDocument(documentId, documentClassId))
                .orElseThrow(() -> new DocumentNotFoundException(messageHelper.getMessage("Dokument_nie_istnieje")));
        final val documentClass = Optional.ofNullable(documentClassService.get(documentClassId))
                .orElseThrow(() -> new DocumentClassNotFoundException(messageHelper.getMessage("Klasa_dokumentow_nie_istnieje", documentClassId)));
        // The file must be one of the document's versions: its newest version is the document's file.
        final val wfFile = Optional.ofNullable(fileService.getFile(fileId))
                .filter(file -> file.getVersion().getNewestFile().getId().equals(document.getFileId()))
                .orElseThrow(() -> new ServiceException(messageHelper.getMessage("Plik_nie_istnieje", fileId)));

        // This check runs after the file lookup, so a request with both a bad file and a wrong
        // class id reports the file error.
        if (!document.getDocumentClassId().equals(documentClassId)) {
            throw new ServiceException(messageHelper.getMessage("Podano_nieprawdlowe_id_klasy_dokumentow"));
        }

        // Both dates are optional: a null date stays null in the result instead of being
        // formatted.
        String expirationDate = Optional.ofNullable(document.getExpirationDate())
                .map(this::formatDate)
                .orElse(null);
        // This value is returned as the archivization date of the extended view.
        String fileDate = Optional.ofNullable(document.getFile().getFileDate())
                .map(this::formatDate)
                .orElse(null);
        List<IndexInfo> indexes = document.getIndexes();
        Set<DocumentClassIndex> documentClassIndexes = documentClass.getIndexes();
        // This is the same order-then-translate step as in getDocumentData and must keep the same
        // sequence for the same reason.
        for (val index : indexes) {
            Long indexOrder = documentClassIndexes.stream()
                    .filter(documentClassIndex -> documentClassIndex.getName().equalsIgnoreCase(index.getName()))
                    .findAny()
                    .map(DocumentClassIndex::getOrderId).orElse(null);
            index.setOrder(indexOrder);
            index.setName(documentClassService.getDocumentClassIndexTranslation(index.getId(), TranslatedFieldType.NAME));
        }
        String documentClassName = documentClassService.getDocumentClassTranslation(documentClassId, TranslatedFieldType.NAME);
        DocumentData documentData = new DocumentData(documentId, documentClassName, document.getVersion().getVersion(), indexes);
        // These are all versions of the requested file, sorted ascending by version number, so
        // versions 3, 1, 2 come out as 1, 2, 3.
        List<FileVersionDto> versions = fileFinder.getAllVersionsForFile(fileId).stream()
                .map(FileVersionDto::from)
                .sorted(Comparator.comparing(FileVersionDto::getVersion))
                .collect(Collectors.toList());

        // The uploader is returned as the owner name, and the current version is built from the
        // requested file's own version object.
        return new ExtendedDocumentData(documentData,
                fileDate,
                expirationDate,
                wfFile.getUploader(),
                wfFile.getDescription(),
                wfFile.getSize(),
                FileVersionDto.from(wfFile.getVersion()),
                wfFile.getVersion().getComment(),
                versions);
    }

    /**
     * Formats with the yyyy-MM-dd HH:mm:ss pattern. The lock serializes callers because
     * SimpleDateFormat keeps mutable state while it formats.
     */
    private String formatDate(final java.util.Date date) {
        synchronized (simpleDateFormat) {
            return simpleDateFormat.format(date);
        }
    }
}
