/*
 * Holds an icon as trimmed Base64 text plus a target size. Construction rejects non-blank text
 * that cannot be decoded into an image, and getIconBytes decodes and resizes the image to
 * iconSize.
 */
package com.valdador.pwfl.distinction.domain;

import com.valdador.pwfl.distinction.DistinctionMapper;
import com.valdador.pwfl.distinction.exception.InvalidIconFormatException;
import com.valdador.pwfl.util.GraphicUtils;
import com.valdador.pwfl.util.Sneaky;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

public record DistinctionIcon(
        String base64Icon,
        int iconSize
) {
    /**
     * Null bytes become null text, which the compact constructor turns into an empty string, so
     * validation is skipped and getIconBytes later returns null.
     */
    public DistinctionIcon(byte[] byteArrayIcon) {
        this(
                byteArrayIcon != null ? Base64.getEncoder().encodeToString(byteArrayIcon) : null,
                DistinctionMapper.ICON_SIZE
        );
    }

    public DistinctionIcon(String base64Icon) {
        this(base64Icon, DistinctionMapper.ICON_SIZE);
    }

    public DistinctionIcon {
        // trimToEmpty maps null to an empty string, so a missing icon is valid and only non-blank
        // text is checked.
        base64Icon = StringUtils.trimToEmpty(base64Icon);
        if (StringUtils.isNotBlank(base64Icon)) {
            if (!isValidImage(base64Icon)) {
                throw new InvalidIconFormatException();
            }
        }
    }

    public byte[] getIconBytes() {
        if (StringUtils.isBlank(base64Icon)) {
            return null;
        }

        return Sneaky.throwing(() -> GraphicUtils.resizeImage(Base64.getDecoder().decode(base64Icon), iconSize));
    }

    @SuppressWarnings("PMD.AvoidInstanceofChecksInCatchClause")
    private boolean isValidImage(String base64Icon) {
        // Malformed Base64 makes decode throw, and ImageIO.read returns null for an unrecognised
        // format; both cases yield false.
        try (var inputStream = new ByteArrayInputStream(Base64.getDecoder().decode(base64Icon))) {
            var image = ImageIO.read(inputStream);
            return image != null;
        } catch (Exception e) {
            return false;
        }
    }
}
