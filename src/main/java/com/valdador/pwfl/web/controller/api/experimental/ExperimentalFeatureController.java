/*
 * Exposes a GET-style JSON endpoint at experimental/features/flag/{featureId} that reports whether
 * the injected Experimental service has the given feature, returned as the Boolean response body.
 */
package com.valdador.pwfl.web.controller.api.experimental;

import com.valdador.pwfl.experimental.Experimental;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("experimental/features")
public class ExperimentalFeatureController {

    @Autowired
    private Experimental experimental;

    @RequestMapping("flag/{featureId}")
    @ResponseBody
    public Boolean getFlag(@PathVariable String featureId) {
        return experimental.hasFeature(featureId);
    }

}
