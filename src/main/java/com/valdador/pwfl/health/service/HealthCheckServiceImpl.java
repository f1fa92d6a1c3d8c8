/*
 * Builds one health report by running four indicator checks in turn (system, database, plugins,
 * disk space), storing each result on a builder, and then reducing their statuses to one overall
 * status. The basic flag is passed unchanged to every indicator, and each indicator decides what
 * it changes. Any exception from a check or from the status reduction turns the report into DOWN
 * with the exception message. Results already set on the builder before the failure are kept in
 * the report.
 */
package com.valdador.pwfl.health.service;

import com.valdador.pwfl.health.HealthStatusEnum;
import com.valdador.pwfl.health.dto.DatabaseHealth;
import com.valdador.pwfl.health.dto.DiskSpaceHealth;
import com.valdador.pwfl.health.dto.HealthStatus;
import com.valdador.pwfl.health.dto.PluginsHealth;
import com.valdador.pwfl.health.dto.SystemHealth;
import com.valdador.pwfl.health.indicator.DatabaseHealthIndicator;
import com.valdador.pwfl.health.indicator.DiskSpaceHealthIndicator;
import com.valdador.pwfl.health.indicator.PluginsHealthIndicator;
import com.valdador.pwfl.health.indicator.SystemHealthIndicator;

import java.time.LocalDateTime;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor(onConstructor_ = @Autowired)
@Slf4j
public class HealthCheckServiceImpl implements HealthCheckService {

	private final DatabaseHealthIndicator databaseHealthIndicator;
	private final SystemHealthIndicator systemHealthIndicator;
	private final PluginsHealthIndicator pluginsHealthIndicator;
	private final DiskSpaceHealthIndicator diskSpaceHealthIndicator;

	/**
	 * Checks run in a fixed order, so if the database check throws, the plugins and disk space
	 * checks never run and those fields stay unset in the report.
	 */
	public HealthStatus performHealthCheck(boolean basic) {
		HealthStatus.HealthStatusBuilder healthStatusBuilder = HealthStatus.builder();
		try {
			SystemHealth systemHealth = systemHealthIndicator.check(basic);
			healthStatusBuilder.system(systemHealth);

			DatabaseHealth databaseHealth = databaseHealthIndicator.check(basic);
			healthStatusBuilder.database(databaseHealth);

			PluginsHealth pluginsHealth = pluginsHealthIndicator.check(basic);
			healthStatusBuilder.plugins(pluginsHealth);

			DiskSpaceHealth diskSpaceHealth = diskSpaceHealthIndicator.check(basic);
			healthStatusBuilder.diskSpace(diskSpaceHealth);

			// Status and timestamp are set here only after all four checks have returned without
			// throwing.
			HealthStatusEnum overallStatus = determineOverallStatus(databaseHealth, systemHealth, pluginsHealth,
					diskSpaceHealth);
			healthStatusBuilder.status(overallStatus).timestamp(LocalDateTime.now());

		} catch (Exception e) {
			log.error("Error during detailed health check", e);
			// Throwable.getMessage() may be null, in which case the error field of the report is
			// null too.
			healthStatusBuilder.status(HealthStatusEnum.DOWN).error(e.getMessage()).timestamp(LocalDateTime.now());
		}
		return healthStatusBuilder.build();
	}

	/**
	 * Determina o status geral do health check
	 */
	private HealthStatusEnum determineOverallStatus(DatabaseHealth databaseHealth, SystemHealth systemHealth,
			PluginsHealth pluginsHealth, DiskSpaceHealth diskSpaceHealth) {

		// A null databaseHealth, systemHealth or pluginsHealth throws NullPointerException here,
		// which the caller's catch turns into DOWN; only disk space has a fallback, treating null
		// as UP.
		HealthStatusEnum dbStatus = databaseHealth.getStatus();
		HealthStatusEnum sysStatus = systemHealth.getStatus();
		HealthStatusEnum pluginsStatus = pluginsHealth.getStatus();
		HealthStatusEnum diskStatus = diskSpaceHealth != null ? diskSpaceHealth.getStatus() : HealthStatusEnum.UP;

		// If any critical component is DOWN, overall is DOWN
		if (HealthStatusEnum.DOWN.equals(dbStatus) || HealthStatusEnum.DOWN.equals(sysStatus)
				|| HealthStatusEnum.DOWN.equals(diskStatus)) {
			// Plugins are left out of this check, so a DOWN plugins status only lowers the overall
			// result to WARNING below.
			return HealthStatusEnum.DOWN;
		}

		// If any component has warning, overall is WARNING
		if (HealthStatusEnum.WARNING.equals(dbStatus) || HealthStatusEnum.WARNING.equals(sysStatus)
				|| HealthStatusEnum.WARNING.equals(pluginsStatus) || HealthStatusEnum.DOWN.equals(pluginsStatus)
				|| HealthStatusEnum.WARNING.equals(diskStatus)) {
			// For example, database UP, system UP, plugins DOWN and disk WARNING give WARNING,
			// while database DOWN with everything else UP gives DOWN.
			return HealthStatusEnum.WARNING;
		}

		// All components are UP
		return HealthStatusEnum.UP;
	}
}
