/*
 * Decides when a login must show a captcha, and renders and checks the captcha images. Failed
 * attempts are tracked two ways: per HTTP session in the inherited in-memory cache, with a
 * 5-minute window, and per user name through the persistent register service. The "rest" variants
 * skip the session-level tracking and touch only the persistent record. requireCaptcha compares
 * the matching attempt count with the configured CAPTCHA_LOGIN_ATTEMPTS, and returns false when
 * that parameter is unset. Captcha challenges come from an image captcha service created once
 * after construction and kept in memory.
 */
package com.valdador.pwfl.administration.user.security.captcha.service;

import com.octo.captcha.service.captchastore.FastHashMapCaptchaStore;
import com.octo.captcha.service.image.DefaultManageableImageCaptchaService;
import com.octo.captcha.service.image.ImageCaptchaService;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.user.security.AbstractFailedLoggingRegister;
import com.valdador.pwfl.administration.user.security.captcha.CaptchaEngine;
import com.valdador.pwfl.administration.user.security.service.PersistentFailedLoggingRegisterService;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.SystemCacheId;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.annotation.PostConstruct;
import javax.imageio.ImageIO;
import jakarta.servlet.http.HttpSession;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class CaptchaService extends AbstractFailedLoggingRegister {

	/**
	 * 300000 ms is five minutes. It is used as the session window and passed to the persistent
	 * count query.
	 */
	private static Long CLEAR_FAILED_LOGINS_TIME = 300000L;

	private final PersistentFailedLoggingRegisterService failedLoggingRegisterService;

	private final CacheFactory cacheFactory;

	private ImageCaptchaService internalCaptchaService;

	@Autowired
	public CaptchaService(PersistentFailedLoggingRegisterService persistentFailedLoggingRegisterService,
			CacheFactory cacheFactory) {
		// This selects the cache id for session-keyed attempts. The one-hour cache expiry set by
		// the superclass still applies alongside the five-minute window.
		super(SystemCacheId.CAPTCHA_FAILED_LOGGINS_CACHE, CLEAR_FAILED_LOGINS_TIME, cacheFactory);
		this.failedLoggingRegisterService = persistentFailedLoggingRegisterService;
		this.cacheFactory = cacheFactory;
	}

	/**
	 * The captcha store is an in-memory hash map held by this single bean. Challenges therefore
	 * exist only in this instance and are lost on restart.
	 */
	@PostConstruct
	private void init() {
		this.internalCaptchaService = new DefaultManageableImageCaptchaService(new FastHashMapCaptchaStore(),
				new CaptchaEngine(), 180, 100000, 75000);
	}

	@Transactional
	public void registerFailedLoginAttempt(String sessionId, String username) {
		registerFailedLoginAttempt(sessionId, username, false);
	}

	/**
	 * rest=true records only the persistent per-username attempt, for callers with no session to
	 * key on.
	 */
	@Transactional
	public void registerFailedLoginAttempt(String sessionId, String username, boolean rest) {
		if (!rest) {
			super.registerFailedLoginAttempt(sessionId);
		}
		failedLoggingRegisterService.registerFailedLoginAttempt(username);
	}

	@Transactional
	public void invalidateFailedLogins(String sessionId, String username) {
		invalidateFailedLogins(sessionId, username, false);
	}

	@Transactional
	public void invalidateFailedLogins(String sessionId, String username, boolean rest) {
		if (!rest) {
			super.invalidateFailedLogins(sessionId);
		}
		failedLoggingRegisterService.invalidateFailedLogins(username);
	}

	public boolean requireCaptcha(HttpSession session) {
		Long captchaAttempts = SystemProperties.getLong(DefinedSystemParameter.CAPTCHA_LOGIN_ATTEMPTS);
		if (captchaAttempts == null) {
			return false;
		}
		// For example, with CAPTCHA_LOGIN_ATTEMPTS set to 3, the captcha is required from the
		// third stored session attempt onward. A threshold of 0 always requires it.
		return getFailedLoggingAttemptsCount(session.getId()) >= captchaAttempts;
	}

	@Transactional
	public boolean requireCaptcha(String username) {
		Long captchaAttempts = SystemProperties.getLong(DefinedSystemParameter.CAPTCHA_LOGIN_ATTEMPTS);
		if (captchaAttempts == null) {
			return false;
		}
		return failedLoggingRegisterService.getFailedLoggingAttemptsCount(username,
				failedLoginInvalidateTime) >= captchaAttempts;
	}

	/**
	 * IOException from ImageIO or the stream is rethrown unchecked without being declared.
	 */
	@SneakyThrows
	public byte[] getCaptcha(String captchaId) {
		BufferedImage image = internalCaptchaService.getImageChallengeForID(captchaId);
		try (ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
			ImageIO.write(image, "jpeg", byteStream);
			byteStream.flush();
			return byteStream.toByteArray();
		}
	}

	/**
	 * The answer is lowercased before validation, so matching is case-insensitive only if the
	 * engine's expected text is lowercase. A null or empty answer is passed through unchanged.
	 */
	public boolean validateCaptcha(String uuid, String captcha) {
		if (StringUtils.isNotEmpty(captcha)) {
			captcha = captcha.toLowerCase();
		}
		return this.internalCaptchaService.validateResponseForID(uuid, captcha);
	}

}
