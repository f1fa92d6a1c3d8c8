/*
 * Before a system login, maps a login that matches no existing user name onto a stored user name
 * through a configured data source, then rewrites the principal. Nothing changes when the login
 * already names a user. The data source must return exactly one row. That row's "username" value
 * is applied only if it also names an existing user. When that value contains a slash, the text
 * before the last slash also becomes the principal's domain.
 */
package com.valdador.pwfl.security;

import com.talrarex.security.WorkflowPrincipal;
import com.talrarex.security.authentication.AuthenticationInterceptor;
import com.valdador.pwfl.administration.authentication.LoginType;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.datasource.DataSourceInstance;
import com.valdador.pwfl.datasource.DataSourceService;
import com.valdador.pwfl.search.CountedResult;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.SpringContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

/**
 * 
 * Interceptor autoryzacyjny, który po utworzenniu podstawowego obiektu
 * auntetykacji, ustawia nazwę domeny oraz nazwę użytkownika na podstawie
 * loginu oraz danych z datasource o ID
 * {@link LoginByDatasourceInterceptor#DATASOURCE_ID}
 * 
 * @see AuthenticationInterceptor
 *
 */
@Slf4j
public class LoginByDatasourceInterceptor extends AuthenticationInterceptor {

	/**
	 * Key passed to DataSourceService.getDataSource; the data source is run with a single
	 * parameter named "userid" holding the typed login.
	 */
	private static final String DATASOURCE_ID = "datasource_login_interceptor";

	@Override
	public void beforeSystemLogin(WorkflowPrincipal principal, com.valdador.pwfl.administration.authentication.LoginType loginType) {
		// A login that already resolves to a user leaves the principal unchanged, so the data
		// source is only queried for unknown logins.
		User userByUserName = FinderFactory.getUserFinder().findByUserName(principal.getUsername());
		if (userByUserName != null) {
			return;
		}

		DataSourceService dataSourceJpaService = SpringContext.getBean(DataSourceService.class);
		DataSourceInstance dataSourceInstance = dataSourceJpaService.getDataSource(DATASOURCE_ID);
		CountedResult<Map<String, Object>> dataSourceResult = dataSourceInstance.execute(Collections
				.singletonMap("userid", principal.getUsername()), null);

		List<Map<String, Object>> usernames = dataSourceResult.getData();

		// Zero rows or several rows leave the principal as typed; only an unambiguous single match
		// is used.
		if (usernames.size() != 1) {
			return;
		}

		Map<String, Object> map = usernames.get(0);
		String usernameValue = map.get("username").toString();

		Optional<User> user = Optional.ofNullable(FinderFactory.getUserFinder().findByUserName(usernameValue));
		if (user.isPresent()) {
			// Example: "corp/jdoe" sets the domain to "corp" but keeps the full "corp/jdoe" as the
			// user name; a value without a slash changes only the user name.
			int slashIndex = usernameValue.lastIndexOf("/");
			if (slashIndex > -1) {
				String domainName = usernameValue.substring(0, slashIndex);
				log.info("Domain changed by LoginByDatasourceInterceptor {} -> {}", principal.getDomainName(), domainName);
				principal.setDomainName(domainName);
			}
			log.info("Username changed by LoginByDatasourceInterceptor {} -> {}", principal.getUsername(), usernameValue);
			principal.setUsername(usernameValue);
		}
	}
}
