/*
 * Exports data source declarations as JSON and imports declarations, rewriting parameter values
 * with property mappings from every registered provider. Export maps a value equal to a mapping's
 * base value to its new value, then serializes the DTOs with Jackson into an in-memory stream.
 * Import reverses that mapping, optionally falling back to a default. It then adds or overwrites
 * each declaration whose type the workflow component registry knows. Mappings are rebuilt from the
 * registry on every call, so providers enabled or disabled between calls are taken into account.
 */
package com.valdador.pwfl.plugin.modules.dataSourceConfigurationTransfer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.transfer.DataSourceConfigurationTransferProvider;
import com.valdador.pwfl.datasource.transfer.DataSourcePropertiesMappings;
import com.valdador.pwfl.datasource.transfer.DataSourcePropertyMapping;
import com.valdador.pwfl.datasource.transfer.DataSourcePropertyMappingValue;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;
import com.valdador.pwfl.workflow.component.declaration.ParameterDeclaration;
import com.valdador.pwfl.workflow.component.declaration.ParameterValue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Slf4j
@Service
public class DataSourceConfigurationTransferService {

    private final DataSourceConfigurationTransferRegistry registry;
    private final WorkflowComponentRegistry workflowComponentRegistry;
    private final DataSourceService dataSourceService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    public InputStream exportDeclarations() throws JsonProcessingException {
        List<DataSourceDeclarationDto> declarations = dataSourceService.getDeclarations().stream()
                .map(DataSourceDeclarationDto::new)
                .toList();
        return exportDeclarations(declarations);
    }

    public InputStream exportDeclarations(List<DataSourceDeclarationDto> declarations) throws JsonProcessingException {
        // Mapping changes the ParameterValue objects reachable from the given DTOs in place,
        // before they are written out.
        mapDeclarationsDtoProperties(declarations, true);
        return exportDeclarationsToStream(declarations);
    }

    public DataSourceImportResult importDeclaration(List<DataSourceDeclaration> declarations, boolean overwrite) {
        // AtomicInteger is used because the forEach lambda cannot reassign local int counters.
        AtomicInteger numberOfImportedSources = new AtomicInteger(0);
        AtomicInteger numberOfOverwrittenSources = new AtomicInteger(0);

        // Values are mapped before the checks below, so declarations that are later skipped still
        // have their values rewritten.
        mapDeclarationsProperties(declarations, false);

        declarations.forEach(declaration -> {
            log.info("Try to import datasource [{}]", declaration.getId());
            // Declarations of an unregistered type are only logged and are counted in neither
            // total.
            if (workflowComponentRegistry.getDataSource(declaration.getType()) != null) {
                boolean dataSourceExists = dataSourceService.getDataSource(declaration.getId()) != null;
                if (!dataSourceExists) {
                    dataSourceService.addDeclaration(declaration);
                    numberOfImportedSources.incrementAndGet();
                    log.info("Datasource [{}] was imported.", declaration.getId());
                } else if (overwrite) {
                    dataSourceService.updateDeclaration(declaration);
                    numberOfOverwrittenSources.incrementAndGet();
                    log.info("Datasource [{}] was overwritten.", declaration.getId());
                } else {
                    log.info("Datasource [{}] has already been added. Skip.", declaration.getId());
                }
            } else {
                log.info("Datasource of type [{}] is not registered. Cannot  add declaration [{}].",
                        declaration.getType(), declaration.getId());
            }
        });

        log.info("{} datasources was imported.", numberOfImportedSources.get());
        log.info("{} datasources was overwritten.", numberOfOverwrittenSources.get());

        return new DataSourceImportResult(
                numberOfImportedSources.get(),
                numberOfOverwrittenSources.get());
    }

    private Map<String, List<DataSourcePropertyMapping>> getAllMappings() {
        // Keyed by data source type. Collectors.toMap throws IllegalStateException if two
        // providers declare mappings for the same type.
        return registry.getAll().stream()
                .map(DataSourceConfigurationTransferDefinition::getProvider)
                .map(DataSourceConfigurationTransferProvider::getPropertiesMappings)
                .flatMap(Collection::stream)
                .collect(Collectors.toMap(
                        DataSourcePropertiesMappings::getDataSourceType,
                        DataSourcePropertiesMappings::getMappings));
    }

