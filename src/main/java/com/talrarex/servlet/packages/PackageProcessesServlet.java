/*
 * Lists the process instances created from a workflow package and runs bulk operations on them.
 * GET reads optional paging, sort and filter parameters, queries the database and writes a JSON
 * object holding a total count and the process rows. POST branches on actionType: "newest" and
 * "version" check XPDL compatibility unless forced and then queue an update task, "remove" deletes
 * processes and writes audit entries, and "check" waits on a queued task. Update tasks and checks
 * share the key built by concatKey from package id and version, so a client that got a timeout can
 * poll with "check". The processes to act on come from an explicit JSON list, otherwise from
 * filters applied to the package; with neither, updates target the whole package.
 */
package com.talrarex.servlet.packages;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talrarex.database.DBManagement;
import com.talrarex.i18n.I18N;
import com.talrarex.servlet.packages.filter.Filter;
import com.talrarex.servlet.packages.filter.ListFilter;
import com.talrarex.servlet.packages.filter.SimpleFilter;
import com.talrarex.system.scheduler.tasks.internal.PackageTasks;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.talrarex.util.json.extjs.gson.GsonFactory;
import com.talrarex.util.scheduledTasks.AbstractTask;
import com.talrarex.util.scheduledTasks.MemoryTask;
import com.valdador.pwfl.scheduledTasks.ScheduledTasksManager;
import com.valdador.pwfl.audit.AuditWrapper;
import com.valdador.pwfl.audit.builder.ManualAuditBuilder;
import com.valdador.pwfl.audit.util.AuditTypes;
import com.valdador.pwfl.language.LanguageUtils;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.ShaKey;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.web.util.SessionUtils;
import com.valdador.pwfl.workflow.xpdl.XpdlDifferences;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.enhydra.shark.api.client.wfmodel.WfProcess;
import org.enhydra.shark.api.client.wfservice.NotConnected;

public class PackageProcessesServlet extends HttpServlet {

