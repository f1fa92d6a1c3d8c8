/*
 * Builds and runs an HQL query that returns each entity of the given class together with its name,
 * and optionally its description, translated into one locale. When no translation row exists for
 * that locale, the entity's own field is used instead. Callers create the builder with the entity
 * class and call withName, then may add a description, a locale, equality restrictions and a sort
 * before execute. The step classes mutate the outer builder's fields, so one builder instance
 * holds one query. At execute time buildHqlQuery fills a pattern with StrSubstitutor and appends
 * WHERE and ORDER BY; setQueryParams binds the locale and restriction values, and rows are mapped
 * by alias onto TranslatedResult.
 */
package com.valdador.pwfl.translation;

import com.valdador.pwfl.search.SortDirection;
import com.valdador.pwfl.translation.support.TranslatedResult;
import com.valdador.pwfl.util.QueryExecutor;
import com.valdador.pwfl.util.SpringContext;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.hibernate.Query;
import org.hibernate.transform.Transformers;
import org.springframework.context.i18n.LocaleContextHolder;

@SuppressWarnings("unchecked")
public class TranslatedResultsQueryBuilder<T> {

	/**
	 * Its fully qualified name becomes the FROM entity, so the class must be mapped and have a
	 * translations association carrying translatedFieldType, locale and value.
	 */
	private final Class<T> entityClass;

	/**
	 * The plain field names are entity properties used as fallbacks. The translated names are
	 * SELECT aliases that aliasToBean maps onto TranslatedResult properties, and sortedBy accepts
	 * them verbatim.
	 */
	private String nameFieldName;
	private String descriptionFieldName;
	private String translatedNameFieldName;
	private String translatedDescriptionFieldName;

	/**
	 * Maps an entity property path to its required value; each entry becomes one ANDed equality
	 * test and one bound parameter, and repeating a field replaces its earlier value.
	 */
	private Map<String, Object> whereRestrictions = new HashMap<>();

	/**
	 * Taken from the calling thread's Spring locale context when the builder is created, unless
	 * forLocale replaces it; only its language part is bound, so en-US and en both match rows
	 * stored as en.
	 */
	private Locale locale = LocaleContextHolder.getLocale();

	/**
	 * Holds the validated ORDER BY expression produced by getSortBy, not the caller's raw value.
	 */
	private String sortBy;
	private boolean isDescending;

	/**
	 * Fetched from SpringContext when each builder is constructed rather than injected, since
	 * builders are created with new.
	 */
	private final QueryExecutor queryExecutor = SpringContext.getBean(QueryExecutor.class);

	/**
	 * The left join keeps entities that lack a NAME translation for the locale, and COALESCE then
	 * yields the entity's own name; the trailing space lets WHERE or ORDER BY be appended
	 * directly.
	 */
	private final String nameQueryPattern =
			"SELECT entityTable AS entity, COALESCE(translations.value, entityTable.${nameFieldName}) AS ${translatedNameFieldName} " +
					"FROM ${entityClassName} entityTable " +
					"LEFT JOIN entityTable.translations AS translations WITH translations.translatedFieldType = 'NAME' AND translations.locale = :locale ";

	/**
	 * Joins the translations association twice under separate aliases, one filtered to NAME and
	 * one to DESCRIPTION, so each column falls back independently.
	 */
	private final String nameAndDescriptionQueryPattern =
			"SELECT entityTable AS entity, COALESCE(translations.value, entityTable.${nameFieldName}) AS ${translatedNameFieldName}, COALESCE(translations2.value, entityTable.${descriptionFieldName}) AS ${translatedDescriptionFieldName} " +
					"FROM ${entityClassName} entityTable " +
					"LEFT JOIN entityTable.translations AS translations WITH translations.translatedFieldType = 'NAME' AND translations.locale = :locale " +
					"LEFT JOIN entityTable.translations AS translations2 WITH translations2.translatedFieldType = 'DESCRIPTION' AND translations2.locale = :locale ";

	private List<TranslatedResult<T>> execute() {
		return execute(null, null);
	}

