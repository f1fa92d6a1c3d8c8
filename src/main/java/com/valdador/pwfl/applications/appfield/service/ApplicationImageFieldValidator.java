/*
 * Validates the IMAGE fields of a field list before saving. Each one's normalized config must hold
 * a source that is an inline data:image/ URL whose Base64 payload decodes to at most 512000 bytes,
 * and a positive image size of at most MAX_IMAGE_SIZE. The source is checked before the size, and
 * the first failure throws a ValidationException with a message from MessageHelperBean. The
 * decoded size is estimated from the Base64 text without decoding it.
 */
package com.valdador.pwfl.applications.appfield.service;

import com.valdador.pwfl.applications.appfield.ApplicationFieldConfig;
import com.valdador.pwfl.applications.appfield.dto.ApplicationFieldDefinitionDto;
import com.valdador.pwfl.applications.appfield.enums.FieldType;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.util.exception.ValidationException;

import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ApplicationImageFieldValidator {

    private static final String DATA_IMAGE_PREFIX = "data:image/";
    /**
     * 500 * 1024 = 512000 bytes, compared with the estimated decoded payload and not with the
     * length of the text.
     */
    public static final int MAX_IMAGE_UPLOAD_BYTES = 500 * 1024;
    public static final int MAX_IMAGE_SIZE = 2000;

    private final MessageHelperBean messageHelper;

    public void validateImages(List<ApplicationFieldDefinitionDto> fields) {
        if (CollectionUtils.isEmpty(fields)) {
            return;
        }
        for (ApplicationFieldDefinitionDto dto : fields) {
            if (dto.getFieldType() != FieldType.IMAGE) {
                continue;
            }
            validateImage(dto);
        }
    }

    private void validateImage(ApplicationFieldDefinitionDto dto) {
        ApplicationFieldConfig config = ApplicationFieldConfig.normalizeImageFieldConfig(dto.getConfig());
        String imageSrc = ApplicationFieldConfig.readImageSrc(config);
        if (StringUtils.isBlank(imageSrc)) {
            throw new ValidationException(messageHelper.getMessage("Image_field_src_required"));
        }
        validateImageSrc(imageSrc);

        Integer imageSize = ApplicationFieldConfig.readImageSize(config);
        // Null, zero and negative sizes fail with the invalid message; 2000 passes and 2001 fails
        // as too large.
        if (imageSize == null || imageSize <= 0) {
            throw new ValidationException(messageHelper.getMessage("Image_field_size_invalid"));
        }
        if (imageSize > MAX_IMAGE_SIZE) {
            throw new ValidationException(messageHelper.getMessage("Image_field_size_too_large"));
        }
    }

    /**
     * The prefix test runs on the trimmed text in lower case, so " DATA:IMAGE/png;base64,..."
     * passes it.
     */
    void validateImageSrc(String imageSrc) {
        String src = imageSrc.trim();
        if (!src.toLowerCase(Locale.ROOT).startsWith(DATA_IMAGE_PREFIX)) {
            throw new ValidationException(messageHelper.getMessage("Image_field_src_invalid"));
        }
        // Everything after the first comma is the payload; a source with no comma, or with only
        // whitespace after it, fails with the same invalid-source message.
        int commaIndex = src.indexOf(',');
        if (commaIndex < 0) {
            throw new ValidationException(messageHelper.getMessage("Image_field_src_invalid"));
        }
        // Whitespace is stripped so that line-wrapped Base64 is measured by its data characters
        // only.
        String base64 = src.substring(commaIndex + 1).replaceAll("\\s", "");
        if (StringUtils.isBlank(base64)) {
            throw new ValidationException(messageHelper.getMessage("Image_field_src_invalid"));
        }
        long decodedBytes = estimateBase64DecodedBytes(base64);
        if (decodedBytes > MAX_IMAGE_UPLOAD_BYTES) {
            throw new ValidationException(messageHelper.getMessage("Image_field_src_too_large"));
        }
    }

    // Size of the decoded payload computed from the Base64 length and its padding, without decoding
    static long estimateBase64DecodedBytes(String base64) {
        int padding = 0;
        if (base64.endsWith("==")) {
            padding = 2;
        } else if (base64.endsWith("=")) {
            padding = 1;
        }
        // Multiplies before dividing, in long arithmetic: 682668 characters ending in a single '='
        // give 3 * 682668 / 4 - 1 = 512000, exactly the limit, and "QUI=" gives 3 - 1 = 2.
        return (3L * base64.length() / 4L) - padding;
    }
}
