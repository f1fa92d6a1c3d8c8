/*
 * Decides whether a file name may be uploaded into a given document class by comparing its
 * extension with the class's allowed and blocked extension settings. isFileAllowed loads the class
 * and turns the file name into a lowercased extension with a leading dot. It then checks that
 * extension against both settings. Each setting is a comma-separated string that remapFileTypes
 * turns into the same dotted, lowercased form, expanding the group markers through remapMarkers.
 */
package com.valdador.pwfl.archive.filetype;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.util.exception.ServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
public class FileTypeValidatorServiceImpl implements FileTypeValidatorService {

    private final DocumentClassService documentClassService;

    @Override
    @Transactional
    public boolean isFileAllowed(long documentClassId, String filename) {
        // An unknown class id ends the check with a ServiceException rather than a yes or no.
        var documentClass = documentClassService.get(documentClassId);
        if (documentClass == null) {
            throw new ServiceException(String.format("Document class %s not found", documentClassId));
        }

        // FilenameUtils.getExtension gives "" for a name without an extension and null for a null
        // name, so both become "." and match the "{absent}" marker; "Report.PDF" becomes ".pdf".
        String fileExtension = "." +
                Optional.ofNullable(FilenameUtils.getExtension(filename))
                        .map(String::trim)
                        .map(String::toLowerCase)
                        .orElse("");
        List<String> allowedUploadFileTypes = getAllowedUploadFileTypes(documentClass);
        // An empty allow list means no restriction; otherwise the extension must be listed, e.g.
        // allowed "pdf, DOCX" gives [".pdf", ".docx"], so "notes.txt" is rejected here.
        if (!allowedUploadFileTypes.isEmpty() &&
                !allowedUploadFileTypes.contains(fileExtension)
        ) {
            return false;
        }
        // The block list is checked even after the allow list passes, so an extension present in
        // both settings is rejected.
        List<String> blockedUploadFileTypes = getBlockedUploadFileTypes(documentClass);
        if (!blockedUploadFileTypes.isEmpty() &&
                blockedUploadFileTypes.contains(fileExtension)
        ) {
            return false;
        }

        return true;
    }

    /**
     * A null or empty setting yields an empty list, which isFileAllowed treats as "no rule of this
     * kind".
     */
    private List<String> getAllowedUploadFileTypes(DocumentClass documentClass) {
        String allowedUploadFileTypesParam = documentClass.getAllowedExtensions();
        if (allowedUploadFileTypesParam != null && !allowedUploadFileTypesParam.isEmpty()) {
            return remapFileTypes(allowedUploadFileTypesParam);
        }
        return new ArrayList<>(0);
    }

    private List<String> getBlockedUploadFileTypes(DocumentClass documentClass) {
        String blockedUploadFileTypesParam = documentClass.getBlockedExtensions();
        if (blockedUploadFileTypesParam != null && !blockedUploadFileTypesParam.isEmpty()) {
            return remapFileTypes(blockedUploadFileTypesParam);
        }
        return new ArrayList<>(0);
    }

    /**
     * Used for both the allowed and the blocked setting; for example "PDF, {absent}" becomes
     * [".pdf", "."].
     */
    private List<String> remapFileTypes(String blockedUploadFileTypesParam) {
        return Arrays.stream(blockedUploadFileTypesParam.split(","))
                .map(String::trim)
                .map(String::toLowerCase)
                .flatMap(this::remapMarkers)
                .map(extension -> "." + extension)
                .toList();
    }

    // Expands group markers into concrete extensions; "{absent}" stands for files without an extension
    private Stream<String> remapMarkers(String marker) {
        // Entries are already trimmed and lowercased, so "{Executables}" also matches; any other
        // entry passes through as a literal extension.
        return switch (marker) {
            case "{absent}" -> Stream.of("");
            case "{executables}" -> Stream.of("bat",
                    "bin",
                    "cmd",
                    "com",
                    "dll",
                    "exe",
                    "js",
                    "jse",
                    "msi",
                    "ps1",
                    "vb",
                    "vbe",
                    "vbs",
                    "vbscript",
                    "ws",
                    "wsf",
                    "wsh",
                    "sh",
                    "bsh"
            );
            default -> Stream.of(marker);
        };
    }
}
