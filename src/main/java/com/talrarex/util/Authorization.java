/*
 * Stores, clears and evaluates dotted permission levels for users and groups, and applies them to
 * files, document classes, process definitions and dashboards. A level such as
 * "system.archive.read" is split into its prefixes. Granting writes partial rows on the ancestors
 * and a full row on the level itself. A check returns full as soon as any prefix holds a full row
 * for the user or for one of the user's groups. Checks go through a 30-second cache keyed by
 * level, resource and flags, and every grant or deletion of a right empties that cache and calls
 * the registered listeners. File access combines these base rights with activity membership, SQL
 * conditions built from document-class protections, and an optional pluggable rights class.
 */
package com.talrarex.util;

import static com.valdador.pwfl.i18n.MessageHelper.getMessage;

import com.talrarex.database.authorization.Right;
import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.authorization.RightsManager;
import com.talrarex.database.authorization.RightsManagerJdbc;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.database.files.DocumentSearch;
import com.talrarex.database.hibernate.HibernateUtil;
import com.talrarex.util.exception.AdditionalFileRightsClassNotFoundException;
import com.valdador.pwfl.administration.archive.DocumentClassRightType;
import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.structure.exception.OrganizationalUnitNotFoundException;
import com.valdador.pwfl.administration.user.User;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.exception.UserNotFoundException;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.FileService;
import com.valdador.pwfl.archive.WfFile;
import com.valdador.pwfl.cache.CacheFactory;
import com.valdador.pwfl.cache.PlusWorkflowCache;
import com.valdador.pwfl.cache.SystemCacheId;
import com.valdador.pwfl.cache.config.InMemoryCacheConfig;
import com.valdador.pwfl.support.EntityScroll;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.SharkUtils;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.CheckProcessAccess;
import com.valdador.pwfl.workflow.activity.ActivityDocument;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;
import com.valdador.pwfl.workflow.support.AdditionalFileRights;

import java.lang.reflect.UndeclaredThrowableException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.client.wfbase.BaseException;
import org.glowroot.agent.api.Instrumentation.Timer;
import org.glowroot.agent.api.Instrumentation.TraceEntry;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

@Slf4j
public class Authorization
{
  public static final int nCHECK_DISABLED = -651234;
  /**
   * Right types: nFULL (0) grants the level and everything below it, nPART (1) is written on the
   * ancestors of a granted level, and NO_RIGHT (-1) is what checks return when neither applies.
   * Because NO_RIGHT is the lowest of the three, "NO_RIGHT < result" means partial or full.
   */
  public static final byte nFULL = 0;
  public static final byte NO_RIGHT = -1;
  public static final byte nPART = 1;

  /**
   * Listeners are called in registration order after the right cache has been emptied on each
   * change. The synchronized wrapper lets callers register from several threads.
   */
  private static final List<ChangeRightListener> listeners = Collections.synchronizedList(new ArrayList<>());
  /**
   * Holds checkRight results keyed by RightQueryKey. Entries expire 30 seconds after they are
   * written, and any grant or deletion made through this class clears every entry at once.
   */
  private static final PlusWorkflowCache<RightQueryKey, Integer> rightCache = SpringContext.getBean(CacheFactory.class)
          .createInMemoryCache(SystemCacheId.RIGHT_CACHE, InMemoryCacheConfig.builder()
          .expireAfterWrite(Duration.ofSeconds(30)).build());
  /**
   * Caches, for 30 seconds, whether the document-class conditions let a user find a file. The load
   * function passes the key's fields in the parameter order of
   * loadDocumentClassConditionProtection (user, file, class), which differs from the record's
   * component order (user, class, file).
   */
  private static final PlusWorkflowCache<DocumentClassConditionProtectionCacheKey, Boolean> documentClassConditionProtectionCache = SpringContext
          .getBean(CacheFactory.class).createInMemoryCache(SystemCacheId.DOCUMENT_CLASS_CONDITION_PROTECTION_CACHE,
          InMemoryCacheConfig.<DocumentClassConditionProtectionCacheKey, Boolean>builder()
          .expireAfterWrite(Duration.ofSeconds(30))
          .loadFunction(key -> loadDocumentClassConditionProtection(key.userName(), key.fileId(),
                                                                    key.documentClassId())).build());

  /**
   * The list allows duplicates, so a listener added twice is called twice on every change.
   */
  public static void addListener(ChangeRightListener listener) {
    listeners.add(listener);
  }
  
  /**
   * The cache is cleared before the listeners run, so a listener that calls checkRight sees fresh
   * values rather than a result cached before the change.
   */
  private static void notifyListeners(String resourceId, boolean isResourceAGroup) {
    rightCache.invalidateAll();
    for (ChangeRightListener listener : listeners) {
      listener.rightChanged(resourceId, isResourceAGroup);
    }
  }

  /**
   * Drops every cached checkRight result without calling the listeners. The condition protection
   * cache is left untouched.
   */
  public static void invalidateCache() {
    rightCache.invalidateAll();
  }

