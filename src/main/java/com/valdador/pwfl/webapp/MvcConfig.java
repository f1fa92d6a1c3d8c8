/*
 * Web MVC setup built on WebMvcConfigurationSupport: JSP views under /pages, servlet-based
 * multipart parsing, ContextLocaleResolver as the locale resolver, and no XML message conversion.
 * As a ControllerAdvice it also sends requests that have no matching handler to the root path.
 */
package com.valdador.pwfl.webapp;

import com.valdador.pwfl.web.util.PlusworkflowObjectMapper;
import com.valdador.pwfl.webapp.support.ContextLocaleResolver;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.xml.MappingJackson2XmlHttpMessageConverter;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.LocaleContextResolver;
import org.springframework.web.servlet.NoHandlerFoundException;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

@Configuration
@ControllerAdvice
@Import(PlusworkflowObjectMapper.class)
public class MvcConfig extends WebMvcConfigurationSupport {

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        // With prefix "/pages" and an empty suffix, a view name must carry its own extension:
        // "/admin/welcomePage.jsp" resolves to "/pages/admin/welcomePage.jsp".
        registry.jsp("/pages", "");
    }

    @Bean
    public MultipartResolver multipartResolver() {
        return new StandardServletMultipartResolver();
    }

    @Override
    @Bean
    public LocaleContextResolver localeResolver() {
        return new ContextLocaleResolver();
    }

    /**
     * An unmatched URL ends in a redirect to "/" instead of a 404 page.
     */
    @ExceptionHandler(NoHandlerFoundException.class)
    public String redirectToDefaultOnNoHandlerFoundException(){
        return "redirect:/";
    }

    @Override
    protected void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        // This hook runs after the default converters are registered, so removing the Jackson XML
        // converter here leaves request and response bodies to the remaining converters.
        converters.removeIf(converter -> converter instanceof MappingJackson2XmlHttpMessageConverter);
    }
}
