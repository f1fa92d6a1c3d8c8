package com.valdador.pwfl.administration.configuration;

import java.util.List;

/**
 * Queries over system parameters and their categories; each join names an association fetched with
 * the result.
 */
public interface SystemParameterFinder {

    List<Category> getAllCategories(String... joins);

    List<SystemParameter> findByCategory(String categoryKey, String... joins);

    Category findCategory(String categoryKey, String... joins);

    List<SystemParameter> getPublicSystemParameters(String... joins);
}
