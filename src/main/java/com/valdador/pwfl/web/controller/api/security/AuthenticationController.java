/*
 * Exposes the REST endpoints for logging in and out and for listing the domains offered at login.
 * Both JSON login endpoints go through authorizeUser, which checks the credentials against the
 * current session, rejects users marked for SSO-only login, applies an optional language, and on
 * every path stores an audit record in the request attribute "audit". The plain login turns that
 * result into a single string, and the mobile login returns it whole. The redirect login
 * authorizes on its own, without the SSO check or audit, and then answers 303 only for a relative
 * or same-host address.
 */
package com.valdador.pwfl.web.controller.api.security;

import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.Domain;
import com.valdador.pwfl.administration.user.DomainService;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserService;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.web.dto.authentication.DomainDto;
import com.valdador.pwfl.web.exception.TranslatedException;
import com.valdador.pwfl.web.security.UserAuthorization;
import com.valdador.pwfl.web.security.UserAuthorizationResult;
import com.valdador.pwfl.web.security.exception.UserAuthorizationException;
import com.valdador.pwfl.web.support.UserLocaleResolver;
import com.valdador.pwfl.web.util.JsonMessage;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/authentication")
@Api(tags = "system login")
public class AuthenticationController {

	private final static Logger log = LoggerFactory.getLogger(AuthenticationController.class);

	@Autowired
	private DomainService domainService;
	
	@Autowired
	private UserAuthorization userAuthorization;

	@Autowired
	private UserLocaleResolver resolver;

	@Autowired
	private UserService userService;

	@GetMapping("logout")
	@ResponseBody
	@ApiOperation(value ="Logout", notes = "Logout user out of the system")
	@ApiResponses(value= {
			@ApiResponse(code = 200, message = "OK"),	
			@ApiResponse(code = 400, message = "Bad input parameter")
	})
	public JsonMessage logout(HttpServletRequest request){
		// Passing false means no session is created just to be invalidated, so logging out without
		// a session is a no-op that still returns an empty message.
		HttpSession session = request.getSession(false);
		if (session != null) {
			session.invalidate();
		}
		return new JsonMessage();
	}

	@GetMapping("domains")
	@ResponseBody
	@ApiOperation(value ="Downloading a list of domains", notes = "The response is a list of system domains in JSON format")
	@ApiResponses(value= {
			@ApiResponse(code = 200, message = "OK"),	
			@ApiResponse(code = 400, message = "Bad input parameter")})
	public List<DomainDto> getDomainList() {
		List<Domain> domains = domainService.getDomainList();

		// The default entry is always first, followed by the service's domains in the order
		// returned, so two stored domains give a list of three.
		DomainDto defaultDomain = new DomainDto("PlusWorkflow");
		List<DomainDto> domainsDto = new ArrayList<DomainDto>();
		domainsDto.add(defaultDomain);
		for (Domain domain : domains) {
			domainsDto.add(new DomainDto(domain));
		}

		return domainsDto;
	}

	@PostMapping(value = "login", produces = "application/json;charset=UTF-8")
	@ResponseBody
	@ApiOperation(value = "Login", 
		      notes = "Authenticates user and returns an identifier formed from the combination of domain and user's login.\n\n" +
		      "CSRF Protection:\n" +
		      "1. Before login, obtain CSRF token from `/csrf/token` endpoint which provides:\n" +
		      "   - CSRF token value\n" +
		      "   - HTTP header name for token\n" +
		      "   - Form parameter name (alternative)\n" +
		      "   Important: Use the same session cookie from this request when calling login endpoint\n" +
		      "2. Include this token in the login request headers\n" +
		      "3. After successful login, a new session cookie is created and a new CSRF token will be returned in response headers\n" +
		      "4. Use this new session cookie and new token for all subsequent API requests")
	@ApiResponses(value = {
		@ApiResponse(code = 200, message = "OK - Login successful. Check response headers for new CSRF token"),
		@ApiResponse(code = 400, message = "Bad input parameter"),
		@ApiResponse(code = 403, message = "Forbidden - Invalid credentials or missing/invalid CSRF token")
	})
	public String login(
		@ApiParam(name = "userName", value = "Login of the user", required = true) @RequestParam String userName,
		@ApiParam(name = "password", value = "Password of the user", required = true) @RequestParam String password,
		@ApiParam(name = "domainId", value = "Id of the domain", required = false) @RequestParam(required = false) Long domainId,
		@ApiParam(name = "language", value = "The language of the system according to the java.util.Locale.language convention. This must be a supported language on the given system.", required = false) @RequestParam(required = false) String language,
		DeviceInfo deviceInfo,
		HttpServletRequest request,
		HttpServletResponse response
	) {
		// Failures come back as a result carrying an error message, with the response status
		// already set to 403, instead of as an exception.
		UserAuthorizationResult userAuthorizationResult = 
			authorizeUser(userName, password, domainId, language, deviceInfo, request, response);
		// A blank error message means success, so the caller gets either the user id or the error
		// text in the same string field and must tell them apart by the HTTP status.
		return StringUtils.isBlank(userAuthorizationResult.getErrorMessage()) ?
			userAuthorizationResult.getUserId() : userAuthorizationResult.getErrorMessage();
	}