	/**
	 * The HQL must be complete before createQuery, and parameters can only be bound on the created
	 * query; aliasToBean relies on the SELECT aliases matching TranslatedResult properties.
	 */
	private List<TranslatedResult<T>> execute(Integer start, Integer limit) {
		Query query = queryExecutor.createQuery(buildHqlQuery());
		query.setResultTransformer(Transformers.aliasToBean(TranslatedResult.class));

		query = setQueryParams(query);
		query = limitQueryResults(query, start, limit);

		return query.list();
	}

	private String buildHqlQuery() {
		StringBuilder queryBuilder = new StringBuilder();

		// Description columns are added only when both description names are set, which only
		// withDescription does; otherwise the name-only pattern is used.
		boolean isDescriptionQuery = StringUtils.isNotBlank(descriptionFieldName) &&
				StringUtils.isNotBlank(translatedDescriptionFieldName);
		Map<String, String> queryParams = getQueryParams(isDescriptionQuery);

		String coreQuery = isDescriptionQuery ?
				StrSubstitutor.replace(nameAndDescriptionQueryPattern, queryParams) :
				StrSubstitutor.replace(nameQueryPattern, queryParams);
		queryBuilder.append(coreQuery);
		// WHERE has to come before ORDER BY for valid HQL, hence this order.
		queryBuilder = appendCustomRestrictions(queryBuilder);
		queryBuilder = appendOrderBy(queryBuilder);

		return queryBuilder.toString();
	}

	private Map<String, String> getQueryParams(boolean isDescriptionQuery) {
		Map<String, String> queryParams = new HashMap<>();
		queryParams.put("entityClassName", entityClass.getName());
		queryParams.put("nameFieldName", nameFieldName);
		queryParams.put("translatedNameFieldName", translatedNameFieldName);
		// StrSubstitutor leaves a placeholder with no map entry as literal text, and only the
		// longer pattern contains the description placeholders.
		if (isDescriptionQuery) {
			queryParams.put("descriptionFieldName", descriptionFieldName);
			queryParams.put("translatedDescriptionFieldName", translatedDescriptionFieldName);
		}

		return queryParams;
	}

	private StringBuilder appendCustomRestrictions(StringBuilder queryBuilder) {
		if (whereRestrictions.isEmpty()) {
			return queryBuilder;
		}
		queryBuilder.append("WHERE ");

		StringBuilder whereClauseQueryBuilder = new StringBuilder();
		for (String fieldName : whereRestrictions.keySet()) {
			// Dots are stripped to form a legal parameter name, e.g. customer.id gives
			// (entityTable.customer.id = :customerid); setQueryParams derives the same name the
			// same way.
			String hqlParamName = fieldName.replace(".", "");

			if (whereClauseQueryBuilder.length() > 0) {
				whereClauseQueryBuilder.append("AND ");
			}
			whereClauseQueryBuilder.append(String.format("(entityTable.%s = :%s) ", fieldName, hqlParamName));
		}
		queryBuilder.append(whereClauseQueryBuilder);

		return queryBuilder;
	}

	private StringBuilder appendOrderBy(StringBuilder queryBuilder) {
		if (StringUtils.isBlank(sortBy)) {
			return queryBuilder;
		}

		// sortBy is either a translated alias or an entityTable-prefixed path, e.g.
		// sortedBy("code", DESC) gives ORDER BY entityTable.code DESC.
		queryBuilder.append(String.format("ORDER BY %s", sortBy));

		if (isDescending) {
			queryBuilder.append(" DESC");
		}

		return queryBuilder;
	}

	private Query setQueryParams(Query query) {
		// Both join conditions share this one :locale parameter.
		query.setString("locale", locale.getLanguage());

		for (Map.Entry<String, Object> whereRestriction : whereRestrictions.entrySet()) {
			String hqlParamName = whereRestriction.getKey().replace(".", "");
			query.setParameter(hqlParamName, whereRestriction.getValue());
		}

		return query;
	}

	/**
	 * A null start or limit leaves that bound unset, so execute() with no arguments returns every
	 * matching row.
	 */
	private Query limitQueryResults(Query query, Integer start, Integer limit) {
		if (start != null) {
			query.setFirstResult(start);
		}
		if (limit != null) {
			query.setMaxResults(limit);
		}

		return query;
	}

