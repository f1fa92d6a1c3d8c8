/*
 * Stand-in for the old JDK's com.sun.image.codec.jpeg codec (removed in Java 7), as jcaptcha 1.0's ImageCaptcha
 * (de)serializes its image with it; JPEG reading/writing is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageDecoder createJPEGDecoder(InputStream in) {
        return () -> {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new ImageFormatException("Not a JPEG image");
            }
            return image;
        };
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
        return image -> {
            if (!ImageIO.write(image, "jpeg", out)) {
                throw new ImageFormatException("No JPEG writer for the image");
            }
        };
    }
}
