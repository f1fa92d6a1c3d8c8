/*
 * Builds the Form model for one workflow activity from its XPDL definition, accepting either
 * instance ids or definition ids for the process and the activity. getForm resolves both to
 * definition ids, loads the WorkflowProcess and Activity, and then makes three independent passes
 * over the activity's extended attributes: one collects fields and grids, one collects accept
 * buttons, and one collects auto-update rules. Attribute values are newline-separated "key=value"
 * lines, parsed here by prefix matching. Labels are looked up through I18Nxpdl keys built from
 * package, process, activity and variable ids. Helpers read the current shark transaction from
 * sharkTransactionManager, so they rely on running inside the @SharkTransactional getForm.
 */
package com.valdador.pwfl.workflow.form.internal;

import com.google.common.collect.Maps;
import com.talrarex.i18n.I18Nxpdl;
import com.talrarex.parser.wrapper.XpdlKey;
import com.talrarex.util.SharkFunctions;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.plugin.framework.service.Provides;
import com.valdador.pwfl.component.exception.ComponentNotRegisteredException;
import com.valdador.pwfl.i18n.MessageHelper;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDefinition;
import com.valdador.pwfl.workflow.activity.ActivityService;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.form.AcceptButton;
import com.valdador.pwfl.workflow.form.AutoUpdate;
import com.valdador.pwfl.workflow.form.Form;
import com.valdador.pwfl.workflow.form.FormElement;
import com.valdador.pwfl.workflow.form.FormField;
import com.valdador.pwfl.workflow.form.FormGrid;
import com.valdador.pwfl.workflow.form.FormService;
import com.valdador.pwfl.workflow.form.TableEvent;
import com.valdador.pwfl.workflow.form.datachooser.DataChooser;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.form.field.CheckBox;
import com.valdador.pwfl.workflow.form.field.DateField;
import com.valdador.pwfl.workflow.form.field.DateTimeField;
import com.valdador.pwfl.workflow.form.field.DecimalField;
import com.valdador.pwfl.workflow.form.field.IntegerField;
import com.valdador.pwfl.workflow.form.field.ListBox;
import com.valdador.pwfl.workflow.form.field.Logical;
import com.valdador.pwfl.workflow.form.field.RadioButton;
import com.valdador.pwfl.workflow.form.field.RoleUsers;
import com.valdador.pwfl.workflow.form.field.TextArea;
import com.valdador.pwfl.workflow.form.field.TextField;
import com.valdador.pwfl.workflow.form.field.UserList;
import com.valdador.pwfl.workflow.process.ProcessDefinition;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.xpdl.elements.Activity;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.enhydra.shark.xpdl.elements.WorkflowProcess;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

/**
 * Spring bean named formService, exposed as FormService; besides the two string constants it holds
 * only injected collaborators, so calls share no mutable state.
 */
@Service("formService")
@Provides(FormService.class)
public class FormServiceImpl implements FormService {
	
	private static final Logger log = LoggerFactory.getLogger(FormServiceImpl.class);
	
	/**
	 * Grid event lines look like DT_EVENT_STORE_SELECT=...; readEventSource and readEventName both
	 * cut the line by this prefix's length, so changing the prefix changes both parsers.
	 */
	private final String EVENT_PREFIX = "DT_EVENT_";
	/**
	 * Only the first separator after the prefix ends the source, so a source cannot contain an
	 * underscore, while the event name after it can.
	 */
	private final String EVENT_SEP = "_";
	
	/**
	 * Used only to load the ProcessDefinition that getForm asserts is present.
	 */
	@Autowired
	private ProcessService ps;
	
	/**
	 * Passed into UserList and RoleUsers fields created by createFieldByType.
	 */
	@Autowired
	private ActivityService activityService;
	
	/**
	 * Consulted only to check that a declared data chooser id is registered before a field is
	 * built for it.
	 */
	@Autowired
	private WorkflowComponentRegistry componentRegistry;
	
	@Autowired
	private DataChooserReader dataChooserReader;

	/**
	 * Supplies the current shark transaction for id resolution and for package lookup by instance.
	 */
	@Autowired
	private SharkTransactionManager sharkTransactionManager;
	
	@SneakyThrows
	private WorkflowProcess getWp(String processId, String processDefId) {
		try {
			org.enhydra.shark.xpdl.elements.Package p = processId == null ? XpdlPackageManager.getInstance().getPackageByProcessDefinitionId(processDefId) : XpdlPackageManager.getInstance().getPackageByProcessId(sharkTransactionManager.getSharkTransaction(), processId);
			return p.getWorkflowProcess(processDefId);
		} catch (Throwable e) {
			throw e;
		}
	}
	