  /**
   * Grants a level in its own Hibernate transaction. On a HibernateException the transaction is
   * rolled back and the exception is rethrown; a failing rollback is only logged, so the original
   * error still reaches the caller.
   */
  public static void addRight(String rightLevel, String sResourceId, boolean isResourceAGroup) {
    Transaction transaction = null;
    try {
      Session session = HibernateUtil.getSession();
      transaction = session.beginTransaction();

      addRight(session, rightLevel, sResourceId, isResourceAGroup);

      transaction.commit();
    } catch (HibernateException he) {
      try {
        transaction.rollback();
      } catch (HibernateException he1) {
        log.error(he1.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * Walks the prefixes of the level starting at the root. With no existing rows, granting
   * "system.archive.read" writes system and system.archive as nPART and system.archive.read as
   * nFULL. A full row on an ancestor ends the walk, because it already covers the level. An
   * existing partial ancestor is left as it is. An existing row on the requested level is first
   * removed through deleteRight and then written again as full. The caller owns the session and
   * the transaction.
   */
  public static void addRight(Session session, String rightLevel, String sResourceId,
                              boolean isResourceAGroup) {
    // The wildcard resource is never treated as a group, here and in loadRight, so grants and
    // checks for it read and write the same rows.
    if (sResourceId.compareTo("*") == 0) {
      isResourceAGroup = false;
    }

    String[] rightSubLevels = getRightSubLevels(rightLevel);

    // Ancestor levels get a partial right, the requested level gets the full right
    for (int i = 0; i < rightSubLevels.length; i++) {
      Right right = RightsManager.getRight(session, sResourceId, isResourceAGroup, rightSubLevels[i]);

      if (right != null) {
        if (i + 1 == rightSubLevels.length) {
          // Deleting first removes the rows that getRightHierarchy reports for this level, so the
          // full row is not added beside an existing partial one.
          deleteRight(session, right.getLevel(), sResourceId, isResourceAGroup);

          RightsManager.addRight(session, sResourceId, isResourceAGroup, rightSubLevels[i], nFULL);
        } else if (right.getType() == nFULL) {
          // A full right on an ancestor already covers the requested level.
          break;
        }
      } else {
        // Only the last prefix is the requested level. Earlier prefixes get nPART, so a later
        // check of an ancestor level reports partial access rather than NO_RIGHT.
        byte type = (i + 1 == rightSubLevels.length) ? nFULL : nPART;
        RightsManager.addRight(session, sResourceId, isResourceAGroup, rightSubLevels[i], type);
      }
    }

    // Listeners are notified even when the walk stopped at a full ancestor and nothing was
    // written.
    notifyListeners(sResourceId, isResourceAGroup);
  }

  /**
   * The active flag is ignored; the call only delegates to addRight.
   */
  @Deprecated(since = "4.2", forRemoval = true)
  public static void AddRight(String level, String groupId, boolean isGroup, boolean active) {
    addRight(level, groupId, isGroup);
  }

  /**
   * Returns nFULL, nPART or NO_RIGHT for the resource. The connection is not part of the cache
   * key, so a value loaded through one connection is served to later callers using other
   * connections until it expires or a change clears the cache. The loader's SQLException arrives
   * wrapped in an ExecutionException and is unwrapped here. Any other cause is wrapped in an
   * UndeclaredThrowableException.
   */
  @TraceEntry(
          timer = "Checking rights",
          message = "Checking rights [{{1}}] for [{{2}}] (isGroup: {{3}}, skipGroup: {{4}})"
  )
  public static int checkRight(Connection connection, String rightLevel, String sResourceId,
                               boolean isResourceAGroup, boolean skipGroupsCheck) throws SQLException {
    try {
      return rightCache.get(new RightQueryKey(rightLevel, sResourceId, isResourceAGroup, skipGroupsCheck),
                            () -> loadRight(connection, rightLevel, sResourceId, isResourceAGroup, skipGroupsCheck));
    } catch (ExecutionException e) {
      if (e.getCause() instanceof SQLException) {
        throw (SQLException) e.getCause();
      } else {
        throw new UndeclaredThrowableException(e);
      }
    }
  }

  /**
   * Reads the resource's own rows first, then, for a user without skipGroupsCheck, the rows of
   * each group returned by GetGroups. A full row on any prefix returns nFULL at once. Otherwise
   * the result is the type stored on the exact level, taken from the last such row found in
   * user-then-groups order. Partial rows on ancestors never count. Example: with only system and
   * system.archive stored as partial, checking "system.archive.read" gives NO_RIGHT, while
   * checking "system.archive" gives nPART.
   */
  private static int loadRight(Connection connection, String rightLevel, String sResourceId,
                               boolean isResourceAGroup, boolean skipGroupsCheck) throws SQLException {
    int result = NO_RIGHT;

    if (sResourceId.compareTo("*") == 0) {
      isResourceAGroup = false;
    }

    String[] rightSubLevels = getRightSubLevels(rightLevel);

    // All rows of the resource are read once into a map keyed by level, so each prefix becomes a
    // map lookup instead of a query.
    Map<String, Right> rights = getResourceRights(connection, sResourceId, isResourceAGroup);
    for (int i = 0; i < rightSubLevels.length; i++) {
      Right right = rights.get(rightSubLevels[i]);
      if (right != null) {
        if (right.getType() == nFULL) {
          return nFULL;
        }
        if (i == (rightSubLevels.length - 1)) {
          result = right.getType();
        }
      }
    }
    // Group rights are only folded in for users; checking a group never consults other groups.
    if (!isResourceAGroup && !skipGroupsCheck)
    {
      Vector<String> userGroups = GetGroups(connection, sResourceId);
      for (String userGroup : userGroups) {
        rights = getResourceRights(connection, userGroup, true);
        for (int i = 0; i < rightSubLevels.length; i++) {
          Right right = rights.get(rightSubLevels[i]);
          if (right != null) {
            if (right.getType() == nFULL) {
              return nFULL;
            }
            if (i == (rightSubLevels.length - 1)) {
              result = right.getType();
            }
          }
        }
      }
    }
    return result;
  }

  /**
   * If two rows share a level, the later one in the list wins.
   */
  private static Map<String, Right> getRightsMap(List<Right> rights) {
    Map<String, Right> map = new HashMap<String, Right>();
    for (Right right : rights) {
      map.put(right.getLevel(), right);
    }
    return map;
  }

  /**
   * Loads every right row of one user or group through RightsManagerJdbc on the given connection
   * and keys the rows by level. Nothing is cached at this layer.
   */
  @TraceEntry(
          timer = "Getting rights",
          message = "Getting rights for [{{1}}] (isGroup: {{2}})"
  )
  public static Map<String, Right> getResourceRights(Connection connection, String resource, boolean group)
          throws SQLException {
    return getRightsMap(RightsManagerJdbc.getRights(connection, resource, group));
  }

  /**
   * In-memory counterpart of loadRight for callers that have already loaded the maps. The user map
   * is checked first, then each group map in list order, and the first full match returns nFULL. A
   * partial result from any group sets nPART, and a later group result of NO_RIGHT never lowers it
   * back. An empty group list leaves the user's own result.
   */
  public static int checkRight(String level, Map<String, Right> userRights, List<Map<String, Right>> userGroupRights) {
    int result = checkRight(level, userRights);
    if (result == nFULL) {
      return result;
    }
    for (int i = 0; i < userGroupRights.size(); i++) {
      int groupResult = checkRight(level, userGroupRights.get(i));
      if (groupResult == nFULL) {
        return groupResult;
      }
      if (groupResult == nPART) {
        result = groupResult;
      }
    }
    return result;
  }

  /**
   * Runs the same prefix walk as loadRight on a single map: full on any prefix wins, otherwise the
   * exact level's stored type, otherwise NO_RIGHT. Example: a map holding only "system" as nFULL
   * makes every level below system full. The lookups use the lowercase prefixes from
   * getRightSubLevels, so stored levels match only if their keys are lowercase.
   */
  public static int checkRight(String level, Map<String, Right> rights) {
    String[] rightSubLevels = getRightSubLevels(level);

    int result = NO_RIGHT;
    for (int i = 0; i < rightSubLevels.length; i++) {
      Right right = rights.get(rightSubLevels[i]);
      if (right != null) {
        if (right.getType() == nFULL) {
          return nFULL;
        }
        if (i == (rightSubLevels.length - 1)) {
          result = right.getType();
        }
      }
    }
    return result;
  }

  /**
   * Same cached check as the connection variant. On a cache miss the loader obtains a connection
   * through TransactionWrapper; a cache hit needs no connection at all.
   */
  @TraceEntry(
          timer = "Checking rights",
          message = "Checking rights [{{0}}] for [{{1}}] (isGroup: {{2}}, skipGroup: {{3}}) in new connection"
  )
  public static int checkRight(String rightLevel, String sResourceId, boolean isResourceAGroup,
                               boolean skipGroupsCheck) throws SQLException {
    try {
      return rightCache.get(new RightQueryKey(rightLevel, sResourceId, isResourceAGroup, skipGroupsCheck),
                            () -> loadRight(rightLevel, sResourceId, isResourceAGroup, skipGroupsCheck));
    } catch (ExecutionException e) {
      if (e.getCause() instanceof SQLException) {
        throw (SQLException) e.getCause();
      } else {
        throw new UndeclaredThrowableException(e);
      }
    }
  }

  /**
   * Runs the connection-based loadRight on a connection obtained from TransactionWrapper.
   */
  private static int loadRight(String rightLevel, String sResourceId, boolean isResourceAGroup,
                               boolean skipGroupsCheck) {
    return TransactionWrapper.get()
            .doInSneakyHibernateJdbcConnection(connection -> loadRight(connection,
                                                              rightLevel,
                                                              sResourceId,
                                                              isResourceAGroup,
                                                              skipGroupsCheck));
  }

  /**
   * Deprecated wrappers: a SQLException is logged and reported as -1, the same value as NO_RIGHT,
   * so a database failure reads as no right.
   */
  @Deprecated(since = "4.2", forRemoval = true)
  public static int CheckRight(String sRightType, String sWho, boolean bGroup) {
    try {
      return checkRight(sRightType, sWho, bGroup, false);
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      return -1;
    }
  }

  /**
   * Same as the three-argument wrapper, but passes the skip flag on.
   */
  @Deprecated(since = "4.2", forRemoval = true)
  public static int CheckRight(String sRightType, String sWho, boolean bGroup, boolean bSkipGroupsCheck) {
    try {
      return checkRight(sRightType, sWho, bGroup, bSkipGroupsCheck);
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      return -1;
    }
  }

  /**
   * Uses the caller's connection; a SQLException still gives -1.
   */
  @Deprecated(since = "4.2", forRemoval = true)
  public static int CheckRight(String sRightType, String sWho, boolean bGroup, Connection con) {
    try {
      return checkRight(con, sRightType, sWho, bGroup, false);
    } catch (SQLException e) {
      log.error(e.getMessage(), e);
      return -1;
    }
  }

  /**
   * Deletes with no excluded levels.
   */
  public static boolean deleteRight(
          String sRightType, String sResourceId,
          boolean bResourceIsGroup)
  {
    return deleteRight(sRightType, sResourceId, bResourceIsGroup, new String[0]);
  }

  /**
   * Deletes in its own Hibernate transaction and returns true once the commit succeeds. A
   * HibernateException is rethrown after rollback, so the method never returns false. Listeners
   * run once inside the session-level deleteRight and again here after the commit.
   */
  public static boolean deleteRight(
          String sRightType, String sResourceId,
          boolean bResourceIsGroup, String... excludedRightLevels)
  {
    Transaction transaction = null;
    try {
      Session session = HibernateUtil.getSession();
      transaction = session.beginTransaction();

      deleteRight(session, sRightType, sResourceId, bResourceIsGroup, excludedRightLevels);
      transaction.commit();
      notifyListeners(sResourceId, bResourceIsGroup);
      return true;

    }
    catch (HibernateException he) {
      try {
        transaction.rollback();
      }
      catch (HibernateException he1) {
        log.error(he1.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * Appends to sQuerry the SQL restriction that limits document-class search results to what the
   * user may see. The connector that joins the per-resource blocks comes from the document class,
   * or the default when that is empty. The connector inside a block comes from the user's
   * DocumentClassProtection, replaced by a group's protection when that group has one. A full read
   * right with no conditions under an "OR" class connector returns the query unchanged, whether
   * the right belongs to the user or to any group.
   */
  public static String GetDocClassConditionProtection(
          String sQuerry, String sUserName,
          String sDocClassId)
  {
    DocumentProtectionService dps = SpringContext.getBean(
            DocumentProtectionService.class);
    DocumentClassService dcs = ServiceFactory.getDocumentClassService();
    return TransactionWrapper.get().doInHibernateJdbcConnection(connection -> {
      String sQuerry1 = sQuerry;
      String conditionsQuery = "";
      // The id string must be numeric; otherwise new Long throws NumberFormatException before the
      // class is loaded.
      Long dcId = new Long(sDocClassId);
      DocumentClass dc = dcs.get(dcId);
      String conditionsLogicalConnection = DocumentClass.DEFAULT_LOGICAL_CONNECTION;
      if (dc != null) {
        String logicalConnection = dc.getLogicalConnection();
        if (StringUtils.isNotEmpty(logicalConnection)) {
          conditionsLogicalConnection = logicalConnection;
        }
      }
      String innerConditionsLogicalConn = DocumentClassProtection.DEFAULT_LOGICAL_CONNECTION;
      DocumentClassProtection dcp = dps.getDocumentClassProtection(sUserName, false, dcId);
      if (dcp != null) {
        innerConditionsLogicalConn = dcp.getLogicalConnection();
      }

      try {
        List<DocumentProtection> conditions = dps.getDocumentProtectionForUser(sUserName, false, dcId);

        String rightLevel = RightTreeBuilder.builder()
                .system()
                .archive()
                .docClasses()
                .custom(sDocClassId)
                .read()
                .build();
        // The user's own right is checked with skipGroupsCheck, because each group is checked
        // separately in the loop below together with its own conditions.
        int userRight = Authorization.checkRight(connection, rightLevel, sUserName, false, true);
        if (userRight == nFULL && CollectionUtils.isEmpty(conditions) && "OR".equals(conditionsLogicalConnection)) {
          return sQuerry1;
        }

        // A HashSet drops identical blocks, for instance when two groups carry the same
        // conditions, but it leaves the order of blocks in the output unspecified.
        Set<String> conditionsQueries = new HashSet<String>();

        // With no user conditions this returns "" and adds nothing. With conditions that all
        // produce no SQL it returns "(1 = 0)".
        conditionsQuery = generateDocClassConditionQuery(conditions, sUserName, innerConditionsLogicalConn);

        if (!conditionsQuery.isEmpty()) {
          conditionsQueries.add(conditionsQuery);
        }

        Vector<String> groups = GetGroups(connection, sUserName);
        int groupRight;
        for (String group : groups) {
          groupRight = Authorization.checkRight(connection, rightLevel, group, true, false);
          conditions = dps.getDocumentProtectionForGroup(group, dcId);
          if (groupRight == nFULL && CollectionUtils.isEmpty(conditions) && "OR".equals(conditionsLogicalConnection)) {
            return sQuerry1;
          }
          // A group's protection replaces dcp and stays in effect for later groups that have none
          // of their own. Group conditions are still built with the user's name, not the group's.
          DocumentClassProtection groupDcp = dps.getDocumentClassProtection(group, true, dcId);
          if (groupDcp != null) {
            dcp = groupDcp;
          }
          if (dcp != null) {
            innerConditionsLogicalConn = dcp.getLogicalConnection();
          }
          conditionsQuery = generateDocClassConditionQuery(conditions, sUserName, innerConditionsLogicalConn);

          if (!conditionsQuery.isEmpty()) {
            conditionsQueries.add(conditionsQuery);
          }
        }

        // Example: blocks A and B with the class connector OR give sQuerry + " AND ( (A) OR( B)
        // )". When no block was produced at all, the query is returned without any added
        // restriction.
        if (!conditionsQueries.isEmpty()) {
          String conditionsSeparator = ") " + conditionsLogicalConnection + "( ";

          sQuerry1 = sQuerry1 + " AND ( (" + StringUtils.join(conditionsQueries,
                                                              conditionsSeparator) + ") )";
        }

        return sQuerry1;
      }
      catch (Exception e) {
        // Any failure inside, including a SQLException from checkRight, is logged and rethrown as
        // a RuntimeException.
        log.error(e.getMessage(), e);
        throw new RuntimeException(e);
      }
    });
  }



  /**
   * Builds a predicate that is true for the current pm_files row when a process linked to it
   * through pm_activity_document has an activity whose resourceid, or one of whose assignments'
   * resourceid, is one of the users. The last two EXISTS blocks do the same through
   * pm_file_versions. They match version rows whose newest_fileid or fileid is the linked file.
   * The outer query must expose a table named pm_files. An empty set yields "".
   */
  private static String getUserDocumentsQuery(Set<String> users) {
    if (users.size() < 1) {
      return "";
    }
    String queryPattern = "EXISTS (\n" +
            "    SELECT 1 FROM processes p\n" +
            "        JOIN activities a ON (a.process = p.%1$s)\n" +
            "        JOIN pm_activity_document d ON (p.%2$s = d.process)\n" +
            "    WHERE %3$s\n" +
            "        AND pm_files.id = d.fileid\n" +
            ")\n" +
            "OR EXISTS (\n" +
            "    SELECT 1 FROM processes p\n" +
            "        JOIN activities a ON (a.process = p.%1$s)\n" +
            "        JOIN pm_activity_document d ON (p.%2$s = d.process)\n" +
            "        JOIN assignmentstable ast ON (a.%1$s = ast.activity)\n" +
            "    WHERE %4$s\n" +
            "        AND pm_files.id = d.fileid\n" +
            ")\n" +
            "OR EXISTS (\n" +
            "    SELECT 1 FROM processes p\n" +
            "        JOIN activities a ON (a.process = p.%1$s)\n" +
            "        JOIN pm_activity_document d ON (p.%2$s = d.process)\n" +
            "        JOIN pm_file_versions fv ON (fv.newest_fileid = d.fileid OR fv.fileid = d.fileid)\n" +
            "    WHERE %3$s\n" +
            "        AND pm_files.id = fv.fileid\n" +
            ")\n" +
            "OR EXISTS (\n" +
            "    SELECT 1 FROM processes p\n" +
            "        JOIN activities a ON (a.process = p.%1$s)\n" +
            "        JOIN pm_activity_document d ON (p.%2$s = d.process)\n" +
            "        JOIN assignmentstable ast ON (a.%1$s = ast.activity)\n" +
            "        JOIN pm_file_versions fv ON (fv.newest_fileid = d.fileid OR fv.fileid = d.fileid)\n" +
            "    WHERE %4$s\n" +
            "        AND pm_files.id = fv.fileid\n" +
            ")";
    // %1$s is the column by which activities and assignments refer to their rows, and %2$s is the
    // process column stored in pm_activity_document. %3$s and %4$s are the user lists checked
    // against activities and assignments.
    return String.format(queryPattern,
                         NativeDatabase.getSharkObjectIdColumnName(),
                         SharkUtils.getSharkIdColumn(),
                         getWhereStatementConditions(users, "a", "resourceid"),
                         getWhereStatementConditions(users, "ast", "resourceid"));
  }
  
  
  /**
   * Works like getUserDocumentsQuery without the version blocks, and adds substitution. The second
   * block also accepts an assignment whose assignee is the delegated user of a SUBSTITUTION row in
   * pm_delegatedactivities whose userid is one of the users. The third block accepts activities
   * delegated that way. %4$s is the user list on pd.userid. When the LEFT JOIN finds no
   * delegation, pd.userid is NULL and only the direct %5$s match can succeed.
   */
  private static String getUserAndSubstitutionsDocumentsQuery(Set<String> users) {
    if (users.size() < 1) {
      return "";
    }
    String queryPattern = "EXISTS (\n" +
            "    SELECT 1 FROM processes p\n" +
            "        JOIN activities a ON (a.process = p.%1$s)\n" +
            "        JOIN pm_activity_document d ON (p.%2$s = d.process)\n" +
            "    WHERE %3$s\n" +
            "        AND pm_files.id = d.fileid\n" +
            ")\n" +
            "OR EXISTS (\n" +
            "    SELECT 1 FROM processes p\n" +
            "        JOIN activities a ON (a.process = p.%1$s)\n" +
            "        JOIN pm_activity_document d ON (p.%2$s = d.process)\n" +
            "        JOIN assignmentstable ast ON (a.%1$s = ast.activity)\n" +
            "        LEFT JOIN pm_delegatedactivities pd ON (\n" +
            "            a.id = pd.activityid\n" +
            "            AND %4$s\n" +
            "            AND pd.transfertype = 'SUBSTITUTION'\n" +
            "            AND pd.delegateduser = ast.resourceid\n" +
            "        )\n" +
            "    WHERE (%5$s OR %4$s)\n" +
            "        AND pm_files.id = d.fileid\n" +
            ")\n" +
            "OR EXISTS (\n" +
            "    SELECT 1 FROM processes p\n" +
            "        JOIN activities a ON (a.process = p.%1$s)\n" +
            "        JOIN pm_activity_document d ON (p.%2$s = d.process)\n" +
            "        LEFT JOIN pm_delegatedactivities pd ON (\n" +
            "            a.id = pd.activityid\n" +
            "            AND %4$s\n" +
            "            AND pd.transfertype = 'SUBSTITUTION'\n" +
            "            AND pd.delegateduser = a.resourceid\n" +
            "        )\n" +
            "    WHERE %4$s\n" +
            "        AND pm_files.id = d.fileid\n" +
            ")";
    return String.format(queryPattern,
                         NativeDatabase.getSharkObjectIdColumnName(),
                         SharkUtils.getSharkIdColumn(),
                         getWhereStatementConditions(users, "a", "resourceid"),
                         getWhereStatementConditions(users, "pd", "userid"),
                         getWhereStatementConditions(users, "ast", "resourceid"));
  }

  /**
   * Builds "(alias.column = 'u1' OR alias.column = 'u2')" with single quotes doubled, so "o'neil"
   * becomes 'o''neil'. An empty set would give "()", and both callers return "" for an empty set
   * before calling this.
   */
  private static String getWhereStatementConditions(Set<String> users, String tableAlias, String columnName) {
    StringBuilder conditionsBuilder = new StringBuilder();

    for (String user : users) {
      if (conditionsBuilder.length() > 0) {
        conditionsBuilder.append(" OR ");
      }
      conditionsBuilder.append(String.format("%s.%s = '%s'", tableAlias, columnName,
                                             StringUtils.replace(user, "'", "''")));
    }
    conditionsBuilder.insert(0, "(");
    conditionsBuilder.append(")");

    return conditionsBuilder.toString();
  }

  /**
   * Uses the stored condition SQL as it is, replacing each <USERNAME> with the quote-escaped user
   * name. Without the token the condition is returned unchanged.
   */
  private static String getCompareValuesQuery(DocumentProtection conditionTable, String username) {
    String condition = conditionTable.getCondition();

    if (condition.contains("<USERNAME>")) {
      condition = StringUtils.replace(condition, "<USERNAME>", StringUtils.replace(username, "'", "''"));
    }

    return condition;
  }

  /**
   * Turns the protection rows into one SQL block, joining the part from each row with logicalConn:
   * two parts with "AND" become "(p1) AND (p2)". Null or empty input returns "". COMPAREVALUES
   * uses the stored SQL. The process types restrict to files in processes of the user, of the user
   * plus substitutions, or of all users in the user's units or sub-units. The OU types compare the
   * condition column with the names or symbols of the user's units or sub-units. Types not listed
   * add nothing.
   */
  private static String generateDocClassConditionQuery(List<DocumentProtection> conditions,
                                                       String username,
                                                       String logicalConn)
  {
    if (conditions == null || conditions.size() == 0) {
      return "";
    }

    String conditionQuery = "";
    List<String> conditionsQueries = new ArrayList<String>();

    Set<String> activityUsers = new HashSet<String>();
    List<OrganizationalUnit> alUserOus = null;

    OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();

    try {
      for (DocumentProtection protection : conditions) {
        String condition = protection.getCondition();
        alUserOus = null;
        // The condition text is read before the switch because the OU cases use it as a column
        // expression rather than as SQL to insert.
        DocumentAuthorizationConditionType conditionType = DocumentAuthorizationConditionType.getType(protection.getConditionType());
        switch (conditionType) {
          case COMPAREVALUES:
            condition = getCompareValuesQuery(protection, username);
            conditionsQueries.add(condition);
            break;
          case USERPROCESS:
            Set<String> user = Set.of(username);
            String conditionsQuery = getUserDocumentsQuery(user);
            if (StringUtils.isNotBlank(conditionsQuery)) {
              conditionsQueries.add(conditionsQuery);
            }
            break;
          case USERPROCESSORSUBST:
            user = Set.of(username);
            conditionsQuery = getUserAndSubstitutionsDocumentsQuery(user);
            if (StringUtils.isNotBlank(conditionsQuery)) {
              conditionsQueries.add(conditionsQuery);
            }
            break;
          case USEROUPROCESS:
            List<User> ouUsers = null;
            // For USEROUPROCESS a user that cannot be found is logged and the row is skipped,
            // unlike the outer catch, which aborts the whole build with a ServiceException.
            try {
              ouUsers = getAllUsersInUserOu(username);
            }
            catch (UserNotFoundException e) {
              log.error(e.getMessage(), e);
            }
            if (ouUsers != null) {
              activityUsers = new HashSet<String>();
              for (User ouUser : ouUsers) {
                activityUsers.add(ouUser.getUserName());
              }
              conditionsQuery = getUserDocumentsQuery(activityUsers);
              if (StringUtils.isNotBlank(conditionsQuery)) {
                conditionsQueries.add(conditionsQuery);
              }
            }
            break;
          case USERSUBOUPROCESS:
            List<User> subOusUsers = null;
            subOusUsers = getAllUsersInUserSubOus(username);
            if (subOusUsers != null) {
              activityUsers = new HashSet<String>();
              for (User subOuUser : subOusUsers) {
                activityUsers.add(subOuUser.getUserName());
              }
              conditionsQuery = getUserDocumentsQuery(activityUsers);
              if (StringUtils.isNotBlank(conditionsQuery)) {
                conditionsQueries.add(conditionsQuery);
              }
            }
            break;
          case USEROUS:
            alUserOus = ous.findByUserName(username);
            conditionsQueries.add(getUserDocumentsQueryForOus(alUserOus, condition));
            break;
          case USERSUBOUS:
            alUserOus = ous.getSubOrganizationalUnitsForUser(username);
            conditionsQueries.add(getUserDocumentsQueryForOus(alUserOus, condition));
            break;
          case USEROUSYMBOLS:
            alUserOus = ous.findByUserName(username);
            conditionsQueries.add(getUserDocumentsQueryForOusSymbols(alUserOus, condition));
            break;
          case USERSUBOUSYMBOLS:
            alUserOus = ous.getSubOrganizationalUnitsForUser(username);
            conditionsQueries.add(getUserDocumentsQueryForOusSymbols(alUserOus, condition));
            break;
          default:
            break;
        }
      }
    }
    catch (UserNotFoundException e) {
      log.error(e.getMessage(), e);
      throw new ServiceException(e);
    }

    // Blank process queries were never added. When nothing was added, a condition matching no
    // rows is returned.
    if (conditionsQueries.isEmpty()) {
      conditionsQueries.add("1 = 0");
    }
    conditionQuery = "(" + StringUtils.join(conditionsQueries, ") " + logicalConn + " (") + ")";
    return conditionQuery;
  }

  /**
   * Matches the condition column against the names of the given units.
   */
  private static String getUserDocumentsQueryForOus(List<OrganizationalUnit> userOrgUnits, String condition) {
    List<String> orgUnitNames = new ArrayList<String>();
    for (OrganizationalUnit orgUnit : userOrgUnits) {
      orgUnitNames.add(orgUnit.getName());
    }
    return prepareOuQuery(orgUnitNames, condition);
  }

  // The condition column holds a ';'-separated list, matched against each value
  private static String prepareOuQuery(List<String> values, String condition) {
    StringBuffer query = new StringBuffer();

    // Example: values ["HR","IT"] give two LIKE tests of ';' + column + ';' (joined with the
    // database-specific concatenation) against '%;HR;%' and '%;IT;%', combined with OR. A stored
    // "FIN;HR" therefore matches as ";FIN;HR;", while "HRX" does not match HR. With no values the
    // test becomes "(column is NULL )", so only rows with no unit at all match.
    if (values.size() > 0) {
      for (String value : values) {
        if (query.length() > 0) {
          query.append(" OR ");
        }
        query.append("(");
        query.append(NativeDatabase.getImplementation().concat("';'", condition, "';'"));
        query.append(" LIKE ");
        query.append("'%;" + StringUtils.replace(value, "'", "''") + ";%'");
        query.append(")");
      }
    }
    else {
      query.append("(");
      query.append(condition);
      query.append(" is NULL )");
    }
    return query.toString();
  }

  /**
   * Same as the names variant, but compares unit symbols.
   */
  private static String getUserDocumentsQueryForOusSymbols(List<OrganizationalUnit> userOrgUnits, String condition) {
    List<String> orgUnitSymbols = new ArrayList<String>();
    for (OrganizationalUnit orgUnit : userOrgUnits) {
      orgUnitSymbols.add(orgUnit.getSymbol());
    }
    return prepareOuQuery(orgUnitSymbols, condition);
  }

  /**
   * Collects the symbols of every unit the user belongs to and returns the users that findByOUs
   * finds for those symbols.
   */
  public static List<User> getAllUsersInUserOu(String username) throws UserNotFoundException {
    OrganizationalUnitFinder ous = FinderFactory.getOrganizationalUnitFinder();
    List<OrganizationalUnit> ouList = ous.findByUserName(username);

    UserFinder userFinder = FinderFactory.getUserFinder();

    List<String> ouSymbols = new ArrayList<String>();
    for (OrganizationalUnit ou : ouList) {
      ouSymbols.add(ou.getSymbol());
    }
    return userFinder.findByOUs(ouSymbols);
  }

  /**
   * Gathers the sub-units of each of the user's units into a HashSet before taking their symbols,
   * then returns the users of those sub-units. A unit whose sub-units cannot be found is logged
   * and skipped, so the result can be partial.
   */
  public static List<User> getAllUsersInUserSubOus(String username) {
    OrganizationalUnitFinder organizationalUnitFinder = FinderFactory.getOrganizationalUnitFinder();
    List<OrganizationalUnit> userOrgUnits = organizationalUnitFinder.findByUserName(username);
    UserFinder userFinder = FinderFactory.getUserFinder();
    Set<OrganizationalUnit> organizationalSubUnits = new HashSet<OrganizationalUnit>();

    for (OrganizationalUnit ou : userOrgUnits) {
      try {
        organizationalSubUnits.addAll(organizationalUnitFinder.getSubOrganizationalUnits(ou.getId()));
      }
      catch (OrganizationalUnitNotFoundException e) {
        log.error(e.getMessage(), e);
      }
    }

    List<String> subOuSymbols = new ArrayList<String>();
    for (OrganizationalUnit ou : organizationalSubUnits) {
      subOuSymbols.add(ou.getSymbol());
    }

    return userFinder.findByOUs(subOuSymbols);
  }



  /**
   * Returns the ids of the groups a user belongs to, joining usergrouptable to usertable and
   * grouptable through the object id column. The user name is bound as a parameter. On a
   * SQLException the query and the error are logged and the groups read so far are returned,
   * possibly none, so a failure shows up as membership in fewer groups.
   */
  public static Vector<String> GetGroups(Connection con, String sUser)
  {
    Vector<String> vGroups = new Vector<String>();
    PreparedStatement stmt = null;
    String sQueryString = null;
    ResultSet rset = null;

    sQueryString = "SELECT grouptable.groupid FROM usergrouptable, usertable, grouptable WHERE usertable.userid = ?";
    sQueryString += " AND usertable." + NativeDatabase.getSharkObjectIdColumnName() + " = usergrouptable.userid " +
            "AND grouptable." + NativeDatabase.getSharkObjectIdColumnName() + " = usergrouptable.groupid";


    try {
      stmt = con.prepareStatement(sQueryString);
      stmt.setString(1, sUser);

      rset = stmt.executeQuery();

      while (rset.next()) {
        vGroups.add(rset.getString(1));
      }
    }
    catch (SQLException e) {
      log.error(sQueryString);
      log.error(e.getMessage(), e);
    }
    finally {
      if (stmt != null) {
        try {
          stmt.close();
        }
        catch (SQLException sqle) {
          log.error(sqle.getMessage(), sqle);
        }

      }
    }
    return vGroups;
  }


  /**
   * Deprecated: every resource listed by listRights maps to 0, the value of nFULL.
   */
  @Deprecated(since = "4.2", forRemoval = true)
  public static Map<String, Integer> ListRight(Session session, String rightType, boolean bRightIsGroup) {
    Set<String> resources = listRights(session, rightType, bRightIsGroup);
    Map<String, Integer> result = new HashMap<String, Integer>();
    for (String resource : resources) {
      result.put(resource, 0);
    }
    return result;
  }

  @Deprecated(since = "4.2", forRemoval = true)
  public static Map<String, Integer> ListRight(String sRightType, boolean bRightIsGroup) {
    Set<String> resources = listRights(sRightType, bRightIsGroup);
    Map<String, Integer> result = new HashMap<String, Integer>();
    for (String resource : resources) {
      result.put(resource, 0);
    }
    return result;
  }

  /**
   * Returns the ids of users or groups holding a full row on the level or on any ancestor, since a
   * full ancestor covers the level. Partial rows and group membership are not considered: with
   * bRightIsGroup false, a user whose right comes only from a group is not listed.
   */
  @TraceEntry(
          timer = "Listing users or groups with full rights",
          message = "Listing users or groups with full rights to [{{1}}] (forGroups: {{2}})"
  )
  public static Set<String> listRights(Session session, String rightLevel, boolean bRightIsGroup) {
    String[] rightSubLevels = getRightSubLevels(rightLevel);
    Set<String> result = new HashSet<String>();
    for (String rightFullLevel : rightSubLevels) {
      List<Right> rights = RightsManager.getRights(session, bRightIsGroup, rightFullLevel, nFULL);
      for (Right right : rights) {
        result.add(right.getResourceId());
      }
    }
    return result;
  }

  /**
   * Runs listRights in its own transaction and rethrows a HibernateException after rollback.
   */
  @TraceEntry(
          timer = "Listing users or groups with full rights",
          message = "Listing users or groups with full rights to [{{0}}] (forGroups: {{1}}) with new session"
  )
  public static Set<String> listRights(String rightLevel, boolean bRightIsGroup) {
    Transaction transaction = null;
    try {
      Session session = HibernateUtil.getSession();
      transaction = session.beginTransaction();

      Set<String> result = listRights(session, rightLevel, bRightIsGroup);

      transaction.commit();
      return result;
    } catch (HibernateException he) {
      try {
        transaction.rollback();
      } catch (HibernateException he1) {
        log.error(he1.getMessage(), he1);
      }
      throw he;
    }
  }

  /**
   * Session variant with no excluded levels, used by addRight.
   */
  private static void deleteRight(
          Session session, String sRightType, String sResourceId,
          boolean bResourceIsGroup)
  {
    deleteRight(session, sRightType, sResourceId, bResourceIsGroup, new String[0]);
  }

  /**
   * Deletes, in the caller's session, the rows that RightsManager.getRightHierarchy returns for
   * the level and the exclusions. It then flushes so the deletes reach the database before the
   * cache is cleared and the listeners run. The caller owns the transaction.
   */
  public static void deleteRight(
          Session session, String sRightType,
          String sResourceId, boolean bResourceIsGroup,
          String... excludedRightLevels)
  {
    List<Right> rightsToDelete = RightsManager.getRightHierarchy(session,
                                                                 sResourceId,
                                                                 bResourceIsGroup,
                                                                 sRightType,
                                                                 excludedRightLevels);

    for (Right right : rightsToDelete) {
      RightsManager.deleteRight(session, right);
    }
    session.flush();
    notifyListeners(sResourceId, bResourceIsGroup);
  }

  /**
   * Clears the tree of every group and then of every user in one Hibernate transaction, notifying
   * listeners for each resource. If Shark cannot list users or groups, the BaseException is logged
   * and nothing is cleared. A HibernateException rolls back the work for all resources and is
   * rethrown.
   */
  @TraceEntry(
          timer = "Clearing rights tree",
          message = "Clearing rights tree in new session"
  )
  public static void clearRightsTree() {
    try {
      // Users and groups are listed before the session is used, so a listing failure leaves the
      // database untouched.
      String[] allUsers = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getAllUsers();
      String[] allGroups = Shark.getInstance().getAdminInterface().getUserGroupAdministration().getAllGroupnames();
      Session session = HibernateUtil.getSession();
      try {
        session.beginTransaction();
        for (String group : allGroups) {
          log.info("Czyszcze drzewo grupy: " + group);
          clearRightsTree(session, group);
          notifyListeners(group, true);
        }
        for (String user : allUsers) {
          log.info("Czyszcze drzewo uzytkownika: " + user);
          clearRightsTree(session, user);
          notifyListeners(user, false);
        }
        session.getTransaction().commit();
      } catch (HibernateException h1) {
        try {
          session.getTransaction().rollback();
        } catch (HibernateException he1) {
          log.error(he1.getMessage(), he1);
        }
        throw h1;
      }
    } catch (BaseException e) {
      log.error("Nie udało się pobrać wszystkich użytkowników", e);
    }
  }

  /**
   * Removes rows that grant nothing: a non-full row is deleted when no descendant at any depth
   * holds a full row. Example: system (partial), system.archive (partial), system.archive.read
   * (full) and system.admin (partial) lose only system.admin. The search starts from every row,
   * not only from roots, so children skipped after an early return in doDFS are still examined. A
   * row reached from several starts is added to a HashSet.
   */
  @TraceEntry(
          timer = "Clearing rights tree for resource",
          message = "Clearing rights tree for resource [{{1}}]"
  )
  public static void clearRightsTree(Session session, String resourceId) {
    log.info("clearRightsTree started");
    List<Right> allRights = RightsManager.getAllRightForUser(session, resourceId);
    Set<Right> rightsToDelete = new HashSet<Right>();

    for (Right right : allRights) {
      doDFS(right, allRights, rightsToDelete);
    }

    log.info("clearRightTree done. Nodes to delete: " + rightsToDelete.size());
    for (Right right : rightsToDelete) {
      RightsManager.deleteRight(session, right);
      // Listeners are called once per deleted row rather than once per resource.
      notifyListeners(right.getResourceId(), right.getGroup());
    }
  }

  /**
   * Runs clearRightsTree for one resource in its own transaction.
   */
  @TraceEntry(
          timer = "Clearing rights tree for resource",
          message = "Clearing rights tree for resource [{{0}}] in new session"
  )
  public static void clearRightsTree(String resourceId) {
    Transaction transaction = null;
    try {
      Session session = HibernateUtil.getSession();
      transaction = session.beginTransaction();

      clearRightsTree(session, resourceId);

      transaction.commit();
    } catch (HibernateException he) {
      try {
        transaction.rollback();
      } catch (HibernateException he1) {
        log.error(he1.getMessage(), he1);
      }
      throw he;
    }
  }

  // Marks a node for deletion only when neither it nor any descendant holds a full right
  private static boolean doDFS(Right right, List<Right> rights, Set<Right> rightsToDelete) {

    boolean deleteNode = true;

    if (right.getType() == nFULL) {
      deleteNode = false;
      return deleteNode;
    }

    List<Right> children = findChilds(right, rights);
    // Returning false on the first child that keeps a full row stops the visit of the remaining
    // children. Those children are still reached because clearRightsTree starts a search from
    // every row.
    for (Right r : children) {
      if (doDFS(r, rights, rightsToDelete) == false) {
        deleteNode = false;
        return deleteNode;
      }
    }
    rightsToDelete.add(right);
    deleteNode = true;

    return deleteNode;
  }

  /**
   * Collects direct children only. For "system.archive" the pattern accepts "system.archive.read"
   * but not "system.archive.read.all" and not "system.archive" itself. Each call scans the whole
   * list.
   */
  private static List<Right> findChilds(Right right, List<Right> rights) {
    List<Right> children = new ArrayList<Right>();
    for (Right r : rights) {
      if (r.getLevel().matches(right.getLevel() + "[.][^.]+")) {
        children.add(r);
      }
    }

    return children;
  }

  /**
   * Example: "System.Archive.Read" gives ["system", "system.archive", "system.archive.read"], root
   * first. The input is lowercased, so stored rows match only if stored in lowercase. An empty
   * string yields [""], and a null level throws NullPointerException.
   */
  public static String[] getRightSubLevels(String rightLevel) {
    String[] rightLevels = rightLevel.toLowerCase().split("\\.");
    String[] rightSubLevels = new String[rightLevels.length];
    for (int i = 0; i < rightLevels.length; i++) {
      StringBuilder rightFullLevel = new StringBuilder(rightLevels[0]);
      for (int j = 0; j < i; j++) {
        rightFullLevel.append('.');
        rightFullLevel.append(rightLevels[j + 1]);
      }
      rightSubLevels[i] = rightFullLevel.toString().toLowerCase();
    }
    return rightSubLevels;
  }

  /**
   * Read check without a process right key.
   */
  @TraceEntry(
          timer = "Checking rights to read file id by user",
          message = "Checking rights to read file id [{{1}}] by user [{{0}}]"
  )
  public static boolean hasRightsToReadFile(String userName, Long fileId) {
    return hasRightsToReadFile(userName, fileId, null);
  }

  /**
   * Passes processRightKey on to the process history check used for files that are reachable
   * through activities.
   */
  @TraceEntry(
          timer = "Checking rights to read file id by user",
          message = "Checking rights to read file id [{{1}}] by user [{{0}}] using process right key"
  )
  public static boolean hasRightsToReadFile(String userName, Long fileId, String processRightKey) {
    return hasRightsToFile(userName, fileId, "read", processRightKey);
  }

  /**
   * Modify is decided by the document class's modify right alone, without the file id, activity
   * access or class conditions used for reads.
   */
  @TraceEntry(
          timer = "Checking rights to modify file in document class id by user",
          message = "Checking rights to modify file in document class id [{{1}}] by user [{{0}}]"
  )
  public static boolean hasRightsToModifyFile(String userName, Long docClassId) {
    return hasBaseRightsToFile(userName, docClassId, "modify");
  }

  /**
   * Returns false when the file does not exist, true without further checks when
   * AUTHORIZE_USER_FOR_FILE is off, and otherwise the result of hasFileRights. A SQLException from
   * hasFileRights is logged and leaves the result false. The class id from the file's document
   * class drives every right path below.
   */
  @TraceEntry(
          timer = "Checking rights to file id by user",
          message = "Checking rights [{{2}}] to file id [{{1}}] by user [{{0}}] using process right key"
  )
  private static boolean hasRightsToFile(String userName, Long fileId, String level, String processRightKey) {
    boolean hasRights = false;

    FileService fs = ServiceFactory.getFileService();
    WfFile wfFile = fs.getFile(fileId, "documentClass", "version");
    if (wfFile == null) {
      log.info("File[" + fileId + "] not found.");
      return hasRights;
    }
    final DocumentClass docClass = wfFile.getDocumentClass();

    log.info("Check rights to {} file [{}] from class [{}] by {}", level, fileId, docClass.getId(), userName);

    final Boolean authorizeUser = SystemProperties.getBoolean(DefinedSystemParameter.AUTHORIZE_USER_FOR_FILE);
    if (!authorizeUser) {
      log.info("File authorization is disabled by system parameter 'AuthorizeUserForFile'. Allowing to read file.");
      hasRights = true;
    }
    else {
      try {
        hasRights = hasFileRights(userName, fileId, docClass.getId(), level, processRightKey);
      }
      catch (SQLException e) {
        log.error("Can't check user rights to file[" + fileId + "]", e);
      }
    }
    return hasRights;
  }

  /**
   * Only reads can take the activity path. A user who has the class's "tasks" right and can view
   * the history of a process that holds this file or its newest version is allowed at once. The
   * cheaper right check runs before the process scan because && stops at the first false.
   */
  @TraceEntry(
          timer = "Checking rights to file id in document class id by user",
          message = "Checking rights [{{3}}] to file id [{{1}}] in document class id [{{2}}] by user [{{0}}] using process right key"
  )
  private static boolean hasFileRights(String userName, Long fileId, Long docClassId, String level, String processRightKey)
          throws SQLException
  {
    if ("read".equals(level) && hasRightToDocumentsInActivity(userName, docClassId)
            && isFileAccessibleByUserFromAnyActivity(userName, fileId, processRightKey))
    {
      log.info("User has right to {} files from activities and has access to activity with this file. Allowing to read file.", level);
      return true;
    }
    // Otherwise both must hold: a full base right on the class for this level, and class
    // conditions that let the user find this exact file.
    boolean baseRight = hasBaseRightsToFile(userName, docClassId, level);
    if (baseRight) {
      log.info("User has base right to {} file. Checking conditional rights in document class.", level);
      boolean docClassConditionRight = checkDocumentClassConditionProtection(userName, fileId, docClassId);
      if (docClassConditionRight) {
        log.info("Conditional rights allow user to {} file.", level);
        return true;
      }
      else {
        log.info("Conditional rights does not allow user to {} file.", level);
      }
    }
    else {
      log.info("User has not base right to {} file.", level);
    }
    return false;
  }

  /**
   * Uses the class's "tasks" sub-level; only a full right counts.
   */
  @TraceEntry(
          timer = "Checking rights to document class id in activity by user",
          message = "Checking rights to document class id [{{1}}] in activity by user [{{0}}]"
  )
  private static boolean hasRightToDocumentsInActivity(String userName, Long docClassId) {
    return hasBaseRightsToFile(userName, docClassId, "tasks");
  }

  /**
   * Checks the given sub-level under the system, archive and docClasses nodes and the class id.
   * Only nFULL counts, so a partial right, which marks a finer level granted below, gives false. A
   * SQLException is logged as a warning and gives false.
   */
  @TraceEntry(
          timer = "Checking rights to document class id by user",
          message = "Checking rights [{{2}}] to document class id [{{1}}] by user [{{0}}]"
  )
  private static boolean hasBaseRightsToFile(String userName, Long docClassId, String level) {
    try {
      String rightsToCheck = RightTreeBuilder.builder()
              .system()
              .archive()
              .docClasses()
              .custom(docClassId)
              .custom(level)
              .build();
      int rights = checkRight(rightsToCheck, userName, false, false);
      return rights == Authorization.nFULL;
    }
    catch (SQLException ex) {
      log.warn("Błąd połączenia z bazą danych podczas odczytu uprawnień", ex);
      return false;
    }
  }

  /**
   * Requires a full right on the archive node, from the user or a group. A database error gives
   * false.
   */
  @TraceEntry(
          timer = "Checking global archive rights by user",
          message = "Checking global archive rights by user [{{0}}]"
  )
  public static boolean hasGlobalArchiveRights(String userName) {
    try {
      int archiveRights = checkRight(RightTreeBuilder.builder()
                                             .system()
                                             .archive()
                                             .build(),
                                     userName,
                                     false,
                                     false);
      return archiveRights == Authorization.nFULL;
    }
    catch (SQLException ex) {
      log.warn("Błąd połączenia z bazą danych podczas odczytu uprawnień", ex);
      return false;
    }
  }

  /**
   * Checks the given version first, then the newest version unless both ids are the same file.
   * Both passes share one set of process ids, so a process already checked for the first version
   * is not checked again for the newest.
   */
  @TraceEntry(
          timer = "Checking file accessibility from any activity to file id by user",
          message = "Checking file accessibility from any activity to file id [{{1}}] by user [{{0}}]"
  )
  private static boolean isFileAccessibleByUserFromAnyActivity(String userName,
                                                               Long fileId,
                                                               String processRightKey)
  {
    FileService fileService = SpringContext.getBean(FileService.class);
    return (boolean) TransactionWrapper.get().doInHibernateTransaction(session -> {
      // A fresh set per call, so process ids are deduplicated only within this single check.
      final Set<String> cache = new HashSet<>();

      if (isVersionAccessible(userName, fileId, processRightKey, cache)) {
        return true;
      }

      // When the file is already the newest version, a second pass would repeat the first one, so
      // it is skipped.
      final Long newestVersionFileId = fileService.getNewestVersionFileId(fileId);

      if (fileId.equals(newestVersionFileId)) {
        return false;
      }

      return isVersionAccessible(userName, newestVersionFileId, processRightKey, cache);
    });
  }

  /**
   * Scrolls the processes linked to the file and stops at the first one the user may view. Set.add
   * returns false for a process seen before, and the && then skips canUserViewProcessHistory.
   * Try-with-resources closes the scroll on an early return too.
   */
  private static boolean isVersionAccessible(String userName,
                                             Long fileId,
                                             String processRightKey,
                                             Set<String> cache)
  {
    ActivityDocumentService activityDocumentService = ServiceFactory.getActivityDocumentService();
    CheckProcessAccess checkProcessAccess = SpringContext.getBean(CheckProcessAccess.class);

    try (EntityScroll<String> scroll = activityDocumentService.scrollProcessesByFileId(fileId)) {
      for (String processId : scroll) {
        if (cache.add(processId)
                && checkProcessAccess.canUserViewProcessHistory(userName, processId, processRightKey))
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Reads the result from the condition cache and loads it on a miss, so repeated checks of the
   * same user, class and file within 30 seconds reuse one search.
   */
  private static boolean checkDocumentClassConditionProtection(String userName,
                                                               Long fileId,
                                                               Long documentClassId)
  {
    return documentClassConditionProtectionCache.getUnchecked(new DocumentClassConditionProtectionCacheKey(userName,
                                                                                                           documentClassId,
                                                                                                           fileId));
  }

  /**
   * Runs a document search as the user, restricted to the class and to this one file, and reports
   * true when it counts at least one match.
   */
  private static boolean loadDocumentClassConditionProtection(String userName,
                                                              Long fileId,
                                                              Long documentClassId)
  {
    DocumentSearch documentSearch = new DocumentSearch(userName, 0L);
    documentSearch.addDocClassRestriction(String.valueOf(documentClassId));
    documentSearch.addFileIdInRestriction(fileId);
    documentSearch.setQueryingDocuments(false);

    return documentSearch.count() > 0;
  }

  /**
   * Returns the distinct process definition ids, across all packages listed by XpdlPackageManager,
   * for which hasUserRightsToProcessBasedView holds. An id that appears in several packages is
   * returned once.
   */
  @TraceEntry(
          timer = "Getting accessible processes by user",
          message = "Getting accessible processes by user [{{0}}]"
  )
  public static List<String> getAccessibleProcessesForUser(String userName) {
    // Rights are loaded once and then checked in memory against every process definition. If
    // loading fails, the error is rethrown as a ServiceException.
    return TransactionWrapper.get().doInJdbcConnection(connection -> {
      Map<String, Right> userRights = null;
      List<Map<String, Right>> userGroupRights = new ArrayList<Map<String, Right>>();

      try {
        userRights = getResourceRights(connection, userName, false);

        List<String> groups = GetGroups(connection, userName);
        for (String group : groups) {
          userGroupRights.add(getResourceRights(connection, group, true));
        }
      }
      catch (SQLException e) {
        log.error("Wystąpił błąd podczas pobierania uprawnień dla użytkownika: " + userName,
                  e.getLocalizedMessage());
        throw new ServiceException(e);
      }

      // userRights is assigned inside the try, so it is not effectively final; the filter lambda
      // can only capture this copy.
      Map<String, Right> tempUserRights = userRights;
      return XpdlPackageManager.getInstance().getAllProcessDefinitionIds().values().stream()
              .flatMap(Collection::stream)
              .distinct()
              .filter(processDefId -> hasUserRightsToProcessBasedView(processDefId, tempUserRights, userGroupRights))
              .collect(Collectors.toList());
    });
  }

  /**
   * NO_RIGHT (-1) is below both nFULL (0) and nPART (1), so partial view access counts. For
   * example, a user granted only a finer level below a process's view level still gets that
   * process.
   */
  @Timer("Checking rights to process based view")
  private static boolean hasUserRightsToProcessBasedView(String processDefId,
                                                         Map<String, Right> userRights,
                                                         List<Map<String, Right>> userGroupRights)
  {
    return Authorization.NO_RIGHT < Authorization.checkRight(
            RightTreeBuilder.builder().system().workflow().processes().view().custom(processDefId).build(),
            userRights,
            userGroupRights);
  }

  /**
   * A blank id stands for no process, and access is granted. Otherwise the whole accessible list
   * is built on every call and then searched for the id.
   */
  @TraceEntry(
          timer = "Checking access to processDefId by user",
          message = "Checking access to processDefId [{{1}}] by user [{{0}}]"
  )
  public static boolean hasAccessToProcess(String userName, String processDefId) {
    if (StringUtils.isBlank(processDefId)) {
      return true;
    }
    return getAccessibleProcessesForUser(userName).contains(processDefId);
  }

  /**
   * ALWAYS is checked first and wins over ONLY_ADDED_HERE. Only full rights count, and DEFAULT is
   * returned when neither is full. Any failure, including a SQLException, is logged and rethrown
   * as a RuntimeException.
   */
  @TraceEntry(
          timer = "Getting document detach right to document class id by user",
          message = "Getting document detach right to document class id [{{0}}] by user [{{1}}] (bGroup: {{2}}, skipGroupsCheck: {{3}})"
  )
  public static DocumentDetachProtectionTypes getDocumentDetachRight(Long docClassId,
                                                                     String userName,
                                                                     boolean bGroup,
                                                                     boolean skipGroupsCheck)
  {
    try {
      String rightAlwaysLevel = RightTreeBuilder.builder()
              .system()
              .archive()
              .docClasses()
              .custom(docClassId)
              .custom(DocumentDetachProtectionTypes.ALWAYS.getRightSubPath())
              .build();

      int rightAlways = checkRight(rightAlwaysLevel, userName, bGroup, skipGroupsCheck);

      if (rightAlways == Authorization.nFULL) {
        return DocumentDetachProtectionTypes.ALWAYS;
      }
      String rightOnlyAddedHereLevel = RightTreeBuilder.builder()
              .system()
              .archive()
              .docClasses()
              .custom(docClassId)
              .custom(DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath())
              .build();

      int rightOnlyAddedHere = checkRight(rightOnlyAddedHereLevel, userName, bGroup, skipGroupsCheck);

      if (rightOnlyAddedHere == Authorization.nFULL) {
        return DocumentDetachProtectionTypes.ONLY_ADDED_HERE;
      }
      else {
        return DocumentDetachProtectionTypes.DEFAULT;
      }
    }
    catch (Exception e) {
      log.error(e.getMessage(), e);
      throw new RuntimeException(e);
    }
  }

  /**
   * ALWAYS allows any user. ONLY_ADDED_HERE requires the caller to be the user who attached the
   * document and the document to have been added on this activity definition. DEFAULT requires
   * only that the caller attached it. The attaching user's name is compared with userId, so userId
   * must be a user name.
   */
  @TraceEntry(
          timer = "Checking rights to detach activity document id from document class id by user",
          message = "Checking rights to detach activity document id [{{0.id}}] from document class id [{{2}}] by user [{{1}}]"
  )
  public static boolean hasRightsToDetachDocument(ActivityDocument activityDocument,
                                                  String userId,
                                                  Long docClassId)
  {
    DocumentDetachProtectionTypes detachRight = getDocumentDetachRight(docClassId, userId, false, false);

    if (detachRight == DocumentDetachProtectionTypes.ALWAYS) {
      return true;
    }
    else if (detachRight == DocumentDetachProtectionTypes.ONLY_ADDED_HERE) {
      return hasUserAttachedDocumentToActivity(activityDocument.getUser().getUserName(), userId)
              && documentAddedOnThisActivityDefinition(activityDocument);
    }
    else {
      return hasUserAttachedDocumentToActivity(activityDocument.getUser().getUserName(), userId);
    }
  }

  /**
   * Read access to either the given version or the newest version is enough to continue. Both are
   * computed up front, and each may scan processes. The pluggable additional rights then decide. A
   * missing plug-in class becomes AdditionalFileRightsClassNotFoundException, while other
   * reflection errors propagate unchanged.
   */
  @TraceEntry(
          timer = "Checking rights to view file id by user",
          message = "Checking rights to view file id [{{1}}] by user [{{0}}]"
  )
  public static boolean hasRightsToViewDocument(String username,
                                                Long fileId,
                                                Long wfFileNewestVersionId,
                                                String processId,
                                                String processRightKey) throws Exception
  {

    final boolean hasRights = Authorization.hasRightsToReadFile(username, fileId, processRightKey);
    final boolean hasRightsToNewestVersion = Authorization.hasRightsToReadFile(username, wfFileNewestVersionId, processRightKey);

    if (!hasRights && !hasRightsToNewestVersion) {
      return false;
    }
    else {
      try {
        return Authorization.checkAdditionalFileRights(username, fileId, processId);
      }
      catch (ClassNotFoundException e) {
        throw new AdditionalFileRightsClassNotFoundException(getMessage("Klasa_dla_dodatkowych_uprawnien_nie_istnieje"),
                                                             e);
      }
    }
  }

  /**
   * With ADDITIONAL_FILE_RIGHTS empty, every request passes. Otherwise the named class is loaded
   * and must implement AdditionalFileRights, and on each call a new instance made with its
   * no-argument constructor is asked. callPlace is "process" when a process id is given and
   * "archive" when it is empty or null; the file id is passed as a string.
   */
  @TraceEntry(
          timer = "Checking additional rights to file id in process id by user",
          message = "Checking additional rights to file id [{{1}}] in process id [{{2}}] by user [{{0}}]"
  )
  public static boolean checkAdditionalFileRights(String username,
                                                  Long fileId,
                                                  String processId)
          throws ClassNotFoundException, InstantiationException, IllegalAccessException
  {
    final String additionalFileRightsClassName = SystemProperties.getString(DefinedSystemParameter.ADDITIONAL_FILE_RIGHTS);
    if (StringUtils.isEmpty(additionalFileRightsClassName)) {
      return true;
    }
    String callPlace = "process";
    if (StringUtils.isEmpty(processId)) {
      callPlace = "archive";
    }
    final Class<?> clazz = Class.forName(additionalFileRightsClassName);
    if (!AdditionalFileRights.class.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException(getMessage("Klasa_dodatkowych_uprawnien_bez_wymaganego_interfejsu"));
    }
    AdditionalFileRights fileRights = (AdditionalFileRights) clazz.newInstance();
    return fileRights.checkAdditionalRights(username, String.valueOf(fileId), callPlace);
  }

  /**
   * Null-safe name comparison, in which two nulls count as equal.
   */
  private static boolean hasUserAttachedDocumentToActivity(String userNameWhoAttachedDocument,
                                                           String userId)
  {
    return StringUtils.equals(userNameWhoAttachedDocument, userId);
  }

  /**
   * True when this assignment is itself the one that added the file. Otherwise the file's
   * assignments are searched for the first one that has an activity and is marked added-here, and
   * its activity definition is compared with this assignment's. That search expects such an
   * assignment to exist: Optional.get throws NoSuchElementException when there is none.
   */
  @TraceEntry(
          timer = "Checking is document added on this activity definition",
          message = "Checking is document with id [{{0.id}}] added on this activity definition"
  )
  private static boolean documentAddedOnThisActivityDefinition(ActivityDocument activityDocument) {

    if (activityDocument.isAddedHere()) {
      return true;
    }
    else {
      List<ActivityDocument> allFileAssignmentsToActivities = ServiceFactory.getActivityDocumentService()
              .getActivityDocuments(activityDocument.getFile().getId(), "activity");
      ActivityDocument documentAddedHere = allFileAssignmentsToActivities.stream()
              .filter(actDoc -> actDoc.getActivity() != null && actDoc.isAddedHere())
              .findFirst()
              .get();
      String activityDefinitionIdWhereFileAdded = documentAddedHere.getActivity().getActivityDefinitionId();
      return activityDocument.getActivity()
              .getActivityDefinitionId()
              .equals(activityDefinitionIdWhereFileAdded);
    }
  }

  /**
   * Requires a full right on the admin node. Unlike most checks here, a SQLException is rethrown
   * as a ServiceException instead of giving false.
   */
  @TraceEntry(
          timer = "Checking if user is an admin",
          message = "Checking if user [{{0}}] is an admin"
  )
  public static boolean checkIsUserAdmin(String userName) {
    try {
      return checkRight(RightTreeBuilder.builder()
                                .system()
                                .admin()
                                .build(),
                        userName,
                        false,
                        false) == Authorization.nFULL;
    }
    catch (SQLException e) {
      throw new ServiceException("Could not check permission for user[" + userName + "]", e);
    }
  }

  /**
   * Only a full right counts, from the user or a group. Database errors become a ServiceException.
   */
  @TraceEntry(
          timer = "Checking history comments right to process def id by user id",
          message = "Checking history comments right to process def id [{{1}}] by user id [{{0}}]"
  )
  public static boolean hasHistoryCommentsRight(String userId, String processDefId) {
    try {
      String rightLevel = RightTreeBuilder.builder()
              .system()
              .workflow()
              .processes()
              .historyComments()
              .custom(processDefId)
              .build();
      return checkRight(rightLevel, userId, false, false) == Authorization.nFULL;
    }
    catch (SQLException e) {
      throw new ServiceException("Could not check permission for user [" + userId + "]", e);
    }
  }

  /**
   * Same pattern as hasHistoryCommentsRight, applied to the process dashboard level.
   */
  @TraceEntry(
          timer = "Checking process dashboard access right to process def id by user id",
          message = "Checking process dashboard access right to process def id [{{1}}] by user id [{{0}}]"
  )
  public static boolean hasProcessDashboardAccessRight(String userId, String processDefId) {
    try {
      String rightLevel = RightTreeBuilder.builder()
              .system()
              .workflow()
              .processes()
              .processDashboard()
              .custom(processDefId)
              .build();
      return checkRight(rightLevel, userId, false, false) == Authorization.nFULL;
    }
    catch (SQLException e) {
      throw new ServiceException("Could not check permission for user [" + userId + "]", e);
    }
  }

  /**
   * The process is visible if the visibility, create or view level is full or the user is an
   * admin. The tests run in that order and stop at the first hit, so partial rights are not
   * enough. A SQLException gives false, but a ServiceException from checkIsUserAdmin propagates.
   */
  @TraceEntry(
          timer = "Checking process def id visibility by user",
          message = "Checking process def id [{{1}}] visibility by user [{{0}}]"
  )
  public static boolean isProcessVisibleToUser(String username, String processDefId) {
    try {
      String processVisibilityRight = RightTreeBuilder.builder()
              .system()
              .workflow()
              .processes()
              .processVisibility()
              .custom(processDefId)
              .build();

      String createProcessRight = RightTreeBuilder.builder()
              .system()
              .workflow()
              .processes()
              .create()
              .custom(processDefId)
              .build();

      String viewProcessRight = RightTreeBuilder.builder()
              .system()
              .workflow()
              .processes()
              .view()
              .custom(processDefId)
              .build();

      return Authorization.nFULL == checkRight(processVisibilityRight, username, false, false)
              || Authorization.nFULL == checkRight(createProcessRight, username, false, false)
              || Authorization.nFULL == checkRight(viewProcessRight, username, false, false)
              || checkIsUserAdmin(username);
    }
    catch (SQLException e) {
      log.error(String.format("Error on checking process rights for user %s", username), e);
      return false;
    }
  }

  /**
   * The level is built from hideSystemDashboard without the system node call. A full right for the
   * user or one of the user's groups hides the dashboard, and a database error gives false.
   */
  @TraceEntry(
          timer = "Checking hiding system dashboard for user",
          message = "Checking if system dashboard should be hidden for user [{{0.userName}}]"
  )
  public static boolean hasSystemDashboardHidden(User user) {
    try {
      return Authorization.nFULL == checkRight(RightTreeBuilder.builder()
                                                       .hideSystemDashboard()
                                                       .build(),
                                               user.getUserName(),
                                               false,
                                               false);
    }
    catch (SQLException e) {
      log.error(String.format("Error on checking system dashboard hiding for user %s", user.getUserName()), e);
      return false;
    }
  }

  /**
   * Group variant: only the group's own rows are checked, since loadRight never consults other
   * groups for a group.
   */
  @TraceEntry(
          timer = "Checking hiding system dashboard for group",
          message = "Checking if system dashboard should be hidden for group [{{0.name}}]"
  )
  public static boolean hasSystemDashboardHidden(UserGroup group) {
    try {
      return Authorization.nFULL == checkRight(RightTreeBuilder.builder()
                                                       .hideSystemDashboard()
                                                       .build(),
                                               group.getName(),
                                               true,
                                               false);
    }
    catch (SQLException e) {
      log.error(String.format("Error on checking system dashboard hiding for group %s", group.getName()), e);
      return false;
    }
  }

  /**
   * Requires a full right on the class's SHOW_BY_LINK sub-level, from the user or a group. A
   * database error gives false.
   */
  public static boolean hasRightsToDisplayDocumentByLink(Long documentClassId, String userName) {
    try {
      String right = RightTreeBuilder.builder()
              .system()
              .archive()
              .docClasses()
              .custom(documentClassId)
              .custom(DocumentClassRightType.SHOW_BY_LINK.subPath)
              .build();
      return Authorization.nFULL == checkRight(right, userName, false, false);
    }
    catch (SQLException e) {
      log.error(String.format("Error on checking rights to display document by link for userName %s", userName), e);
      return false;
    }
  }

  /**
   * Cache key for rightCache. Record equality covers all four components, so the same level asked
   * with and without skipGroupsCheck is cached separately.
   */
  private record RightQueryKey(String rightLevel, String resourceId, boolean isGroup, boolean skipGroupCheck) {

  }

  /**
   * Cache key for the condition cache; equality covers user, class and file.
   */
  private record DocumentClassConditionProtectionCacheKey(String userName,
                                                          Long documentClassId,
                                                          Long fileId) {

  }

}
