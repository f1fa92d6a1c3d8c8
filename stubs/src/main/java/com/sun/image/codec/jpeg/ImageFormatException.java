/*
 * Stand-in for com.sun.image.codec.jpeg.ImageFormatException of the old JDK (removed in Java 7).
 * jcaptcha 1.0's ImageCaptcha catches it in writeObject/readObject, so Gimpy captchas (CaptchaService)
 * cannot be loaded without it. Only the exception type is supplied here.
 */
package com.sun.image.codec.jpeg;

public class ImageFormatException extends RuntimeException {

    public ImageFormatException(String message) {
        super(message);
    }
}
