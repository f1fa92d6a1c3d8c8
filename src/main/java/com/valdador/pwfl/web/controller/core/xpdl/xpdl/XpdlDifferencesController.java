/*
 * Serves a plain-text attachment listing the differences between two versions of an XPDL package,
 * with messages localized to the request's locale. When no new version is given, the package's
 * current internal version is compared against the base version.
 */
package com.valdador.pwfl.web.controller.core.xpdl.xpdl;

import com.talrarex.i18n.I18N;
import com.talrarex.util.XpdlPackageManager;
import com.valdador.pwfl.workflow.xpdl.XpdlDifferences;

import java.io.IOException;
import java.io.OutputStreamWriter;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller used to download differences between two versions of an XPDL package.
 */
@Controller
@RequestMapping("xpdlDifference")
public class XpdlDifferencesController {

    @RequestMapping(value = "", method = RequestMethod.GET)
    @ResponseBody
    public void downloadDifferences(@RequestParam String packageId, @RequestParam String basePackageVersion, @RequestParam(required = false) String newPackageVersion, HttpServletResponse response) throws IOException {
        // The locale comes from Spring's LocaleContextHolder, which is bound to the current
        // request thread.
        I18N oMessage = new I18N(LocaleContextHolder.getLocale());
        XpdlDifferences diff = new XpdlDifferences(oMessage);

        String differences = diff.getAllXpdlDifferences(packageId, basePackageVersion, getNewPackageVersion(packageId, newPackageVersion));

        response.setContentType("text/plain");
        response.setHeader("Content-Disposition", "attachment; filename=\"changes.txt\"");

        // No charset is given, so the writer uses the platform default charset. Closing the writer
        // also closes the response output stream.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(response.getOutputStream())) {
            outputStreamWriter.write(differences);
        }
    }

    private String getNewPackageVersion(String packageId, String newPackageVersion) {
        // A blank value counts as absent, so a missing parameter and an empty or whitespace value
        // both fall back to the package's current internal version.
        if (StringUtils.isNotBlank(newPackageVersion)) {
            return newPackageVersion;
        }
        return XpdlPackageManager.getInstance().getPackage(packageId).getInternalVersion();
    }

}
