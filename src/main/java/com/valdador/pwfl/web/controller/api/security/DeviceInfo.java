package com.valdador.pwfl.web.controller.api.security;

import lombok.Getter;
import lombok.Setter;

/**
 * The device a login comes from, bound from the request parameters of the same names; its values
 * go into the login audit.
 */
@Getter
@Setter
public class DeviceInfo {

	private String operatingSystem;
	private String model;
	private String operatingSystemVersion;
	private String manufacturer;
	private String fingerprint;
	private String deviceId;
	private String internalSystemVersion;
	private String appVersion;
}
