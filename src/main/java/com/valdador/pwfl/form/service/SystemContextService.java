package com.valdador.pwfl.form.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdador.pwfl.SystemContext;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.springframework.stereotype.Service;

/**
 * The system context of the form screens' scripts: the address of the application, as
 * {@link SystemContext} gives it.
 */
@Service
public class SystemContextService {

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * JSON object with contextPath (e.g. "/pwfl") and baseUrl (e.g. "http://localhost:8080/pwfl",
     * as the current request reached the application).
     */
    @SneakyThrows
    public String buildSystemContextJson() {
        Map<String, Object> context = new LinkedHashMap<>();
        context.put("contextPath", SystemContext.get().getServletContext().getContextPath());
        context.put("baseUrl", SystemContext.get().getBaseUrl());
        return mapper.writeValueAsString(context);
    }
}
