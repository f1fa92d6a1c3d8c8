/*
 * Manages which object definitions belong to an application: it lists them, assigns one, and
 * removes an assignment, each time by forwarding the path ids to the application-object service.
 * The assign and remove routes answer 204 with no body when the service returns without error.
 * Both call the service with the object id first and the application id second, the reverse of
 * their order in the URL.
 */
package com.valdador.pwfl.web.controller.api.applications.appobject;

import com.valdador.pwfl.applications.appobject.dto.ApplicationObjectDto;
import com.valdador.pwfl.applications.appobject.service.ApplicationObjectService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/applications/{appId}/objects")
@RequiredArgsConstructor(onConstructor = @__(@Autowired))
@Api(tags = "applications")
public class ApplicationObjectAssignController {

    private final ApplicationObjectService applicationObjectService;

    @GetMapping
    @ApiOperation(value = "Get objects by application", notes = "Returns a list of object definitions assigned to the given application")
    @ApiResponses({
            @ApiResponse(code = 200, message = "OK")
    })
    public List<ApplicationObjectDto> getByApplication(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId) {
        // The service's list is returned as is and serialised directly into the response body.
        return applicationObjectService.getApplicationObjectsByApplicationId(appId);
    }

    @PostMapping("/{objectId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Assign object to application", notes = "Assigns an existing object definition to an application")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Object assigned"),
            @ApiResponse(code = 404, message = "Application or object not found")
    })
    public void assign(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId) {
        // The arguments go in as (objectId, appId), the reverse of the path order, and the third
        // argument is fixed at true for this route. Keep that order when editing, because both ids
        // are Long and a swap would still compile.
        applicationObjectService.assignToApplication(objectId, appId, true);
    }

    @DeleteMapping("/{objectId}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Remove object from application", notes = "Removes the assignment of an object from an application")
    @ApiResponses({
            @ApiResponse(code = 204, message = "Assignment removed"),
            @ApiResponse(code = 404, message = "Application or object not found")
    })
    public void removeAssignment(
            @ApiParam(value = "Application id", required = true) @PathVariable Long appId,
            @ApiParam(value = "Object id", required = true) @PathVariable Long objectId) {
        // Uses the same (objectId, appId) order as assign, with no third argument.
        applicationObjectService.removeFromApplication(objectId, appId);
    }
}
