/*
 * Runs isolated engine simulations. Each one gets a random UUID that names its working directory,
 * its in-memory H2 database, its connection pool and its own class loader, and that loader builds
 * the simulation object. Live simulations sit in a concurrent map keyed by that id. A simulation
 * leaves the map through the close callback passed at creation, and closeAll closes whatever is
 * left. Lookups read only this map, so a closed simulation is no longer found.
 */
package com.valdador.pwfl.workflow.simulation;

import com.valdador.pwfl.administration.user.UserContext;
import com.valdador.pwfl.core.function.impl.ActivityInfoFunctions;
import com.valdador.pwfl.core.function.impl.ArrayFunctions;
import com.valdador.pwfl.core.function.impl.CommonFunctions;
import com.valdador.pwfl.core.function.impl.ConditionalFunctions;
import com.valdador.pwfl.core.function.impl.ConvertFunctions;
import com.valdador.pwfl.core.function.impl.DateFunctions;
import com.valdador.pwfl.core.function.impl.LogicalFunctions;
import com.valdador.pwfl.core.function.impl.MathFunctions;
import com.valdador.pwfl.core.function.impl.StringFunctions;
import com.valdador.pwfl.core.function.impl.SystemFunctions;
import com.valdador.pwfl.core.function.impl.TranslatorFunctions;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationClassLoaderImpl;
import com.valdador.pwfl.workflow.simulation.delegated.SimulationProxy;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationComponentConfig;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationConfig;
import com.valdador.pwfl.workflow.simulation.delegated.config.SimulationDatabaseConfig;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PreDestroy;

import lombok.AllArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor = @__({ @Autowired }))
public class SimulationServiceImpl implements SimulationService {

	// Injected through the Lombok constructor, which takes only this field because the other final
	// fields are initialized in place; handed to every simulation's config.
	private final ServletContext servletContext;
	private final ConcurrentMap<String, SimulationProxy> activeSimulations = new ConcurrentHashMap<>();
	// One set shared by every simulation config as its allowed function classes; nothing here
	// changes it after construction.
	private final Set<String> allowedFunctionsClassNames = new HashSet<String>(Arrays.asList(
			ActivityInfoFunctions.class.getName(),
			ArrayFunctions.class.getName(),
			CommonFunctions.class.getName(),
			ConditionalFunctions.class.getName(),
			ConvertFunctions.class.getName(),
			DateFunctions.class.getName(),
			LogicalFunctions.class.getName(),
			MathFunctions.class.getName(),
			StringFunctions.class.getName(),
			SystemFunctions.class.getName(),
			TranslatorFunctions.class.getName()
	));
	
	@Override
	public SimulationProxy createSimulation() {
		// The home directory comes from a system property; if it is unset, Paths.get receives a
		// null first argument and throws NullPointerException while the config is built.
		String homePath = System.getProperty("plusworkflow.home");
		String userName = UserContext.current().getUser().getUserName();
		return createSimulationAt(homePath, userName);
	}

	// Package-private variant that takes the home path and user name directly. The simulation
	// enters the map only after it is built, so a failed build leaves no entry, though its
	// directory already exists by then.
	SimulationProxy createSimulationAt(String homePath, String userName) {
		String id = UUID.randomUUID().toString();
		SimulationConfig simulationConfig = createSimulationConfig(id, homePath, userName);
		SimulationClassLoaderImpl classLoader = new SimulationClassLoaderImpl(id);
		SimulationProxy simulation = classLoader.createSimulation(simulationConfig, this::onSimulationClosed);
		activeSimulations.put(id, simulation);
		return simulation;
	}

	// Close callback; removing an absent id does nothing, so closing twice leaves the map
	// consistent.
	private void onSimulationClosed(SimulationProxy simulation) {
		activeSimulations.remove(simulation.getId());
	}

	private SimulationConfig createSimulationConfig(String id, String homePath, String userName) {
		// For a home of /srv/app and id abc, the directory is /srv/app/simulations/abc made
		// absolute; mkdirs also creates missing parents, and its result is not checked.
		Path basePath = Paths.get(homePath, "simulations", id).toAbsolutePath();
		File baseDirectory = basePath.toFile();
		baseDirectory.mkdirs();
		
		// Naming the in-memory database by the id keeps each simulation's data separate within one
		// JVM. The 300000 ms connection timeout is 5 minutes, and 1000 * 60 * 30 ms for leak
		// detection is 30 minutes.
		return SimulationConfig.builder()
				.id(id)
				.createdByUserName(userName)
				.basePath(basePath)
				.databaseConfig(SimulationDatabaseConfig.builder()
						.databaseName(id)
						.driverName("org.h2.Driver")
						.jdbcUrl("jdbc:h2:mem:" + id)
						.username("")
						.password("")
						.size(10)
						.idle(10)
						.connectionTimeout(300000)
						.connectionInitSql(null)
						.poolName("PlusWorkflow Shark Pool (simulation [" + id + "])")
						.leakDetectionThreshold(1000 * 60 * 30)
						.build())
				.componentConfig(SimulationComponentConfig.builder()
						.functionsAnnotatedClassNames(allowedFunctionsClassNames)
						.build())
				.servletContext(servletContext)
				.build();
	}
	
	@Override
	public Optional<SimulationProxy> findActiveById(String id) {
		return Optional.ofNullable(activeSimulations.get(id));
	}

	@Override
	public Optional<SimulationProxy> findActiveByUserName(String userName) {
		// If a user has several active simulations, which one is returned depends on the map's
		// unspecified iteration order.
		return activeSimulations.values().stream()
				.filter(simulation -> simulation.getCreatedByUserName().equals(userName))
				.findFirst();
	}
	
	/** Also when the context closes at the program's stop, so no simulation's engine outlives it. */
	@Override
	@PreDestroy
	public void closeAll() {
		// closing a simulation removes it from the map via callback, so iterate over a copy
		Map<String, SimulationProxy> activeSimulations = new HashMap<>(this.activeSimulations);
		for (SimulationProxy simulation : activeSimulations.values()) {
			simulation.close();
		}
	}

}
