package com.valdador.pwfl.workflow.simulation.duplicated.context.xpdl;

import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.simulation.duplicated.Simulation;
import com.valdador.pwfl.workflow.simulation.duplicated.SimulationUtils;
import com.valdador.pwfl.workflow.simulation.duplicated.exception.SimulationException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads a process package into the simulation's engine: the XPDL is written as [name].xpdl into the
 * simulation's package repository (the XPDL folder that SharkInitializer names as
 * EXTERNAL_PACKAGES_REPOSITORY) and loaded from there the way the system loads a package.
 */
public class SimulationXpdlServiceImpl implements SimulationXpdlService {

	static {
		SimulationUtils.assertIsInSimulation();
	}

	/**
	 * The callers (SimulationController) hand in the XPDL text of the package built from the process map.
	 */
	@Override
	public void uploadXPDL(String xpdlName, String xpdl) {
		Path file = Simulation.getInstance().getConfig().getBasePath().resolve("XPDL").resolve(xpdlName + ".xpdl");
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, xpdl, StandardCharsets.UTF_8);
			XpdlPackageManager.getInstance().loadPackage(file.toString());
		} catch (Exception e) {
			throw new SimulationException(String.format("Failed to upload XPDL [%s]", xpdlName), e);
		}
	}
}
