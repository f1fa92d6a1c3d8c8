/*
 * Serves the /datasources REST endpoints for data source declarations. Declarations are stored
 * through DataSourceService, but most listings keep only those whose type is registered in
 * WorkflowComponentRegistry. Export takes two calls: a POST serializes the chosen declarations
 * into a shared in-memory cache keyed by a random UUID and returns that key, and a later GET to
 * the download endpoint takes the bytes out. Import parses an uploaded JSON file and adds or
 * overwrites declarations one by one. Temporary, unsaved data sources are created from a form and
 * then modified, paged through, or removed by UUID via TemporaryDataSourceExecutor.
 */
package com.valdador.pwfl.datasource.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.valdador.pwfl.component.exception.InvalidComponentException;
import com.valdador.pwfl.datasource.DataSourceCacheExpiredException;
import com.valdador.pwfl.datasource.DataSourceDeclarationDto;
import com.valdador.pwfl.datasource.DataSourceDefinitionDto;
import com.valdador.pwfl.datasource.DataSourceDto;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceOperation;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.datasource.DataSourceValidateException;
import com.valdador.pwfl.datasource.InvocableDataSource;
import com.valdador.pwfl.datasource.TemporaryDataSourceExecutor;
import com.valdador.pwfl.datasource.dao.DataSourceDeclaration;
import com.valdador.pwfl.datasource.declaration.DataSourceReader;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.search.FilterOperator;
import com.valdador.pwfl.search.LogicOperator;
import com.valdador.pwfl.search.Pagination;
import com.valdador.pwfl.search.Sorter;
import com.valdador.pwfl.search.hibernate.GroupHibernateFilter;
import com.valdador.pwfl.search.hibernate.SimpleHibernateFilter;
import com.valdador.pwfl.util.PaginatedList;
import com.valdador.pwfl.web.support.ajax.EntityRestResult;
import com.valdador.pwfl.web.support.ajax.RestResult;
import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.workflow.component.WorkflowComponentRegistry;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Every handler writes its return value as the response body. Most failures come back as a
 * RestResult with success false and a localized message rather than as an HTTP error status;
 * download is the exception.
 */
@Controller
@RequestMapping("/datasources")
public class DataSourceController {

    private static final Logger log = LoggerFactory.getLogger(DataSourceController.class);

    @Autowired
    private WorkflowComponentRegistry registry;
    @Autowired
    private DataSourceService dataSourceService;
    @Autowired
    private DataSourceReader reader;
    @Autowired
    private TemporaryDataSourceExecutor temporaryDataSourceExecutor;
    @Autowired
    private MessageHelperBean messageHelper;