	private UserAuthorizationResult authorizeUser(
			String userName, String password, Long domainId, String language, DeviceInfo deviceInfo, HttpServletRequest request,
			HttpServletResponse response) {
		// Only the user name, the domain id and non-blank device fields go into the audit
		// parameters, never the password.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("username", userName);
		if (domainId != null) {
			parameters.put("domainId", domainId.toString());
		}
		parameters.putAll(collectDeviceInfoParams(deviceInfo));
		// The audit starts as a successful API login and is switched to failure, or to the
		// universal-password type, by the branches below before the finally block builds it.
		AuditBuilder auditBuilder = AuditBuilder
				.getInstance()
				.type(AuditTypes.AUDIT_LOG_IN_API)
				.success(true);
		String operatingSystem = deviceInfo != null ? deviceInfo.getOperatingSystem() : "";
		// Mobile is detected only from the operating system name, compared case-insensitively with
		// Android or IOS; a missing device info gives an empty name and so a non-mobile login.
		boolean isMobile = "Android".equalsIgnoreCase(operatingSystem) || "IOS".equalsIgnoreCase(operatingSystem);
		try {
			// The credentials are checked against the current session, creating one if needed; the
			// later checks can still turn the result into a refusal.
			UserAuthorizationResult authorizationResult =
					userAuthorization.authorizeUserWithMetaResult(userName, password, domainId, request.getSession(), true, isMobile);
			String userId = authorizationResult.getUserId();

			User user = userService.getUser(userId);
			// An SSO-only user passes the credential check but gets a 403 and an error message on
			// the returned result, so login answers with that message instead of the user id.
			if (user.isOnlySsoLogin()) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				String msg = "User " + userName + " can only log in using SSO login";
				log.error(msg);
				auditBuilder.success(false);
				authorizationResult.setErrorMessage(msg);
			}
			// The language is applied after the SSO check as well, so it runs for refused SSO-only
			// users too.
			setLocale(request, language);

			// A successful login with the universal password is audited under its own type while
			// staying marked as successful.
			if (authorizationResult.getLoginType() == LoginType.UNIVERSAL_PASSWORD) {
				auditBuilder.type(AuditTypes.AUDIT_LOG_IN_API_UNIVERSAL_PASSWORD);
			}

			return authorizationResult;
		} catch (TranslatedException e) {
			// A translated failure answers 403 with the already-translated text; the result has no
			// user id and both flags false.
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getMessageTranslated();
			log.warn(msg);
			auditBuilder = auditBuilder.success(false);
			return new UserAuthorizationResult(null, null, false, msg, false);
		} catch (UserAuthorizationException e) {
			// Other authorization failures use the exception's localized message, and a failed
			// universal-password attempt is still audited under the universal-password type.
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getLocalizedMessage();
			log.warn(msg);
			auditBuilder = auditBuilder.success(false);
			if (e.getLoginType() == LoginType.UNIVERSAL_PASSWORD) {
				auditBuilder.type(AuditTypes.AUDIT_LOG_IN_API_UNIVERSAL_PASSWORD);
			}
			return new UserAuthorizationResult(null, null, false, msg, false);
		} finally {
			// Runs on success, on both handled failures and on any other exception, so every call
			// to authorizeUser leaves an audit record on the request.
			request.setAttribute("audit", auditBuilder.params(parameters).build());
		}
	}

	/**
	 * Same credential flow as login, but the whole authorization result is serialized as JSON, so
	 * a mobile client gets the id, flags and error message as separate fields.
	 */
	@PostMapping(value = "login/mobile", produces = "application/json;charset=UTF-8")
    @ResponseBody
    @ApiOperation(value = "Login", 
        notes = "Authenticates user and returns an identifier formed from the combination of domain and user's login.\n\n" +
        "CSRF Protection:\n" +
        "1. Before login, obtain CSRF token from `/csrf/token` endpoint which provides:\n" +
        "   - CSRF token value\n" +
        "   - HTTP header name for token\n" +
        "   - Form parameter name (alternative)\n" +
        "   Important: Use the same session cookie from this request when calling login endpoint\n" +
        "2. Include this token in the login request headers\n" +
        "3. After successful login, a new session cookie is created and a new CSRF token will be returned in response headers\n" +
        "4. Use this new session cookie and new token for all subsequent API requests")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "OK - Login successful. Check response headers for new CSRF token"),
        @ApiResponse(code = 400, message = "Bad input parameter"),
        @ApiResponse(code = 403, message = "Forbidden - Invalid credentials or missing/invalid CSRF token")
    })
    public UserAuthorizationResult loginViaMobile(
            @ApiParam(name = "userName", value = "Login of the user", required = true) @RequestParam String userName,
            @ApiParam(name = "password", value = "Password of the user", required = true) @RequestParam String password,
            @ApiParam(name = "domainId", value = "Id of the domain", required = false) @RequestParam(required = false) Long domainId,
            @ApiParam(name = "language", value = "The language of the system according to the java.util.Locale.language convention. This must be a supported language on the given system.", required = false) @RequestParam(required = false) String language,
            DeviceInfo deviceInfo, HttpServletRequest request,
            HttpServletResponse response) {
		return authorizeUser(userName, password, domainId, language, deviceInfo, request, response);
		}

	/**
	 * Collects device details for the audit and drops null or blank values, which is also needed
	 * because Collectors.toMap throws on a null value; a null device info yields an empty map.
	 */
	private Map<String, String> collectDeviceInfoParams(DeviceInfo deviceInfo) {
		Map<String, String> params = new HashMap<>();
		if (deviceInfo != null) {
			params.put("operatingSystem", deviceInfo.getOperatingSystem());
			params.put("deviceModel", deviceInfo.getModel());
			params.put("operatingSystemVersion", deviceInfo.getOperatingSystemVersion());
			params.put("deviceManufacturer", deviceInfo.getManufacturer());
			params.put("deviceFingerprint", deviceInfo.getFingerprint());
			params.put("deviceId", deviceInfo.getDeviceId());
			params.put("internalSystemVersion", deviceInfo.getInternalSystemVersion());
			params.put("appVersion", deviceInfo.getAppVersion());
		}
		return params.entrySet().stream()
				.filter(entry -> StringUtils.isNotBlank(entry.getValue()))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
	}

	/**
	 * A blank language leaves the locale unchanged; otherwise the value is used as a bare language
	 * code, so "pl" becomes a locale with language pl and no country.
	 */
	private void setLocale(HttpServletRequest request, String language) {
		if (StringUtils.isBlank(language)) {
			return;
		}
		resolver.setLocale(request, null, new Locale(language));
	}

	/**
	 * Authorizes like login but answers with a redirect instead of a body, so a browser form can
	 * log in and land on a page of the application.
	 */
	@PostMapping("login/redirect")
	@ApiOperation(value ="", hidden = true)
	public ResponseEntity<?> rewriteCookie(
			@RequestParam String userName, @RequestParam String password,
			@RequestParam(required = false) Long domainId,
			@RequestParam(required = false) String language,
			@RequestParam("redirect") String redirectUrl,
			HttpServletRequest request, HttpServletResponse response
	) throws URISyntaxException {
		try {
			// Failures return 403 with the message as the body before the redirect address is
			// looked at, so a bad redirect is reported only after the credentials pass.
			userAuthorization.authorizeUser(userName, password, domainId, request.getSession(), true);
			setLocale(request, language);
		} catch (TranslatedException e) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getMessageTranslated();
			log.warn(msg);
			return new ResponseEntity<>(msg, HttpStatus.FORBIDDEN);
		} catch (UserAuthorizationException e) {
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			String msg = e.getLocalizedMessage();
			log.warn(msg);
			return new ResponseEntity<>(msg, HttpStatus.FORBIDDEN);
		}
		// A malformed address throws URISyntaxException out of the method instead of returning a
		// status.
		URI location = new URI(redirectUrl);
		if (!isLocalRedirect(location, request)) {
			log.warn("Redirect to {} refused", redirectUrl);
			return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
		}
		HttpHeaders headers = new HttpHeaders();
		headers.setLocation(location);
		// 303 See Other makes the browser follow the Location with a GET instead of repeating the
		// POST.
		return new ResponseEntity<>(headers, HttpStatus.SEE_OTHER);
	}

	/**
	 * A relative address such as /app/home has neither scheme nor authority and is accepted at
	 * once. A scheme-relative address such as //otherhost/x has an authority and so falls through
	 * to the host check. A scheme other than http or https, as in mailto:x, is refused. Otherwise
	 * the host must equal the request's server name ignoring case; the port is not compared.
	 */
	private boolean isLocalRedirect(URI location, HttpServletRequest request) {
		if (location.getScheme() == null && location.getRawAuthority() == null) {
			return true;
		}
		String scheme = location.getScheme();
		if (scheme != null && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
			return false;
		}
		return location.getHost() != null && location.getHost().equalsIgnoreCase(request.getServerName());
	}

}
