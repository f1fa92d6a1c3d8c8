/*
 * Stand-in for the old JDK's com.sun.image.codec.jpeg codec (removed in Java 7), as jcaptcha 1.0's ImageCaptcha
 * (de)serializes its image with it; JPEG reading/writing is done by javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

    void encode(BufferedImage image) throws IOException, ImageFormatException;
}
