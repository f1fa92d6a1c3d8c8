/*
 * Loads a process variable's data-chooser declaration from its XPDL package definition and holds
 * results in an in-memory cache of at most 100 entries. Entries are keyed by package id, package
 * version, process definition id and variable id. On a miss, the load function reads the
 * variable's DATA_CHOOSER_DEFINITION extended attribute with the current reader and falls back to
 * the legacy JSON-plus-properties format. Whenever no usable declaration exists, it returns a
 * placeholder with id EMPTY instead of null.
 */
package com.valdador.pwfl.workflow.form.datachooser.automapping;

import com.google.gson.Gson;
import com.talrarex.util.SharkFunctions;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserDeclaration;
import com.valdador.pwfl.workflow.form.datachooser.declaration.DataChooserReader;
import com.valdador.pwfl.workflow.form.datachooser.declaration.MappingDeclaration;

import java.util.Arrays;

import javax.annotation.PostConstruct;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttribute;
import org.enhydra.shark.xpdl.elements.Package;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataChooserDeclarationCache {

    private static final String EMPTY_DECLARATION_ID = "EMPTY";
    private static Gson gson = new Gson();

    @Autowired
    private DataChooserReader dataChooserReader;

    @Autowired
    private CacheFactory cacheFactory;

    private PlusWorkflowCache<DataChooserDefinitionKey, DataChooserDeclaration> dataChooserDeclarationsCache;

    /**
     * The cache is built after injection because its load function uses this bean's
     * dataChooserReader, so get must not run before init.
     */
    @PostConstruct
    private void init() {
        InMemoryCacheConfig<DataChooserDefinitionKey, DataChooserDeclaration> cacheConfig =
                InMemoryCacheConfig.<DataChooserDefinitionKey, DataChooserDeclaration>builder()
                        .maximumSize(100L)
                        .loadFunction(this::getDataChooserDeclaration)
                        .build();
        dataChooserDeclarationsCache = cacheFactory.createInMemoryCache(SystemCacheId.DATA_CHOOSER_DECLARATION_CACHE, cacheConfig);
    }

    private DataChooserDeclaration getDataChooserDeclaration(DataChooserDefinitionKey autoMappingKey) {
        DataField variable = SharkFunctions
                .getWorkflowProcessByDefId(autoMappingKey.getProcessDefId(), autoMappingKey.getPackageId(), autoMappingKey.getPackageVersion())
                .getDataField(autoMappingKey.getVariableId());
        if(variable == null) {
            return emptyDataChooserDeclaration();
        }
        ExtendedAttribute definitionAttr = variable.getExtendedAttributes()
                .getFirstExtendedAttributeForName("DATA_CHOOSER_DEFINITION");

        if (definitionAttr == null) {
            return emptyDataChooserDeclaration();
        }

        DataChooserDeclaration dataChooserDeclaration = dataChooserReader.readDataChooser(definitionAttr.getVValue());
        // A null from the reader means it could not read the definition, so the same attribute is
        // then parsed in the legacy format.
        if (dataChooserDeclaration == null) {
            dataChooserDeclaration = oldDataChooserDeclaration(variable, definitionAttr);
        }
        return dataChooserDeclaration != null ? dataChooserDeclaration : emptyDataChooserDeclaration();
    }

    private DataChooserDeclaration emptyDataChooserDeclaration() {
        return new DataChooserDeclaration(EMPTY_DECLARATION_ID);
    }

    // Legacy format: "key=value" lines in the DATA_CHOOSER attribute
    private DataChooserDeclaration oldDataChooserDeclaration(DataField variable, ExtendedAttribute definitionAttr) {
        // JSON from DATA_CHOOSER_DEFINITION seeds the object, and the DATA_CHOOSER attribute then
        // fills in the rest. That attribute must exist, since its value is read without a null
        // check.
        OldDataChooserDeclaration oldDataChooserDeclaration = gson.fromJson(definitionAttr.getVValue(), OldDataChooserDeclaration.class);
        ExtendedAttribute dcAttr = variable.getExtendedAttributes()
                .getFirstExtendedAttributeForName("DATA_CHOOSER");
        String[] lines = dcAttr.getVValue().split("\n");
        for (String line : lines) {
            // Splitting on every '=' gives an empty value to a line with no '=' or with more than
            // one, so 'a=b=c' yields key a with value ''.
            String[] prop = line.split("=");
            String key = prop[0];
            String value = prop.length == 2 ? prop[1] : "";
            if (key.equals("class")) {
                oldDataChooserDeclaration.setClassName(value);
            } else if (key.equals("formCriteria")) {
                oldDataChooserDeclaration.setCriteria(Arrays.asList(value.split(";")));
            } else if (key.startsWith("mapping")) {
                // Values are split on ';' into at most four parts, of which three are used. For
                // 'x;y;z;rest' the MappingDeclaration gets x, z, y and two false flags. Fewer than
                // three parts throws ArrayIndexOutOfBoundsException.
                String[] mappingDef = value.split(";", 4);
                MappingDeclaration mapping = new MappingDeclaration(mappingDef[0], mappingDef[2], mappingDef[1], false, false);
                oldDataChooserDeclaration.addMapping(mapping);
            } else {
                oldDataChooserDeclaration.addCustomKey(key, value);
            }
        }
        return oldDataChooserDeclaration;
    }

    /**
     * Static access to the Spring bean for callers that are not injected.
     */
    public static DataChooserDeclarationCache get() {
        return SpringContext.getBean(DataChooserDeclarationCache.class);
    }

    /**
     * The package's internal version is part of the key, so each package version loads and caches
     * its own declaration.
     */
    public DataChooserDeclaration get(Package pack, String processDefId, String dataChooserId) {
        DataChooserDefinitionKey key = new DataChooserDefinitionKey(pack.getId(), pack.getInternalVersion(), processDefId, dataChooserId);
        return dataChooserDeclarationsCache.getUnchecked(key);
    }

    @Data
    @AllArgsConstructor
    private class DataChooserDefinitionKey {
        private String packageId;
        private String packageVersion;
        private String processDefId;
        private String variableId;
    }
}
