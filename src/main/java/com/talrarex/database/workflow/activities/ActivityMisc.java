/*
 * Counts and lists the workflow activities assigned to one user resource by running native SQL
 * through PositionalParametersQuery. The queries join assignments, activities, processes, process
 * definitions, translations in the current locale's language and optional status rows. Each query
 * keeps a row only if it has no joined status, or if the joined status is flagged newest and its
 * type differs from the PROCESSING code. Count methods read one INTEGER scalar named count, and
 * list methods return pages of maps. The query texts are built once, at class load, from the
 * database-specific nolock text and the object-id column name.
 */
package com.talrarex.database.workflow.activities;

import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.hibernate.query.PositionalParametersQuery;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.HibernateException;
import org.hibernate.type.StandardBasicTypes;
import org.joda.time.DateTime;
import org.springframework.context.i18n.LocaleContextHolder;

public class ActivityMisc {

	/**
	 * Must stay declared above the query constants: static fields initialize in textual order, and
	 * the query strings concatenate this value while they are built.
	 */
	private static final String nolock = NativeDatabase.getImplementation()
			.getNolock();
	/**
	 * Counts assignments for one resourceid whose activity state is below 1000004. The status join
	 * also requires status_author to equal the resourceid, so only that user's own status rows can
	 * exclude an assignment. Placeholders: resourceid, newest flag, excluded status type.
	 */
	private static final String COUNT_USER_ACTIVITIES_QUERY = "select count(1) as \"count\" from assignmentstable j1 "
			+ nolock
			+ "join activities a2 "
			+ nolock
			+ " on (j1.activity=a2."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ ")"
			+ "left outer join pm_activity_status j2 "
			+ nolock
			+ " on(j1.activityprocessid=j2.process_id and j1.activityid=j2.activity_id and j1.resourceid=j2.status_author) "
			+ "where a2.state<1000004 AND j1.resourceid=? and (j2.status_is_newest is null or j2.status_is_newest=?) and (j2.status_type is null or j2.status_type<>?)";
	/**
	 * Same joins and filter as the count query, but selects the constant 1 aliased count, so
	 * fetching a single row answers whether any match exists.
	 */
	private static final String CHECK_USER_ACTIVITIES_QUERY = "select 1 as \"count\" from assignmentstable j1 "
			+ nolock
			+ "join activities a2 "
			+ nolock
			+ " on (j1.activity=a2."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ ")"
			+ "left outer join pm_activity_status j2 "
			+ nolock
			+ " on(j1.activityprocessid=j2.process_id and j1.activityid=j2.activity_id and j1.resourceid=j2.status_author) "
			+ "where a2.state<1000004 AND j1.resourceid=? and (j2.status_is_newest is null or j2.status_is_newest=?) and (j2.status_type is null or j2.status_type<>?)";
	/**
	 * Listing narrowed to one activity definition, one process definition and an inclusive
	 * activated range. The status join matches process and activity only, not the author. Nine
	 * placeholders: two language codes, resourceid, newest flag, excluded type, range start, range
	 * end, activity definition id, process definition id.
	 */
	private static final String GET_USER_ACTIVITIES_FOR_CALENDAR_QUERY = "select p1.id as procid, pmpt.name as procname, pmpt.description as procdescr, pd1.processdefinitionid as processdefinitionid, "
			+ "a2.activityid as activid, pmat.name as actname, a1.activitydefinitionid as activitydefinitionid, a1.activated as actstarttime from "
			+ "processdefinitions pd1 "
			+ nolock
			+ " join processes p1 "
			+ nolock
			+ " on(pd1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=p1.processdefinition) join activities a1 "
			+ nolock
			+ " on(p1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=a1.process) "
			+ "join assignmentstable a2 "
			+ nolock
			+ " on (a2.activity=a1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ ") "
			+ "join pm_process_translation pmpt"
			+ nolock
			+ " on(pmpt.processid=p1.id and pmpt.language=?) "
			+ "join pm_activity_translation pmat"
			+ nolock
			+ " on(pmat.packageid=pd1.packageid and pmat.processdefid=pd1.processdefinitionid "
			+ "and pmat.activitydefid=a1.activitydefinitionid and pmat.language=?) "
			+ "left outer join pm_activity_status pma1 "
			+ nolock
			+ " on(pma1.process_id=a2.activityprocessid and pma1.activity_id=a2.activityid) "
			+ "where a1.state<1000004 and a2.resourceid=? and (pma1.status_is_newest is null or pma1.status_is_newest=?) and (pma1.status_type "
			+ "is null or pma1.status_type<>?) and (a1.activated between ? and ?) and a1.activitydefinitionid=? and pd1.processdefinitionid=? ";
	/**
	 * Count twin of the calendar listing, with the same joins and its nine placeholders in the
	 * same order, so the same parameter layout serves both.
	 */
	private static final String COUNT_GET_USER_ACTIVITIES_FOR_CALENDAR_QUERY = "select count(1) as \"count\" from processdefinitions pd1 "
			+ nolock
			+ " join processes p1 "
			+ nolock
			+ " on(pd1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=p1.processdefinition) join activities a1 "
			+ nolock
			+ " on(p1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=a1.process) "
			+ "join assignmentstable a2 "
			+ nolock
			+ " on (a2.activity=a1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ ") "
			+ "join pm_process_translation pmpt"
			+ nolock
			+ " on(pmpt.processid=p1.id and pmpt.language=?) "
			+ "join pm_activity_translation pmat"
			+ nolock
			+ " on(pmat.packageid=pd1.packageid and pmat.processdefid=pd1.processdefinitionid "
			+ "and pmat.activitydefid=a1.activitydefinitionid and pmat.language=?) "
			+ "left outer join pm_activity_status pma1 "
			+ nolock
			+ " on(pma1.process_id=a2.activityprocessid and pma1.activity_id=a2.activityid) "
			+ "where a1.state<1000004 and a2.resourceid=? and (pma1.status_is_newest is null or pma1.status_is_newest=?) and (pma1.status_type "
			+ "is null or pma1.status_type<>?) and (a1.activated between ? and ?) and a1.activitydefinitionid=? and pd1.processdefinitionid=? ";
	/**
	 * Calendar listing without the range and definition conditions, leaving five placeholders: two
	 * language codes, resourceid, newest flag, excluded status type.
	 */
	private static final String GET_USER_ACTIVITIES_QUERY = "select p1.id as procid, pmpt.name as procname, pmpt.description as procdescr, pd1.processdefinitionid as processdefinitionid, "
			+ "a2.activityid as activid, pmat.name as actname, a1.activitydefinitionid as activitydefinitionid, a1.activated as actstarttime from "
			+ "processdefinitions pd1 "
			+ nolock
			+ " join processes p1 "
			+ nolock
			+ " on(pd1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=p1.processdefinition) join activities a1 "
			+ nolock
			+ " on(p1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=a1.process) "
			+ "join assignmentstable a2 "
			+ nolock
			+ " on (a2.activity=a1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ ") "
			+ "join pm_process_translation pmpt"
			+ nolock
			+ " on(pmpt.processid=p1.id and pmpt.language=?) "
			+ "join pm_activity_translation pmat"
			+ nolock
			+ " on(pmat.packageid=pd1.packageid and pmat.processdefid=pd1.processdefinitionid "
			+ "and pmat.activitydefid=a1.activitydefinitionid and pmat.language=?) "
			+ "left outer join pm_activity_status pma1 "
			+ nolock
			+ " on(pma1.process_id=a2.activityprocessid and pma1.activity_id=a2.activityid) "
			+ "where a1.state<1000004 and a2.resourceid=? and (pma1.status_is_newest is null or pma1.status_is_newest=?) and (pma1.status_type "
			+ "is null or pma1.status_type<>?) ";
	/**
	 * Hibernate types per column alias: actstarttime is read as LONG, all other columns, procid
	 * included, as STRING.
	 */
	private static final Object[][] GET_USER_ACTIVITIES_QUERY_SCALARS = {
			{ "procid", StandardBasicTypes.STRING },
			{ "procname", StandardBasicTypes.STRING },
			{ "procdescr", StandardBasicTypes.STRING },
			{ "processdefinitionid", StandardBasicTypes.STRING },
			{ "activid", StandardBasicTypes.STRING },
			{ "actname", StandardBasicTypes.STRING },
			{ "activitydefinitionid", StandardBasicTypes.STRING },
			{ "actstarttime", StandardBasicTypes.LONG } };
	/**
	 * Same alias-to-type mapping, used by the new-activities listing.
	 */
	private static final Object[][] GET_USER_NEW_ACTIVITIES_QUERY_SCALARS = {
			{ "procid", StandardBasicTypes.STRING },
			{ "procname", StandardBasicTypes.STRING },
			{ "procdescr", StandardBasicTypes.STRING },
			{ "processdefinitionid", StandardBasicTypes.STRING },
			{ "activid", StandardBasicTypes.STRING },
			{ "actname", StandardBasicTypes.STRING },
			{ "activitydefinitionid", StandardBasicTypes.STRING },
			{ "actstarttime", StandardBasicTypes.LONG } };
	/**
	 * Keeps activities whose state equals exactly 1000003 and whose activated time is strictly
	 * after a cut-off. Six placeholders: two language codes, resourceid, newest flag, excluded
	 * type, cut-off in milliseconds.
	 */
	private static final String GET_USER_NEW_ACTIVITIES_QUERY = "select p1.id as procid, pmpt.name as procname, pmpt.description as procdescr, "
			+ "pd1.processdefinitionid as processdefinitionid, a2.activityid as activid, pmat.name as actname, a1.activitydefinitionid "
			+ "as activitydefinitionid, a1.activated as actstarttime from processdefinitions pd1 "
			+ nolock
			+ " join processes p1 "
			+ nolock
			+ " on(pd1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=p1.processdefinition) join activities a1 "
			+ nolock
			+ " on(p1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ "=a1.process) "
			+ "join assignmentstable a2 "
			+ nolock
			+ " on (a2.activity=a1."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ ") "
			+ "join pm_process_translation pmpt"
			+ nolock
			+ " on(pmpt.processid=p1.id and pmpt.language=?) "
			+ "join pm_activity_translation pmat"
			+ nolock
			+ " on(pmat.packageid=pd1.packageid and pmat.processdefid=pd1.processdefinitionid "
			+ "and pmat.activitydefid=a1.activitydefinitionid and pmat.language=?) "
			+ "left outer join pm_activity_status pma1 "
			+ nolock
			+ " on(pma1.process_id=a2.activityprocessid and pma1.activity_id=a2.activityid) "
			+ "where a1.state = 1000003 and a2.resourceid=? and (pma1.status_is_newest is null or pma1.status_is_newest=?) and (pma1.status_type "
			+ "is null or pma1.status_type<>?) and a1.activated > ? ";

	/**
	 * Count for new activities, built on the shorter assignment, activity and author-matched
	 * status join. Four placeholders: resourceid, newest flag, excluded type, cut-off.
	 */
	private static final String COUNT_USER_NEW_ACTIVITIES_QUERY = "select count(1) as \"count\" from assignmentstable j1 "
			+ nolock
			+ "join activities a2 "
			+ nolock
			+ " on (j1.activity=a2."
			+ NativeDatabase.getSharkObjectIdColumnName()
			+ ")"
			+ "left outer join pm_activity_status j2 "
			+ nolock
			+ " on(j1.activityprocessid=j2.process_id and j1.activityid=j2.activity_id and j1.resourceid=j2.status_author) "
			+ "where a2.state = 1000003 AND j1.resourceid=? and (j2.status_is_newest is null or j2.status_is_newest=?) and (j2.status_type is null or j2.status_type<>?) and a2.activated > ?";
	/**
	 * The one scalar read by every count query and by the existence check.
	 */
	private static final Object[][] SCALARS = { { "count",
			StandardBasicTypes.INTEGER } };

	/**
	 * Liczy aktywności przydzielone do danego użytkownika (wliczając swoje)
	 * 
	 * @param userName
	 *            Nazwa użytkownika u którego liczymy aktywności
	 * @return Liczba aktywności
	 * @throws HibernateException
	 */
	public static int countActivitiesAssignedToUser(String userName)
			throws HibernateException {
		// Order matches the placeholders: resourceid, then true for status_is_newest, then the
		// PROCESSING code that status_type must differ from.
		Object[] parameters = { userName,
				true,
				ActivityStatusType.PROCESSING.getStatusCode() };
		PositionalParametersQuery positionalParametersQuery = new PositionalParametersQuery(
				COUNT_USER_ACTIVITIES_QUERY, SCALARS, parameters);
		// count(1) yields one row even when nothing matches, so the result is 0 rather than
		// absent.
		return (Integer) positionalParametersQuery.uniqueResult();
	}

	/**
	 * Returns at most one map when the user has any matching assignment, or an empty list when
	 * none; emptiness of the list is the answer.
	 */
	public static List<Map<String, Object>> checkActivitiesAssignedToUser(
			String userName) throws HibernateException {
		Object[] parameters = { userName,
				true,
				ActivityStatusType.PROCESSING.getStatusCode() };
		PositionalParametersQuery positionalParametersQuery = new PositionalParametersQuery(
				CHECK_USER_ACTIVITIES_QUERY, SCALARS, parameters);
		// Offset 0 with limit 1 stops the fetch after the first matching row.
		return positionalParametersQuery.list(0, 1);
	}

	/**
	 * Liczy aktywności przydzielone do danego użytkownika (wliczając swoje), z
	 * wybranym dniem, definicją procesu i definicją aktywności
	 * 
	 * @param userName
	 *            Nazwa użytkownika u którego liczymy aktywności
	 * @return Liczba aktywności
	 * @throws HibernateException
	 */
	public static int countActivitiesAssignedToUser(String userName,
			long theDate, String processDefId, String activityDefId)
			throws HibernateException {
		// The calendar variant runs only when all three filters are present: a positive date and
		// non-empty process and activity definition ids. With theDate 0, for example, the call
		// falls back to the plain three-parameter count and ignores both ids.
		boolean additionalCondition = theDate > 0L
				&& !StringUtils.isEmpty(processDefId)
				&& !StringUtils.isEmpty(activityDefId);
		Object[] parameters = null;
		if (additionalCondition) {
			parameters = new Object[9];

			// The Calendar uses the JVM default time zone, and fields 11 to 14 are HOUR_OF_DAY,
			// MINUTE, SECOND and MILLISECOND, so the day boundaries follow that zone.
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(theDate);
			calendar.set(11, 0);
			calendar.set(12, 0);
			calendar.set(13, 0);
			calendar.set(14, 0);
			// Start of day: a theDate at 14:30:15.250 becomes 00:00:00.000 of the same day.
			parameters[5] = calendar.getTimeInMillis();
			calendar.set(11, 23);
			calendar.set(12, 59);
			calendar.set(13, 59);
			calendar.set(14, 999);
			// End of day, 23:59:59.999, so the SQL between covers the whole day inclusively
			// without reaching the next midnight.
			parameters[6] = calendar.getTimeInMillis();

			parameters[7] = activityDefId;
			parameters[8] = processDefId;

			// The language of the current request locale is used twice, once per translation join;
			// both are inner joins, so activities without a translation in that language are not
			// counted.
			parameters[0] = LocaleContextHolder.getLocale().getLanguage();
			parameters[1] = LocaleContextHolder.getLocale().getLanguage();
			parameters[2] = userName;
			parameters[3] = true;
			parameters[4] = ActivityStatusType.PROCESSING.getStatusCode();
		} else {
			// The plain count needs only resourceid, newest flag and excluded type, matching the
			// placeholders of COUNT_USER_ACTIVITIES_QUERY.
			parameters = new Object[3];
			parameters[0] = userName;
			parameters[1] = true;
			parameters[2] = ActivityStatusType.PROCESSING.getStatusCode();
		}

		PositionalParametersQuery positionalParametersQuery = null;
		// The query must follow the same condition that sized the array, because each text expects
		// exactly its own count of placeholders, nine or three.
		if (additionalCondition) {
			positionalParametersQuery = new PositionalParametersQuery(
					COUNT_GET_USER_ACTIVITIES_FOR_CALENDAR_QUERY, SCALARS,
					parameters);
		} else {
			positionalParametersQuery = new PositionalParametersQuery(
					COUNT_USER_ACTIVITIES_QUERY, SCALARS, parameters);
		}

		return (Integer) positionalParametersQuery.uniqueResult();
	}

	/**
	 * Pobiera czynności przydzielone użytkownikowi
	 * 
	 * @param userName
	 * @param orderBy
	 *            Klauzula sortowania doklejana do zapytania
	 * @param firstResult
	 *            Przesunięcie (numer indeksu początkowego pobieranych elementów
	 *            z bazy)
	 * @param maxResults
	 *            Liczba pobieranych elementów
	 * @throws HibernateException
	 */
	public static List<Map<String, Object>> getActivitiesAssignedToUser(
			String userName, String orderBy, int firstResult, int maxResults,
			long theDate, String processDefId, String activityDefId)
			throws HibernateException {
		// Same all-three-filters rule as the calendar count, so a count and a page requested with
		// the same arguments use the same query family.
		boolean additionalCondition = theDate > 0L
				&& !StringUtils.isEmpty(processDefId)
				&& !StringUtils.isEmpty(activityDefId);

		Object[] parameters = null;
		if (additionalCondition) {
			parameters = new Object[9];
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(theDate);
			calendar.set(11, 0);
			calendar.set(12, 0);
			calendar.set(13, 0);
			calendar.set(14, 0);
			parameters[5] = calendar.getTimeInMillis();
			calendar.set(11, 23);
			calendar.set(12, 59);
			calendar.set(13, 59);
			calendar.set(14, 999);
			parameters[6] = calendar.getTimeInMillis();

			parameters[7] = activityDefId;
			parameters[8] = processDefId;
		} else {
			// Five slots for the plain listing; slots 0 to 4 are filled below for both branches,
			// since both texts open with the same five placeholders.
			parameters = new Object[5];
		}
		parameters[0] = LocaleContextHolder.getLocale().getLanguage();
		parameters[1] = LocaleContextHolder.getLocale().getLanguage();
		parameters[2] = userName;
		parameters[3] = true;
		parameters[4] = ActivityStatusType.PROCESSING.getStatusCode();
		PositionalParametersQuery positionalParametersQuery = new PositionalParametersQuery(
				generateUserAssignmentCoreQuery(orderBy, additionalCondition),
				GET_USER_ACTIVITIES_QUERY_SCALARS, parameters);
		// firstResult is the row offset and maxResults the page size; columns come back typed by
		// GET_USER_ACTIVITIES_QUERY_SCALARS.
		return positionalParametersQuery.list(firstResult, maxResults);
	}

	private static String generateUserAssignmentCoreQuery(String orderBy,
			boolean additionalCondition) {
		if (additionalCondition) {
			StringBuilder query = new StringBuilder();
			query.append(GET_USER_ACTIVITIES_FOR_CALENDAR_QUERY);
			// The sort text is appended right after the WHERE conditions, so it must be a whole
			// clause such as order by actstarttime desc, or empty. Both query texts end with a
			// space, which keeps the trimmed clause separate; a null orderBy throws
			// NullPointerException on trim.
			query.append(orderBy.trim());

			return query.toString();
		}
		StringBuilder query = new StringBuilder();
		query.append(GET_USER_ACTIVITIES_QUERY);
		query.append(orderBy.trim());
		return query.toString();
	}

	public static int countNewActivitiesAssignedToUser(String userName) {
		// The cut-off is now minus NEW_ACTIVITY_TIME_MINUTES, read as a long and narrowed to int.
		// With 60 it is now minus 3,600,000 ms, and only activities activated strictly later are
		// counted.
		long minTime = (new DateTime())
				.minusMinutes(
						SystemProperties
								.getLong(
										DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES)
								.intValue()).getMillis();
		// Values in placeholder order: resourceid, newest flag, excluded status type, cut-off.
		Object[] parameters = { userName,
				true,
				ActivityStatusType.PROCESSING.getStatusCode(),
				minTime };
		PositionalParametersQuery query = new PositionalParametersQuery(
				COUNT_USER_NEW_ACTIVITIES_QUERY, SCALARS, parameters);
		return (Integer) query.uniqueResult();
	}

	/**
	 * Pobiera czynności przydzielone użytkownikowi będące nowymi. Czynność jest
	 * nową jeżeli została aktywowana w ciągu ostatnich minut podanych w
	 * parametrze systemowym NEW_ACTIVITY_TIME_MINUTES
	 * 
	 * @param userName
	 * @param orderByQuery
	 * @param start
	 * @param limit
	 */
	public static List<Map<String, Object>> getNewActivitiesAssignedToUser(
			String userName, String orderByQuery, int start, int limit) {
		// The cut-off is recomputed on every call, so a count and a page fetched moments apart can
		// use slightly different cut-offs.
		long minTime = (new DateTime())
				.minusMinutes(
						SystemProperties
								.getLong(
										DefinedSystemParameter.NEW_ACTIVITY_TIME_MINUTES)
								.intValue()).getMillis();

		// Six values in placeholder order: two language codes for the translation joins,
		// resourceid, newest flag, excluded type, cut-off.
		Object[] parameters = { LocaleContextHolder.getLocale().getLanguage(),
				LocaleContextHolder.getLocale().getLanguage(), userName,
				true,
				ActivityStatusType.PROCESSING.getStatusCode(),
				minTime };
		// orderByQuery is concatenated untrimmed; the query text already ends with a space, so a
		// clause like order by actname joins correctly.
		PositionalParametersQuery positionalParametersQuery = new PositionalParametersQuery(
				GET_USER_NEW_ACTIVITIES_QUERY
						+ orderByQuery, GET_USER_NEW_ACTIVITIES_QUERY_SCALARS,
				parameters);
		// start is the row offset and limit the page size.
		return positionalParametersQuery.list(start, limit);
	}

}
