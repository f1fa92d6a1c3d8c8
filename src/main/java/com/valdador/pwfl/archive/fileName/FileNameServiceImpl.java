/*
 * Builds a file's name from its document class's template and stores or removes that template per
 * class. Each {placeholder} in the template is replaced by a value drawn from the file. index:<id>
 * reads a file index value through FileService, fixed keywords give the original name, archive
 * name, version, owner or an underscore, and unknown text is kept without braces. saveTemplate
 * creates the template row on its first call and updates it afterwards.
 */
package com.valdador.pwfl.archive.fileName;

import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.FileNameTemplate;
import com.valdador.pwfl.archive.FileNameTemplateDao;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class FileNameServiceImpl implements FileNameService {

    private final FileNameTemplateDao fileNameTemplateDao;
    private final FileService fileService;

    @Override
    @Transactional(readOnly = true)
    public String resolveFileName(WfFile file) {
        Long fileDocumentClassId = file.getDocumentClass().getId();
        String template = getFileNameTemplateForDocumentClass(fileDocumentClassId);

        // Blank covers a missing template row (null), an empty string and whitespace. A file named
        // report.pdf then yields report.
        if (StringUtils.isBlank(template)) {
            return FilenameUtils.getBaseName(file.getFileName());
        }

        // Matches a brace pair holding no closing brace. With template
        // {originalName}{separator}{version}, report.pdf at version 3 becomes report_3.
        Pattern pattern = Pattern.compile("\\{([^}]+)\\}");
        Matcher matcher = pattern.matcher(template);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            String placeholder = matcher.group(1);
            String replacement = this.resolvePlaceholder(placeholder, file);
            // quoteReplacement keeps any $ or \ in a value literal instead of reading it as a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        // Copies the text after the last placeholder, or the whole template when it has no
        // placeholders.
        matcher.appendTail(result);
        return result.toString();
    }

    @Override
    @Transactional(readOnly = true)
    public String getFileNameTemplateForDocumentClass(Long documentClassId) {
        FileNameTemplate template = fileNameTemplateDao.findByDocumentClassId(documentClassId);
        return template != null ? template.getTemplate() : null;
    }

    private String resolvePlaceholder(String placeholder, WfFile file) {
        // For index:12 the id 12 is parsed and used as the key into the file's index map. A
        // missing value resolves to an empty string.
        if (placeholder.startsWith("index:")) {
            try {
                Long indexId = Long.parseLong(placeholder.substring("index:".length()));
                Long documentClassId = file.getDocumentClass().getId();
                // The index map is fetched again for each index placeholder in the template.
                Object value = this.fileService.getFileIndexes(file.getId(), documentClassId).get(indexId);
                return value != null ? value.toString() : "";
            } catch (NumberFormatException ex) {
                log.warn("Invalid index id in document file name template place holder: " + placeholder);
                return "";
            }
        }

        switch (placeholder) {
            case "originalName":
                return FilenameUtils.getBaseName(file.getFileName());

            case "archiveName":
                return getArchiveName(file);

            case "version":
                return String.valueOf(file.getVersion().getVersion());

            case "owner":
                return file.getUploader();

            case "separator":
                return "_";

            default:
                // An unknown name is returned as is, so {date} becomes date.
                return placeholder;
        }
    }

    private static String getArchiveName(WfFile file) {
        String systemFileName = file.getSystemFileName();
        String baseName;

        // For a system name such as abc.pdf.zip, the .zip is removed first and then the base name
        // is taken, giving abc. A name without .zip, such as abc.pdf, also gives abc.
        if ("zip".equalsIgnoreCase(FilenameUtils.getExtension(systemFileName))) {
            String withoutZip = FilenameUtils.removeExtension(systemFileName);
            baseName = FilenameUtils.getBaseName(withoutZip);
        } else {
            baseName = FilenameUtils.getBaseName(systemFileName);
        }
        return baseName;
    }

    @Override
    @Transactional
    public void saveTemplate(Long documentClassId, String template) {
        FileNameTemplate fileNameTemplate = fileNameTemplateDao.findByDocumentClassId(documentClassId);

        if (fileNameTemplate == null) {
            fileNameTemplate = FileNameTemplate.builder()
                    .documentClass(new DocumentClass(documentClassId))
                    .build();
        }
        // FilenameUtils.normalize treats the template as a path, so separators become the system's
        // and . and .. segments are resolved. A template whose .. climbs above its start becomes
        // null.
        fileNameTemplate.setTemplate(FilenameUtils.normalize(template));

        // A null id marks a new, unsaved entity built above, which needs save; an existing row
        // needs update.
        if (fileNameTemplate.getId() == null) {
            this.fileNameTemplateDao.save(fileNameTemplate);
        } else {
            this.fileNameTemplateDao.update(fileNameTemplate);
        }
    }

    @Override
    @Transactional
    public void deleteTemplate(Long documentClassId) {
        FileNameTemplate fileNameTemplate = this.fileNameTemplateDao.findByDocumentClassId(documentClassId);

        // Nothing happens when the class has no template.
        if (fileNameTemplate != null) {
            this.fileNameTemplateDao.delete(fileNameTemplate);
        }
    }
}
