/*
 * Exposes REST endpoints for the instances of one object within one application, with both ids
 * taken from the URL prefix shared by every route. Each handler forwards its path, query and body
 * values to the injected instance service and only shapes the HTTP reply. Lookups and updates that
 * come back null become 404, creation answers 201 with the instance the service returned, and
 * deletion answers 204 with no body. The handlers keep no state of their own, so the endpoints can
 * be called in any order.
 */
package com.valdador.pwfl.web.controller.api.applications.appinstance;

import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceFormDto;
import com.valdador.pwfl.applications.appinstance.dto.ApplicationObjectInstanceSummaryDto;
import com.valdador.pwfl.applications.appinstance.service.ApplicationObjectInstanceService;
import com.valdador.pwfl.web.util.SessionUtils;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applications/{appId}/objects/{objectId}/instances")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Api(tags = "applications")
public class ApplicationObjectInstanceController {

    private final ApplicationObjectInstanceService instanceService;

    /**
     * Spring ranks the literal segment "schema" above the "{instanceId}" pattern, so a GET on
     * .../instances/schema reaches this method and never getById.
     */
    @GetMapping("/schema")
    @ApiOperation(value = "Get form schema", notes = "Returns field definitions with current values if instanceId is provided")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK")
    })
    public ApplicationObjectInstanceFormDto getSchema(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId,
            @ApiParam(value = "Instance id (optional, for edit mode)") @RequestParam(required = false) Long instanceId) {
        // When the instanceId query parameter is omitted, the service receives null. This is the
        // only handler here that also passes the logged-in user's name, read from the session.
        return instanceService.getInstanceForm(appId, objectId, instanceId, SessionUtils.getLoggedUserName());
    }

    @GetMapping
    @ApiOperation(value = "Get all instances", notes = "Returns a list of all instances with field values")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK")
    })
    public List<ApplicationObjectInstanceDto> getAll(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId) {
        // Unlike getById, the result is returned without a null check, so a normal return from the
        // service always gives a 200 reply.
        return instanceService.getInstances(appId, objectId);
    }

    /**
     * Like "/schema", this literal path wins over "/{instanceId}", so the word "summary" is never
     * parsed as an instance id.
     */
    @GetMapping("/summary")
    @ApiOperation(value = "Get instances summary", notes = "Returns a lightweight list of instances with id and name only, without field values")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK")
    })
    public List<ApplicationObjectInstanceSummaryDto> getSummary(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId) {
        return instanceService.getInstancesSummary(appId, objectId);
    }

    @GetMapping("/{instanceId}")
    @ApiOperation(value = "Get instance by id", notes = "Returns a single instance with all field values")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK"),
            @ApiResponse(code = 404, message = "Instance not found")
    })
    public ResponseEntity<ApplicationObjectInstanceDto> getById(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId,
            @ApiParam(value = "Instance id", required = true) @PathVariable Long instanceId) {
        var dto = instanceService.getInstanceById(appId, objectId, instanceId);
        // A null from the service is the only not-found signal here. Without this check, a missing
        // instance would come back as a 200 with an empty body.
        if (dto == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(dto);
    }

    @PostMapping
    @ApiOperation(value = "Create a new instance", notes = "Creates a new instance with the provided field values")
    @ApiResponses({
            @ApiResponse(code = 201, message = "Instance created"),
            @ApiResponse(code = 400, message = "Invalid or missing required field values")
    })
    public ResponseEntity<ApplicationObjectInstanceDto> create(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId,
            @ApiParam(value = "Instance data", required = true) @RequestBody ApplicationObjectInstanceDto dto) {
        // No validation happens in this method. The DTO goes to the service unchanged, together
        // with the two ids from the path.
        var created = instanceService.createInstance(appId, objectId, dto);
        // status(CREATED) gives 201 rather than the 200 that ok() would give, and the body is the
        // object the service returned, not the request DTO.
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @PutMapping("/{instanceId}")
    @ApiOperation(value = "Update an instance", notes = "Updates field values of an existing instance")
    @ApiResponses({
            @ApiResponse(code = 200, message = "Instance updated"),
            @ApiResponse(code = 404, message = "Instance not found"),
            @ApiResponse(code = 400, message = "Invalid or missing required field values")
    })
    public ResponseEntity<ApplicationObjectInstanceDto> update(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId,
            @ApiParam(value = "Instance id", required = true) @PathVariable Long instanceId,
            @ApiParam(value = "Instance data", required = true) @RequestBody ApplicationObjectInstanceDto dto) {
        // The instance to change is named by the path variable, which is passed alongside the body
        // rather than read from it.
        var updated = instanceService.updateInstance(appId, objectId, instanceId, dto);
        // A null result is handled the same way as in getById and becomes a 404 with no body.
        if (updated == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(updated);
    }

    @DeleteMapping("/{instanceId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Delete an instance", notes = "Deletes an instance along with all its field values")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Instance deleted"),
            @ApiResponse(code = 404, message = "Instance not found")
    })
    public void delete(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId,
            @ApiParam(value = "Instance id", required = true) @PathVariable Long instanceId) {
        // The fourth argument is fixed at false for every request that reaches this endpoint.
        instanceService.deleteInstance(appId, objectId, instanceId, false);
    }
}
