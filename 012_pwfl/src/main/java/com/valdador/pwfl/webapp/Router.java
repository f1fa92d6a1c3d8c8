/*
 * Registers the web app's GET routes as one functional router bean. Three paths get a handler from
 * Routes.view with a JSP path under the admin or workflowEditor folders. A path with a doubled
 * leading slash gets a handler from Routes.pathRedirect, which is given the single-slash form.
 */
package com.valdador.pwfl.webapp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.function.RouterFunction;
import org.springframework.web.servlet.function.RouterFunctions;
import org.springframework.web.servlet.function.ServerResponse;

@Configuration
class Router {

    private static final Logger log = LoggerFactory.getLogger(Router.class);

    @Bean
    RouterFunction<ServerResponse> routes() {
        return RouterFunctions.route()
                .GET("/WelcomePage.do", Routes.view( "/admin/welcomePage.jsp"))
                .GET("/ServerManagement.do", Routes.view( "/admin/SystemConfig/ServerManagement/serverManagement.jsp"))
                .GET("//Goto.do", Routes.pathRedirect("/Goto.do"))
                .GET("/WorkflowEditor.do", Routes.view( "/workflowEditor/workflowEditor.jsp"))
                .build();
    }

}