    /**
     * Used both to serialize exports and to turn the import result into a string, because the
     * import endpoint produces text/html instead of letting Spring convert the response.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    // Exported files, each handed out once by download and then dropped; one never downloaded is
    // dropped an hour after its export
    private static ConcurrentMap<UUID, InputStream> oneTimeFiles = CacheBuilder.newBuilder()
            .expireAfterWrite(Duration.ofHours(1)).<UUID, InputStream>build().asMap();

    /**
     * The service is queried with start 0 and limit 0, and paging happens here with PaginatedList
     * after the in-memory filter below. This keeps the returned total equal to the number of
     * declarations that pass the registry check.
     */
    @RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public CountedResult<DataSourceDeclarationDto> getDataSources(
	        @RequestParam(value = "operations", required = false) List<String> rawOperations,
	        @RequestParam(required = false) String query,
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit,
            SortDto sort) {
        // Without a sort from the request, results are ordered by declaration name.
        Sorter sorter = sort.getSorter();
        if (sorter == null) {
            sorter = new Sorter("name");
        }

        GroupHibernateFilter filters = new GroupHibernateFilter(LogicOperator.AND);
        // Each requested operation is upper-cased and parsed with valueOf. A name that is not a
        // DataSourceOperation constant throws IllegalArgumentException and fails the whole
        // request.
        if (!CollectionUtils.isEmpty(rawOperations)) {
            final List<DataSourceOperation> operations = rawOperations.stream()
                    .map(operation -> DataSourceOperation.valueOf(operation.toUpperCase()))
                    .collect(Collectors.toList());
            // A declaration with no fixed operation still matches at database level. Whether its
            // type supports a requested operation is decided in the stream filter below.
            final GroupHibernateFilter operationsFilter = new GroupHibernateFilter(LogicOperator.OR);
            operationsFilter.addFilter(new SimpleHibernateFilter("operation", FilterOperator.ISNULL));
            operationsFilter.addFilter(new SimpleHibernateFilter("operation", operations, FilterOperator.IN));
            filters.addFilter(operationsFilter);
        }
        if (StringUtils.isNotBlank(query)) {
            final GroupHibernateFilter queryFilters = new GroupHibernateFilter(LogicOperator.OR);
            // The query is wrapped in % on both sides and matched case-insensitively as a
            // substring of the id, name or description. Any one of the three is enough.
            queryFilters.addFilter(new SimpleHibernateFilter("id", "%" + query + "%", FilterOperator.ILIKE));
            queryFilters.addFilter(new SimpleHibernateFilter("name", "%" + query + "%", FilterOperator.ILIKE));
            queryFilters.addFilter(new SimpleHibernateFilter("description", "%" + query + "%", FilterOperator.ILIKE));
            filters.addFilter(queryFilters);
        }

        final CountedResult<DataSourceDeclaration> declarations = this.dataSourceService.getDeclarations(filters,
                Pagination.create(sorter, 0, 0));

        List<DataSourceDeclarationDto> dtos = declarations.getData().stream()
                .filter((declaration) -> {
                    // A declaration is dropped when its type is not registered. One with a fixed
                    // operation has already passed the database filter, so it is kept. One with no
                    // fixed operation is kept when its type lists no operations, when no
                    // operations were requested, or when any requested operation is among its
                    // type's operations. For example, a request for operations A and B and a type
                    // supporting only B keeps it.
                    final InvocableDataSource dataSource = this.registry.getDataSource(declaration.getType());
                    if (dataSource == null) {
                        return false;
                    }
                    if (declaration.getOperation() != null) {
                        return true;
                    } else {
                        if (CollectionUtils.isEmpty(dataSource.getOperations())
                                || CollectionUtils.isEmpty(rawOperations)) {
                            return true;
                        } else {
                            for (String operation : rawOperations) {
                                if (dataSource.getOperations().contains(DataSourceOperation.valueOf(operation.toUpperCase()))) {
                                    return true;
                                }
                            }
                        }
                    }
                    return false;
                }).map(DataSourceDeclarationDto::new)
                .collect(Collectors.toList());

        // The total is the size of the whole filtered list, and the data is the slice that
        // PaginatedList gives for start and limit.
        return new CountedResult<>(dtos.size(), new PaginatedList<>(dtos, limit).getRange(start));
	}

    /**
     * Combines the stored declaration with the input and output parameters of the instance built
     * for the same id, all within one transaction.
     */
    @RequestMapping(value = "{id}", method = RequestMethod.GET)
    @Transactional
    @ResponseBody
    public DataSourceDto getDataSource(@PathVariable String id) {
        final DataSourceDeclaration declaration = this.dataSourceService.getDeclaration(id);

        final DataSourceInstance instance = this.dataSourceService.getDataSource(id);

        return new DataSourceDto(
                new DataSourceDeclarationDto(declaration),
                instance.getInputParameters(),
                instance.getOutputParameters()
            );
    }

	/**
	 * Returns every declaration whose type id equals the id of some registered component, grouped
	 * by DataSourceTree together with the registry. The check scans the component list once per
	 * declaration.
	 */
	@RequestMapping(value = "tree", method = RequestMethod.GET)
	@ResponseBody
	public DataSourceTree getDataSources() {
		List<InvocableDataSource> components = this.registry.getDataSources();
		List<DataSourceDeclaration> declarations = this.dataSourceService.getDeclarations();

        final List<DataSourceDeclarationDto> dtos = declarations.stream()
                .filter((declaration) -> components.stream()
                        .filter(component -> component.getId().equals(declaration.getType()))
                        .findFirst().isPresent())
                .map(DataSourceDeclarationDto::new)
                .collect(Collectors.toList());
		return new DataSourceTree(dtos, registry);
	}

	@RequestMapping(value = "declaration/{id}", method = RequestMethod.GET)
	@ResponseBody
	public DataSourceDeclarationDto read(@PathVariable String id) {
		return new DataSourceDeclarationDto(dataSourceService.getDeclaration(id));
	}

