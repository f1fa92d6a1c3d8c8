/*
 * Serves the REST endpoints an activity form needs: its definition, its scripts, data-chooser rows
 * and the older autoUpdate call. An autoUpdate request copies chosen variable values into numbered
 * request parameters, forwards the wrapped request inside the application to the task path,
 * captures the forwarded response as UTF-8 XML and maps its item elements, by position, onto the
 * destination variables. A data-chooser request goes to the component caller when the custom keys
 * hold a component id, and otherwise, by class name, to two methods run through a class loader,
 * one for the page of rows and one for the total.
 */
package com.valdador.pwfl.web.controller.api.workflow.form;

import com.talrarex.util.classLoader.PlusClassLoader;
import com.valdador.plugin.framework.util.XmlUtils;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.script.ScriptHelper;
import com.valdador.pwfl.util.script.ScriptType;
import com.valdador.pwfl.web.dto.workflow.form.AutoUpdateDto;
import com.valdador.pwfl.web.dto.workflow.form.DataChooserParams;
import com.valdador.pwfl.web.jsonp.RequestWrapper;
import com.valdador.pwfl.web.jsonp.ResponseWrapper;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.AutoUpdate;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.form.FormService;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserCaller;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@RestController("apiFormController")
@RequestMapping("/form")
@Api(tags="activity form")
public class FormController {
	private final static Logger log = LoggerFactory.getLogger(FormController.class);
	/**
	 * Relative to the web application root; getFormScripts turns it into a file system path with
	 * getRealPath.
	 */
	private final String SCRIPTS_ROOT = "scripts/external/";

	@Autowired
	private FormService formService;

	@Autowired
	private ScriptHelper scriptHelper;

	@Autowired
	private ServletContext ctx;
	
	@Autowired
	private DataChooserCaller dataChooserCaller;