    private InputStream exportDeclarationsToStream(List<DataSourceDeclarationDto> declarations) throws JsonProcessingException {
        return new ByteArrayInputStream(objectMapper.writeValueAsBytes(declarations));
    }

    private void mapDeclarationsDtoProperties(List<DataSourceDeclarationDto> declarationsDto, boolean export) {
        final Map<String, List<DataSourcePropertyMapping>> mappings = getAllMappings();
        // Declarations whose type has no mappings are left untouched.
        List<DataSourceDeclarationDto> declarationDtosWithMappings = declarationsDto.stream()
                .filter(declaration -> mappings.containsKey(declaration.getType()))
                .toList();

        for (DataSourceDeclarationDto declarationDto : declarationDtosWithMappings) {
            for (Map.Entry<String, ParameterDeclaration> parameterEntry : declarationDto.getParameters().entrySet()) {
                mapProperty(parameterEntry.getKey(), parameterEntry.getValue(), mappings.get(declarationDto.getType()), export);
            }
        }
    }

    private void mapDeclarationsProperties(List<DataSourceDeclaration> declarations, boolean export) {
        final Map<String, List<DataSourcePropertyMapping>> mappings = getAllMappings();
        List<DataSourceDeclaration> declarationsWithMappings = declarations.stream()
                .filter(declaration -> mappings.containsKey(declaration.getType()))
                .toList();

        for (DataSourceDeclaration declaration : declarationsWithMappings) {
            for (Map.Entry<String, ParameterDeclaration> parameterEntry : declaration.getParameters().entrySet()) {
                mapProperty(parameterEntry.getKey(), parameterEntry.getValue(), mappings.get(declaration.getType()), export);
            }
            declaration.setParameters(declaration.getParameters());
        }
    }

    /**
     * Finds the first mapping whose property name equals the parameter key; without one, the
     * parameter is left as is. Example with a mapping value whose base is "A" and new is "B":
     * export turns "A" into "B", and import turns "B" into "A". On import, "C" becomes the
     * mapping's default value if setDefaultValueOnImport is true, and stays "C" otherwise.
     */
    private void mapProperty(String key, ParameterDeclaration parameterDeclaration, List<DataSourcePropertyMapping> mappings, boolean export) {
        DataSourcePropertyMapping propertyMapping = mappings.stream().filter(mapping -> mapping.getPropertyName().equals(key))
                .findFirst()
                .orElse(null);

        if (propertyMapping == null) {
            return;
        }

        // Null values are skipped, so the equals call below is always made on a non-null value.
        List<ParameterValue> parameterValues = getParameterValues(parameterDeclaration).stream()
                .filter(parameterValue -> parameterValue.getValue() != null)
                .toList();

        for (ParameterValue parameterValue : parameterValues) {
            DataSourcePropertyMappingValue mappingValue = propertyMapping.getValues().stream()
                    .filter(propertyValueMapping -> parameterValue.getValue().equals(export ? propertyValueMapping.getBaseValue() : propertyValueMapping.getNewValue()))
                    .findFirst()
                    .orElse(null);

            // Export never falls back to a default. This is what guarantees mappingValue is
            // non-null in the export branch below.
            if (mappingValue == null && (export || !propertyMapping.isSetDefaultValueOnImport())) {
                continue;
            }

            // On import, mappingValue may be null here only when defaults are enabled, and then
            // the mapping's default value is used.
            Object newValue = export
                    ? mappingValue.getNewValue()
                    : Optional.ofNullable(mappingValue).map(DataSourcePropertyMappingValue::getBaseValue)
                    .orElse(propertyMapping.getDefaultValue());
            parameterValue.setValue(newValue);
        }
    }

    @SuppressWarnings("unchecked")
    private List<ParameterValue> getParameterValues(ParameterDeclaration parameterDeclaration) {
        // An array parameter holds a List of ParameterValue, and a plain one holds a single
        // ParameterValue. Both are returned as a list of the original objects, so setting values
        // on them changes the declaration. A plain parameter must hold a non-null value, since
        // List.of rejects null.
        if (parameterDeclaration.isArray()) {
            return (List<ParameterValue>) parameterDeclaration.getValue();
        }
        ParameterValue parameterValue = (ParameterValue) parameterDeclaration.getValue();
        return List.of(parameterValue);
    }
}