	/**
	 * A blank value becomes empty, so no ORDER BY is added, and a translated alias passes
	 * unchanged. Any other value must be a dotted identifier path and gets the entityTable prefix,
	 * e.g. name becomes entityTable.name, while "name desc" throws.
	 */
	private String getSortBy(String sortBy) {
		if (StringUtils.isBlank(sortBy)) {
			return "";
		}
		if (sortBy.equals(translatedNameFieldName) || sortBy.equals(translatedDescriptionFieldName)) {
			return sortBy;
		}
		if (!isPropertyPath(sortBy)) {
			throw new IllegalArgumentException("Invalid sort property: " + sortBy);
		}

		return String.format("entityTable.%s", sortBy);
	}

	/**
	 * Accepts dot-separated identifiers that start with a letter or underscore and continue with
	 * letters, digits or underscores. Splitting with -1 keeps empty parts, so "a..b", "a.b." and
	 * "" all fail.
	 */
	private static boolean isPropertyPath(String value) {
		for (String part : value.split("\\.", -1)) {
			if (part.isEmpty() || !(Character.isLetter(part.charAt(0)) || part.charAt(0) == '_')) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				char c = part.charAt(i);
				if (!(Character.isLetterOrDigit(c) || c == '_')) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * This is the required first step: it returns the options step, so the name fields are set
	 * before any other option or execute becomes reachable.
	 */
	public SetAdditionalFieldsAndRestrictionsStep withName(@NonNull String nameFieldName,
	                                                       @NonNull String translatedNameFieldName) {
		this.nameFieldName = nameFieldName;
		this.translatedNameFieldName = translatedNameFieldName;

		return new SetAdditionalFieldsAndRestrictionsStep();
	}

	public TranslatedResultsQueryBuilder(Class<T> entityClass) {
		this.entityClass = entityClass;
	}

	/**
	 * Each method mutates the enclosing builder and returns this for chaining; execute is
	 * available here without any sort.
	 */
	public class SetAdditionalFieldsAndRestrictionsStep {

		public SetAdditionalFieldsAndRestrictionsStep withDescription(@NonNull String descriptionFieldName,
		                                                              @NonNull String translatedDescriptionFieldName) {
			TranslatedResultsQueryBuilder.this.descriptionFieldName = descriptionFieldName;
			TranslatedResultsQueryBuilder.this.translatedDescriptionFieldName = translatedDescriptionFieldName;

			return this;
		}

		/**
		 * A null locale is ignored and keeps the locale captured at construction.
		 */
		public SetAdditionalFieldsAndRestrictionsStep forLocale(Locale locale) {
			if (locale == null) {
				return this;
			}
			TranslatedResultsQueryBuilder.this.locale = locale;

			return this;
		}

		/**
		 * Ends the option chain; a null or ASC direction sorts ascending, and an invalid property
		 * throws IllegalArgumentException before any query is built.
		 */
		public FinalStep sortedBy(String sortBy, SortDirection sortDirection) {
			TranslatedResultsQueryBuilder.this.sortBy = getSortBy(sortBy);
			TranslatedResultsQueryBuilder.this.isDescending = sortDirection != null && sortDirection.equals(SortDirection.DESC);

			return new FinalStep();
		}

		/**
		 * The name is validated because it is formatted into the HQL text, while the value is only
		 * ever bound as a parameter.
		 */
		public SetAdditionalFieldsAndRestrictionsStep withCustomRestriction(String fieldName,
		                                                                    Object value) {
			if (fieldName == null || !isPropertyPath(fieldName)) {
				throw new IllegalArgumentException("Invalid restriction property: " + fieldName);
			}
			TranslatedResultsQueryBuilder.this.whereRestrictions.put(fieldName, value);

			return this;
		}

		public List<TranslatedResult<T>> execute() {
			return TranslatedResultsQueryBuilder.this.execute();
		}

		public List<TranslatedResult<T>> execute(Integer start, Integer limit) {
			return TranslatedResultsQueryBuilder.this.execute(start, limit);
		}
	}

	/**
	 * Reached after sortedBy; it offers only execution, so no options can be added after sorting.
	 */
	public class FinalStep {

		public List<TranslatedResult<T>> execute() {
			return TranslatedResultsQueryBuilder.this.execute();
		}

		public List<TranslatedResult<T>> execute(Integer start, Integer limit) {
			return TranslatedResultsQueryBuilder.this.execute(start, limit);
		}

	}

}