	private static Logger log = Logger.getLogger(PackageProcessesServlet.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Fetched from the Spring context when the servlet instance is created; doGet uses it to
	 * attach a per-process key to each row.
	 */
	private ShaKey key = SpringContext.getBean(ShaKey.class);

	/**
	 * Shared by all requests and used only by getAsJson to build the update-task replies.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Passed to getAllXpdlDifferencesHtml as its character limit for the difference report.
	 */
	private static final int CHAR_LIMIT = 1000000;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String packageId = request.getParameter("packageId");
		String packageVersion = request.getParameter("packageVersion");

		String start = request.getParameter("start");
		String limit = request.getParameter("limit");

		String sortDir = request.getParameter("dir");
		String sortColumn = request.getParameter("sort");
		// quoted identifier; embedded quotes are doubled so they cannot close it
		if (sortColumn != null)
			sortColumn = "\"" + sortColumn.toLowerCase().replace("\"", "\"\"") + "\"";

		String rawFilters = request.getParameter("filter");
		// An absent filter parameter yields an empty list, so the queries below run unfiltered.
		List<Filter> filters = getFilters(rawFilters);

		List<Map<String, Object>> processes;
		Long count;
		org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId, packageVersion);
		// An unknown package id and version pair ends the request with status 400 and an empty
		// body.
		if (pack == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		// Without both start and limit, every match is fetched and the count is the list size.
		// With paging, a separate count query supplies the total, e.g. start=20, limit=10 and 35
		// matches give 10 rows but results 35. A non-numeric start or limit throws
		// NumberFormatException.
		if (start == null || limit == null) {
			processes = DBManagement.getCreatedProcessesForPackage(pack, null, null, sortDir, sortColumn, filters);
			count = (long) processes.size();
		} else {
			processes = DBManagement.getCreatedProcessesForPackage(pack, Integer.valueOf(start), Integer.valueOf(limit), sortDir, sortColumn, filters);
			count = DBManagement.getCreatedProcessesForPackageCount(pack, filters);
		}

		List<ProcessInfo> procInfos = new ArrayList<ProcessInfo>();
		for (Map<String, Object> row : processes) {
			String id, procDefId, name, state, description;
			Date created, started, laststatetime;
			id = (String) row.get("id");
			procDefId = (String) row.get("processdefinitionid");
			name = (String) row.get("name");
			state = (String) row.get("state");
			state = LanguageUtils.changeStateName(state, true);
			description = (String) row.get("description");
			// The timestamp columns are epoch milliseconds boxed as Long; a null column fails on
			// unboxing here.
			created = new Date((Long) row.get("created"));
			started = new Date((Long) row.get("started"));
			laststatetime = new Date((Long) row.get("laststatetime"));

			ProcessInfo info = new ProcessInfo(id, procDefId, name, description, state, created, started, laststatetime);
			// A failed key lookup is only logged, and the row is still returned without a key.
			try {
				info.setKey(key.get(id));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			procInfos.add(info);
		}

		Gson gson = GsonFactory.getGson();
		// The anonymous TypeToken subclass keeps the generic element type, so Gson serialises each
		// element as ProcessInfo.
		Type collectionType = new TypeToken<List<ProcessInfo>>() {
		}.getType();
		String s = gson.toJson(procInfos, collectionType);

		// The envelope is assembled by hand: results carries the total from above and processes
		// the serialised rows.
		String returnJson = "{\"results\":" + count + ",\"processes\":" + s + "}";

		response.getWriter().write(returnJson);
	}

	/**
	 * Expects a JSON array of objects with field, type and value. Type "list" needs an array value
	 * and yields a ListFilter; any other type reads value as a string and yields a SimpleFilter.
	 * For example [{"field":"state","type":"list","value":["a","b"]}] gives ListFilter("state",
	 * [a, b]). A null input parses to null and returns an empty list.
	 */
	private List<Filter> getFilters(String rawFilters) {
		Gson gson = GsonFactory.getGson();
		List<Filter> result = new ArrayList<Filter>();

		JsonElement jsonFilters = gson.fromJson(rawFilters, JsonElement.class);

		if (jsonFilters != null) {

			// A JSON value that is not an array makes getAsJsonArray throw IllegalStateException.
			JsonArray filterItems = jsonFilters.getAsJsonArray();
			for (JsonElement element : filterItems) {

				JsonObject obj = element.getAsJsonObject();
				String field = obj.get("field").getAsString();
				String type = obj.get("type").getAsString();

				if (!"list".equals(type)) {
					String value = obj.get("value").getAsString();
					result.add(new SimpleFilter(field, value));
				} else {
					List<String> values = new ArrayList<String>();
					JsonArray jsonArray = obj.get("value").getAsJsonArray();
					for (JsonElement el : jsonArray) {
						values.add(el.getAsString());
					}

					result.add(new ListFilter(field, values));
				}

			}
		}
		return result;
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		I18N oMessage = new I18N(request);
		XpdlDifferences diff = new XpdlDifferences(oMessage);

		String action = request.getParameter("actionType");
		// Without actionType no branch can run, so the request is rejected with 400 before any
		// parsing.
		if (action == null) {
			log.info("Brak parametru actionType!!!");
			response.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		Map<String, List<String>> processesMap = null;

		String packageId = request.getParameter("packageId");
		String packageVersion = request.getParameter("packageVersion");

		String processListJson = request.getParameter("processes");

		String rawFilters = request.getParameter("filter");
		List<Filter> filters = getFilters(rawFilters);

		// An explicit process list takes precedence over filters. Ids are grouped by process
		// definition id, e.g. rows (1, A), (2, A), (3, B) become {A: [1, 2], B: [3]}.
		if (processListJson != null) {
			Gson gson = GsonFactory.getGson();
			Type collectionType = new TypeToken<List<ProcessInfo>>() {
			}.getType();
			List<ProcessInfo> processesToUpdate = gson.fromJson(processListJson, collectionType);

			processesMap = new HashMap<String, List<String>>();
			for (ProcessInfo proc : processesToUpdate) {
				List<String> ids = processesMap.get(proc.getProcDefId());
				if (ids == null) {
					ids = new ArrayList<String>();
					processesMap.put(proc.getProcDefId(), ids);
				}
				ids.add(proc.getId());
			}

		} else if (!filters.isEmpty()) {

			// The filter path needs the package itself for the query, so an unknown package ends
			// with 400 here.
			org.enhydra.shark.xpdl.elements.Package pack = SharkFunctions.getPackageManager().getPackage(packageId, packageVersion);
			if (pack == null) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}
			processesMap = new HashMap<String, List<String>>();

			// No paging or sorting, so every process that matches the filters is collected.
			List<Map<String, Object>> processes = DBManagement.getCreatedProcessesForPackage(pack, null, null, null, null, filters);

			for (Map<String, Object> process : processes) {
				String processDefId = (String) process.get("processdefinitionid");
				String id = (String) process.get("id");

				List<String> processIds = processesMap.get(processDefId);
				if (processIds == null) {
					processIds = new ArrayList<String>();
					processesMap.put(processDefId, processIds);
				}
				processIds.add(id);
			}

		}

		if (action.equalsIgnoreCase("newest")) {
			// The target is the package's current internal version from XpdlPackageManager, parsed
			// as an int.
			int newestVersion = Integer.parseInt(XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion());

			// Boolean.parseBoolean returns false for a missing value or anything other than "true"
			// in any case, so the compatibility check runs by default.
			boolean forceUpdate = Boolean.parseBoolean(request.getParameter("force"));
			if (!forceUpdate) {

				String errors = diff.getAllXpdlDifferencesHtml(packageId, packageVersion, Integer.toString(newestVersion), CHAR_LIMIT);
				// Any non-empty difference report stops the update. Gson encodes the HTML as a
				// JSON string so its quotes and markup are escaped inside the reply.
				if (!StringUtils.isEmpty(errors)) {
					response.getWriter().write(String.format("{\"success\":false, \"reason\":\"compatibility\",\"errors\":%s}", GsonFactory.getGson().toJson(errors)));
					return;
				}
			}

			response.getWriter().write(executeMemoryTask(processesMap, packageId, packageVersion, newestVersion));
			return;
		} else if (action.equalsIgnoreCase("version")) {

			// A missing or non-numeric version parameter throws NumberFormatException.
			int version = Integer.parseInt(request.getParameter("version"));
			boolean forceUpdate = Boolean.parseBoolean(request.getParameter("force"));

			if (!forceUpdate) {

				String errors = diff.getAllXpdlDifferencesHtml(packageId, packageVersion, Integer.toString(version), CHAR_LIMIT);

				if (!StringUtils.isEmpty(errors)) {
					response.getWriter().write(String.format("{\"success\":false, \"reason\":\"compatibility\",\"errors\":%s}", GsonFactory.getGson().toJson(errors)));
					return;
				}
			}

			response.getWriter().write(executeMemoryTask(processesMap, packageId, packageVersion, version));
			return;
		} else if (action.equalsIgnoreCase("remove")) {
			// processesMap stays null when neither a process list nor filters were sent, and
			// removal refuses to act on the whole package.
			if (processesMap == null) {
				log.info("Brak listy procesów do usunięcia.");
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			}

			List<AuditWrapper> audits = new ArrayList<AuditWrapper>();
			List<String> allProcesses = processesMap.values().stream().flatMap(Collection::stream).collect(Collectors.toList());
			int count = allProcesses.size();

			String userName = SessionUtils.getLoggedUserName();
			String ip = StringUtils.defaultIfEmpty(request.getRemoteAddr(), ManualAuditBuilder.UNKNOWN);

			log.info("Usuwanie zaznaczonych procesów. Łącznie do usunięcia: " + count);

			// Captured before the per-process audits and the deletion, so the summary audit's
			// start covers the whole run.
			Date started = new Date();
			try {
				// Per-process audit entries are built, reading each process's name, before the
				// deletion call, but they are logged only after it returns.
				processesMap.forEach((processDefinitionId, processIds) -> {
					processIds.forEach(processId -> {
						buildDeleteProcessAudit(audits, processId, processDefinitionId, request, userName, ip);
					});
				});

				ServiceFactory.getProcessService().deleteProcesses(allProcesses);

				// The summary audit is logged first, then each per-process entry. Each id adds one
				// entry, so this holds whenever count is above zero.
				if (!audits.isEmpty()) {

					Map<String, Object> params = new HashMap<String, Object>();

					params.put("amount", count);
					params.put("operation_source", "administracja_pakiety");

					ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESSES).success(true).started(started).username(userName).ipAddress(ip).params(params).build().log();

					audits.forEach(audit -> audit.log());
				}

				response.getWriter().write("{success:true, total:" + count + " }");

				return;
			} catch (Exception e) {
				log.error("Nieoczekiwany błąd w trakcie usuwanie procesów dla pakietu:" + packageId + " wersja:" + packageVersion, e);

				Map<String, Object> params = new HashMap<String, Object>();

				params.put("amount", count);
				params.put("operation_source", "administracja_pakiety");

				ManualAuditBuilder.getInstance().type(AuditTypes.AUDIT_DELETE_PROCESSES).success(false).started(started).username(userName).ipAddress(ip).params(params).build().log();

				response.getWriter().write("{success:false}");
			}
		} else if (action.equalsIgnoreCase("check")) {
			// An explicit task key wins; otherwise the default update key for the package version
			// is used, matching the key executeMemoryTask queued under.
			String key = request.getParameter("task");

			if (StringUtils.isBlank(key)) {
				key = concatKey(packageId, packageVersion);
			}

			boolean success = false;
			AbstractTask task = ScheduledTasksManager.getInstance().getExecutor().getTask(key);
			// No task under the key is reported as success.
			if (task == null) {
				response.getWriter().write("{\"success\":true}");
			} else {
				// Waits up to 25 seconds. On timeout the key is echoed back so the client can send
				// "check" again.
				if (task.awaitCompletion(25, TimeUnit.SECONDS)) {
					success = task.getStatus().isSuccess();
					response.getWriter().write("{\"success\":" + success + "}");
				} else {
					response.getWriter().write("{\"success\":false, \"reason\":\"timeout\", \"key\":\"" + key + "\"}");
				}
			}

			return;
		} else {
			log.info("Nieznana akcja: " + action);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

	}

	/**
	 * Packages "P1" and "3" give "--update--P1-VER-3". Every update of the same package version
	 * shares this key.
	 */
	private String concatKey(String packageId, String packageVersion) {
		return "--update--" + packageId + "-VER-" + packageVersion;
	}

	/**
	 * With a process map, the task runs PackageTasks.updateProcessesToVersion(Map, int); with a
	 * null map, it runs updateAllProcessesToVersion(String, String, int). Each Class array lists
	 * the parameter types paired with its argument array, and Integer.TYPE is the primitive int.
	 */
	private String executeMemoryTask(Map<String, List<String>> processes, String packageId, String packageVer, int targetVersion) {

		boolean success = false;

		String key = concatKey(packageId, packageVer);
		MemoryTask memoryTask = null;

		if (processes != null) {
			memoryTask = new MemoryTask(key, PackageTasks.class, "updateProcessesToVersion", new Class[] { Map.class, Integer.TYPE }, new Object[] { processes, targetVersion });
		} else {
			memoryTask = new MemoryTask(key, PackageTasks.class, "updateAllProcessesToVersion", new Class[] { String.class, String.class, Integer.TYPE }, new Object[] { packageId, packageVer, targetVersion });
		}

		// When executeTask returns false, for example while a task under the same key is still
		// known, the reply reports alreadyInitialized along with the key.
		boolean isPlacedInQueue = ScheduledTasksManager.getInstance().getExecutor().executeTask(memoryTask);

		Map<String, Object> parameters = new HashMap<String, Object>();

		if (!isPlacedInQueue) {
			// zakoncz
			parameters.put("success", false);
			parameters.put("errors", "alreadyInitialized");
			parameters.put("key", key);
			return getAsJson(parameters);
		} else {

			// Waits up to 25 seconds for the task. A Map result is added as failureIds and the
			// JSON is rebuilt to include it, so the reply is {"success":..., "failureIds":{...}}.
			if (memoryTask.awaitCompletion(25, TimeUnit.SECONDS)) {
				success = memoryTask.getStatus().isSuccess();
				Object result = memoryTask.getStatus().getResult();

				parameters.put("success", success);

				String json = getAsJson(parameters);

				if (result instanceof Map<?, ?>) {
					parameters.put("failureIds", result);
					json = getAsJson(parameters);
				}

				return json;
			} else {
				parameters.put("success", false);
				parameters.put("reason", "timeout");
				parameters.put("key", key);
				return getAsJson(parameters);
			}

		}
	}

	/**
	 * SneakyThrows lets Jackson's checked JsonProcessingException propagate without a throws
	 * clause.
	 */
	@SneakyThrows
	private String getAsJson(Map<String, Object> jsonAsMap) {
		return objectMapper.writeValueAsString(jsonAsMap);
	}
	
	/**
	 * Looks up the live process to read its name and maps the definition id back to its package
	 * id. These values go into params alongside the fixed operation source and group-operation
	 * flag.
	 */
	@SneakyThrows
	private void buildDeleteProcessAuditParams(Map<String, Object> params, String processId, String processDefinitionId, HttpServletRequest request) throws BaseException, NotConnected {
		WfProcess wfProcess = SharkUtils.getExecutionAdministration().getProcess(processId);

		String processName = wfProcess.name();
		String packageId = XpdlPackageManager.getInstance().getPackageIdByProcessDefinitionId(processDefinitionId);
		
		params.put("processId", processId);
		params.put("package_name", packageId);
		params.put("process_name", processName);
		params.put("processDefId", processDefinitionId);
		params.put("operation_source", "administracja_pakiety");
		params.put("is_group_operation", "Tak");
	}
	
	 /**
	  * If the process lookup throws BaseException or NotConnected, the error is logged and the
	  * audit entry is still built with whatever params were filled, possibly none. The entry is
	  * only added to audits; doPost logs it after the deletion succeeds. Its start time is the
	  * moment the entry is built.
	  */
	 private void buildDeleteProcessAudit(List<AuditWrapper> audits, String processId, String processDefinitionId, HttpServletRequest request, String userName, String ip) {
	        Map<String, Object> params = new HashMap<>();
	        try {
	            buildDeleteProcessAuditParams(params, processId, processDefinitionId, request);
	        } catch (BaseException e) {
				log.error("Błąd podczas pobierania informacji o procesie: " + processId + "  " + e.getLocalizedMessage());
			} catch (NotConnected e) {
				log.error("Brak połączenia " + e.getMessage());
	        }
	        
	        AuditWrapper audit = ManualAuditBuilder.getInstance()
	                .type(AuditTypes.AUDIT_DELETE_PROCESS)
	                .success(true)
	                .started(new Date())
	                .username(userName)
	                .ipAddress(ip)
	                .params(params)
	                .build();

	        audits.add(audit);
	    }

}
