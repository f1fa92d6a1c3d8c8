package com.talrarex.database.authorization;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Example;
import org.hibernate.criterion.Restrictions;

public abstract class RightsManager {


	/**
	 * Levels are stored lower-cased, and every lookup here lower-cases too, so mixed-case callers
	 * still match. A null level throws NullPointerException.
	 */
	public static Long addRight(Session session, String resourceId, boolean isResourceAGroup,
			String level, Byte type)
	{

		level = level.toLowerCase();

		return (Long) session.save(new Right(isResourceAGroup, level, resourceId,
				type));

	}

	public static void changeRight(Session session, Right right)
	{
		session.update(right);
	}

	public static void deleteRight(Session session, Right right)
	{
		session.delete(right);
	}

	public static void deleteRight(Session session, String resourceId, boolean isResourceAGroup,
			String level)

	{
		// Deletes nothing and reports nothing when no matching right exists.
		level = level.toLowerCase();

		Right r = getRight(session, resourceId, isResourceAGroup, level);

		if (r != null)
		{
			deleteRight(session, r);
		}

	}
	/**
	 * Pobiera rekord praw o podanych parametrach.<br>
	 * <b>Parametr <code>resourceId</code> nie może być null.</b>
	 * @param session sesja hibernate
	 * @param resourceId id użytkownika lub grupy
	 * @param isResourceAGroup czy <code>resourceId</code> zawiera id grupy
	 * @param level poziom praw
	 * @return obiekt klasy <code>Right</code> zawierający wszystkie parametry
	 */
	public static Right getRight(Session session, String resourceId, boolean isResourceAGroup,
			String level) {

		level = level.toLowerCase();

		Criteria criteria = session.createCriteria(Right.class);

		// Query by example: null properties of the example are left out of the match, so type is
		// not compared here.
		criteria.add(Example.create(new Right(isResourceAGroup, level,
				resourceId, null)));

		// Throws if more than one row matches the user or group and level.
		return (Right) criteria.uniqueResult();

	}

	public static List<Right> getRightHierarchy(Session session,
			String resourceId, boolean isResourceAGroup, String level) {
		return getRightHierarchy(session, resourceId, isResourceAGroup, level, new String[0]);
	}
	/**
	 * Pobiera prawa o podanych parametrach, przekazane prawa powinny być w hierarchi
	 * tzn. <code>level</code> powinno wygalądać np. tak system.admin.docclasses.<br>
	 * nastąpi wtedy wyszukanie praw:<br>
	 * <ul>
	 *  <li>system.admin.docclasses</li>
	 * 	<li>system.admin.docclasses.....</li>
	 * 	
	 * </ul>
	 * <b>Parametr <code>resourceId</code> nie może być null.</b>
	 * @param session sesja hibernate
	 * @param resourceId id użytkownika lub grupy
	 * @param isResourceAGroup czy <code>resourceId</code> zawiera id grupy
	 * @param level poziom praw
	 * @param excludedRightLevels wykluczone poziomy praw
	 * 
	 * @return obiekt Listy praw
	 */
	public static List<Right> getRightHierarchy(Session session,
			String resourceId, boolean isResourceAGroup, String level, String... excludedRightLevels) {

		level = level.toLowerCase();

		Criteria criteria = session.createCriteria(Right.class);

		// Level is null in the example so only the resource and group flag are matched; level is
		// filtered by the disjunction below.
		criteria.add(Example.create(new Right(isResourceAGroup, null,
				resourceId, null)));

		// Matches the level itself or any descendant, e.g. "system.admin" matches "system.admin"
		// and "system.admin.docclasses" but not "system.administration".
		criteria.add(
			Restrictions.disjunction()
				.add(Restrictions.eq("level", level))
				.add(Restrictions.like("level", resolveLevelToLikeQuery(level)))
		);

		// Each excluded level is used as a LIKE pattern, so callers may pass wildcards such as
		// "system.admin.%".
		for (String excludedRightLevel : excludedRightLevels) {
			criteria.add(Restrictions.not(Restrictions.like("level", excludedRightLevel.toLowerCase())));
		}

		return (List<Right>) criteria.list();

	}

	/**
	 * Adds the trailing dot before the wildcard so siblings sharing a prefix are not matched. A
	 * blank level yields "".
	 */
	private static String resolveLevelToLikeQuery(String level) {
		if(StringUtils.isBlank(level)) {
			return "";
		}
		if(!level.endsWith(".")) {
			level = level + ".";
			}
		return level + "%";
	}


	public static List<Right> getRights(Session session, boolean forGoups,
			String level, Byte type) {

		level = level.toLowerCase();

		Criteria criteria = session.createCriteria(Right.class);

		// Lists rights of one level across all resources; a null type leaves type out of the
		// match.
		criteria.add(Example.create(new Right(forGoups, level, null,
				type)));

		return (List<Right>) criteria.list();

	}



	public static List<Right> getAllRightForUser(Session session,
			String resourceId) {
		Criteria criteria = session.createCriteria(Right.class);

		// Group flag and level are null, so both user and group rows with this resource id are
		// returned.
		criteria.add(Example.create(new Right(null, null, resourceId,
				null)));

		return (List<Right>) criteria.list();
	}

	
}
