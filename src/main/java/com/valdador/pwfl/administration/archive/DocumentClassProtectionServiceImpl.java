package com.valdador.pwfl.administration.archive;

import com.talrarex.database.authorization.RightTreeBuilder;
import com.talrarex.database.dbspecific.CollationSettings;
import com.talrarex.database.dbspecific.NativeDatabase;
import com.talrarex.util.Authorization;
import com.valdador.pwfl.administration.structure.OrganizationalUnit;
import com.valdador.pwfl.administration.structure.OrganizationalUnitFinder;
import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.administration.user.UserGroup;
import com.valdador.pwfl.administration.user.UserGroupFinder;
import com.valdador.pwfl.archive.DocumentClass;
import com.valdador.pwfl.archive.DocumentClassIndex;
import com.valdador.pwfl.archive.DocumentClassIndexFinder;
import com.valdador.pwfl.archive.DocumentClassProtection;
import com.valdador.pwfl.archive.DocumentClassProtectionDao;
import com.valdador.pwfl.archive.DocumentClassProtectionPk;
import com.valdador.pwfl.archive.DocumentClassService;
import com.valdador.pwfl.archive.DocumentDetachProtectionTypes;
import com.valdador.pwfl.archive.DocumentProtection;
import com.valdador.pwfl.archive.DocumentProtectionService;
import com.valdador.pwfl.archive.DocumentSearchCache;
import com.valdador.pwfl.archive.DocumentService;
import com.valdador.pwfl.archive.IndexInfo;
import com.valdador.pwfl.archive.IndexType;
import com.valdador.pwfl.archive.WfDocument;
import com.valdador.pwfl.i18n.MessageHelperBean;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.translation.configElements.TranslatedFieldType;
import com.valdador.pwfl.util.exception.ServiceException;
import com.valdador.pwfl.workflow.activity.ActivityDocumentService;
import com.valdador.pwfl.workflow.constant.DocumentAuthorizationConditionType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

import static java.lang.String.format;

/**
 * The class-level annotation runs each public method in a Spring transaction; the rights listing
 * and the collation lookup also go through transactionWrapper callbacks that supply their own
 * Hibernate session or JDBC connection.
 */
@Slf4j
@Service
@Transactional
public class DocumentClassProtectionServiceImpl implements DocumentClassProtectionService {

    @Autowired
    private DocumentProtectionService documentProtectionService;
    @Autowired
    private DocumentClassService documentClassService;
    @Autowired
    private DocumentClassIndexFinder documentClassIndexFinder;
    @Autowired
    private DocumentSearchCache documentSearchCache;
    @Autowired
    private MessageHelperBean messageHelper;
    @Autowired
    private UserFinder userFinder;
    @Autowired
    private UserGroupFinder userGroupFinder;
    @Autowired
    private DocumentClassProtectionDao documentClassProtectionDao;
    @Autowired
    private DocumentService documentService;
    @Autowired
    private ActivityDocumentService activityDocumentService;
    @Autowired
    private OrganizationalUnitFinder organizationalUnitFinder;
    /**
     * Used for the Hibernate session handed to Authorization.listRights and for the JDBC
     * connection used to read the database collation.
     */
    @Autowired
    private TransactionWrapper transactionWrapper;

    /**
     * Built once with two placeholders, so format(rightLevelPattern, documentClassId, subPath)
     * gives the tree path of one right of one class, with the class id in the first custom segment
     * and the sub-path in the second.
     */
    private final String rightLevelPattern = RightTreeBuilder.builder().system().archive().docClasses().custom("%d").custom("%s").build();
    /**
     * Prefix that turns an index id into the reference stored in condition text. For example,
     * index 42 becomes idx00042, and getDocumentClassIndexFromCondition reads 42 back by stripping
     * the prefix.
     */
    private final String idxPrefix = "idx000";
    /**
     * Takes each quoted value separately, a doubled quote being part of the value. For example,
     * "IN ('a','b''c')" yields a and b''c, not one span from the first to the last quote.
     */
    private static final Pattern QUOTED_VALUE_PATTERN = Pattern.compile("'((?:[^']|'')*)'");

    /**
     * Builds one info per resource from the rights tree. Users and groups are collected
     * separately, so a user and a group with the same name give two entries. For DELETE, MODIFY
     * and READ, each level the resource holds overwrites rightLevel. The level that remains is
     * therefore the held level that comes last in the enum's declaration order.
     */
    @Override
    public List<DocumentClassRightInfo> getDocumentClassRights(Long documentClassId) {
        Map<String, DocumentClassRightInfo> userDocumentClassRights = new HashMap<>();
        // Each right type is listed in its own transaction callback, one listRights query per enum
        // value.
        Arrays.stream(DocumentClassRightType.values()).forEach(rightType -> {
            // The false flag here and the true flag below match the isGroup value given to the
            // infos built from each result.
            Set<String> resources = transactionWrapper.doInHibernateTransaction(session ->
                    Authorization.listRights(session, format(rightLevelPattern, documentClassId, rightType.subPath), false)
            );
            for (String resource : resources) {
                // computeIfAbsent makes the first right type seen for a resource create its info;
                // later right types add their flag to the same object.
                DocumentClassRightInfo documentClassRightInfo =
                        userDocumentClassRights.computeIfAbsent(resource, res -> new DocumentClassRightInfo(documentClassId, resource, false));
                updateDocClassRightInfoBasedOnRightType(documentClassRightInfo, rightType);
                userDocumentClassRights.put(resource, documentClassRightInfo);
            }
        });

        // Same pass as above, kept in a separate map so that group entries never merge with user
        // entries of the same name.
        Map<String, DocumentClassRightInfo> groupDocumentClassRights = new HashMap<>();
        Arrays.stream(DocumentClassRightType.values()).forEach(rightType -> {
            Set<String> resources = transactionWrapper.doInHibernateTransaction(session ->
                    Authorization.listRights(session, format(rightLevelPattern, documentClassId, rightType.subPath), true)
            );
            for (String resource : resources) {
                DocumentClassRightInfo documentClassRightInfo =
                        groupDocumentClassRights.computeIfAbsent(resource, res -> new DocumentClassRightInfo(documentClassId, resource, true));
                updateDocClassRightInfoBasedOnRightType(documentClassRightInfo, rightType);
                groupDocumentClassRights.put(resource, documentClassRightInfo);
            }
        });

        List<DocumentClassRightInfo> documentClassRights = new ArrayList<>(userDocumentClassRights.values());
        documentClassRights.addAll(groupDocumentClassRights.values());

        // Each entry then loads its condition records, its stored logical connection and its
        // editability, which are several service and rights calls per entry.
        documentClassRights.forEach(this::updateDocumentClassRightInfo);
        return documentClassRights;
    }

