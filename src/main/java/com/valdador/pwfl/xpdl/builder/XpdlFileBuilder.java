/*
 * Turns one Process into a downloadable XPDL file. buildXpdlFile wraps the process in a new
 * Package and has XpdlBuilderService render that package to text. It then returns the UTF-8 bytes
 * as a DownloadResource named after the package id.
 */
package com.valdador.pwfl.xpdl.builder;

import com.valdador.pwfl.web.support.io.DownloadResource;
import com.valdador.pwfl.workflow.process.map.Package;
import com.valdador.pwfl.workflow.process.map.Process;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import lombok.AllArgsConstructor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class XpdlFileBuilder {

    @Autowired
    private final XpdlBuilderService xpdlBuilderService;

    public DownloadResource buildXpdlFile(Process process) {
        Package pkg = buildPackageFromProcess(process);
        String xpdlContent = xpdlBuilderService.buildBy(pkg);

        ByteArrayInputStream inputStream = new ByteArrayInputStream(xpdlContent.getBytes(StandardCharsets.UTF_8));
        // The size is the UTF-8 byte count, not the character count, so each non-ASCII character
        // such as ł adds two bytes.
        int size = xpdlContent.getBytes(StandardCharsets.UTF_8).length;

        return new DownloadResource(pkg.getId() + ".xpdl", size, inputStream);
    }

    private Package buildPackageFromProcess(Process process) {
        // The first ten characters of a UUID string are eight hex digits, the hyphen and one more
        // digit, e.g. 3f2a9c1e-7, giving the file name 3f2a9c1e-7.xpdl.
        String packageId = UUID.randomUUID().toString().substring(0, 10);
        String packageName = "Process Map %s".formatted(LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
        Package pkg = new Package(packageId, packageName);
        pkg.getProcesses().add(process);
        return pkg;
    }

}