	@Override
	@SharkTransactional
	public Form getForm(String processId, String activityId) {
		// Every label in the form is translated for the locale bound to the current request
		// thread.
		I18Nxpdl xpdl = new I18Nxpdl(LocaleContextHolder.getLocale());
		// If SharkFunctions finds no definition for the key, the key itself is treated as the
		// definition id.
		String processDefId = resolveProcessDefId(processId);
		String activityDefId = resolveActivityDefId(processId, activityId);
		
		// in case that given value is not an process instance but process definition. The same with activity
		processId = StringUtils.equals(processId, processDefId) ? null : processId;
		// From here on, a null id means "no instance". For example, getForm("P1", "A1") with
		// definition ids gives null for both, which makes getWp look up the package by definition.
		activityId = StringUtils.equals(activityId, activityDefId) ? null : activityId;
		
		log.info("activityDefId: {} processDefId: {}", activityDefId, processDefId);
		ProcessDefinition pd = ps.getProcessDefinition(processDefId);
		// Assert.notNull throws IllegalArgumentException with this message when the definition is
		// unknown.
		Assert.notNull(pd, "Process with id '" + processDefId + "' does not exists.");

		WorkflowProcess wp = getWp(processId, processDefId);
		Activity act = wp.getActivity(activityDefId);
		// An activity id missing from this process fails here, before any attribute is parsed.
		Assert.notNull(act, "Activity with id '" + activityDefId + "' does not exists in process '"+processDefId+"'.");

		// The three collectors below each rescan the same extended attributes independently, so
		// their order does not affect the result.
		ActivityDefinition ad = getActivityDefinition(act, pd, activityDefId, xpdl);
		List<FormElement> elements = getFormElements(act, wp, pd, xpdl, processId, activityId, activityDefId);
		List<AcceptButton> buttons = getAcceptButtons(act, pd, activityDefId, xpdl);
		List<AutoUpdate> autoUpdates = getAutoUpdates(act);
		Form form = new Form();
		form.setActivityDefinition(ad);
		form.setProcessDefinition(pd);
		form.setElements(elements);
		form.setButtons(buttons);
		form.setAutoUpdates(autoUpdates);
		return form;
	}
	
	/**
	 * Returns the definition id for a process instance key, or the key unchanged when the lookup
	 * returns null.
	 */
	private String resolveProcessDefId(String processKey) {
		String processDefId = SharkFunctions.getProcessDefId(sharkTransactionManager.getSharkTransaction(), processKey);
		if (processDefId == null) {
			return processKey;
		} else {
			return processDefId;
		}		
	}
	
	/**
	 * Same fallback as resolveProcessDefId: a null lookup result means the key is already taken as
	 * the activity definition id.
	 */
	private String resolveActivityDefId(String processKey, String activityKey) {
		String activityDefId = SharkFunctions.getActivityDefId(sharkTransactionManager.getSharkTransaction(), processKey, activityKey);
		if (activityDefId == null) {
			return activityKey;
		} else {
			return activityDefId;
		}
	}

	/**
	 * Produces one AutoUpdate per AUTO_UPDATE attribute, in declaration order, and an empty list
	 * when there are none.
	 */
	private List<AutoUpdate> getAutoUpdates(Activity act) {
		ExtendedAttributes eas = act.getExtendedAttributes();
		List<AutoUpdate> autoUpdates = new ArrayList<AutoUpdate>();
		for (int i=0; i < eas.size(); i++) {
			ExtendedAttribute attr = (ExtendedAttribute) eas.get(i);
			if (isAutoUpdate(attr)) {
				autoUpdates.add(readAutUpdate(attr));
			}
		}
		return autoUpdates;
	}
	
	/**
	 * Each line is matched by its key prefix, and only the text between the first and second '='
	 * is kept. For example, "datasource=a,b" gives the list [a, b]. A repeated key overwrites the
	 * earlier value. Only destination tolerates a line with nothing after '='; for the other keys
	 * such a line throws ArrayIndexOutOfBoundsException.
	 */
	private AutoUpdate readAutUpdate(ExtendedAttribute attr) {
		String sAutUpdate = attr.getVValue();
		String[] autoUpdateDef = sAutUpdate.split("\n");
		AutoUpdate au = new AutoUpdate();
		
		for (String line : autoUpdateDef) {
			if (line.startsWith("actionsource")) {
				String actionSource = line.split("=")[1];
				au.setActionSource(actionSource);
			} else if (line.startsWith("datasource")) {
				String dataSource = line.split("=")[1];
				au.setDataSource(Arrays.asList(dataSource.split(",")));
			} else if (line.startsWith("destination")) {
				String[] values = line.split("=");
				if (values.length >= 2) {
					String destination = values[1];
					au.setDestination(Arrays.asList(destination.split(",")));
				}
			} else if (line.startsWith("taskName")) {
				String taskName = line.split("=")[1];
				au.setTaskName(taskName);
			} else if (line.startsWith("eventType")) {
				String eventType = line.split("=")[1];
				au.setEventType(eventType);
			}
		}
		return au;
	}
	
