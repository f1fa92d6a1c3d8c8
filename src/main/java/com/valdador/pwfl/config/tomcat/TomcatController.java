/*
 * Exposes the instance parameters over HTTP: a GET to /tomcat/parameters asks the injected service
 * for a freshly built parameters object and returns it as the response body, serialized by
 * Spring's message conversion.
 */
package com.valdador.pwfl.config.tomcat;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/tomcat/parameters")
public class TomcatController {

    @Autowired
    private TomcatService tomcatService;

    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody TomcatInstanceParameters getTomcatInstanceParameters() {
        return tomcatService.getTomcatInstanceParameters();
    }

}
