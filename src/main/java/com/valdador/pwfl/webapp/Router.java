/*
 * Maps a fixed set of legacy GET ".do" paths straight to JSP views through a functional
 * RouterFunction bean, so these pages need no controller method. Each route is built with the
 * Routes helpers.
 */
package com.valdador.pwfl.webapp;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;

@Slf4j
@Configuration
class Router {

	@Bean
	RouterFunction<ServerResponse> routes() {
		return RouterFunctions.route().GET("/WelcomePage.do", Routes.view("/admin/welcomePage.jsp"))
			.GET("/ServerManagement.do", Routes.view("/admin/SystemConfig/ServerManagement/serverManagement.jsp"))
			.GET("//Goto.do", Routes.pathRedirect("/Goto.do"))
			.GET("/WorkflowEditor.do", Routes.view("/workflowEditor/workflowEditor.jsp"))
			.GET("/ApplicationFormCreator.do", Routes.view("/admin/ApplicationFormCreator/applicationFormCreator.jsp"))
			.GET("/Applications.do", Routes.view("/applications/applications.jsp"))
			.build();
	}
}
