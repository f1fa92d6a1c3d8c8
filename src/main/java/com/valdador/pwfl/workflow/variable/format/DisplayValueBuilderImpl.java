/*
 * Turns a workflow variable's value into the text shown to users, picking a rendering from the
 * data field's extended attributes, its variable type and its resolved type. buildDisplayValue
 * checks the cases in a fixed order. User logins are replaced by real names looked up through
 * Shark inside a Shark transaction, dates get a fixed pattern, and amounts, floats and integers
 * all go through one recursive number formatter. Separators come from system parameters,
 * optionally overridden per field, and are laid over the current locale's symbols. An exception
 * while formatting falls back to the value's toString.
 */
package com.valdador.pwfl.workflow.variable.format;

import com.valdador.pwfl.administration.configuration.DefinedSystemParameter;
import com.valdador.pwfl.administration.configuration.SystemProperties;
import com.valdador.pwfl.core.type.Type;
import com.valdador.pwfl.core.type.Types;
import com.valdador.pwfl.transaction.SharkTransactionManager;
import com.valdador.pwfl.transaction.SharkTransactional;
import com.valdador.pwfl.transaction.support.TransactionWrapper;
import com.valdador.pwfl.workflow.variable.VariableTypeResolver;
import com.valdador.pwfl.workflow.variable.type.ExtAttrUtils;
import com.valdador.pwfl.workflow.variable.type.VariableType;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.enhydra.shark.Shark;
import org.enhydra.shark.api.UserTransaction;
import org.enhydra.shark.api.client.wfservice.UserGroupAdministration;
import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.ExtendedAttributes;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class DisplayValueBuilderImpl implements DisplayValueBuilder {

    @Autowired
    private SharkTransactionManager sharkTxManager;

    @Autowired
    private VariableTypeResolver variableTypeResolver;

    @Override
    public String buildDisplayValue(DataField dataField, Object value) {
        // Only the first character of each configured separator is used.
        String decimalSeparator = String.valueOf(SystemProperties.getString(DefinedSystemParameter.DECIMAL_SEPARATOR).charAt(0));
        String thousandSeparator = String.valueOf(SystemProperties.getString(DefinedSystemParameter.ACTIVITYFORM_THOUSANDSEPARATOR).charAt(0));
        Locale locale = LocaleContextHolder.getLocale();
        Type<?> type = variableTypeResolver.guessType(dataField);
        // A null value renders as the empty string without looking at the field.
        if (value != null) {
            try {
                ExtendedAttributes extAttrs = dataField.getExtendedAttributes();
                // The order matters: a USERNAME field is rendered as names even if its type is
                // numeric, and a Date wins over every number case. Amount is chosen from the
                // variable type alone, so string values of an amount field are parsed too. The
                // float and integer cases also accept any value when the resolved type is the
                // scalar or array form.
                if (ExtAttrUtils.hasExtAttr(extAttrs, "EXTYPE", Text.USERNAME)) {
                    return buildUsernameExtype(value);
                } else if (isDateValue(value)) {
                    return formatDateValue(value);
                } else if (isFormAmountValue(dataField)) {
                    return formatFormAmountValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
                } else if (isFormFloatValue(dataField, value, type)) {
                    return formatFormFloatValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
                } else if (isIntegerValue(dataField, value, type)) {
                    return formatIntegerValue(locale, decimalSeparator, thousandSeparator, extAttrs, value);
                }

                // Values that match no case, such as plain text fields, are shown as they are.
                return value.toString();
            } catch (Exception e) {
                log.warn("Cannot format value {} of type {}", value, type, e);
                return value.toString();
            }

        } else {
            return Text.EMPTY;
        }
    }

    /**
     * Splits a semicolon-separated login list, swaps each login for its real name and rejoins the
     * names with semicolons, dropping entries whose name comes back blank; e.g. "a;b" becomes
     * "Name A;Name B". A blank string is returned unchanged, and any non-String value, null
     * included, yields the empty string.
     */
    @Override
    @SharkTransactional
    public String buildUsernameExtype(Object userId) {
        if ((userId instanceof String) && !StringUtils.isBlank((String) userId)) {
            String[] allLogins = ((String) userId).split(Text.SEMICOLON);
            List<String> usernames = new ArrayList<>();
            for (String oneLogin : allLogins) {
                String oneUserName = buildUserRealName(oneLogin);
                if (!StringUtils.isBlank(oneUserName)) {
                    usernames.add(oneUserName);
                }
            }
            return StringUtils.join(usernames, Text.SEMICOLON);
        } else if (userId instanceof String) {
            return userId == null ? Text.EMPTY : (String) userId;
        } else {
            return Text.EMPTY;
        }
    }

    /**
     * Runs the lookup in a Shark transaction through TransactionWrapper and uses the user
     * transaction from sharkTxManager for both Shark calls. For an unknown user, or any exception
     * raised inside the lookup, the login itself is returned, so callers get the login back
     * instead of an error.
     */
    @Override
    public String buildUserRealName(String userId) {
        return TransactionWrapper.get()
                .doInSharkTransaction(transaction -> {
                    try {
                        UserTransaction userTransaction = sharkTxManager.getUserTransaction();
                        UserGroupAdministration sharkUserAdministration = Shark.getInstance().getAdminInterface().getUserGroupAdministration();
                        if (sharkUserAdministration.doesUserExist(userTransaction, userId)) {
                            return sharkUserAdministration.getUserRealName(userTransaction, userId);
                        } else {
                            log.warn("Nie mo\u017cna pobra\u0107 imienia i nazwiska uzytkownika {}, poniewa\u017c u\u017cytkownik nie istnieje.", userId);
                            return userId;
                        }
                    } catch (Exception e) {
                        log.error("Blad podczas pobierania imienia i nazwiska uzytkownika o loginie " + userId);
                        log.error(e.getMessage(), e);
                        return userId;
                    }
                });
    }

    private boolean isDateValue(Object value) {
        return value instanceof Date;
    }

    /**
     * A new SimpleDateFormat is built on each call because that class is not thread-safe and this
     * service is a singleton bean shared across threads; it formats in the JVM default time zone.
     */
    private String formatDateValue(Object value) {
        Date date = (Date) value;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FormatConstants.COMMENT_TIME_FORMAT);
        return simpleDateFormat.format(date);
    }

    /**
     * Amount is decided by the field's variable type only, whatever the value's Java type.
     */
    private boolean isFormAmountValue(DataField dataField) {
        return VariableType.getVariableType(dataField).equals(VariableType.AMOUNT);
    }

    private String formatFormAmountValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, Object value) {
        return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, FormatConstants.AMOUNT_DECIMAL_FORMAT, value);
    }

    /**
     * Collections are turned into arrays, and each element is formatted by a recursive call and
     * joined with semicolons. For example, with decimal separator ',' and thousand separator ' ',
     * the list [1234.5, "7"] under the amount pattern gives "1 234,50;7,00". Nested arrays recurse
     * further, and a null element formats as zero.
     */
    private String formatNumberValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, String decimalFormat, Object value) {
        if (value instanceof Collection) {
            value = ((Collection<?>) value).toArray();
        }
        if (value != null && value.getClass().isArray()) {
            List<String> formatted = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                formatted.add(formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, decimalFormat, Array.get(value, i)));
            }
            return StringUtils.join(formatted, Text.SEMICOLON);
        }
        Number number = parseValueToNumber(decimalSeparator, value);

        DecimalFormatSymbols decimalFormatSymbols = buildDecimalFormatSymbols(locale, decimalSeparator, thousandSeparator, extAttrs);
        // Grouping in the pattern prints the symbols' grouping separator, which may be the null
        // character.
        Format format = new DecimalFormat(decimalFormat, decimalFormatSymbols);

        // Removes the null characters used as the grouping separator when the field asks for none,
        // so 1234567 prints as 1234567.
        return format.format(number).replaceAll("\0", Text.EMPTY);
    }

    /**
     * Numbers pass through untouched; an empty string counts as zero, and any input that is
     * neither a number nor a string yields 0.0.
     */
    private Number parseValueToNumber(String decimalSeparator, Object value) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof String) {
            String initialValue = StringUtils.defaultIfEmpty((String) value, Text.ZERO);
            // Commas and the configured decimal separator both become dots and spaces are removed,
            // so "1 234,5" parses as 1234.5. A string such as "1,234.5" becomes "1.234.5", and
            // Double.valueOf throws on it.
            String revertedValue = revertSystemDecimalSeparator(decimalSeparator, initialValue);
            return Double.valueOf(revertedValue.replaceAll(Text.SPACE, Text.EMPTY));
        } else {
            return 0.0;
        }
    }

    private String revertSystemDecimalSeparator(String decimalSeparator, String value) {
        return value.replace(Text.COMA, Text.DOT).replace(decimalSeparator, Text.DOT);
    }

    /**
     * Starts from the locale's symbols so the minus sign and other symbols follow the user's
     * locale, then forces the decimal and grouping separators from configuration.
     */
    private DecimalFormatSymbols buildDecimalFormatSymbols(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs) {
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
        decimalFormatSymbols.setDecimalSeparator(decimalSeparator.charAt(0));
        decimalFormatSymbols.setGroupingSeparator(buildThousandSeparator(thousandSeparator, extAttrs));
        return decimalFormatSymbols;
    }

    /**
     * A non-empty THOUSAND_SEPARATOR extended attribute overrides the system setting, and only its
     * first character counts.
     */
    private char buildThousandSeparator(String thousandSeparator, ExtendedAttributes extAttrs) {
        String tempThousandSeparator = ExtAttrUtils.getExtAttrValue(extAttrs, "THOUSAND_SEPARATOR");
        tempThousandSeparator = StringUtils.defaultIfEmpty(tempThousandSeparator, thousandSeparator);
        //Number format needs a character, so "no separator" uses the null character, which is stripped after formatting
        if (tempThousandSeparator.equals(Text.NONE_XPDL))
            return Character.MIN_VALUE;
        return tempThousandSeparator.charAt(0);
    }

    /**
     * The instanceof check binds only to the variable-type test, because && binds tighter than ||;
     * a FLOAT or FLOAT_ARRAY resolved type matches any value, strings and collections included.
     */
    private boolean isFormFloatValue(DataField dataField, Object value, Type<?> type) {
        return value instanceof Number && VariableType.getVariableType(dataField).equals(VariableType.FLOAT)
                || type == Types.FLOAT
                || type == Types.FLOAT_ARRAY;
    }

    private String formatFormFloatValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, Object value) {
        return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, buildFloatDecimalFormat(extAttrs), value);
    }

    /**
     * Builds the pattern from "#,##0" plus a fraction part sized by the FORMAT attribute, or by
     * DT_FORMAT when FORMAT is absent. With neither, eleven optional '#' digits keep up to 11
     * decimals with no trailing zeros, so 1.5 keeps a single decimal. With FORMAT "0.000" the
     * pattern becomes "#,##0.000" and 1.5 shows three decimals. A format with no fraction digits
     * gives a whole-number pattern.
     */
    private String buildFloatDecimalFormat(ExtendedAttributes extAttrs) {
        StringBuilder format = new StringBuilder();

        format.append(FormatConstants.INTEGER_DECIMAL_FORMAT);

        String decimalFormat = ExtAttrUtils.getExtAttrValue(extAttrs, "FORMAT");
        if (decimalFormat == null) {
            decimalFormat = ExtAttrUtils.getExtAttrValue(extAttrs, "DT_FORMAT");
        }

        if (decimalFormat == null) {
            format.append(Text.DOT);
            for (int i = 0; i < FormatConstants.UNLIMITED_DECIMAL_PRECISION; i++) {
                format.append(Text.HASH);
            }
        } else {
            int decimalDisplayPrecision = getDecimalPlaces(decimalFormat);
            if (decimalDisplayPrecision > 0) {
                format.append(Text.DOT);
                for (int i = 0; i < decimalDisplayPrecision; i++) {
                    format.append(Text.ZERO);
                }
            }
        }
        return format.toString();
    }

    /**
     * Counts the characters after the last dot: "#,##0.00" gives 2, and a pattern without a dot
     * gives 0.
     */
    private int getDecimalPlaces(String format) {
        String[] splitted = format.split("\\.");
        if (splitted.length < 2)
            return 0;
        String decimalDigits = splitted[splitted.length - 1];
        return decimalDigits.length();
    }

    /**
     * Same precedence as isFormFloatValue. INTEGER and INTEGER_ARRAY resolved types match any
     * value, so numeric strings are parsed and grouped, and the "#,##0" pattern rounds away any
     * fraction digits.
     */
    private boolean isIntegerValue(DataField dataField, Object value, Type<?> type) {
        return (value instanceof Number && VariableType.getVariableType(dataField).equals(VariableType.INTEGER))
                || type == Types.INTEGER
                || type == Types.INTEGER_ARRAY;
    }

    private String formatIntegerValue(Locale locale, String decimalSeparator, String thousandSeparator, ExtendedAttributes extAttrs, Object value) {
        return formatNumberValue(locale, decimalSeparator, thousandSeparator, extAttrs, FormatConstants.INTEGER_DECIMAL_FORMAT, value);
    }
}