	/**
	 * Checks if extended attribute's name equals AUTO_UPDATE
	 * @param attr
	 * @return
	 */
	private boolean isAutoUpdate(ExtendedAttribute attr) {
		// Exact and case-sensitive match, unlike the grid read-only check.
		if (attr.getName().equals("AUTO_UPDATE")) {
			return true;
		}
		return false;
	}

	/**
	 * Buttons keep the order of their attributes. When no ACTION_ACCEPT_BUTTON attribute exists,
	 * one default button is added, so the list is never empty.
	 */
	private List<AcceptButton> getAcceptButtons(Activity act,
			ProcessDefinition pd, String activityDefId, I18Nxpdl xpdl) {
		List<AcceptButton> buttons = new ArrayList<AcceptButton>();
		
		ExtendedAttributes eas = act.getExtendedAttributes();
		for (int i=0; i < eas.size(); i++) {
			ExtendedAttribute attr = (ExtendedAttribute) eas.get(i);
			log.info(attr.getName());
			if (isButton(attr)) {
				AcceptButton ab = readButton(attr, pd, activityDefId, xpdl);
				buttons.add(ab);
			}
		}
		
		// Jesli nie ma zdefioniwanych przyciskow akceptacji zakladam ze ma byc przycisk "Zatwierdz"
		// Przycisk "Zatwierdz" oznacza ze na stronie bedzie widoczny przycisk akceptacji bez posrednictwa Plugina
		if (buttons.isEmpty()) {
			// The default button gets an empty actionName, not null, and its label comes from the
			// message bundle, not from the XPDL translations.
			AcceptButton ab = new AcceptButton();
			ab.setButtonName(MessageHelper.getMessage("Zatwierdz"));
			ab.setActionName("");			
			buttons.add(ab);
		}
		return buttons;
	}
	
	/**
	 * Reads information about one button
	 * @param attr
	 * @param pd
	 * @param activityDefId
	 * @param xpdl
	 * @return model of button
	 */
	private AcceptButton readButton(ExtendedAttribute attr, ProcessDefinition pd,
			String activityDefId, I18Nxpdl xpdl) {
		// The label is looked up by package, process, activity and action name, so a definition
		// without an actionName line leaves buttonName unset. checkForm uses Boolean.valueOf, so
		// any value other than a case-insensitive "true" gives false.
		String sButtonDef = attr.getVValue();
		String[] buttonDef = sButtonDef.split("\n");
		AcceptButton ab = new AcceptButton();
		
		for (String line : buttonDef) {
			if (line.startsWith("actionName")) {
				String actionName = line.split("=")[1];
				ab.setActionName(actionName);
				ab.setButtonName(
						xpdl.getString(
								XpdlKey.forPackage(pd.getPackageId())
									   .forProcess(pd.getProcessDefinitionId())
									   .forActivity(activityDefId)
									   .forActionButton(actionName)
									   .getKey()));
			} else if (line.startsWith("jsAction")) {
				String actionName = line.split("=")[1];
				ab.setJsAction(removeBrackets(actionName));
			} else if (line.startsWith("checkForm")) {
				String checkForm = line.split("=")[1];
				ab.setCheckForm(Boolean.valueOf(checkForm));
			}
		}
		return ab;
	}
	
	/**
	 * Removes every literal "()" pair. For example, "save()" becomes "save", while "f(x)" is left
	 * unchanged.
	 */
	String removeBrackets(String actionName) {
		return actionName.replaceAll("\\(\\)", "");		
	}
	
	/**
	 * Checks if extended attribute is button attribute
	 * @param attr
	 * @return true if attribute is button attribute.
	 */
	private boolean isButton(ExtendedAttribute attr) {
		// Prefix match, so several attributes such as ACTION_ACCEPT_BUTTON1 and
		// ACTION_ACCEPT_BUTTON2 each yield a button.
		if (attr.getName().startsWith("ACTION_ACCEPT_BUTTON")) {
			return true;
		}
		return false;
	}

