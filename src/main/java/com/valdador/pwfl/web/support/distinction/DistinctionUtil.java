/*
 * Applies stored per-view distinction rules to advanced search results. It does this by wrapping
 * the display values of matching variables in HTML markup. It also lists the available
 * comparators, loads the stored distinctions for a view, and turns stored JSON conditions into
 * display text. Comparators are Spring beans looked up by the condition's type string, through a
 * context captured once at class load. distinguishValues drives the main path: for each row it
 * tests a distinction's conditions against that row's variables with compareConditions, then
 * rewrites the display value either whole or per list item of a table variable.
 */
package com.valdador.pwfl.web.support.distinction;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.talrarex.database.VariableDistinguishDB;
import com.talrarex.util.AdvanceSearchResult;
import com.talrarex.util.AdvanceSearchResult.AdvanceVariable;
import com.talrarex.util.MimeTypeResolver;
import com.valdador.pwfl.distinction.DistinctionMapper;
import com.valdador.pwfl.distinction.VariableDistinguishTable;
import com.valdador.pwfl.distinction.domain.Condition;
import com.valdador.pwfl.distinction.domain.Field;
import com.valdador.pwfl.distinction.dto.ComparatorDto;
import com.valdador.pwfl.distinction.dto.DistinctionDto;
import com.valdador.pwfl.search.results.AdvanceSearchVariableType;
import com.valdador.pwfl.util.SpringContext;
import com.valdador.pwfl.view.service.advancedSearchVariables.AdvanceSearchVariableQueryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.impl.dv.util.Base64;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;

@Deprecated(since = "4.2", forRemoval = true)
public class DistinctionUtil {

    /**
     * Captured once when the class initialises; every bean lookup below goes through this context.
     */
    private static ApplicationContext applicationContext = SpringContext.getInstance();
    /**
     * One shared mapper serves both writing field definitions and reading condition lists, and
     * nothing here reconfigures it.
     */
    private static ObjectMapper mapper = new ObjectMapper();

    /**
     * Builds one DTO per DistinctionComparator bean found in this context or its ancestors, keyed
     * by bean name, which is the same kind of name getBean(condition.getType()) resolves later.
     * Each DTO carries the view's field definitions both as objects and as a JSON string. The
     * order of the bean map decides the order of the list.
     */
    public static List<ComparatorDto> getComparators(String viewId)
            throws JsonProcessingException, Exception {
        List<ComparatorDto> comparators = new ArrayList<ComparatorDto>();
        Map<String, DistinctionComparator> comparatorsBean = BeanFactoryUtils
                .beansOfTypeIncludingAncestors(applicationContext, DistinctionComparator.class);
        ObjectWriter writer = mapper.writer();
        for (String key : comparatorsBean.keySet()) {
            DistinctionComparator comparatorBean = comparatorsBean.get(key);
            List<Field> fields = comparatorBean.getFieldsDefinition(viewId);
            String fieldsJson = writer.writeValueAsString(fields);
            ComparatorDto comparator = new ComparatorDto(key, comparatorBean.getName(), fields, fieldsJson);
            comparators.add(comparator);
        }
        return comparators;
    }

    /**
     * Rewrites each row in place, replacing its stored JSON condition list with readable text. A
     * malformed JSON value stops the loop with the exception, and rows before it stay converted.
     */
    public static void formatConditionsToDisplay(List<VariableDistinguishTable> distinctions)
            throws JsonParseException, JsonMappingException, IOException {
        for (VariableDistinguishTable distinction : distinctions) {
            String conditions = formatConditionsToDisplay(distinction.getVariableValue());
            distinction.setVariableValue(conditions);
        }
    }

    /**
     * Parses a JSON array into Condition objects through an explicit collection type, since
     * List.class alone would make Jackson produce maps rather than Conditions.
     */
    public static String formatConditionsToDisplay(String value) throws JsonProcessingException {
        List<Condition> conditions = mapper.readValue(value,
                TypeFactory.defaultInstance().constructCollectionType(List.class, Condition.class));
        return formatConditions(conditions);
    }

    /**
     * Each condition that has fields is rendered by its comparator bean and followed by the [/br]
     * separator; conditions with no fields are skipped. The trailing separator is then cut, so two
     * conditions A and B give A[/br]B. An empty list, or one whose conditions all lack fields,
     * gives an empty string.
     */
    public static String formatConditions(List<? extends Condition> conditions) throws JsonProcessingException {
        StringBuilder stringBuilder = new StringBuilder();

        for (Condition condition : conditions) {
            List<Field> fields = condition.getFields();
            if (fields.isEmpty()) continue;
            DistinctionComparator comparator = (DistinctionComparator) applicationContext.getBean(condition.getType());
            String distinctionToDisplay = comparator.getConditionToDisplay(fields);
            stringBuilder.append(distinctionToDisplay).append("[/br]");
        }

        String distinctionsToDisplay = stringBuilder.toString();
        if (distinctionsToDisplay.endsWith("[/br]")) {
            distinctionsToDisplay = stringBuilder.substring(0, distinctionsToDisplay.length() - "[/br]".length());
        }
        return distinctionsToDisplay;
    }

