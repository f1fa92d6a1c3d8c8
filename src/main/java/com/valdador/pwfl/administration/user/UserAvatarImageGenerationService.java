/*
 * Renders square avatar images that show a user's initials in white on a solid background, and
 * encodes them as PNG bytes. The constructor reads a bundled TrueType font once into defaultFont.
 * If that read fails, it uses a bold sans-serif font instead. Both public generators derive a
 * sized, ultra-bold, kerned font from the base font and pass it to one shared routine. That
 * routine fills the square and centres the text. Callers turn the returned image into bytes with
 * convertToByteArray as a separate step.
 */
package com.valdador.pwfl.administration.user;

import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.web.ui.DivanteColor;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Service for generating default user avatars.
 */
@Service
@Slf4j
public class UserAvatarImageGenerationService {

    /**
     * Base font read once at construction. It is never drawn with directly, only through sized
     * copies made by createFontForAvatar.
     */
    private final Font defaultFont;
    private final MessageHelperBean messageHelperBean;

    public UserAvatarImageGenerationService(MessageHelperBean messageHelperBean) {
        this.messageHelperBean = messageHelperBean;
        // This must run after messageHelperBean is assigned, because getFont uses it for its
        // assertion and log messages.
        this.defaultFont = getFont();
    }

    /**
     * Method for generating full avatar image.
     *
     * @param initials      - initials drawn on the avatar
     * @param divanteColor - color fill
     * @return buffered image with the initials on a filled background
     */
    public BufferedImage generateFullAvatarInitialsImage(final String initials, final DivanteColor divanteColor) {
        // The text is 60 points on a 150-pixel square; the mini variant uses 13 on 30. Text height
        // is therefore about 40 to 43 percent of the side in both sizes.
        final Font avatarFont = createFontForAvatar(defaultFont, 60);
        return generateAvatarInitialsImage(initials, divanteColor, 150, avatarFont);
    }

    /**
     * Method for generating mini avatar image.
     *
     * @param initials      - initials drawn on the avatar
     * @param divanteColor - color fill
     * @return buffered image with the initials on a filled background
     */
    public BufferedImage generateMiniAvatarInitialsImage(final String initials, final DivanteColor divanteColor) {
        final Font miniAvatarFont = createFontForAvatar(defaultFont, 13);
        return generateAvatarInitialsImage(initials, divanteColor, 30, miniAvatarFont);
    }

    private BufferedImage generateAvatarInitialsImage(final String initials, final DivanteColor divanteColor, final int size, final Font font) {
        // TYPE_INT_RGB has no alpha channel, so the whole square is opaque and the encoded PNG
        // carries no transparency.
        final BufferedImage bufferedImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = bufferedImage.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            // With fractional metrics, stringWidth reflects sub-pixel glyph advances, which
            // centres the text more precisely. The second hint applies LCD sub-pixel antialiasing
            // to the glyphs.
            graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);

            final Rectangle rectangle = new Rectangle(0, 0, bufferedImage.getWidth(), bufferedImage.getHeight());
            // Color.decode parses a string such as #FF8800. A malformed value throws
            // NumberFormatException, which propagates out of this method after dispose.
            graphics.setColor(Color.decode(divanteColor.getHex()));
            graphics.fill(rectangle);
            // The colour is switched to white only after the fill, so only the text is drawn in
            // white.
            graphics.setColor(Color.WHITE);
            drawCenteredString(graphics, initials, rectangle, font);
            return bufferedImage;
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws. The
            // returned image stays usable after dispose.
            graphics.dispose();
        }
    }

    private void drawCenteredString(Graphics g, String text, Rectangle rect, Font font) {
        FontMetrics metrics = g.getFontMetrics(font);
        // Horizontal centring: for a 150-pixel square and text 80 pixels wide, x = 0 + (150 - 80)
        // / 2 = 35.
        int x = rect.x + (rect.width - metrics.stringWidth(text)) / 2;
        // drawString positions text by its baseline. The line box is centred first and then moved
        // down by the ascent. For example, height 150, font height 90 and ascent 66 give y = (150
        // - 90) / 2 + 66 = 96.
        int y = rect.y + (rect.height - metrics.getHeight()) / 2 + metrics.getAscent();
        g.setFont(font);
        g.drawString(text, x, y);
    }

    /**
     * ImageIO.write returns false rather than throwing when no PNG writer is available, and in
     * that case the returned array is empty.
     */
    public byte[] convertToByteArray(final BufferedImage bufferedImage) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            ImageIO.write(bufferedImage, "png", baos);
            return baos.toByteArray();
        }
    }

    private Font getFont() {
        // A relative resource name resolves inside this class's package on the classpath.
        // getResourceAsStream returns null when the file is absent.
        try (InputStream inputStream = UserAvatarImageGenerationService.class.getResourceAsStream("titillium_web_bold.ttf")) {
            // A missing resource fails this assertion with IllegalArgumentException, and the catch
            // below turns that into the fallback font.
            Assert.notNull(inputStream, messageHelperBean.getMessage("Nie_znaleziono_pliku_z_czcionka"));
            return Font.createFont(Font.TRUETYPE_FONT, inputStream);
        } catch (Exception e) {
            // Any failure, including an unreadable font file, is logged and swallowed, so
            // construction always succeeds with some font.
            log.error(messageHelperBean.getMessage("Blad_podczas_wczytywania_czcionki"), e);
            // return default font
            return new Font("SansSerif", Font.BOLD, 12);
        }
    }

    private Font createFontForAvatar(final Font font, final int size) {
        final Map<TextAttribute, Object> attributes = new HashMap<>();
        // Ultra-bold weight and kerning are requested on top of whichever base font was loaded,
        // including the fallback.
        attributes.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_ULTRABOLD);
        attributes.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        // The size is an Integer point size. deriveFont returns a new Font, so defaultFont itself
        // is never changed.
        attributes.put(TextAttribute.SIZE, size);
        return font.deriveFont(attributes);
    }
}