	/**
	 * pos counts fields and grids together and gives the display order, while gridNumber counts
	 * grids only and feeds the fallback title key. For example, the sequence field, grid, field,
	 * grid gets positions 0–3 and grid numbers 0 and 1. Attributes matching neither kind do not
	 * advance either counter.
	 */
	private List<FormElement> getFormElements(Activity act,
			WorkflowProcess wp, ProcessDefinition pd, I18Nxpdl xpdl, 
			String processId, String activityId, String activityDefId) {
		List<FormElement> elements = new ArrayList<FormElement>();
		ExtendedAttributes eas = act.getExtendedAttributes();
		int pos=0;
		int gridNumber = 0;
		for (int i=0; i < eas.size(); i++) {
			ExtendedAttribute attr = (ExtendedAttribute) eas.get(i);
			log.info(attr.getName());
			if (isFormField(attr)) {
				FormField ff = readFormField(wp, attr, pd, xpdl, processId, activityId);
				elements.add(new FormElement(ff, pos));
				pos++;
			} else if (isFormGrid(attr)) {
				FormGrid fg = readFormGrid(wp, attr, pd, xpdl, processId, activityId, activityDefId, gridNumber);
				elements.add(new FormElement(fg, pos));
				pos++;
				gridNumber++;
			}
		}
		return elements;
	}

	/**
	 * The same definition text is split repeatedly: once for variable lines, once for DT_CONF
	 * overrides, and once each for id, title and DT_EVENT lines. Each variable line becomes a
	 * field.
	 */
	private FormGrid readFormGrid(WorkflowProcess wp, ExtendedAttribute attr,
			ProcessDefinition pd, I18Nxpdl xpdl, String processId, String activityId, String activityDefId, int gridNumber) {
		FormGrid fg = new FormGrid();
		
		String sGridDef = attr.getVValue();
		List<String> gridVariables = readGridVariables(sGridDef);
		Map<String, Map<String, Boolean>> dtConf = readTableConfiguration(sGridDef);
		
		String gridId = readGridId(sGridDef);
		fg.setTableId(gridId);
		
		String defaultTitle = readGridTitle(sGridDef);
		fg.setTitle(buildGridTitle(pd, xpdl, activityDefId, gridId, gridNumber, defaultTitle));

		for (String varId : gridVariables) {
			// dtConf.get returns null for a variable without DT_CONF lines; isReadOnlyVar and
			// isGridVarHidden accept null.
			FormField ff = readFormField(wp, pd, xpdl, varId, processId, activityId, dtConf.get(varId));
			fg.addField(ff);
		}
		
		// The read-only state of the whole grid comes from the attribute name, not from the
		// definition lines.
		fg.setReadOnly(isFormGridReadOnly(attr));
		
		readGridEvents(fg, sGridDef);
		
		return fg;
	}

	/**
	 * Passes a key ending in the grid id, a key ending in the grid's index among the activity's
	 * grids, and the DT_TABLE_NAME text to getStringWithDefault. A grid without DT_TABLE_ID
	 * therefore still has an index-based key.
	 */
	private String buildGridTitle(ProcessDefinition pd, I18Nxpdl xpdl,
			String activityDefId, String gridId, int gridNumber, String defaultTitle) {
		String keyWithId = XpdlKey.forPackage(pd.getPackageId())
				   .forProcess(pd.getProcessDefinitionId())
				   .forActivity(activityDefId)
				   .forVariableSet(gridId)
				   .getKey();
		String keyWithNo = XpdlKey.forPackage(pd.getPackageId())
				   .forProcess(pd.getProcessDefinitionId())
				   .forActivity(activityDefId)
				   .forVariableSet(gridNumber)
				   .getKey();
		return xpdl.getStringWithDefault(keyWithId, keyWithNo, defaultTitle);
	}

	/**
	 * Routes each DT_EVENT_ line by its source: GRID, STORE or SM. Any other source is parsed and
	 * then dropped. For example, "DT_EVENT_STORE_SELECT=Ext.Msg.alert('selectedItem');" becomes a
	 * store event named SELECT whose function is everything after '='.
	 */
	private void readGridEvents(FormGrid fg, String sGridDef) {
		String[] lines = sGridDef.split("\n");
		for (String line : lines) {
			if (line.startsWith(EVENT_PREFIX)) {
				String source = readEventSource(line);
				String eventName = readEventName(line, source);
				String functionName = readFunctionName(line);
				TableEvent te = new TableEvent(eventName, functionName);
				if (source.equals("GRID")) {
					fg.addGridEvent(te);
				} else if (source.equals("STORE")) {
					fg.addStoreEvent(te);
				} else if (source.equals("SM")) {
					fg.addSelectionEvent(te);
				}
			}
		}
	}