	@GetMapping
	@ResponseBody
	@ApiOperation(value = "Downloading form definitions", notes = "The answer contains a form definition object")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "Bad input parameter") })
	public Form getForm(@ApiParam(value = "Id of the process", required = true) @RequestParam String processId,
					@ApiParam(value = "Id of the activity", required = true) @RequestParam String activityId) {
		return formService.getForm(processId, activityId);
	}
	
	@GetMapping("autoupdate")
	@ResponseBody
	@ApiOperation(value = "DEPRECATED AutoUpdate invocation",
		notes = "The answer contains a map of processed variable values from the destination parameter of the autoUpdate definition\n"
				+ "- **autoUpdate** - AutoUpdate definition (taken from the form defnition) \n"
				+ "- **variables** - A map of variable values from the dataSource field in the autoUpdate definition. (The key in the map is the id of the variable)")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"),
			@ApiResponse(code = 400, message = "Bad input parameter") })
	public Map<String, Object> getAutoUpdate(
			@RequestBody AutoUpdateDto autoUpdate,
			HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException, SAXException, ParserConfigurationException {
		// The parameters must be added to the wrapper before the forward, because the forwarded
		// task reads them from that same wrapped request.
		AutoUpdate autoUpdateDefinition = autoUpdate.getAutoUpdate();
		Map<String, Object> dataSources = autoUpdate.getVariables();
		RequestWrapper reqWrapper = new RequestWrapper(req);
		ResponseWrapper respWrapper = new ResponseWrapper(resp);
		convertParams(autoUpdateDefinition, dataSources, reqWrapper);
		String xml = executeAutoUpdate(autoUpdateDefinition.getTaskName(), reqWrapper, respWrapper);
		return parseAutoUpdateXml(xml, autoUpdateDefinition.getDestination());
	}

	/**
	 * Matches destinations to item elements by position. With destinations a, b, c and two items,
	 * a and b get the first and second item's values and c gets null; items beyond the destination
	 * count are ignored. Each value is the text of the first child of the item's last child node.
	 */
	private Map<String, Object> parseAutoUpdateXml(String xml, List<String> destinations)
			throws ParserConfigurationException, SAXException, IOException {
		Map<String, Object> map = new HashMap<>();

		DocumentBuilder dBuilder = XmlUtils.createSecureDocumentBuilderFactory()
				.newDocumentBuilder();

		// Trimming matters because an XML declaration preceded by whitespace makes the parse fail.
		Document doc = dBuilder.parse(new InputSource(new StringReader(xml.trim())));
		doc.getDocumentElement().normalize();
		NodeList items = doc.getElementsByTagName("item");
		for (int i = 0; i < destinations.size(); i++) {
			String varId = destinations.get(i);

			Node node = items.item(i);
			if(node == null) {
				log.info("Brak warto\u015bci dla zmiennej: {}", varId);
				map.put(varId, null);
			} else {
				String value = node.getLastChild().getFirstChild().getNodeValue();
				map.put(varId, value);
			}
		}

		return map;
	}

	private String executeAutoUpdate(String taskName, RequestWrapper reqWrapper, ResponseWrapper respWrapper)
			throws ServletException, IOException {
		// The task is a path of the application that a request could reach itself: nothing under
		// WEB-INF or META-INF, no step out of a folder, no encoded or parameter forms.
		if (!StringUtils.substringBefore("/" + taskName, "?").matches("(?i)(?!/+(WEB|META)-INF(/|$))(/+[^/.%;\\\\][^/%;\\\\]*)+")) {
			// For example a task of reports/list.jsp?x=1 is checked as /reports/list.jsp and
			// passes, ../x fails on its leading dot, web-inf/a fails the case-insensitive
			// lookahead, and an empty name leaves only a slash, which fails because each segment
			// needs a character.
			throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Invalid autoUpdate task name: " + taskName);
		}
		RequestDispatcher rd = reqWrapper.getRequestDispatcher("/" + taskName);
		// The forward runs inside this request, and the response wrapper collects what the task
		// writes so it can be read back as bytes.
		rd.forward(reqWrapper, respWrapper);

		byte[] bytes = respWrapper.getData();
		String text = new String(bytes, "UTF-8");
		log.info("odpowied\u017a autoupdate: " + text);
		return text;
	}

	/**
	 * The first data source becomes "param" and later ones "param1", "param2" and so on, so
	 * sources x, y, z give param, param1, param2. A missing or null variable value is sent as an
	 * empty string.
	 */
	private void convertParams(AutoUpdate def, Map<String, Object> variables, RequestWrapper req) {
		int i = 0;
		for (String varId : def.getDataSource()) {

			if (i == 0) {
				req.addParameter("param", Objects.toString(variables.get(varId), ""));
			} else {
				req.addParameter("param" + i, Objects.toString(variables.get(varId), ""));
			}

			i++;
		}
	}

	@PostMapping("datachooser")
	@ResponseBody
	@ApiOperation(value = "DataChooser invocation",
		notes = "Answer contains the list of data returned by datachooser\n"
				+ "- **className** - class of the datachooser \n"
				+ "- **start** - start of data \n"
				+ "- **limit** - number of records \n"
				+ "- **orderProperty** - sorting field \n"
				+ "- **order** - sorting direction (ASC/DESC) \n"
				+ "- **criteria** - map of variable values \n"
				+ "- **customKeys** - additional keys")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "Bad input parameter") })
	public CountedResult<Map<String, String>> getDataChooserData(
			@RequestBody DataChooserParams params)
			throws Exception {
		
		CountedResult<Map<String, String>> result = new CountedResult<>();
		
		Map<String, String> customKeys = params.getCustomKeys();		

		// Only the presence of componentId is checked; the component call itself is keyed by the
		// variable, process and activity ids from the same map.
		if (customKeys != null && customKeys.containsKey("componentId")) {
			String processId = customKeys.get("processId");
			String activityId = customKeys.get("activityId");
			String variableId = customKeys.get("variableId");
			
			// SortDirection.valueOf requires the order to match a constant name exactly, so a
			// lower-case or missing order throws here.
			Pagination pagination = Pagination.create(
					new Sorter(
							params.getOrderProperty(),
							SortDirection.valueOf(params.getOrder())
					),
					params.getStart(),
					params.getLimit()
			);
			
			// On this path the criteria map must be present; the query is taken from one fixed key
			// in it.
			String query = (String) params.getCriteria().get("GetDataChooserContentServlet_parameter_query");
			
			// A blank query is passed as null, so whitespace-only input counts as no filter.
			if (StringUtils.isBlank(query)) {
				query = null;
			}
			
			ComponentQueryData queryData = new ComponentQueryData(pagination, query);
			
			DataChooserResult dcResult = dataChooserCaller.call(
					variableId, 
					processId, 
					activityId, 
					queryData, 
					params.getContext());
			
			result.setData(dcResult.getData());
			result.setTotal(dcResult.getTotal());
			
			return result;
		}
		
		// Without a component id, the rows and the total come from two methods of the class named
		// in the request, each given its arguments with exact parameter types: two ints, two
		// strings and two maps for the rows, and the criteria and custom keys maps for the size.
		PlusClassLoader classLoader = new PlusClassLoader();
		
		@SuppressWarnings("unchecked")
		List<Map<String, String>> data = (List<Map<String, String>>) classLoader.executeClassMethod(
				params.getClassName(), "getDataChooserResult",
				new Object[] { 
					params.getStart(), 
					params.getLimit(),
					params.getOrderProperty(), 
					params.getOrder(), 
					params.getCriteria(), 
					params.getCustomKeys() },
				new Class[] { 
					int.class, 
					int.class, 
					String.class,
					String.class, 
					Map.class,
					Map.class });
		
		// The total is asked for separately from the page, so it counts all matches for the
		// criteria rather than only the returned rows.
		int size = (int) classLoader.executeClassMethod(
				params.getClassName(),
				"getDataChooserResultSize",
				new Object[] { 
					params.getCriteria(),
					params.getCustomKeys() },
				new Class[] { 
					Map.class,
					Map.class });
		
		result.setData(data);
		result.setTotal(size);
		return result;
	}

	@GetMapping("scripts")
	@ResponseBody
	@ApiOperation(value = "Downloading form scripts", notes = "The answer contains the scripts used in the form")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "OK"), @ApiResponse(code = 400, message = "Bad input parameter") })
	public List<String> getFormScripts(@ApiParam(value = "Id of the process", required = true) @RequestParam String processId,
								   @ApiParam(value = "Id of the activity", required = true) @RequestParam String activityId,
								   @ApiParam(value = "Type of scripts (case sensitive)", required = true, allowableValues = "DESKTOP,DESKTOP_FORM,DESKTOP_HISTORY,MOBILE,MOBILE_FORM,MOBILE_HISTORY") @RequestParam ScriptType type) {
		// The scripts are looked up under the real file system path of the scripts folder,
		// together with the process, activity and script type.
		return scriptHelper.getScripts(processId, activityId, ctx.getRealPath(SCRIPTS_ROOT), type);
	}
}