    /**
     * Checks each flag right for a single resource directly. The last two checkRight arguments are
     * isGroup and its negation, and hasRight treats the codes 0 and 1 as held. Any exception,
     * checked or not, comes out as a ServiceException.
     */
    @Override
    public DocumentClassRightInfo getDocumentClassRight(String resourceId, boolean isGroup, Long documentClassId) {
        try {
            int userReleaseArchiveRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_ARCHIVE.subPath), resourceId, isGroup, !isGroup);
            int userReleaseProcessRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_PROCESS.subPath), resourceId, isGroup, !isGroup);
            int userPrintingRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.PRINTING.subPath), resourceId, isGroup, !isGroup);
            int userAllDocumentsRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.TASKS.subPath), resourceId, isGroup, !isGroup);
            // The show-by-link path is built directly from the class id and the sub-path, not by
            // formatting rightLevelPattern.
            String rightShowByLink = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).custom(DocumentClassRightType.SHOW_BY_LINK.subPath).build();
            int userShowByLinkRight = Authorization.checkRight(rightShowByLink, resourceId, isGroup, !isGroup);
            DocumentClassRightInfo documentClassRightInfo = new DocumentClassRightInfo(documentClassId, resourceId, isGroup);
            documentClassRightInfo.setCanAddDocumentInArchive(hasRight(userReleaseArchiveRight));
            documentClassRightInfo.setCanAddDocumentInProcess(hasRight(userReleaseProcessRight));
            documentClassRightInfo.setCanPrint(hasRight(userPrintingRight));
            documentClassRightInfo.setCanShowAllDocuments(hasRight(userAllDocumentsRight));
            documentClassRightInfo.setCanShowByLink(hasRight(userShowByLinkRight));
            // Top-down probe: DELETE, then MODIFY, then READ, or null when none is held.
            documentClassRightInfo.setRightLevel(getRightLevelForDocClass(documentClassId, resourceId, isGroup));
            documentClassRightInfo.setDocumentDetachType(Authorization.getDocumentDetachRight(documentClassId, resourceId, isGroup, true));

            // Adds conditions, logical connection and editable flag in the same way the list
            // method does for each of its entries.
            updateDocumentClassRightInfo(documentClassRightInfo);
            return documentClassRightInfo;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }

    /**
     * Only entries whose level is READ, MODIFY or DELETE take part. Any logical connection other
     * than "AND", ignoring case and including null, is treated as OR. Under AND the result is the
     * lowest matching level and under OR it is the highest. For example, matching entries MODIFY
     * (user) and DELETE (group) give MODIFY under AND and DELETE under OR. Throws
     * IllegalStateException when no entry matches with valid conditions.
     */
    @Override
    public DocumentRightType getDocumentRightForUser(final DocumentClass documentClass,
                                                     final List<DocumentClassRightInfo> documentClassProtections,
                                                     final Long fileId,
                                                     final String userName,
                                                     final Set<UserGroup> userGroups) {
        // For "AND" condition we start from DELETE, for "OR" we start from READ
        final boolean isAndConnection = "AND".equalsIgnoreCase(documentClass.getLogicalConnection());
        DocumentRightType resultRight = isAndConnection ? DocumentRightType.DELETE : DocumentRightType.READ;
        // Set once any entry matches and passes its conditions; it decides between returning a
        // level and throwing at the end.
        final boolean[] hasAnyPermission = {false};
        // Collation is read once per call and used by every string comparison in the conditions,
        // even when no entry has conditions.
        final CollationSettings collationSettings = this.getCollationSettings();

        // Because the loop returns early only on the extreme level, the order of entries does not
        // change the result.
        for (DocumentClassRightInfo protection : documentClassProtections) {
            // Entries holding only flag rights, with a null level, are skipped, so they neither
            // grant access nor count as a permission.
            if (protection.getRightLevel() != DocumentClassRightType.READ &&
                    protection.getRightLevel() != DocumentClassRightType.MODIFY &&
                    protection.getRightLevel() != DocumentClassRightType.DELETE) {
                continue;
            }
            final boolean hasAccess;
            if (protection.isGroup()) {
                // Group membership is an exact, case-sensitive name match; a null group set means
                // group entries never match.
                hasAccess = userGroups != null && userGroups.stream().anyMatch(g -> g.getName().equals(protection.getResourceName()));
            } else {
                hasAccess = protection.getResourceName().equals(userName);
            }
            if (hasAccess) {
                // An entry with conditions that fail is ignored as if it did not belong to the
                // user, so it cannot lower an AND result either.
                if (CollectionUtils.isNotEmpty(protection.getConditions())) {
                    boolean conditionsValid = checkConditions(fileId, protection, userName, collationSettings);
                    if (!conditionsValid) continue;
                }
                hasAnyPermission[0] = true;
                if (isAndConnection) {
                    // "AND" -> if at least one "READ", return READ immediately
                    if (protection.getRightLevel() == DocumentClassRightType.READ) {
                        return DocumentRightType.READ;
                    }
                    // A "MODIFY" lowers the result from "DELETE" to "MODIFY"
                    if (protection.getRightLevel() == DocumentClassRightType.MODIFY && resultRight == DocumentRightType.DELETE) {
                        resultRight = DocumentRightType.MODIFY;
                    }
                } else {
                    // "OR" -> if at least one "DELETE", return DELETE immediately
                    if (protection.getRightLevel() == DocumentClassRightType.DELETE) {
                        return DocumentRightType.DELETE;
                    }
                    // A "MODIFY" raises the result from "READ" to "MODIFY"
                    if (protection.getRightLevel() == DocumentClassRightType.MODIFY && resultRight == DocumentRightType.READ) {
                        resultRight = DocumentRightType.MODIFY;
                    }
                }
            }
        }

        // Reached when no entry matched, including the case of an empty list.
        if (!hasAnyPermission[0]) {
            throw new IllegalStateException("User " + userName + " has no permissions for document class " + documentClass.getName());
        }

        return resultRight;
    }

    /**
     * Package-private, so it can be replaced in tests. An SQLException does not fail the
     * permission check; it is logged and replaced by a settings object built with both constructor
     * flags false.
     */
    CollationSettings getCollationSettings() {
        return transactionWrapper.doInHibernateJdbcConnection(connection -> {
            try {
                return NativeDatabase.getImplementation().getDatabaseCollationSettings(connection);
            } catch (SQLException exception) {
                log.error("Error while fetching database collation: ", exception);
                return new CollationSettings(false, false);
            }
        });
    }

    /**
     * Returns false if ANY condition is not matched for "AND",
     * and only if NONE of the conditions is matched for "OR".
     */
    private boolean checkConditions(final Long fileId,
                                    final DocumentClassRightInfo protection,
                                    final String userName,
                                    final CollationSettings collationSettings) {
        // The connection belongs to this one entry, not to the class. Any value other than "OR",
        // ignoring case and including null, acts as AND. Under AND every condition must hold, and
        // under OR at least one must hold. The document is loaded once and its indexes are shared
        // by all conditions.
        boolean orLogicalConnection = "OR".equalsIgnoreCase(protection.getLogicalConnection());

        // Fetch the document
        final WfDocument document = this.documentService.getDocument(fileId);
        // With no document there are no index values to test, so the whole entry fails, whatever
        // the connection.
        if (document == null) {
            log.warn("FileId {} nie ma żadnego wpisu w powiązanej tabeli pm_idx000", fileId);
            return false;
        }

        for (DocumentRightConditionDto condition : protection.getConditions()) {
            final boolean conditionValid = checkCondition(condition, fileId, document.getIndexes(), userName, collationSettings);

            if (orLogicalConnection) {
                if (conditionValid) return true;
            } else if (!conditionValid) {
                return false;
            }
        }
        // Reached only after every condition was checked: under AND all of them held, so the
        // result is true; under OR none held, so it is false.
        return !orLogicalConnection;
    }

    private boolean checkCondition(DocumentRightConditionDto condition,
                                   Long fileId,
                                   List<IndexInfo> indexes,
                                   String userName,
                                   CollationSettings collationSettings) {
        // A missing condition or type counts as not met: it fails an AND entry and is skipped
        // under OR.
        if (condition == null || condition.getType() == null) return false;

        final DocumentAuthorizationConditionType conditionType = condition.getType();

        // The four process types ask activityDocumentService whether the file is tied to tasks of
        // the user, the user's substitutions, the user's unit or subordinate units. The four unit
        // types compare the user's units with the condition's index value, and the two flags
        // choose subordinates and symbol versus name.
        return switch (conditionType) {
            case COMPAREVALUES -> checkCompareValues(condition, indexes, userName, collationSettings);
            case USERPROCESS -> checkUserProcesses(fileId, userName);
            case USERPROCESSORSUBST -> checkUserProcessesOrSubstitution(fileId, userName);
            case USEROUPROCESS -> checkUserOuProcesses(fileId, userName);
            case USERSUBOUPROCESS -> checkUserSubOuProcesses(fileId, userName);
            case USEROUS -> checkOrganizationalUnitCondition(indexes, condition, userName, false, false);
            case USERSUBOUS -> checkOrganizationalUnitCondition(indexes, condition, userName, true, false);
            case USEROUSYMBOLS -> checkOrganizationalUnitCondition(indexes, condition, userName, false, true);
            case USERSUBOUSYMBOLS -> checkOrganizationalUnitCondition(indexes, condition, userName, true, true);
        };
    }

    /**
     * Evaluates the display form produced by formatCondition, in which the idx reference has been
     * replaced by the translated index name. For example, stored NOT (idx00042 IN ('a','b')) is
     * shown as NOT (Name IN ('a','b')); stripping "NOT " and the name leaves ( IN ('a','b')),
     * whose operator is IN and whose values are a and b.
     */
    private boolean checkCompareValues(DocumentRightConditionDto condition, List<IndexInfo> indexes, String userName, CollationSettings collationSettings) {
        String expression = condition.getExpression().trim();

        // formatNegatedExpression writes "NOT (" at the start, so a leading "NOT " is the only
        // negation marker looked for.
        final boolean isNegation = expression.startsWith("NOT ");
        String baseExpression = isNegation ? expression.substring(4).trim() : expression;
        // Only the first occurrence of the translated name is removed. This keeps a name
        // containing an operator word, such as one ending in " in", from being read as the
        // operator.
        if (condition.getIndexId() != null) {
            String indexName = documentClassService.getDocumentClassIndexTranslation(condition.getIndexId(), TranslatedFieldType.NAME);
            baseExpression = StringUtils.replaceOnce(baseExpression, indexName, "");
        }

        // The operator is taken from the stored expression after the translated index name is
        // removed from it. The index is resolved separately through the condition's indexId, so
        // the expression text only supplies operator and values.
        final String conditionType = getConditionType(baseExpression);

        // The index is found by the condition's id among the document's own indexes, not by name.
        final IndexInfo index = getIndexFromCondition(condition, indexes);
        // A missing index returns false before negation is applied, so NOT does not turn a missing
        // index into a match.
        if (index == null) return false;

        final Object indexValue = index.getValue();

        // XOR applies the negation. For example, a null value under NOT (... IS NULL) gives true
        // XOR true, which is false.
        if ("IS NULL".equalsIgnoreCase(conditionType))
            return (indexValue == null) ^ isNegation;

        // A null value fails every other operator before the XOR, so NOT (x = 'a') is also false
        // when x is null.
        if (indexValue == null) return false;

        // IN gathers every quoted value joined by commas; the other operators use only the first
        // quoted value. In both cases <USERNAME> is replaced by the user name.
        String value = "IN".equalsIgnoreCase(conditionType) ?
                extractInValues(baseExpression, userName) : // works for both, IN and NOT IN
                extractValue(baseExpression, userName);

        // No quoted value means nothing to compare with, so the condition fails, even when
        // negated.
        if (value == null) return false;

        final IndexType indexType = index.getType();

        // The matched operator text keeps the case it had in the expression, so it is upper-cased
        // here. IS NULL was already handled above, and an unknown operator falls to false before
        // the XOR.
        final boolean result = switch (conditionType.toUpperCase()) {
            case "=", "<>", ">", ">=", "<", "<=" ->
                    compareValues(indexValue, value, indexType, conditionType, collationSettings);
            case "LIKE" -> like(indexValue.toString(), value, collationSettings);
            case "IN" -> in(indexValue.toString(), value, collationSettings);
            default -> false;
        };
        return result ^ isNegation;
    }

    /**
     * BOOLEAN values go through Boolean.valueOf, so only "true" in any case counts as true. STRING
     * values compare as text under the collation. Other types parse both sides with
     * indexType.parse and compare the parsed values rather than the text.
     */
    private boolean compareValues(Object indexValue, String value, IndexType indexType, String operator, CollationSettings collationSettings) {
        // Special case for BOOLEAN
        if (indexType == IndexType.BOOLEAN) {
            Boolean indexBooleanValue = Boolean.valueOf(indexValue.toString());
            Boolean valueBoolean = Boolean.valueOf(value);
            return compareBooleans(indexBooleanValue, valueBoolean, operator);
        } else if (indexType == IndexType.STRING) {
            return compareObjects(indexValue.toString(), value, operator, indexType, collationSettings);
        }

        // Standard case
        return compareObjects(indexType.parse(indexValue.toString()), indexType.parse(value), operator, indexType, collationSettings);
    }

    /**
     * Booleans support only equality and inequality; any ordering operator yields false.
     */
    private boolean compareBooleans(Boolean indexValue, Boolean value, String operator) {
        // Handle comparison that makes sense for BOOLEANS only
        return switch (operator) {
            case "=" -> Objects.equals(indexValue, value);
            case "<>" -> !Objects.equals(indexValue, value);
            default -> false;
        };
    }

    @SuppressWarnings("unchecked")
    private boolean compareObjects(Object indexValue, Object value, String operator, IndexType indexType, CollationSettings collationSettings) {
        if (indexValue instanceof Comparable) {
            Comparable<Object> comparableValue = (Comparable<Object>) indexValue;
            boolean isCICollation = (indexType == IndexType.STRING && collationSettings.caseInsensitive());
            return switch (operator) {
                case "=" -> isCICollation ? Strings.CI.equals(indexValue.toString(), value.toString()) : Objects.equals(comparableValue, value);
                case "<>" -> isCICollation ? !Strings.CI.equals(indexValue.toString(), value.toString()) : !Objects.equals(comparableValue, value);
                case ">" -> isCICollation ? indexValue.toString().compareToIgnoreCase(value.toString()) > 0 : comparableValue.compareTo(value) > 0;
                case ">=" -> isCICollation ? indexValue.toString().compareToIgnoreCase(value.toString()) >= 0 : comparableValue.compareTo(value) >= 0;
                case "<" -> isCICollation ? indexValue.toString().compareToIgnoreCase(value.toString()) < 0 : comparableValue.compareTo(value) < 0;
                case "<=" -> isCICollation ? indexValue.toString().compareToIgnoreCase(value.toString()) <= 0 : comparableValue.compareTo(value) <= 0;
                default -> false;
            };
        }
        return false;
    }

    /**
     * Takes only the first quoted value and turns doubled quotes back into single ones. For
     * example, 'O''Brien' gives O'Brien. The user placeholder is replaced after unescaping.
     */
    private String extractValue(String baseExpression, String userName) {
        Matcher valueMatcher = QUOTED_VALUE_PATTERN.matcher(baseExpression);
        if (valueMatcher.find()) {
            String value = valueMatcher.group(1).replace("''", "'");
            return replaceUsernamePlaceholder(value, userName);
        }
        return null;
    }

    /**
     * Every quoted value is unescaped, given its user placeholder and joined with commas, which
     * in() splits again. For example, IN ('a','b''c') gives a,b'c. Returns null when there are no
     * quoted values.
     */
    private String extractInValues(String baseExpression, String userName) {
        Matcher valueMatcher = QUOTED_VALUE_PATTERN.matcher(baseExpression);
        List<String> values = new ArrayList<>();
        while (valueMatcher.find()) {
            values.add(replaceUsernamePlaceholder(valueMatcher.group(1).replace("''", "'"), userName));
        }
        return values.isEmpty() ? null : String.join(",", values);
    }

    private String replaceUsernamePlaceholder(String value, String userName) {
        // Each occurrence of the literal <USERNAME> becomes the user name, so '<USERNAME>'
        // compared with "=" matches an index value equal to the current user's name, for example
        // user1.
        return value.replaceAll("(<USERNAME>)", userName);
    }

    private String getConditionType(String expression) {
        // The word operators are tried first at each position, and two-character symbols come
        // before single ones, so ">=" is not read as ">". find returns the leftmost match; for
        // example, ( >= '10') yields >=. No operator at all throws ServiceException.
        Pattern pattern = Pattern.compile("\\b(IS NULL|LIKE|IN)\\b|<>|>=|<=|=|>|<", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(expression);
        if (matcher.find()) {
            return matcher.group();
        }
        throw new ServiceException(String.format("Wrong condition type in expression %s", expression));
    }

    private boolean in(String indexValue, String values, CollationSettings collationSettings) {
        if (indexValue == null || values == null) return false;

        // Each value is trimmed before comparison. For example, with case-insensitive collation,
        // index value B matches the list a, b.
        return Arrays.stream(values.split(","))
                .map(String::trim)
                .anyMatch(v -> collationSettings.caseInsensitive() ? Strings.CI.equals(v, indexValue) : v.equals(indexValue));
    }

    /**
     * String.matches requires the whole text to match. For example, pattern ab% matches abc and ab
     * but not xab.
     */
    private boolean like(String text, String pattern, CollationSettings collationSettings) {
        if (text == null || pattern == null) return false;

        // Translate SQL LIKE wildcards into a regex; all other text matches literally
        String regex = toLikeRegex(pattern);

        // (?iu) makes the match case-insensitive across Unicode, following the database collation.
        String finalRegex = collationSettings.caseInsensitive() ? "(?iu)" + regex : regex;  // Add case-insensitive flag if needed
        return text.matches(finalRegex);
    }

    /**
     * Literal runs are wrapped in Pattern.quote so that regex characters in the value stay
     * literal. % becomes .* and _ becomes a single dot. There is no escape character, so every %
     * and _ acts as a wildcard. For example, ab%c_ becomes \Qab\E.*\Qc\E. followed by an empty
     * quoted run.
     */
    private String toLikeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%' || c == '_') {
                regex.append(Pattern.quote(literal.toString())).append(c == '%' ? ".*" : ".");
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        return regex.append(Pattern.quote(literal.toString())).toString();
    }

    /**
     * Returns the first index with the same id. Objects.equals means a null condition index id
     * matches only an index whose id is also null.
     */
    private IndexInfo getIndexFromCondition(DocumentRightConditionDto condition, List<IndexInfo> indexes) {
        return indexes.stream()
                .filter(idx -> Objects.equals(idx.getId(), condition.getIndexId()))
                .findFirst()
                .orElse(null);
    }

    /**
     * Gives the index value as text, or null when the index is missing or empty; null then matches
     * no organizational unit.
     */
    private String getIndexValueFromCondition(DocumentRightConditionDto condition, List<IndexInfo> indexes) {
        IndexInfo index = getIndexFromCondition(condition, indexes);
        if (index != null && index.getValue() != null) {
            return index.getValue().toString();
        }
        return null;
    }

    /**
     * The four task checks delegate entirely to activityDocumentService with the file id and user
     * name.
     */
    private boolean checkUserProcesses(Long fileId, String userName) {
        return activityDocumentService.existsFileIdForUserTasks(fileId, userName);
    }

    private boolean checkUserProcessesOrSubstitution(Long fileId, String userName) {
        return activityDocumentService.existsFileIdForUserTasksWithSubstitutions(fileId, userName);
    }

    private boolean checkUserOuProcesses(Long fileId, String userName) {
        return activityDocumentService.existsFileIdForOrganizationalUnitTasks(fileId, userName);
    }

    private boolean checkUserSubOuProcesses(Long fileId, String userName) {
        return activityDocumentService.existsFileIdForSubordinateOrganizationalUnitsTasks(fileId, userName);
    }

    /**
     * Loads either the user's own units or the subordinate units for the user, then compares each
     * unit's symbol or name, as chosen, with the index value by exact, case-sensitive equality. An
     * empty unit list or a null index value gives false.
     */
    private boolean checkOrganizationalUnitCondition(List<IndexInfo> indexes, DocumentRightConditionDto condition,
                                                     String userName, boolean includeSubordinates, boolean useSymbol) {
        List<OrganizationalUnit> ouList;
        if (includeSubordinates) {
            ouList = organizationalUnitFinder.getSubOrganizationalUnitsForUser(userName);
        } else {
            ouList = organizationalUnitFinder.findByUserName(userName);
        }

        String valueFromIndex = getIndexValueFromCondition(condition, indexes);

        return ouList.stream().anyMatch(ou -> {
            String ouValue = useSymbol ? ou.getSymbol() : ou.getName();
            return ouValue != null && ouValue.equals(valueFromIndex);
        });
    }

    /**
     * Order matters: the class must exist and the request must pass validation before anything is
     * written. Then come the tree rights, the condition records, the logical-connection row and
     * finally the cache invalidation.
     */
    @Override
    public void addDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto documentClassRightDto) {
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId)
            );
        }
        validateDocumentClassRight(documentClassId, documentClassRightDto);
        addRights(documentClassId, documentClassRightDto);
        // Each condition record is stored under the resource name and group flag carried by the
        // condition object itself, not under those of the right being added.
        documentClassRightDto.getConditions().forEach(condition -> createDocClassRightCondition(documentClassId, condition));
        createDocClassProtection(documentClassId, documentClassRightDto);

        documentSearchCache.invalidateAll();
    }

    /**
     * For each resource holding any right on the class, removes its right at the class node,
     * deletes its protection records and clears that resource's cached rights tree. The search
     * cache is invalidated once per resource and once more at the end.
     */
    @Override
    public void deleteDocumentClassProtection(Long documentClassId) {
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId)
            );
        }
        List<DocumentClassRightInfo> documentClassRights = getDocumentClassRights(documentClassId);
        for (DocumentClassRightInfo right : documentClassRights) {
            // The path is the class node itself, without a right sub-path, and is the same for
            // every resource.
            String rightLevel = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build();
            Authorization.deleteRight(rightLevel, right.getResourceName(), right.isGroup());
            deleteDocumentClassProtection(right.getResourceName(), right.isGroup(), documentClassId);
            Authorization.clearRightsTree(right.getResourceName());
        }
        documentSearchCache.invalidateAll();
    }

    /**
     * Unlike add, this does not run the override or existing-protection checks and does not touch
     * condition records. It removes the resource's right at the class node, writes the requested
     * rights again, then creates or removes the logical-connection row depending on whether a
     * level is set.
     */
    @Override
    public void updateDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto documentClassRightDto) {
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId)
            );
        }
        validateProtectionResource(documentClassRightDto.getResourceName(), documentClassRightDto.isGroup());
        validateNoneRightLevel(documentClassRightDto);
        Authorization.deleteRight(
                RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build(),
                documentClassRightDto.getResourceName(),
                documentClassRightDto.isGroup()
        );
        addRights(documentClassId, documentClassRightDto);
        createDocClassProtection(documentClassId, documentClassRightDto);

        documentSearchCache.invalidateAll();
    }

    @Override
    public void deleteDocumentClassProtection(final String resourceId, final boolean isGroup, final Long documentClassId) {
        documentProtectionService.deleteDocumentClassProtection(resourceId, isGroup, documentClassId);
        documentSearchCache.invalidateAll();
    }

    /**
     * Goes through every class that has a protection row for the resource, then clears the
     * resource's cached rights tree once after the loop.
     */
    @Override
    public void deleteDocumentClassProtectionForResource(String resourceId, boolean isGroup) {
        for (DocumentClassProtection documentClassProtection : documentClassProtectionDao.getByResource(resourceId, isGroup)) {
            deleteDocumentClassProtection(resourceId, isGroup, documentClassProtection.getPk().getDocClassId());
        }
        Authorization.clearRightsTree(resourceId);
    }

    /**
     * A condition can be added only when the READ check for the resource on this class does not
     * return -1.
     */
    @Override
    public void addDocumentClassRightCondition(Long documentClassId, CreateDocumentRightConditionDto docClassRightConditionDto) {
        if (documentClassService.get(documentClassId) == null) {
            throw new ServiceException(
                    messageHelper.getMessage("Klasa_dokumentow_o_podanym_id_nie_istnieje", documentClassId)
            );
        }
        validateCondition(documentClassId, docClassRightConditionDto);
        createDocClassRightCondition(documentClassId, docClassRightConditionDto);
        documentSearchCache.invalidateAll();
    }

    /**
     * Deletes one condition record by its id; unlike the other write methods, it does not check
     * that a class exists.
     */
    @Override
    public void deleteDocumentClassRightCondition(Long id) {
        documentProtectionService.deleteDocumentProtection(id);
        documentSearchCache.invalidateAll();
    }

    /**
     * Right is assigned.
     */
    private boolean hasRight(int right) {
        // Any other code returned by checkRight, such as -1, counts as not held.
        return right == 0 || right == 1;
    }

    /**
     * Checks from the highest level down. Since addRights also grants the lower levels with a
     * higher one, the first hit is the configured level. Returns null when none of the three is
     * held.
     */
    private DocumentClassRightType getRightLevelForDocClass(Long documentClassId, String resourceId, boolean isGroup) {
        try {
            int userDeleteRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.DELETE.subPath), resourceId, isGroup, !isGroup);
            if (hasRight(userDeleteRight)) {
                return DocumentClassRightType.DELETE;
            }
            int userModifyRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.MODIFY.subPath), resourceId, isGroup, !isGroup);
            if (hasRight(userModifyRight)) {
                return DocumentClassRightType.MODIFY;
            }
            int userReadRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath), resourceId, isGroup, !isGroup);
            if (hasRight(userReadRight)) {
                return DocumentClassRightType.READ;
            }
            return null; //no rights
        } catch (Exception e) {
            throw new ServiceException(e);
        }

    }

    private void updateDocClassRightInfoBasedOnRightType(DocumentClassRightInfo documentClassRightInfo,
                                                         DocumentClassRightType rightType) {
        // Flags are only ever set to true here, never cleared. For the detach type, whichever of
        // the two detach rights is listed last wins.
        switch (rightType) {
            case DELETE, MODIFY, READ -> documentClassRightInfo.setRightLevel(rightType);
            case RELEASE_ARCHIVE -> documentClassRightInfo.setCanAddDocumentInArchive(true);
            case RELEASE_PROCESS -> documentClassRightInfo.setCanAddDocumentInProcess(true);
            case PRINTING -> documentClassRightInfo.setCanPrint(true);
            case TASKS -> documentClassRightInfo.setCanShowAllDocuments(true);
            case SHOW_BY_LINK -> documentClassRightInfo.setCanShowByLink(true);
            case DETACH_ADDED_HERE -> documentClassRightInfo.setDocumentDetachType(DocumentDetachProtectionTypes.ONLY_ADDED_HERE);
            case DETACH_ALWAYS -> documentClassRightInfo.setDocumentDetachType(DocumentDetachProtectionTypes.ALWAYS);
        }
    }

    private void updateDocumentClassRightInfo(DocumentClassRightInfo documentClassRightInfo) {
        // Each stored condition becomes a DTO with its type, its index id and a display expression
        // that has the translated index name in place of the idx reference.
        List<DocumentRightConditionDto> conditions = documentProtectionService
                .getDocumentProtectionForResource(
                        documentClassRightInfo.getResourceName(),
                        documentClassRightInfo.isGroup(),
                        documentClassRightInfo.getDocClassId()
                )
                .stream()
                .map(this::toDocumentRightConditionDto)
                .collect(Collectors.toList());
        documentClassRightInfo.setConditions(conditions);

        DocumentClassProtection documentClassProtection = documentProtectionService.getDocumentClassProtection(documentClassRightInfo.getResourceName(),
                documentClassRightInfo.isGroup(), documentClassRightInfo.getDocClassId());

        // The info's existing logical connection is kept when no row exists or the row's value is
        // null.
        if (documentClassProtection != null && documentClassProtection.getLogicalConnection() != null) {
            documentClassRightInfo.setLogicalConnection(documentClassProtection.getLogicalConnection());
        }

        // Editability depends on the resource's general rights on the document-class branch, not
        // on this class.
        boolean isEditable = isResourceDocumentClassRightEditable(
                documentClassRightInfo.getResourceName(),
                documentClassRightInfo.isGroup());
        documentClassRightInfo.setEditable(isEditable);
    }

    /**
     * Checks the read, modify, delete and release rights on the document-class branch in that
     * order. The first check returning 0 makes the entry not editable, and any other code,
     * including -1, lets the next check run.
     */
    private boolean isResourceDocumentClassRightEditable(String resourceName, Boolean isGroup) {
        try {
            int readRight = Authorization.checkRight(
                    RightTreeBuilder.builder().system().archive().docClasses().read().build(),
                    resourceName,
                    isGroup,
                    !isGroup
            );
            if (readRight == 0) {
                return false;
            }

            int modifyRight = Authorization.checkRight(
                    RightTreeBuilder.builder().system().archive().docClasses().modify().build(),
                    resourceName,
                    isGroup,
                    !isGroup
            );
            if (modifyRight == 0) {
                return false;
            }

            int deleteRight = Authorization.checkRight(
                    RightTreeBuilder.builder().system().archive().docClasses().delete().build(),
                    resourceName,
                    isGroup,
                    !isGroup
            );
            if (deleteRight == 0) {
                return false;
            }

            int releaseRight = Authorization.checkRight(
                    RightTreeBuilder.builder().system().archive().docClasses().release().build(),
                    resourceName,
                    isGroup,
                    !isGroup
            );
            return releaseRight != 0;
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The resource must exist. A result of 0 on the document-class branch node, with the last flag
     * false, is refused as an override. A result of 1 on this class's node, with the last flag
     * true, means a protection already exists. Without conditions at least one right must be
     * requested; with conditions only the conditions are validated, so a conditional entry may
     * carry no level or flags.
     */
    private void validateDocumentClassRight(Long documentClassId, UpsertDocumentClassRightDto docClassRightDto) {
        String resourceName = docClassRightDto.getResourceName();
        validateProtectionResource(resourceName, docClassRightDto.isGroup());
        try {
            String rightLevel = RightTreeBuilder.builder().system().archive().docClasses().build();
            if (Authorization.checkRight(rightLevel, resourceName, docClassRightDto.isGroup(), false) == 0) {
                throw new IllegalArgumentException(messageHelper.getMessage("protection.error.override"));
            }

            String docClassRightLevel = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build();
            if (Authorization.checkRight(docClassRightLevel, resourceName, docClassRightDto.isGroup(), true) == 1) {
                throw new IllegalArgumentException(
                        messageHelper.getMessage("documentclass.protection.exists", resourceName)
                );
            }
        } catch (SQLException e) {
            throw new ServiceException(e);
        }
        if (docClassRightDto.getConditions().isEmpty()) {
            validateNoneRightLevel(docClassRightDto);
        } else {
            validateConditionalDocumentClassProtection(docClassRightDto);
        }
    }

    /**
     * A blank name raises IllegalArgumentException, while an unknown group or user raises
     * ServiceException.
     */
    private void validateProtectionResource(String resourceName, boolean isGroup) {
        if (StringUtils.isBlank(resourceName)) {
            throw new IllegalArgumentException(messageHelper.getMessage("protection.resource.error"));
        }
        if (isGroup) {
            Optional.ofNullable(userGroupFinder.findByName(resourceName))
                    .orElseThrow(() ->
                            new ServiceException(messageHelper.getMessage("Grupa_o_podanej_nazwie_nie_istnieje", resourceName))
                    );
        } else {
            Optional.ofNullable(userFinder.findByUserName(resourceName))
                    .orElseThrow(() ->
                            new ServiceException(messageHelper.getMessage("Uzytkownik_nie_istnieje", resourceName))
                    );
        }
    }

    /**
     * The detach type does not count as a right here; only a level or one of the five flags does.
     */
    private void validateNoneRightLevel(UpsertDocumentClassRightDto docClassRightDto) {
        if (docClassRightDto.getRightLevel() == null
                && !docClassRightDto.isCanAddDocumentInArchive()
                && !docClassRightDto.isCanAddDocumentInProcess()
                && !docClassRightDto.isCanShowAllDocuments()
                && !docClassRightDto.isCanShowByLink()
                && !docClassRightDto.isCanPrint()) {
            throw new IllegalArgumentException(messageHelper.getMessage("documentclass.protection.noneCannotBeEmpty"));
        }
    }

    // Validates if BOOLEAN condition value is true or false and if condition type is correctly set
    private void validateConditionalDocumentClassProtection(UpsertDocumentClassRightDto docClassRightDto) {
        // Types are checked for null first, because the switch below would fail on a null type.
        // Spring's Assert.notNull throws IllegalArgumentException with the translated message. The
        // process-task types need no index.
        if (docClassRightDto.getConditions().stream().anyMatch(condition -> condition.getType() == null)) {
            throw new IllegalArgumentException(messageHelper.getMessage("protection.typeCondition.error"));
        }
        docClassRightDto.getConditions().forEach(condition -> {
            switch (condition.getType()) {
                case COMPAREVALUES:
                    Assert.notNull(condition.getDocumentClassIndexId(),
                            messageHelper.getMessage("documentclass.protection.noIndexSelected")
                    );
                    DocumentClassIndex index = documentClassIndexFinder.get(condition.getDocumentClassIndexId());
                    Assert.notNull(index, messageHelper.getMessage("Nie_znaleziono_indeksu_klasy_dokumentow", condition.getDocumentClassIndexId()));
                    IndexType indexType = index.getType();
                    if (indexType == IndexType.BOOLEAN) {
                        // The BOOLEAN check ignores case, so TRUE and False are accepted.
                        String value = condition.getValue().toLowerCase();
                        if (!value.equals("true") && !value.equals("false")) {
                            throw new IllegalArgumentException(messageHelper.getMessage("documentclass.protection.booleanConditionValue.error"));
                        }
                    }
                    break;
                case USEROUSYMBOLS:
                case USERSUBOUSYMBOLS:
                case USEROUS:
                case USERSUBOUS:
                    Assert.notNull(condition.getDocumentClassIndexId(),
                            messageHelper.getMessage("documentclass.protection.noIndexSelected")
                    );
                    break;
                default:
            }
        });

    }

    /**
     * A level also grants every lower level: DELETE writes DELETE, MODIFY and READ, while MODIFY
     * writes MODIFY and READ. With no level, the resource gets the right at the class node itself.
     */
    private void addRights(Long documentClassId, UpsertDocumentClassRightDto docClassRightDto) {
        if (docClassRightDto.getRightLevel() != null) {
            switch (docClassRightDto.getRightLevel()) {
                case READ ->
                        Authorization.addRight(format(rightLevelPattern, documentClassId, docClassRightDto.getRightLevel().subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                case MODIFY -> {
                    Authorization.addRight(format(rightLevelPattern, documentClassId, docClassRightDto.getRightLevel().subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    Authorization.addRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                }
                case DELETE -> {
                    Authorization.addRight(format(rightLevelPattern, documentClassId, docClassRightDto.getRightLevel().subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    Authorization.addRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.MODIFY.subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                    Authorization.addRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
                }
            }
        } else {
            Authorization.addRight(
                    RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId).build(),
                    docClassRightDto.getResourceName(),
                    docClassRightDto.isGroup()
            );
        }
        // When both release flags are set, a single right at the combined "release" sub-path is
        // written instead of the two separate ones.
        if (docClassRightDto.isCanAddDocumentInArchive() && docClassRightDto.isCanAddDocumentInProcess()) {
            Authorization.addRight(format(rightLevelPattern, documentClassId, "release"), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        } else if (docClassRightDto.isCanAddDocumentInArchive()) {
            Authorization.addRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_ARCHIVE.subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        } else if (docClassRightDto.isCanAddDocumentInProcess()) {
            Authorization.addRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.RELEASE_PROCESS.subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }

        if (docClassRightDto.isCanPrint()) {
            Authorization.addRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.PRINTING.subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }

        if (docClassRightDto.isCanShowAllDocuments()) {
            Authorization.addRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.TASKS.subPath), docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }

        if (docClassRightDto.isCanShowByLink()) {
            String right = RightTreeBuilder.builder().system().archive().docClasses().custom(documentClassId)
                    .custom(DocumentClassRightType.SHOW_BY_LINK.subPath).build();

            Authorization.addRight(right, docClassRightDto.getResourceName(), docClassRightDto.isGroup());
        }

        // The detach rights are rewritten only when the requested type differs from the one
        // currently stored.
        DocumentDetachProtectionTypes currentDetachType = Authorization.getDocumentDetachRight(documentClassId, docClassRightDto.getResourceName(), docClassRightDto.isGroup(), true);
        // Both detach rights are removed before the chosen one is added, so at most one of them
        // remains. A requested type matching neither case below ends with both removed.
        if (!currentDetachType.equals(docClassRightDto.getDocumentDetachType())) {
            // if there is need for change, first remove old rights
            Authorization.deleteRight(
                    format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ALWAYS.getRightSubPath()),
                    docClassRightDto.getResourceName(),
                    docClassRightDto.isGroup()
            );
            Authorization.deleteRight(
                    format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath()),
                    docClassRightDto.getResourceName(),
                    docClassRightDto.isGroup()
            );

            switch (docClassRightDto.getDocumentDetachType()) {
                case ALWAYS -> Authorization.addRight(
                        format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ALWAYS.getRightSubPath()),
                        docClassRightDto.getResourceName(),
                        docClassRightDto.isGroup()
                );
                case ONLY_ADDED_HERE -> Authorization.addRight(
                        format(rightLevelPattern, documentClassId, DocumentDetachProtectionTypes.ONLY_ADDED_HERE.getRightSubPath()),
                        docClassRightDto.getResourceName(),
                        docClassRightDto.isGroup()
                );
            }
        }
    }

    /**
     * The condition type is stored as its value and read back through
     * DocumentAuthorizationConditionType.getType. The condition text comes from prepareCondition
     * and is null for the process-task types.
     */
    private void createDocClassRightCondition(Long documentClassId, CreateDocumentRightConditionDto conditionDto) {
        DocumentClass documentClass = documentClassService.get(documentClassId);
        DocumentProtection documentProtection = DocumentProtection.builder()
                .documentClass(documentClass)
                .userId(conditionDto.getResourceName())
                .isGroup(conditionDto.isGroup())
                .conditionType(conditionDto.getType().getValue())
                .condition(prepareCondition(conditionDto, documentClass))
                .build();

        documentProtectionService.createDocumentProtection(documentProtection);
    }

    private void validateCondition(Long documentClassId, CreateDocumentRightConditionDto conditionDto) {
        try {
            // -1 from the READ check means the resource holds no read right on this class, and
            // conditions are refused for that level.
            int userReadRight = Authorization.checkRight(format(rightLevelPattern, documentClassId, DocumentClassRightType.READ.subPath), conditionDto.getResourceName(), conditionDto.isGroup(), !conditionDto.isGroup());
            if (userReadRight == -1) {
                throw new ServiceException(
                        messageHelper.getMessage(
                                "Niemozliwe_jest_dodawanie_warunkow_dla_poziomu_uprawnienia",
                                messageHelper.getMessage("Brak")
                        )
                );
            }

        } catch (SQLException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * COMPAREVALUES stores a full expression, the four unit types store only the index reference,
     * for example idx00042, and every other type stores null.
     */
    private String prepareCondition(CreateDocumentRightConditionDto conditionDto, DocumentClass documentClass) {
        switch (conditionDto.getType()) {
            case COMPAREVALUES:
                return prepareCompareCondition(conditionDto, documentClass);
            case USERSUBOUSYMBOLS:
            case USERSUBOUS:
            case USEROUSYMBOLS:
            case USEROUS:
                return idxPrefix + conditionDto.getDocumentClassIndexId();
            default:
                return null;
        }
    }

    /**
     * The index must exist and belong to the same class. Its reference becomes the left side of
     * the expression, and single quotes in values are doubled so that QUOTED_VALUE_PATTERN can
     * read them back. The operator is written as given, and getConditionType later reads it
     * without regard to case.
     */
    private String prepareCompareCondition(CreateDocumentRightConditionDto conditionDto, DocumentClass documentClass) {
        DocumentClassIndex documentClassIndex = Optional.ofNullable(
                        documentClassIndexFinder.findById(
                                conditionDto.getDocumentClassIndexId(),
                                "documentClass"
                        )
                )
                .orElseThrow(() ->
                        new ServiceException(messageHelper.getMessage("Indeks_o_podanym_id_nie_istnieje"))
                );
        if (!documentClassIndex.getDocumentClass().getId().equals(documentClass.getId())) {
            throw new ServiceException(messageHelper.getMessage("Podany_indeks_nie_nalezy_do_tej_klasy_dokumentow"));
        }
        String compareConditionPattern = "%s %s";
        String exactConditionPattern = "%s '%s'";
        String inConditionPattern = "IN (%s)";
        String expression;
        String indexId = idxPrefix + conditionDto.getDocumentClassIndexId();

        switch (conditionDto.getOperator().toUpperCase()) {
            case "IN" -> {
                StringBuilder sb = new StringBuilder();
                // Values are split on line breaks or commas, and blank ones are dropped. For
                // example, a, b followed by a line break and c'd becomes 'a','b','c''d', which
                // yields idx00042 IN ('a','b','c''d').
                Arrays.stream(conditionDto.getValue().split("\\R|,"))
                        .filter(StringUtils::isNotBlank)
                        .forEach(value -> {
                            if (!sb.toString().isEmpty()) {
                                sb.append(',');
                            }
                            // Formatting with an empty first argument leaves a leading space
                            // before the quoted value, which trim removes.
                            sb.append(String.format(exactConditionPattern, "", value.trim().replace("'", "''")).trim());
                        });
                expression = format(inConditionPattern, sb);
                expression = format(compareConditionPattern, indexId, expression);
                return formatNegatedExpression(expression, conditionDto.isNegation());
            }
            case "LIKE" -> {
                // '*' is turned into the % wildcard. For example, ab* for index 42 becomes
                // idx00042 LIKE 'ab%'.
                String formattedValue = conditionDto.getValue().replace('*', '%').replace("'", "''");
                expression = format("%s '%s'", conditionDto.getOperator(), formattedValue);
                expression = format(compareConditionPattern, indexId, expression);
                return formatNegatedExpression(expression, conditionDto.isNegation());
            }
            case "IS NULL" -> {
                // The value is ignored for IS NULL, giving for example idx00042 IS NULL.
                expression = format(compareConditionPattern, indexId, "IS NULL");
                return formatNegatedExpression(expression, conditionDto.isNegation());
            }
            default -> {
                // Any other operator is written as given with the quoted value, for example
                // idx00042 >= '10'. The operator is not checked here; an unrecognized one makes
                // getConditionType throw during evaluation.
                expression = format("%s '%s'", conditionDto.getOperator(), StringUtils.replace(conditionDto.getValue(), "'", "''"));
                expression = format(compareConditionPattern, indexId, expression);
                return formatNegatedExpression(expression, conditionDto.isNegation());
            }
        }
    }

    private String formatNegatedExpression(String expression, boolean isNegation) {
        // The "NOT (" form is exactly what checkCompareValues detects by its leading "NOT ".
        return isNegation ? String.format("NOT (%s)", expression) : expression;
    }

    /**
     * The row key is class, group flag and resource. A logical connection is stored only for an
     * entry with a level; without one, any existing row is deleted.
     */
    private void createDocClassProtection(Long documentClassId, UpsertDocumentClassRightDto docClassRightDto) {
        DocumentClassProtectionPk primaryKey = new DocumentClassProtectionPk(documentClassId, docClassRightDto.isGroup(), docClassRightDto.getResourceName());
        if (docClassRightDto.getRightLevel() != null) {
            DocumentClassProtection documentClassProtection = DocumentClassProtection.builder()
                    .pk(primaryKey)
                    .logicalConnection(docClassRightDto.getLogicalConnection())
                    .build();
            documentProtectionService.createDocumentClassProtection(documentClassProtection);
        } else if (documentProtectionService.getDocumentClassProtection(primaryKey) != null) {
            documentProtectionService.deleteDocumentClassProtection(primaryKey);
        }
    }

    private DocumentRightConditionDto toDocumentRightConditionDto(DocumentProtection documentProtection) {
        return DocumentRightConditionDto.builder()
                .id(documentProtection.getId())
                .type(DocumentAuthorizationConditionType.getType(documentProtection.getConditionType()))
                .indexId(getIndexIdFromCondition(documentProtection.getCondition()))
                .expression(formatCondition(documentProtection.getCondition()))
                .build();
    }

    /**
     * Null condition text, as stored for the process-task types, has no index id.
     */
    private Long getIndexIdFromCondition(String condition) {
        if (condition == null) return null;
        Optional<DocumentClassIndex> documentClassIndex = getDocumentClassIndexFromCondition(condition);
        return documentClassIndex.map(DocumentClassIndex::getId).orElse(null);
    }

    /**
     * Replaces the idx reference with the translated index name for display; evaluation relies on
     * this form. Text without a resolvable reference is returned unchanged, and null becomes
     * empty.
     */
    private String formatCondition(String condition) {
        if (condition == null) return "";

        Optional<DocumentClassIndex> documentClassIndex = getDocumentClassIndexFromCondition(condition);
        if (documentClassIndex.isEmpty()) return condition;

        String translatedIndexName = documentClassService.getDocumentClassIndexTranslation(documentClassIndex.get()
                .getId(), TranslatedFieldType.NAME);
        condition = condition.replaceAll(idxPrefix + documentClassIndex.get().getId(),
                translatedIndexName);
        return condition;
    }

    /**
     * Scans every idx reference in the text and looks each one up, keeping the last lookup.
     * Conditions built by prepareCondition hold a single reference, for example NOT (idx00042 IN
     * ('a')) resolves index 42. The result is empty when nothing matches or when the last lookup
     * finds nothing.
     */
    private Optional<DocumentClassIndex> getDocumentClassIndexFromCondition(String condition) {
        Pattern pattern = Pattern.compile(idxPrefix + "\\d+");
        Matcher matcher = pattern.matcher(condition);
        DocumentClassIndex docClassIndex = null;
        while (matcher.find()) {
            String idxName = matcher.group();
            Long docClassIndexId = Long.valueOf(idxName.replace(idxPrefix, ""));
            docClassIndex = documentClassIndexFinder.get(docClassIndexId);
        }
        return Optional.ofNullable(docClassIndex);
    }
}