    /**
     * The form is parsed by the reader first. Checks run in order: the type must be registered,
     * then the id must be unused, and only then is the declaration added. Each failed check
     * returns success false with a localized message. A DataSourceValidateException from the
     * service is reported with its own message.
     */
    @RequestMapping(value = "declaration/create", method = RequestMethod.POST)
    @ResponseBody
    public RestResult create(String form) {
        DataSourceDeclaration dataSourcedeclaration = reader.readDataSource(form);
        String id = dataSourcedeclaration.getId();
        if (registry.getDataSource(dataSourcedeclaration.getType()) == null) {
            return new RestResult(false,
                messageHelper.getMessage("datasources-type-notexists", new Object[] {dataSourcedeclaration.getType() }));
        }
        if (dataSourceExists(id)) {
            return new RestResult(false, messageHelper.getMessage("Zrodlo_danych_istnieje", new Object[] { id }));
        }
        try {
            dataSourceService.addDeclaration(dataSourcedeclaration);  
        } catch (DataSourceValidateException e) {
            return new RestResult(false, e.getMessage());
        }
        return new RestResult(true, messageHelper.getMessage("Pomyslnie_utworzono_zrodlo_danych"));
    }

	/**
	 * An id counts as taken when the service returns a non-null declaration for it.
	 */
	private boolean dataSourceExists(String id) {
		return dataSourceService.getDeclaration(id) != null;
	}

    /**
     * Unlike create, this makes no registry or existence check here and leaves any validation to
     * updateDeclaration. A DataSourceValidateException from it becomes a failed RestResult.
     */
    @RequestMapping(value = "declaration/update", method = RequestMethod.POST)
    @ResponseBody
    public RestResult save(String form) {
        DataSourceDeclaration declarationToSave = reader.readDataSource(form);
        try {
            dataSourceService.updateDeclaration(declarationToSave);
        } catch (DataSourceValidateException e) {
            return new RestResult(false, e.getMessage());
        }
        return new RestResult(true, messageHelper.getMessage("Pomyslnie_zapisano_zrodlo_danych"));
    }

    @RequestMapping(value = "declaration/{id}", method = RequestMethod.DELETE)
    @ResponseBody
    public void delete(@PathVariable String id) {
        // The declaration is looked up by id and the result is passed straight to
        // removeDeclaration; the response has no body.
        this.dataSourceService.removeDeclaration(this.dataSourceService.getDeclaration(id));
    }

	/**
	 * Lists registered types that are not deprecated and match the query, sorted by name ignoring
	 * case. The page is cut in memory, and only that page is returned, with no total.
	 */
	@RequestMapping(value = "definitions", method = RequestMethod.GET)
	@ResponseBody
	public List<DataSourceTypeDto> getTypes(
	        @RequestParam(required = false) String query,
			@RequestParam(required = false) Integer start,
			@RequestParam(required = false) Integer limit) {

		List<InvocableDataSource> components = this.registry.getDataSources().stream()
		        .filter(component -> !component.isDeprecated() && isDataSourceMatchesQuery(component, query))
				.sorted((c1, c2) -> c1.getName().compareToIgnoreCase(c2.getName()))
				.collect(Collectors.toList());
		return new PaginatedList<>(components.stream().map(
                (dataSource) -> new DataSourceTypeDto(dataSource.getId(), dataSource.getName(), dataSource.getDescription()))
                .collect(Collectors.toList()), limit).getRange(start);
	}

