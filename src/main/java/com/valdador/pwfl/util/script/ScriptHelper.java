package com.valdador.pwfl.util.script;

import com.talrarex.util.SharkFunctions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Finds the external scripts of a form. Under the scripts root, the scripts (*.js) of a kind are
 * those of its folder for all processes, then of {processDefId}/{folder} and of
 * {processDefId}/{activityDefId}/{folder}; each folder's files in name order. The result holds
 * their paths relative to the web application ("scripts/external/...").
 */
@Component
public class ScriptHelper {

	static final String SCRIPTS_PATH = "scripts/external/";

	/**
	 * @param processId process instance or definition id
	 * @param activityId activity instance or definition id
	 * @param scriptsRoot file system path of the scripts root; no scripts when null
	 */
	public List<String> getScripts(String processId, String activityId, String scriptsRoot, ScriptType type) {
		List<String> scripts = new ArrayList<String>();
		if (scriptsRoot == null) {
			return scripts;
		}
		String processDefId = orElse(SharkFunctions.getProcessDefId(processId), processId);
		String activityDefId = orElse(SharkFunctions.getActivityDefId(processId, activityId), activityId);
		File root = new File(scriptsRoot);
		addScripts(scripts, root, type.getFolder());
		addScripts(scripts, root, processDefId + "/" + type.getFolder());
		addScripts(scripts, root, processDefId + "/" + activityDefId + "/" + type.getFolder());
		return scripts;
	}

	private void addScripts(List<String> scripts, File root, String folder) {
		File[] files = new File(root, folder).listFiles((dir, name) -> name.endsWith(".js"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			scripts.add(SCRIPTS_PATH + folder + "/" + file.getName());
		}
	}

	private static String orElse(String value, String other) {
		return value != null ? value : other;
	}
}