    /**
     * Loads every stored distinction for the view and maps each one to a DTO together with its
     * variable's translated name. The view id stored on each row goes through Long.parseLong, so a
     * non-numeric id throws NumberFormatException.
     */
    public static List<DistinctionDto> getDistinctions(String viewId) throws JsonProcessingException {

        List<DistinctionDto> distinctions = new LinkedList<>();

        List<VariableDistinguishTable> distinctionTables = VariableDistinguishDB.getAllVariablesDistinguish(viewId);

        AdvanceSearchVariableQueryService advanceSearchVariableQueryService =
                applicationContext.getBean(AdvanceSearchVariableQueryService.class);
        for (VariableDistinguishTable distinctionTable : distinctionTables) {
            DistinctionDto distinction = SpringContext.getBean(DistinctionMapper.class).toDistinctionDto(
                    distinctionTable,
                    advanceSearchVariableQueryService.findAdvanceSearchVariableForView(
                            Long.parseLong(distinctionTable.getViewId()),
                            distinctionTable.getVariableId())
                            .getTranslatedName());
            distinctions.add(distinction);
        }

        return distinctions;
    }


    /**
     * Changes display values in place. For every variable of every row, each distinction whose
     * variable id equals the variable name is tested against all variables of that same row. When
     * several distinctions match and pass, each one wraps the output of the previous one, so their
     * markup nests in list order. Variables of type USER are never changed.
     */
    public static void distinguishValues(List<AdvanceSearchResult> searchResult,
                                         List<DistinctionDto> distinctions) throws Exception {
        // Returns early so that no rows are walked when there are no rules.
        if (distinctions.isEmpty()) {
            return;
        }
        for (AdvanceSearchResult result : searchResult) {
            List<AdvanceVariable> variables = result.getAlVariables();
            for (AdvanceVariable variable : variables) {
                for (DistinctionDto distinction : distinctions) {
                    if (distinction.getVariableId().equals(variable.getName()) && isVariableDistinguishAllowed(variable)) {
                        CompareResult compareResult = compareConditions(distinction.getConditions(), variables);
                        if (compareResult.result()) {
                            updateDisplayValue(variable, distinction, compareResult);
                        }
                    }
                }
            }
        }
    }

    private static boolean isVariableDistinguishAllowed(AdvanceVariable variable) {
        return variable.getAdvanceSearchVariableType() != AdvanceSearchVariableType.USER;
    }


    private static DistinctionComparator getDistinctionComparator(Condition condition) {
        return (DistinctionComparator) applicationContext.getBean(condition.getType());
    }

    /**
     * Conditions are combined with AND: the first failing comparator gives false. An empty list,
     * or one whose comparators are all null, also gives false. Table row indexes are kept only
     * when exactly one passing condition produced them. For example, indexes [1,3] from one
     * condition survive, but [1] and [2] from two conditions are dropped, so the whole value is
     * formatted instead of single items.
     */
    private static CompareResult compareConditions(List<Condition> conditions, List<AdvanceVariable> variables)
            throws Exception {
        boolean result = false;
        List<Integer> tableVariableIndexes = new ArrayList<>();
        int conditionsBasedOnTableVariableCount = 0;
        for (Condition condition : conditions) {
            DistinctionComparator comparator = getDistinctionComparator(condition);
            if (comparator == null) {
                continue;
            }
            CompareResult  compareResult = comparator.compare(variables, condition.getFields());
            if (!compareResult.result()) {
                result = false;
                break;
            }
            result = true;
            if (compareResult.tableVariableIndexes().size() > 0) {
                conditionsBasedOnTableVariableCount++;
            }
            tableVariableIndexes.addAll(compareResult.tableVariableIndexes());
        }
        if (conditionsBasedOnTableVariableCount != 1) {
            tableVariableIndexes = List.of();
        }
        return new CompareResult(result, tableVariableIndexes);
    }


    private static void updateDisplayValue(AdvanceVariable variable, DistinctionDto distinction,
                                    CompareResult compareResult) {
        String displayValue = getValueFormatted(
                distinction, variable.getDisplayValue(), variable.isTableVariable(),
                compareResult.tableVariableIndexes());
        variable.setDisplayValue(displayValue);
    }

    /**
     * Per-item formatting is used only for a table variable that still has indexes; otherwise,
     * including when the indexes were cleared, the whole value is wrapped.
     */
    private static String getValueFormatted(DistinctionDto distinction, String value, boolean isTableVariable,
                                            List<Integer> tableVariableIndexes) {
        return isTableVariable && !tableVariableIndexes.isEmpty()
                ? getFormattedTableVariable(distinction, value, tableVariableIndexes)
                : getFormattedVariable(distinction, value);
    }

