/*
 * Configures the captcha engine with a single factory that produces distorted-word images.
 * ListImageCaptchaEngine calls buildInitialFactories to obtain the factories it draws challenges
 * from. The word generator, font, background and text placement are built separately, and
 * ComposedWordToImage combines the last three into the image.
 */
package com.valdador.pwfl.administration.user.security.captcha;

import com.octo.captcha.component.image.backgroundgenerator.BackgroundGenerator;
import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.fontgenerator.FontGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.textpaster.TextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.engine.image.ListImageCaptchaEngine;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.Color;

/**
 * Captcha images of the login page: 5 to 6 letters and digits (without the look-alike 0, O, 1,
 * I, l) on a white 200x70 background.
 */
public class CaptchaEngine extends ListImageCaptchaEngine {

    /**
     * Pool that RandomWordGenerator draws each character of a captcha word from.
     */
    private static final String CHARACTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    @Override
    protected void buildInitialFactories() {
        TextPaster textPaster = new RandomTextPaster(5, 6, Color.BLACK);
        BackgroundGenerator background = new UniColorBackgroundGenerator(200, 70, Color.WHITE);
        // The font size for each image is chosen at random between 30 and 36.
        FontGenerator fonts = new RandomFontGenerator(30, 36);
        // Only one factory is added, so every challenge has this same style.
        addFactory(new GimpyFactory(new RandomWordGenerator(CHARACTERS),
                new ComposedWordToImage(fonts, background, textPaster)));
    }
}
