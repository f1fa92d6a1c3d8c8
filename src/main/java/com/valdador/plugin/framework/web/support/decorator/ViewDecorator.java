package com.valdador.plugin.framework.web.support.decorator;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Writes already rendered view content to the response wrapped in a layout (a page frame).
 */
public interface ViewDecorator {

    void decorate(String content, HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
