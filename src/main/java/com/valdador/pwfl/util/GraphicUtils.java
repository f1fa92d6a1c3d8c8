/*
 * Reads encoded image bytes with ImageIO, optionally crops a rectangle out of them, scales the
 * result so its width equals a target size while keeping the aspect ratio, and re-encodes it as
 * PNG. Both public methods share readImageFromBytes and resizeAndConvertImage, and
 * cutAndResizeImage runs cutImage between those two steps.
 */
package com.valdador.pwfl.util;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphicUtils {

    public static byte[] cutAndResizeImage(byte[] img, Rectangle rec, int rectangleSize) throws IOException {
        BufferedImage inputImage = readImageFromBytes(img);
        BufferedImage cutImage = cutImage(inputImage, rec);
        return resizeAndConvertImage(cutImage, rectangleSize);
    }

    public static byte[] resizeImage(byte[] img, int rectangleSize) throws IOException {
        BufferedImage inputImage = readImageFromBytes(img);
        return resizeAndConvertImage(inputImage, rectangleSize);
    }

    private static BufferedImage readImageFromBytes(byte[] img) throws IOException {
        try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(img)) {
            // ImageIO.read returns null when no registered reader recognises the byte format.
            return ImageIO.read(byteArrayInputStream);
        }
    }

    private static BufferedImage cutImage(BufferedImage inputImage, Rectangle rec) {
        BufferedImage cutImage = new BufferedImage(rec.width, rec.height, BufferedImage.TYPE_INT_ARGB);
        Graphics graphics = cutImage.getGraphics();
        // The destination size equals the source rectangle size, so the region is copied one to
        // one, without scaling.
        graphics.drawImage(inputImage, 0, 0, rec.width, rec.height, rec.x, rec.y, rec.x + rec.width, rec.y+ rec.height, null);
        graphics.dispose();
        return cutImage;
    }

    private static byte[] resizeAndConvertImage(BufferedImage image, int targetSize) throws IOException {
        // Only the width sets the scale, and the height follows the same ratio. For example, with
        // targetSize 100 a 400x300 image gets scale 0.25 and becomes 100x75. The int casts
        // truncate fractional sizes.
        double scale = (double) targetSize / image.getWidth();
        Image scaledImage = image.getScaledInstance((int) (image.getWidth() * scale), (int) (image.getHeight() * scale), Image.SCALE_SMOOTH);

        // getScaledInstance yields a plain Image, so it is painted onto a new ARGB buffer that
        // ImageIO can encode.
        BufferedImage outputImage = new BufferedImage(scaledImage.getWidth(null), scaledImage.getHeight(null), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = outputImage.createGraphics();
        g2d.drawImage(scaledImage, 0, 0, null);
        g2d.dispose();
        return convertImageToByteArray(outputImage);
    }

    private static byte[] convertImageToByteArray(BufferedImage image) throws IOException {
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // PNG keeps the alpha channel of the ARGB image.
            ImageIO.write(image, "png", byteArrayOutputStream);
            return byteArrayOutputStream.toByteArray();
        }
    }
}