    /**
     * A blank or null query matches every type. Otherwise the query must be a case-insensitive
     * substring of the id, name or description; for example, "csv" matches a type named "CSV
     * Reader".
     */
    private boolean isDataSourceMatchesQuery(InvocableDataSource dataSource, String query) {
        if (StringUtils.isBlank(query)) {
            return true;
        }
        if (dataSource.getId().toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        if (dataSource.getName().toLowerCase().contains(query.toLowerCase())) {
            return true;
        }
        if (dataSource.getDescription().toLowerCase().contains(query.toLowerCase())) {
            return true;
        }

        return false;
    }

	@RequestMapping(value = "definition/{id}", method = RequestMethod.GET)
	@ResponseBody
	public DataSourceDefinitionDto getType(@PathVariable String id) {
		InvocableDataSource component = registry.getDataSource(id);

		if (component == null) {
			// An unknown type id yields a null body rather than an error status.
			return null;
		}

        return new DataSourceDefinitionDto(component);
	}

    @RequestMapping(value = "declarations/export/all", method = RequestMethod.POST)
    @Transactional
    @ResponseBody
    public String exportDeclarations() throws IOException {
        // Exports every stored declaration, whether or not its type is registered.
        Set<DataSourceDeclarationDto> declarationsDto = Sets.newHashSet();
        dataSourceService.getDeclarations().forEach(declaration -> declarationsDto.add(new DataSourceDeclarationDto(declaration)));
        return exportDeclarationsToStream(declarationsDto);
    }

    @RequestMapping(value = "declarations/export", method = RequestMethod.POST)
    @Transactional
    @ResponseBody
    public String exportDeclarations(@RequestBody List<DataSourceExportDto> exportResources) throws IOException {
        Set<DataSourceDeclarationDto> declarationsDto = Sets.newHashSet();
        // An entry flagged as a definition exports every declaration of that type id. Any other
        // entry is a single declaration id, and an id with no declaration is skipped silently.
        exportResources.forEach(resource -> {
            if (resource.isDefinition()) {
                dataSourceService.getDeclarations(resource.getId())
                        .forEach(declaration -> declarationsDto.add(new DataSourceDeclarationDto(declaration)));
            } else {
                DataSourceDeclaration declaration = dataSourceService.getDeclaration(resource.getId());
                if (declaration != null) {
                    declarationsDto.add(new DataSourceDeclarationDto(declaration));
                }
            }
        });

        return exportDeclarationsToStream(declarationsDto);
    }

    /**
     * The whole set is written to JSON bytes at once and kept under a random UUID. The client
     * passes that UUID to the download endpoint within the cache's expiry time.
     */
    private String exportDeclarationsToStream(Set<DataSourceDeclarationDto> declarations) throws JsonProcessingException {
        InputStream is = new ByteArrayInputStream(objectMapper.writeValueAsBytes(declarations));
        UUID id = UUID.randomUUID();
        oneTimeFiles.put(id, is);
        return id.toString();
    }

    @RequestMapping(value = "declarations/download/{uuid}", method = RequestMethod.GET)
    @ResponseBody
    public DownloadResource download(@PathVariable String uuid) throws IOException {
        // A string that is not a valid UUID makes UUID.fromString throw IllegalArgumentException
        // before the cache is touched.
        UUID id = UUID.fromString(uuid);
        InputStream is = oneTimeFiles.remove(id);
        // Reached for a UUID that was never issued, was already downloaded, or has expired. All
        // three give the same NOT_FOUND status.
        if (is == null) {
            throw new HttpServerErrorException(HttpStatus.NOT_FOUND);
        }

        // The stream has not been read yet, so available() on the byte array stream returns the
        // full length of the exported JSON.
        return new DownloadResource("datasources.json", is.available(), is);
    }

    /**
     * When the overwrite parameter is absent, Spring binds the primitive boolean as false, so
     * existing declarations are then skipped.
     */
    @RequestMapping(value = "declarations/import", method = RequestMethod.POST, produces = "text/html;charset=UTF-8")
    @Transactional
    @ResponseBody
    public String importDeclarations(@RequestParam("file") MultipartFile file,
                                    @RequestParam(value = "overwrite", required = false) boolean overwrite) throws JsonProcessingException {
        boolean success = true;
        String message = "";

        try {
            // The upload is decoded as UTF-8. An IOException while reading, or an
            // InvalidComponentException from parsing, turns the whole import into a failed result
            // with a generic invalid-file message.
            String json = IOUtils.toString(file.getInputStream(), StandardCharsets.UTF_8.name());
            List<DataSourceDeclaration> declarations = reader.readDataSources(json);
            log.info("Read {} datasources from file", declarations.size());
            // AtomicInteger gives the lambda below mutable counters, since it cannot assign to
            // local variables.
            AtomicInteger numberOfImportedSources = new AtomicInteger(0);
            AtomicInteger numberOfOverwrittenSources = new AtomicInteger(0);
            declarations.forEach(declaration -> {
                log.info("Try to import datasource [{}]", declaration.getId());
                // Declarations of unregistered types are skipped with a log line. A new id is
                // added; an existing id is updated only when overwrite is set, and skipped
                // otherwise. An unchecked exception from the service is not caught here: it ends
                // the loop and leaves the method, and Spring then rolls back the transaction by
                // default.
                if (registry.getDataSource(declaration.getType()) != null) {
                    boolean dataSourceExistsInDatabase = dataSourceExists(declaration.getId());
                    if (!dataSourceExistsInDatabase) {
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
                    log.info("Datasource of type [{}] is not registered. Cannot  add declaration [{}].", declaration.getType(), declaration.getId());
                }
            });

            log.info("{} datasources was imported.", numberOfImportedSources.get());
            // With 3 added and 2 overwritten under overwrite, the message is the success text for
            // 3, then "[br]", then the overwrite text for 2. The second part appears only when
            // overwrite was requested.
            message = messageHelper.getMessage("datasources-import-success", new Object[] {numberOfImportedSources.get()});

            if (overwrite) {
                log.info("{} datasources was overwritten.", numberOfOverwrittenSources.get());
                message += "[br]" + messageHelper.getMessage("datasources-overwrite-success", new Object[] {numberOfOverwrittenSources.get()});
            }
        } catch (InvalidComponentException | IOException e) {
            success = false;
            message = messageHelper.getMessage("datasources-import-invalid-file");
            log.error(e.getMessage(), e);
        }

        // The result is written as a JSON string because this endpoint declares text/html as its
        // content type.
        return objectMapper.writeValueAsString(new RestResult(success, message));
    }

    /**
     * Parses the form and runs the declaration through the executor without storing it. Any
     * exception is logged and reported with one generic localized message, so the cause is visible
     * only in the log.
     */
    @RequestMapping(value = "temporary/create",  method = RequestMethod.POST)
    @ResponseBody
    public EntityRestResult<TemporaryDataSource> cacheAndGetParameters(@RequestParam String form) {
        try {
            DataSourceDeclaration declaration = reader.readDataSource(form);
            EntityRestResult<TemporaryDataSource> result = new EntityRestResult<>(true);
            result.setEntity(temporaryDataSourceExecutor.executeDataSource(declaration));
            return result;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return new EntityRestResult<>(false, messageHelper.getMessage("datasources-execute-exception"));
        }
    }

    @RequestMapping(value = "temporary/{uuid}/{operation}", method = RequestMethod.POST)
    @ResponseBody
    public RestResult executeDataSourceModification(@PathVariable String uuid, @PathVariable String operation,
                                                    @RequestBody MultiValueMap<String, String> parameters) {
        String message = "";
        try {
            // The operation from the path is upper-cased and parsed with valueOf; an unknown name
            // lands in the generic catch. toSingleValueMap keeps only the first value of each
            // parameter.
            temporaryDataSourceExecutor.executeDataSourceModification(uuid,
                    DataSourceOperation.valueOf(operation.toUpperCase()), parameters.toSingleValueMap());
            return new RestResult(true, message);
        } catch (DataSourceCacheExpiredException e) {
            message = messageHelper.getMessage("datasources-cache-expired");
            log.info(e.getMessage());
        } catch (Exception e) {
            message = messageHelper.getMessage("Nieznany_blad") + "<br>" + e.getMessage();
            log.error(e.getMessage(), e);
        }
        return new RestResult(false, message);
    }

    @RequestMapping(value = "temporary/{uuid}/data", method = RequestMethod.GET)
    @ResponseBody
    public CountedResultDto<Map<String, Object>> getDataSourceData(@PathVariable String uuid,
                                                                      @RequestParam Integer start,
                                                                      @RequestParam Integer limit, SortDto sort) {
        // A request without a sort property returns an empty, unsuccessful result at once with the
        // no-output-parameters message. The executor is never called in that case.
        if (sort.getProperty() == null) {
            return new CountedResultDto<>((long) 0, Lists.newArrayList(), false,
                    messageHelper.getMessage("Brak_zdefiniowanych_parametrow_wyjsciowych"));
        }
        String message = "";
        try {

            // Paging uses the request's start, limit and sort. Errors are reported as in the
            // modification endpoint, with an empty list and a total of zero.
            CountedResult<Map<String, Object>> result = temporaryDataSourceExecutor.
                    getDataSourceData(uuid, Pagination.create(sort.getSorter(), start, limit));
            return new CountedResultDto<>(result.getTotal(), result.getData(), true, message);
        } catch (DataSourceCacheExpiredException e) {
            message = messageHelper.getMessage("datasources-cache-expired");
            log.info(e.getMessage());
        } catch (Exception e) {
            message = messageHelper.getMessage("Nieznany_blad") + "<br>" + e.getMessage();
            log.error(e.getMessage(), e);
        }
        return new CountedResultDto<>((long) 0, Lists.newArrayList(), false, message);
    }

    @RequestMapping(value = "temporary/{uuid}/remove", method = RequestMethod.DELETE)
    @ResponseBody
    public RestResult removeTemporarySourceData(@PathVariable String uuid) {
        // The response always reports success, whatever the executor does with the uuid.
        temporaryDataSourceExecutor.removeDataSource(uuid);
        return new RestResult(true, "");
    }
}
