/*
 * Handles configuration transfer over HTTP: it returns the base configuration as JSON, validates
 * an uploaded configuration for export, imports a configuration with an optional default password,
 * and strips unneeded elements from an uploaded configuration. Each handler builds an AuditBuilder
 * of its own type and stores the built audit under the "audit" request attribute. The admin check
 * runs before getBase, exportConf and importConf do any work, and each of them answers 403 when
 * the check fails. Failures inside a handler are turned by configTransferError into an HTTP 200
 * JsonMessage with success false.
 */
package com.valdador.pwfl.web.controller.api.system;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.audit.builder.AuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.configuration.ConfigurationExportService;
import com.valdador.pwfl.configuration.ConfigurationImportService;
import com.valdador.pwfl.configuration.dto.ConfigurationDtoRoot;
import com.valdador.pwfl.web.util.JsonMessage;

import java.sql.SQLException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
@RequestMapping(value = "/system/configuration/transfer")
public class ConfigurationTransferController {
	
	private static final Logger log = LoggerFactory.getLogger(ConfigurationTransferController.class);
	
	@Autowired
	private ConfigurationImportService configurationImportService;
	@Autowired
	private ConfigurationExportService configurationExportService;

	@ResponseBody
	@RequestMapping(produces={"application/json;charset=UTF-8"})
	public ResponseEntity<String> getBase(HttpSession session, HttpServletRequest request) throws SQLException {
		// Whether the user is an admin is decided before any export service call. A caller without
		// rights gets only an empty 403.
		if (loggedUserHasAdminRights(session)) {
			
			AuditBuilder configTransferAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CONFIG_TRANSFER_GET_FROM_BASE);
			// HTML escaping is off, so characters such as < and & stay literal in the exported
			// JSON instead of becoming unicode escapes.
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			String json = gson.toJson(configurationExportService.getBaseConfiguration());
			// Only the success path records an audit here. An exception from the export service or
			// Gson propagates out of this method.
			request.setAttribute("audit", configTransferAudit.success(true).build());
			return new ResponseEntity<>(json, HttpStatus.OK);
		}
		return new ResponseEntity<>(HttpStatus.FORBIDDEN);
	}
	
	@RequestMapping(value = "export", method = RequestMethod.POST,  produces={"application/json;charset=UTF-8"})
	public ResponseEntity<JsonMessage> exportConf(HttpSession session, HttpServletRequest request,
			@RequestBody ConfigurationDtoRoot config) throws SQLException {
		if (loggedUserHasAdminRights(session)) {
			
			AuditBuilder configTransferAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CONFIG_TRANSFER_EXPORT);
			try {
				Gson gson = new GsonBuilder().disableHtmlEscaping().create();
				// The result of validConfig is serialized, not the incoming body, so the client
				// receives the validated form of its configuration.
				String json = gson.toJson(configurationExportService.validConfig(config));
				JsonMessage response = new JsonMessage();
				response.setData(json);
				response.setSuccess(true);
				request.setAttribute("audit", configTransferAudit.success(true).build());
				return new ResponseEntity<>(response, HttpStatus.OK);
			} catch (Exception e) {
				return configTransferError(request, configTransferAudit, e);
			}
		}
		return new ResponseEntity<>( HttpStatus.FORBIDDEN);
	}
	
	@RequestMapping(value = "import", method = RequestMethod.POST)
	public ResponseEntity<JsonMessage> importConf(HttpSession session, HttpServletRequest request,
			@RequestBody ConfigurationDtoRoot config,
			@RequestParam(value="defaultPassword", required=false) String defaultPassword) throws SQLException {
		if (loggedUserHasAdminRights(session)) {
			
			AuditBuilder configTransferAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CONFIG_TRANSFER_IMPORT);
			try {
				// Passes null as the third argument. On success the response carries no data and
				// no audit attribute is set.
				configurationImportService.importConfiguration(config, defaultPassword, null);
				
				JsonMessage response = new JsonMessage();
				response.setSuccess(true);
				return new ResponseEntity<>(response, HttpStatus.OK);
			} catch (Exception e) {
				return configTransferError(request, configTransferAudit, e);
			}
		}
		return new ResponseEntity<>( HttpStatus.FORBIDDEN);
	}
	
	@RequestMapping(value = "clean", method = RequestMethod.POST)
	public ResponseEntity<JsonMessage> cleanConf(HttpServletRequest request,
			@RequestBody ConfigurationDtoRoot config) {
		
		// This handler is audited under the GET_FROM_FILE type. It returns the pruned
		// configuration, which removeUnnecessaryElements modifies in place, as a JSON string.
		AuditBuilder configTransferAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CONFIG_TRANSFER_GET_FROM_FILE);
		
		try {
			configurationImportService.removeUnnecessaryElements(config);
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			String json = gson.toJson(config);
			JsonMessage response = new JsonMessage();
			response.setData(json);
			response.setSuccess(true);
			request.setAttribute("audit", configTransferAudit.success(true).build());
			return new ResponseEntity<>(response, HttpStatus.OK);
		} catch (Exception e) {
			return configTransferError(request, configTransferAudit, e);
		}
	}
	
	/**
	 * Catches request bodies that cannot be read into ConfigurationDtoRoot for any handler in this
	 * controller. It records a failed GET_FROM_FILE audit whichever endpoint was called.
	 */
	@ExceptionHandler({HttpMessageNotReadableException.class})
	@ResponseStatus(value=HttpStatus.INTERNAL_SERVER_ERROR)
	@ResponseBody
	public ResponseEntity<JsonMessage> handleHttpMessageNotReadableException(HttpServletRequest request, Exception e){
		AuditBuilder configTransferAudit = AuditBuilder.getInstance().type(AuditTypes.AUDIT_CONFIG_TRANSFER_GET_FROM_FILE);
		return configTransferError(request, configTransferAudit, e);
	}

	/**
	 * Every error becomes a JsonMessage with success false and status 200, so clients must check
	 * the success flag rather than the HTTP status.
	 */
	private ResponseEntity<JsonMessage>  configTransferError(HttpServletRequest request, AuditBuilder configTransferAudit, Exception e) {
		JsonMessage response = new JsonMessage();
		// When the exception has no message, the text falls back to "Error:" followed by the
		// exception's toString, so the error text is never null.
		response.setErrorMsg(e.getMessage() != null ? e.getMessage() : "Error:" +  e);
		response.setSuccess(false);
		log.error(e.getMessage(), e);
		request.setAttribute("audit", configTransferAudit.success(false).build());
		return new ResponseEntity<>(response, HttpStatus.OK);
	}
	
	/**
	 * Reads the username from the "username" session attribute. Only a result of exactly 0 from
	 * checkRight on "system.admin" counts as admin; any other value denies access.
	 */
	private boolean loggedUserHasAdminRights(HttpSession session) throws SQLException {
		String username = (String) session.getAttribute("username");
		int rights = Authorization.checkRight("system.admin", username, false, false);
		return rights == 0;
	}
}
