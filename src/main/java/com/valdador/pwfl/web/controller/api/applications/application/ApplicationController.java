/*
 * REST endpoints under /applications list, create, update and delete applications, handing each
 * request straight to ApplicationService and mapping its result to an HTTP status. The controller
 * keeps no state of its own; its single service field is injected through a Lombok-generated
 * constructor. The Swagger annotations only describe responses for API documentation and do not
 * change behaviour.
 */
package com.valdador.pwfl.web.controller.api.applications.application;

import com.valdador.pwfl.applications.application.dto.ApplicationDto;
import com.valdador.pwfl.applications.application.service.ApplicationService;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = {"/applications"})
@Api(tags = {"applications"})
@RequiredArgsConstructor(onConstructor_ = @Autowired)
public class ApplicationController {

    private final ApplicationService applicationService;

    @GetMapping
    @ApiOperation(value = "Get all applications", notes = "Returns a list of all applications")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "OK")
    })
    public ResponseEntity<List<ApplicationDto>> getAllApplications() {
        // Whatever list the service gives, empty or not, goes out with status 200.
        List<ApplicationDto> applications = applicationService.getAllApplications();
        return ResponseEntity.ok(applications);
    }

    @PostMapping
    @ApiOperation(value = "Create a new application", notes = "Creates a new application with the provided data")
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Application created"),
            @ApiResponse(code = 400, message = "Invalid input data")
    })
    public ResponseEntity<ApplicationDto> createApplication(
            @ApiParam(value = "Application data", required = true) @RequestBody ApplicationDto applicationDto) {
        ApplicationDto created = applicationService.createApplication(applicationDto);
        // Creation answers 201 with the object the service returned, not the request body as sent.
        return ResponseEntity.status(HttpStatus.CREATED).body(created);
    }

    @PutMapping("/{id}")
    @ApiOperation(value = "Update an application", notes = "Updates an existing application with the provided data")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Application updated"),
            @ApiResponse(code = 404, message = "Application not found"),
            @ApiResponse(code = 400, message = "Invalid input data")
    })
    public ResponseEntity<ApplicationDto> updateApplication(
            @ApiParam(value = "Application id", required = true) @PathVariable Long id,
            @ApiParam(value = "Application data", required = true) @RequestBody ApplicationDto applicationDto) {
        ApplicationDto updated = applicationService.updateApplication(id, applicationDto);
        // A null from the service is the only path to 404; any other result goes out with 200, so
        // updating an id the service cannot find yields an empty 404 response.
        if (updated == null) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok(updated);
    }

    // ResponseStatus fixes the reply at 204 with no body whenever the service call returns
    // normally, so a missing id is not told apart from a deleted one here.
    @DeleteMapping("/{id}")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @ApiOperation(value = "Delete an application", notes = "Deletes an application by id")
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "No content — resource removed or already absent")
    })
    public void deleteApplication(
            @ApiParam(value = "Application id", required = true) @PathVariable Long id) {
        applicationService.deleteApplication(id);
    }

}