	private String readFunctionName(String line) {		
		// The text is cut at a second '=', so a function body containing '=' is truncated.
		return line.split("=")[1];
	}

	/**
	 * @param line e.g. DT_EVENT_STORE_SELECT=Ext.Msg.alert('selectedItem');
	 * @return STORE
	 */
	String readEventSource(String line) {
		// If no '_' follows the prefix, indexOf returns -1 and substring throws
		// StringIndexOutOfBoundsException.
		int sidx = EVENT_PREFIX.length();
		String sub = line.substring(sidx);
		int eidx = sub.indexOf(EVENT_SEP);
		
		return sub.substring(0, eidx);
	}

	/**
	 * 
	 * @param line e.g. DT_EVENT_STORE_SELECT=Ext.Msg.alert('selectedItem');
	 * @param source
	 */
	String readEventName(String line, String source) {
		// Skips "DT_EVENT_" + source + "_" and stops at the first '='. For the line
		// "DT_EVENT_STORE_SELECT=..." this yields SELECT.
		int sidx = (EVENT_PREFIX+source + EVENT_SEP).length();
		String sub = line.substring(sidx);
		int eidx = sub.indexOf("=");
		return sub.substring(0, eidx);
	}

	/**
	 * Returns Id pf grid
	 * @param sGridDef String that defines the grid
	 * @return Id or null if the Id cannot be read
	 */
	private String readGridId(String sGridDef) {
		// The first DT_TABLE_ID line wins, and only its text up to a second '=' is kept.
		String gridId = null;
		String[] lines = sGridDef.split("\n");
		for (String line : lines) {
			if (line.startsWith("DT_TABLE_ID")) {
				gridId = line.split("=")[1];
				break;
			}
		}
		return gridId;
	}

	/**
	 * Reads grid title from grid definition.
	 * @param sGridDef
	 * @return Default grid name or null.
	 */
	private String readGridTitle(String sGridDef) {
		// Same first-match rule as readGridId, applied to DT_TABLE_NAME.
		String title = null;
		String[] lines = sGridDef.split("\n");
		for (String line : lines) {
			if (line.startsWith("DT_TABLE_NAME")) {
				title = line.split("=")[1];
				break;
			}
		}
		return title;
	}

	/**
	 * Returns variablesId list for the grid.
	 * @param sGridDef A string in a form:
	 * var1 \n
	 * var2 \n
	 * var3 \n
	 * @return list of variablesId's
	 */
	private List<String> readGridVariables(String sGridDef) {
		// Every line not starting with DT_ is taken verbatim as a variable id, so grid columns
		// follow line order and control lines never become columns.
		List<String> vars = new ArrayList<String>();
		String[] gridDef = sGridDef.split("\n");
		for (String line : gridDef) {
			if (! line.startsWith("DT_")) {
				vars.add(line);
			}
		}
		return vars;
	}

	
	/**
	 * Reads Configuration exteded atributes e.g:
	 * 	DT_CONF_variable_id_READONLY=TRUE is converted to: <variable_id,<READONLY,true>>
	 * 	DT_CONF_variable_id_DT_HIDDEN=FALSE is converted to: <variable_id,<HIDDEN,false>> 
	 * @param sGridDef
	 * @return
	 */
	private Map<String, Map<String, Boolean>> readTableConfiguration(
			String sGridDef) {
		// Builds a map from variable id to its READONLY and HIDDEN flags, one entry per variable
		// with at least one recognised DT_CONF_ line.
		Map<String, Map<String, Boolean>> conf = Maps.newHashMap();
		String[] gridDef = sGridDef.split("\n");
		for (String line : gridDef) {
			if (line.startsWith("DT_CONF_")) {
				setConfiguration(conf, line);
			}
		}
		return conf; 
	}

