/*
 * REST endpoints let administrators list, create, update and delete data file sync configurations.
 * Each endpoint first calls the full-administration-rights assertion and only then delegates to
 * DataFileSyncConfigurationService. Listing loads the complete list from the service, then filters
 * and pages it in memory.
 */
package com.valdador.pwfl.web.controller.api.plannedtask.datafilesync;

import com.valdador.pwfl.plannedtask.datafilesync.DataFileSyncConfiguration;
import com.valdador.pwfl.plannedtask.datafilesync.DataFileSyncConfigurationService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.Paginator;
import com.valdador.pwfl.web.security.AuthorizationHelper;
import com.valdador.pwfl.web.support.ajax.RestResult;

import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor(onConstructor = @__(@Autowired))
@RequestMapping("dataFileSync")
public class DataFileSyncTaskController {

    private final DataFileSyncConfigurationService dataFileSyncConfigurationService;
    private final AuthorizationHelper authorizationHelper;


    @GetMapping("/configuration")
    public CountedResult<DataFileSyncConfiguration> getAllConfigurations(@RequestParam(required = false) Integer start,
                                                                         @RequestParam(required = false) Integer limit,
                                                                         @RequestParam(required = false) String query) {
        // The callback passed here is empty; the service call below runs only after this assertion
        // returns normally.
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        List<DataFileSyncConfiguration> configurations = dataFileSyncConfigurationService.findAll();
        // A null, empty or whitespace-only query skips filtering; otherwise names are matched
        // case-insensitively as substrings, so "sync" matches "Nightly SYNC job".
        if (StringUtils.isNotBlank(query)) {
             configurations = configurations.stream()
                     .filter(configuration -> configuration.getName().toLowerCase().contains(query.toLowerCase()))
                     .toList();
        }
        // Paging is applied after filtering, so start and limit refer to positions in the filtered
        // list rather than the stored one.
        return Paginator.forAll(configurations).viewPageByOffset(start, limit);
    }

    @PostMapping("/configuration")
    public DataFileSyncConfiguration addConfiguration(@RequestBody DataFileSyncConfiguration configuration) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return dataFileSyncConfigurationService.addConfiguration(configuration);
    }

    /**
     * Update uses POST with the id in the path; the service receives the id and the request body
     * as separate arguments.
     */
    @PostMapping("/configuration/{id}")
    public DataFileSyncConfiguration updateConfiguration(@PathVariable Long id,
                                                         @RequestBody DataFileSyncConfiguration configuration) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        return dataFileSyncConfigurationService.updateConfiguration(id, configuration);
    }

    @DeleteMapping("/configuration/{id}")
    public RestResult deleteConfiguration(@PathVariable Long id) {
        authorizationHelper.assertFullAdministrationRights(() -> {
        });
        dataFileSyncConfigurationService.deleteConfiguration(id);
        // A success result is returned only when the service deletion completes without throwing.
        return new RestResult(true,"");
    }
}