    /**
     * Applies layers in a fixed order: font colour, then bold or italic by display format, then
     * icon handling, then the background chip, so the chip is always outermost. An unknown display
     * format leaves the text unchanged.
     */
    private static String getFormattedVariable(DistinctionDto distinction, String value) {
        String formatted = value;

        if (StringUtils.isNotEmpty(distinction.getColor())) {
            formatted = "<font color=\"" + escapeAttribute(distinction.getColor()) + "\">" + formatted + "</font>";
        }

        String displayFormat = distinction.getDisplayFormat();
        if (StringUtils.isNotEmpty(displayFormat)) {
            formatted = switch (displayFormat) {
                case "Wytluszczony" -> "<b>" + formatted + "</b>";
                case "Pochylony" -> "<i>" + formatted + "</i>";
                case "Wytluszczony_i_pochylony" -> "<i><b>" + formatted + "</b></i>";
                default -> formatted;
            };
        }

        String displayType = distinction.getDisplayType();
        if (StringUtils.isNotEmpty(displayType)) {
            // defaultString turns a null encoding into an empty string, so the img tag is still
            // emitted, with an empty data payload. The MIME type is derived from the encoded icon
            // and falls back to empty when it cannot be resolved.
            String encodedIcon = StringUtils.defaultString(Base64.encode(distinction.getIcon()));
            String mimeType = MimeTypeResolver.resolveImageMimeType(encodedIcon);
            // Ikonka replaces the text entirely with the icon and uses the raw value as alt text;
            // Tekst_i_ikonka keeps the already formatted text below the icon.
            if ("Ikonka".equals(displayType)) {
                formatted = String.format(
                        "<img src=\"data:%s;base64,%s\" alt=\"%s\" style=\"max-width: 36px\">",
                        mimeType != null ? mimeType : "", encodedIcon, escapeAttribute(value));
            } else if ("Tekst_i_ikonka".equals(displayType)) {
                formatted = String.format(
                        "<img src=\"data:%s;base64,%s\" align=\"top\" alt=\"%s\" style=\"max-width: 36px\"><br/>%s",
                        mimeType != null ? mimeType : "", encodedIcon, escapeAttribute(value), formatted);
            }
        }

        // For the two icon display types the chip gets no fit-content width; in every other case
        // the chip shrinks to its content.
        if (StringUtils.isNotEmpty(distinction.getBackgroundColor())) {
            if (StringUtils.isNotBlank(displayType) &&
                    ("Ikonka".equals(displayType) || "Tekst_i_ikonka".equals(displayType))) {
                formatted = "<div class='distinctValueChip' style='background-color:" + escapeAttribute(distinction.getBackgroundColor())
                        + "'>" + formatted + "</div>";
            } else {
                formatted = "<div class='distinctValueChip' style='width: fit-content;background-color:" + escapeAttribute(distinction.getBackgroundColor())
                        + "'>" + formatted + "</div>";
            }
        }

        return formatted;
    }

    /**
     * escapeHtml4 leaves single quotes untouched, so they are encoded separately. This matters
     * because the background colour is placed inside a single-quoted style attribute. Null passes
     * through as null.
     */
    private static String escapeAttribute(String value) {
        if (value == null) {
            return null;
        }
        return StringEscapeUtils.escapeHtml4(value).replace("'", "&#39;");
    }

    /**
     * Walks each <li>...</li> item in document order with a zero-based counter and formats only
     * the items whose index is listed. Other items are copied unchanged, and appendTail keeps any
     * text after the last item. Example: with items a, b, c and indexes [1], only b is wrapped. A
     * value with no list items counts as a single item at index 0, and a blank value gives an
     * empty string.
     */
    private static String getFormattedTableVariable(DistinctionDto distinction, String value,
                                                    List<Integer> tableVariableIndexes) {
        String regex = "(<li>)(.*?)(</li>)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(value);

        StringBuffer result = new StringBuffer();
        int index = 0;
        if (matcher.find()) {
            do {
                if (tableVariableIndexes.contains(index)) {
                    String formattedListElement = matcher.group(1)
                            + getFormattedVariable(distinction, matcher.group(2))
                            + matcher.group(3);
                    // quoteReplacement stops $ and backslash in the content from being read as
                    // group references.
                    matcher.appendReplacement(result, Matcher.quoteReplacement(formattedListElement));
                } else {
                    matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(0)));
                }
                index++;
            } while (matcher.find());
            matcher.appendTail(result);
        } else if (!value.isBlank() && tableVariableIndexes.contains(0)) {
            result.append(getFormattedVariable(distinction, value));
        } else if (!value.isBlank()) {
            result.append(value);
        }
        return result.toString();
    }

}