	private void setConfiguration(Map<String, Map<String, Boolean>> conf,
			String line) {
		// The limit of 2 keeps any further '=' in the value, but a line with no '=' makes
		// splitted[1] throw. For example, "DT_CONF_amount_READONLY=TRUE" gives variable amount,
		// type READONLY and value true. Lines with neither suffix are ignored.
		String[] splitted = line.split("=", 2);
		String variableIdWithType = splitted[0].replaceFirst("DT_CONF_", "");
		boolean value = Boolean.valueOf(splitted[1]);
		if (variableIdWithType.endsWith("_READONLY")) {
			String variableId = variableIdWithType.substring(0, variableIdWithType.length()-"_READONLY".length());
			setVariableTypeAndInitTypesIfNeeded(conf, variableId, "READONLY", value);
		} else if (variableIdWithType.endsWith("_DT_HIDDEN")) {
			String variableId = variableIdWithType.substring(0, variableIdWithType.length()-"_DT_HIDDEN".length());
			setVariableTypeAndInitTypesIfNeeded(conf, variableId, "HIDDEN", value);
		}
	}

	private void setVariableTypeAndInitTypesIfNeeded(
			Map<String, Map<String, Boolean>> conf, String variableId, String type,
			boolean value) {
		// A new entry is seeded with both flags false, so a variable with only a HIDDEN line still
		// reports READONLY as false. A later line for the same variable and type overwrites the
		// earlier one.
		Map<String, Boolean> types = conf.get(variableId);
		if (types == null) {
			types = Maps.newHashMap();
			types.put("READONLY", false);
			types.put("HIDDEN", false);
			conf.put(variableId, types);
		}
		types.put(type, value);
	}

