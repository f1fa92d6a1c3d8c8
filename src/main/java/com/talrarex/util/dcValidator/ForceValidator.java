/*
 * Validates a data chooser value by running the data chooser's own data source. If the configured
 * servlet class declares a method named validateResults, that method decides. Otherwise every
 * record is fetched with no paging limit and passed to validateAll. Fetched records go through
 * cacheRecords, and a failed check stores the chooser's current values as invalid in
 * DataChooserCache. Before any servlet call, the query value is written into the chooser's
 * criteria map under a fixed key, so that map is changed as a side effect.
 */
package com.talrarex.util.dcValidator;

import com.google.common.collect.Maps;
import com.talrarex.util.classLoader.PlusClassLoader;
import com.talrarex.util.dcValidator.CacheValidator.DataChooserCache;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.component.ComponentQueryData;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserContext;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserEvaluator;
import com.valdador.pwfl.workflow.form.datachooser.DataChooserResult;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceValidator extends AbstractDCValidator {
	
	private static Logger log = LoggerFactory.getLogger(ForceValidator.class);
	private DataChooserEvaluator evaluator = SpringContext.getBean(DataChooserEvaluator.class);
	
	public ForceValidator(DataChooserToValidate dctv) {
		super("ForceValidator", dctv);
	}

	@Override
	protected boolean doValidate() {
		
		boolean isValid;
		if (hasCustomValidation()) { 
			isValid = validateUsingInterfaceMethod();

		} else {

			List<Map<String, String>> records = invokeDataChooser();
			isValid = validateAll(records);
		}
		
		// Only failures are recorded, and the stored row comes from the chooser's current values,
		// not from fetched records.
		if (!isValid) {
			addRecordToCacheInvalidValues();
		}
		
		return isValid;
	}

	private boolean hasCustomValidation() {
		
		try {
			
			PlusClassLoader classLoader = new PlusClassLoader();
			// Only the method name is checked, not its parameters. A servlet class that cannot be
			// loaded counts as having no custom validation and falls through to invokeDataChooser.
			Set<String> methods = classLoader.getClassMethodNames(dataChooser.getServlet(), false);
			return methods.contains("validateResults");
		
        } catch (ClassNotFoundException e) { 
        	
        	return false;
        }
	}
	
	private List<Map<String, String>> invokeDataChooser() {
		
        log.info("Waliduje: " + dataChooser.name + " przy użyciu domyślnej metody");
		DataChooserDeclaration declaration = dataChooser.getComponentDeclaration();
		
		// A component declaration takes priority; the reflective servlet branch runs only when it
		// is null.
		if (declaration != null) {
			
			// Offset 0 with Integer.MAX_VALUE as page size requests every record, sorted ascending
			// by the root mapping id.
			Pagination pagination = Pagination.create(new Sorter(dataChooser.getRootMappingId(), SortDirection.ASC), 0, Integer.MAX_VALUE);
			DataChooserResult dcResult = new DataChooserResult(pagination);
			DataChooserContext.activate(dataChooser.processId, dataChooser.activityId, new ComponentQueryData(pagination, dataChooser.value), dcResult, declaration.getMappings().values());
			
			try {
				evaluator.call(declaration, dataChooser.getActivityContextMap());
				List<Map<String, String>> records = dcResult.getData();
				
				cacheRecords(records);
				
				return records;
				
			} finally {
				// Kept in finally so the context activated above is cleared even when the
				// evaluator throws.
				DataChooserContext.deactivate();
			}
		} else {
			
			PlusClassLoader loader = new PlusClassLoader();
			dataChooser.criteria.put("GetDataChooserContentServlet_parameter_query", dataChooser.value);
			
			Object[] oMethodArgs = new Object[6];
			
			oMethodArgs[0] = 0;
			oMethodArgs[1] = Integer.MAX_VALUE;
			oMethodArgs[2] = "";
			oMethodArgs[3] = "";
			// Criteria and custom keys are handed over as new HashMap copies, so the servlet
			// receives maps separate from the chooser's own.
			oMethodArgs[4] = Maps.newHashMap(dataChooser.criteria);
			oMethodArgs[5] = Maps.newHashMap(dataChooser.customKeys);
	
			// The type array pairs with oMethodArgs position by position; the first two entries
			// are primitive int, matching the boxed integers above.
			Class<?>[] cMethodArgs = new Class[6];
			
			cMethodArgs[0] = int.class;
			cMethodArgs[1] = int.class;
			cMethodArgs[2] = String.class;
			cMethodArgs[3] = String.class;
			cMethodArgs[4] = Map.class;
			cMethodArgs[5] = Map.class;
			
			@SuppressWarnings("unchecked")
			List<Map<String, String>> records = (List<Map<String, String>>) loader.executeClassMethod(
					dataChooser.servlet, "getDataChooserResult", oMethodArgs, cMethodArgs);
			
			cacheRecords(records);
			
			return records;
		}
	}
	
	private boolean validateUsingInterfaceMethod() {
		
        log.info("Waliduje: " + dataChooser.name + " przy użyciu metody validateResults");
		
		PlusClassLoader loader = new PlusClassLoader();
		
		dataChooser.criteria.put("GetDataChooserContentServlet_parameter_query", dataChooser.value);
		
		Object[] oMethodArgs = new Object[3];
		
		// Unlike the default path, the chooser's own maps are passed here without copying.
		oMethodArgs[0] = dataChooser.criteria;
		oMethodArgs[1] = dataChooser.customKeys;
		oMethodArgs[2] = dataChooser.mappings;

		Class<?>[] cMethodArgs = new Class[3];
		
		cMethodArgs[0] = Map.class;
		cMethodArgs[1] = Map.class;
		cMethodArgs[2] = Map.class;
		
		// The reflective result is cast to Boolean and unboxed, so validateResults must return a
		// non-null Boolean.
		boolean result = (Boolean) loader.executeClassMethod(dataChooser.servlet, "validateResults", oMethodArgs, cMethodArgs);
		
        log.info("Rezultat: " + result);
		
		return result;
	}
	
	private void addRecordToCacheInvalidValues() {
		Map<String, String> rowToCompare = getRecordValues();
		DataChooserCache.get().putToInvalidValues(dataChooser.getName(), dataChooser.getActivityId(),
				dataChooser.getCriteria(), dataChooser.getCustomKeys(), rowToCompare);
	}
	
	/**
	 * Keys are the root mapping id and each mapping key. A mapping key equal to the root mapping
	 * id overwrites the root value because it is put later.
	 */
	private Map<String, String> getRecordValues() {
		Map<String, String> record = new HashMap<String, String>();
		record.put(dataChooser.getRootMapping(), dataChooser.getValue());
		dataChooser.getMappings().forEach((mappingKey, mapping) -> {
			record.put(mappingKey, mapping.getValue());
		});
		return record;
	}
}
