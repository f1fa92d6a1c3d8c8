/*
 * Contract for producing a HealthStatus report, with a flag handed to each check.
 */
package com.valdador.pwfl.health.service;

import com.valdador.pwfl.health.dto.HealthStatus;

public interface HealthCheckService {

	HealthStatus performHealthCheck(boolean basic);
}