	private boolean isFormGrid(ExtendedAttribute attr) {
		// Prefix match, so VARIABLE_SET_VIEW and any other VARIABLE_SET name are treated as grids.
		if (attr.getName().startsWith("VARIABLE_SET")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks if FormGrid have a read only attribute.<br>
	 * If attribute name equals to VARIABLE_SET_VIEW then the grid have read-only state.
	 * @param attr
	 * @return
	 */
	private boolean isFormGridReadOnly(ExtendedAttribute attr) {
		// Case-insensitive, unlike the other attribute name checks here.
		if (attr.getName().equalsIgnoreCase("VARIABLE_SET_VIEW")) {
			return true;
		}
		return false;
	}

	/**
	 * The first line of the attribute value is the variable id, and the rest is left to
	 * readSpecificAttribute. An empty override map means no grid settings apply. The field becomes
	 * read-only if either the attribute name or the variable says so, but its hidden flag is
	 * replaced outright by the attribute name check, discarding any DT_HIDDEN from the variable.
	 */
	private FormField readFormField(WorkflowProcess wp,
			ExtendedAttribute attr, ProcessDefinition pd, I18Nxpdl xpdl,
			String processId, String activityId) {
		String attrValue = attr.getVValue();
		log.info("Attribute value: {}", attrValue);
		String varId = attrValue.split("\n")[0];
		log.info("VarId: {}", varId);
		FormField ff = readFormField(wp, pd, xpdl, varId, processId, activityId, Maps.<String, Boolean>newHashMap());
		ff.setReadOnly(isReadOnly(ff, attr));
		ff.setHidden(isHidden(attr));
		ff.readSpecificAttribute(attr);
		return ff;
	}

	/**
	 * Creates the field and sets required, readOnly, hidden, id, name and description. The Java
	 * data type gives the first guess. Then DATA_CHOOSER, SUBTYPE and VALUES attributes may
	 * replace it in attribute order, so later ones win. An unrecognised VALUES keeps the previous
	 * field. When no type matches, the result falls back to TextField.
	 */
	private FormField readFormField(WorkflowProcess wp, ProcessDefinition pd, I18Nxpdl xpdl,
			String varId, String processId, String activityId, Map<String, Boolean> varibaleDtConf) {
		FormField tmp = null;
		DataField df = wp.getDataField(varId);
		// Throw exception when no such variable exists
		if (df == null) {
			throw new ServiceException("Brak zmiennej :"+varId);
		}
		String varName = xpdl.getString(
								XpdlKey.forPackage(pd.getPackageId())
									   .forProcess(pd.getProcessDefinitionId())
									   .forDataField(varId)
									   .getKey());
		String translatedVariableDescription = xpdl.getString(
                XpdlKey.forPackage(pd.getPackageId())
                       .forProcess(pd.getProcessDefinitionId())
                       .forDataField(varId)
                       .getKeyDesc());
		// For example, java.lang.Long gives IntegerField, while a type not listed in
		// createFieldByType gives null and ends as TextField below.
		String dt = df.getDataType().getJavaType();
		Object o = createFieldByType(dt);
		ExtendedAttributes eas = df.getExtendedAttributes();
		boolean required = false;
    	boolean readOnly = false;
    	boolean hidden = false;
	    // Each flag stays true once set. Grid overrides in varibaleDtConf are only checked inside
	    // this loop, so they take effect only for variables with at least one extended attribute.
	    for (int i=0; i < eas.size(); i++) {
	    	ExtendedAttribute ea = (ExtendedAttribute) eas.get(i);
	    	String eaName = ea.getName();
	    	String eaValue = ea.getVValue();
	    	if (! required) {
	    		required = isRequired(ea);
	    	}
	    	if (! readOnly) {
	    		readOnly = isReadOnlyVar(ea, varibaleDtConf);
	    	}
	    	if (! hidden) {
	    		hidden = isGridVarHidden(ea, varibaleDtConf);
	    	}
	        // When the variable also has a DATA_CHOOSER_DEFINITION that parses to a declaration,
	        // that declaration's id must be registered, and the field is built from it. The break
	        // then ends the loop, so attributes after this one are never examined for required,
	        // read-only or hidden. Otherwise the DATA_CHOOSER value itself configures the field.
	        if (isDataChoser(eaName)) {
	        	ExtendedAttribute declarationEa = eas.getFirstExtendedAttributeForName("DATA_CHOOSER_DEFINITION");
	        	if (declarationEa != null) {
	        		DataChooserDeclaration declaration = dataChooserReader.readDataChooser(declarationEa.getVValue());
	        		if (declaration != null) {
		        		DataChooser datachooser = componentRegistry.getDataChooser(declaration.getId());
		        		if (datachooser == null) {
		        			throw new ComponentNotRegisteredException("Declared datachooser["+declaration.getId()+"] is not registered.");
		        		}
		        		o = new com.valdador.pwfl.workflow.form.field.DataChooser(declaration, varId, processId, activityId, pd, xpdl);
		        		break;
		        	}
	        	}
	        	o = new com.valdador.pwfl.workflow.form.field.DataChooser(eaValue, varId, pd, xpdl);
	        } else if (eaName.equals("SUBTYPE")) {
	       		// Replaces the field unconditionally, even with null for an unknown subtype. A
	       		// null left at the end falls back to TextField.
	       		o = createFieldByType(eaValue, varId, processId, activityId, df);
	        } else if (eaName.equals("VALUES")) {
	        	tmp = createFieldByType(eaValue, varId, processId, activityId, df);
	        	o = tmp != null ? tmp : o;
	        }
	    }
	    if (o == null) {
	    	o = new TextField();
	    }
        ((FormField)o).readSpecificAttributes(eas);
	    ((FormField)o).setRequired(required);
	    ((FormField)o).setReadOnly(readOnly);
	    ((FormField)o).setHidden(hidden);
	    ((FormField)o).setVariableId(varId);
	    ((FormField)o).setVariableName(varName);
	    ((FormField)o).setVariableDescription(translatedVariableDescription);
		return (FormField) o;
	}
	
	/**
	 * Used for the Java data type only, so no variable or process context is passed.
	 */
	private FormField createFieldByType(String subtype) {
		return createFieldByType(subtype, null, null, null, null);
	}
	
	/**
	 * Matches are exact except for LISTBOX, where flags are read from the rest of the name. For
	 * example, "LISTBOX_EDIT_NO_FILTER" gives an editable, non-filterable list box. Any
	 * unrecognised subtype returns null.
	 */
	private FormField createFieldByType(String subtype, String varId, String processId, String activityId, DataField df) {
		Object o = null;
		if (subtype.equals("DATE")) {
       		o = new DateField();
       	} else if (subtype.equals("java.util.Date")) {
       		o = new DateTimeField();
       	} else if (subtype.equals("AMOUNT") || subtype.equals("java.lang.Double") || subtype.equals("FLOAT")) {
       		o = new DecimalField();
       	} else if (subtype.equals("java.lang.Long") || subtype.equals("INTEGER")) {
       		o = new IntegerField();
       	} else if (subtype.equals("RADIOBUTTON")) {
       		o = new RadioButton();
       	} else if (subtype.equals("java.lang.Boolean")) {
       		o = new Logical();
       	} else if (subtype.equals("CHECKBOX")) {
       		o = new CheckBox();
       	} else if (subtype.equals("TEXTAREA")) {
       		o = new TextArea();
       	} else if (subtype.equals("DATACHOOSER")) {
       		o = new com.valdador.pwfl.workflow.form.field.DataChooser();
       	} else if (subtype.startsWith("LISTBOX")) {
       		ListBox lb = new ListBox();
       		if (subtype.contains("EDIT")) {
       			lb.setEditable(true);
       		}
       		if (subtype.contains("NO_FILTER")) {
       			lb.setFilterable(false);
       		}
       		o = lb;
       	} else if (subtype.equals("USERLIST")) {
       		// User-based fields receive the variable, process and activity context, which the
       		// other field types do not get here.
       		UserList userList = new UserList(activityService, true);
       		userList.setDefinition(varId, processId, activityId, df, subtype);
       		o = userList;
       	} else if (subtype.equals("ROLEUSERS")) {
       		RoleUsers roleUsers = new RoleUsers(activityService);
       		roleUsers.setDefinition(varId, processId, activityId, df, subtype);
       		o = roleUsers;
       	}
		return (FormField)o;
	}

	/**
	 * Checks if exteded attribute's name equals DATA_CHOOSER
	 * @param eaName
	 * @return
	 */
	private boolean isDataChoser(String eaName) {
		if (eaName.equals("DATA_CHOOSER")) {
			return true;
		}
		return false;
	}

	/**
	 * Both name and value are compared case-insensitively, and only "YES" marks the variable as
	 * required.
	 */
	private boolean isRequired(ExtendedAttribute ea) {
		if (	ea.getName().equalsIgnoreCase("REQUIREMENT") 
				&& ea.getVValue().equalsIgnoreCase("YES")) {
			return true;
		}
		return false;
	}
	
	/**
	 * A grid HIDDEN override set to true wins regardless of which attribute is being examined.
	 * Otherwise only DT_HIDDEN=TRUE, case-insensitive, hides the variable.
	 */
	private boolean isGridVarHidden(ExtendedAttribute ea, Map<String, Boolean> varibaleDtConf) {
		if (varibaleDtConf != null && Boolean.TRUE.equals(varibaleDtConf.get("HIDDEN"))) {
			return true;
		}
		if (	ea.getName().equalsIgnoreCase("DT_HIDDEN") 
				&& ea.getVValue().equalsIgnoreCase("TRUE")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Same precedence as isGridVarHidden: the grid READONLY override first, then a READONLY=TRUE
	 * attribute.
	 */
	private boolean isReadOnlyVar(ExtendedAttribute ea, Map<String, Boolean> varibaleDtConf) {
		if (varibaleDtConf != null && Boolean.TRUE.equals(varibaleDtConf.get("READONLY"))) {
			return true;
		}
		if (	ea.getName().equalsIgnoreCase("READONLY") 
				&& ea.getVValue().equalsIgnoreCase("TRUE")) {
			return true;
		}
		return false;
	}
	
	private boolean isReadOnly(ExtendedAttribute attr) {
		// Exact match on the attribute name.
		if (attr.getName().equals("VariableToProcess_VIEW")) {
			return true;
		}
		return false;
	}
	
	/**
	 * True when either the attribute name or the variable's own settings make the field read-only.
	 */
	private boolean isReadOnly(FormField ff, ExtendedAttribute attr) {
		if (isReadOnly(attr)) {
			return true;
		}
		if (ff.isReadOnly()) {
			return true;
		}
		return false;
	}

	private boolean isHidden(ExtendedAttribute attr) {
		// Exact match; any other attribute name clears the hidden flag.
		if (attr.getName().equals("VariableToProcess_HIDDEN")) {
			return true;
		}
		return false;
	}
	
	private boolean isFormField(ExtendedAttribute attr) {
		// Prefix match, so VariableToProcess_VIEW and VariableToProcess_HIDDEN are both fields.
		if (attr.getName().startsWith("VariableToProcess")) {
			return true;
		}
		return false;
	}

	/**
	 * Name and description are translated from keys built from package, process and activity ids.
	 * A null activity raises ServiceException before any lookup.
	 */
	private ActivityDefinition getActivityDefinition(Activity act,
			ProcessDefinition pd, String activityDefId, I18Nxpdl xpdl) {
		log.info("activityDefId: "+activityDefId);
		if (act == null) {
			throw new ServiceException("Nie znaleziono zadania o activityDefId: "+activityDefId);
		}
		String activityName =  xpdl.getString(
									XpdlKey.forPackage(pd.getPackageId())
										   .forProcess(pd.getProcessDefinitionId())
										   .forActivity(activityDefId)
										   .getKey());
		String activityDesc =  xpdl.getString(
				XpdlKey.forPackage(pd.getPackageId())
					   .forProcess(pd.getProcessDefinitionId())
					   .forActivity(activityDefId)
					   .getKeyDesc());
		return new ActivityDefinition(activityDefId, activityName, activityDesc);
	}

}
