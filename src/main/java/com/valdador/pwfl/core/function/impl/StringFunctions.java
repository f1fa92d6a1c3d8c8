/*
 * Provides string functions for expressions: joining arrays of text, numbers, booleans and dates,
 * case changes, substrings, literal and regex replacement, number formatting, placeholder filling,
 * splitting and searching. Most methods pass their String inputs through the private string
 * helper, which turns null into an empty string. The join overloads all end in one of three
 * helpers, which write null elements as empty tokens and hand the list to Spring's
 * StringUtils.collectionToDelimitedString.
 */
package com.valdador.pwfl.core.function.impl;

import com.google.common.collect.Lists;
import com.valdador.pwfl.core.function.annotation.Function;
import com.valdador.pwfl.core.function.annotation.Functions;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.springframework.util.StringUtils;

@Functions
public class StringFunctions {

    @Function
    public String concat(String[] strings) {
        return join(strings, "");
    }

    @Function
    public String join(String[] strings) {
        return join(strings, " ");
    }

    @Function
    public String join(Long[] numbers) {
        return joinObjects(numbers, " ");
    }

    @Function
    public String join(Double[] numbers) {
        return joinObjects(numbers, " ");
    }

    @Function
    public String join(Boolean[] booleans) {
        return joinObjects(booleans, " ");
    }

    @Function
    public String join(LocalDate[] dates) {
        return joinDates(dates, " ");
    }

    @Function
    public String join(LocalDateTime[] dateTimes) {
        return joinDateTimes(dateTimes, " ");
    }

    @Function
    public String join(String[] strings, String separator) {
        return joinObjects(strings, separator);
    }

    @Function
    public String join(Long[] numbers, String separator) {
        return joinObjects(numbers, separator);

    }

    @Function
    public String join(Double[] numbers, String separator) {
        return joinObjects(numbers, separator);
    }

    @Function
    public String join(Boolean[] booleans, String separator) {
        return joinObjects(booleans, separator);
    }

    @Function
    public String join(LocalDate[] dates, String separator) {
        return joinDates(dates, separator);
    }

    @Function
    public String join(LocalDateTime[] dateTimes, String separator) {
        return joinDateTimes(dateTimes, separator);
    }

    /**
     * Dates are written as yyyy-MM-dd, and null entries become empty tokens so the separators
     * around them stay in place.
     */
    public String joinDates(LocalDate[] dates, String separator) {
        List<String> tokens = Lists.newArrayList();
        for (LocalDate date : dates) {
            if (date == null) {
                tokens.add("");
            } else {
                String formatedDate = date.toString("yyyy-MM-dd");
                tokens.add(formatedDate);
            }
        }
        return StringUtils.collectionToDelimitedString(tokens, separator);
    }

    /**
     * Same scheme with the pattern yyyy-MM-dd HH:mm:ss, a 24-hour clock.
     */
    public String joinDateTimes(LocalDateTime[] dateTimes, String separator) {
        List<String> tokens = Lists.newArrayList();
        for (LocalDateTime dateTime : dateTimes) {
            if (dateTime == null) {
                tokens.add("");
            } else {
                String formatedDate = dateTime.toString("yyyy-MM-dd HH:mm:ss");
                tokens.add(formatedDate);
            }
        }
        return StringUtils.collectionToDelimitedString(tokens, separator);
    }

    /**
     * Non-null values are appended in their toString form, so join([1.0, null, 3.0], ",") gives
     * "1.0,,3.0"; an empty array gives an empty string.
     */
    public String joinObjects(Object[] objects, String separator) {
        List<Object> tokens = Lists.newArrayList();
        for (Object string : objects) {
            if (string == null) {
                tokens.add("");
            } else {
                tokens.add(string);
            }
        }
        return StringUtils.collectionToDelimitedString(tokens, separator);
    }

    @Function
    public String capitalize(String text) {
        return StringUtils.capitalize(string(text));
    }

    @Function
    public String lowerCase(String text) {
        return string(text).toLowerCase();
    }

    @Function
    public String upperCase(String text) {
        return string(text).toUpperCase();
    }

    /**
     * A start beyond the text length throws StringIndexOutOfBoundsException.
     */
    @Function
    public String substring(String text, int start) {
        return string(text).substring(start);
    }

    /**
     * The end index is clamped to the text length, so substring("hello", 1, 10) is "ello"; a start
     * past the end still throws.
     */
    @Function
    public String substring(String text, int start, int length) {
        String t = string(text);
        return t.substring(start, Math.min(start + length, t.length()));
    }

    /**
     * Returns the whole text when it is shorter than nChars: substringLast("hello", 3) is "llo",
     * and substringLast("hi", 3) is "hi".
     */
    @Function
    public String substringLast(String s, int nChars) {
        String t = string(s);
        return t.length() >= nChars ? t.substring(t.length() - nChars) : t;
    }

    /**
     * Pattern.matches requires the whole text to match, so matchesRegexp("abc", "b") is false.
     */
    @Function
    public boolean matchesRegexp(String text, String regexp) {
        return Pattern.matches(string(regexp), string(text));
    }

    /**
     * A null or empty pattern returns text unchanged, even a null text. Otherwise every literal
     * occurrence is replaced, and a null replacement removes the matches.
     */
    @Function
    public String replace(String text, String pattern, String replacement) {
        if (pattern == null || pattern.isEmpty()) {
            return text;
        } else {
            return string(text).replace(string(pattern), string(replacement));
        }
    }

    @Function
    public String replaceRegexp(String text, String regex, String replacement) {
        if (regex == null || regex.isEmpty()) {
            return text;
        } else {
            // quoteReplacement makes $ and \ in the replacement literal, so group references like
            // $1 are not expanded.
            Matcher matcher = Pattern.compile(string(regex)).matcher(string(text));
            return matcher.replaceAll(Matcher.quoteReplacement(string(replacement)));
        }
    }

    @Function
    public String trim(String text) {
        return string(text).trim();
    }

    @Function
    public String emptyString() {
        return "";
    }

    /**
     * format(1234.5, 2, ",", ".") gives "1.234,50", and halves round up, so format(2.5, 0, ".",
     * "") gives "3".
     */
    @Function
    public String format(double value, long decimalLen, String decimalSeparator, String thousandSeparator) {
        DecimalFormat df = getDecimalFormat(decimalLen, decimalSeparator, thousandSeparator);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    @Function
    public String format(long value, long decimalLen, String decimalSeparator, String thousandSeparator) {
        DecimalFormat df = getDecimalFormat(decimalLen, decimalSeparator, thousandSeparator);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(value);
    }

    @Function
    public String formatText(String schema, String[] parameters) {
        return formatText(schema, parameters, "#");
    }

    @Function
    public String formatText(String schema, String[] parameters, String customRegex) {
        // each character of the parameters fills the next placeholder matched by customRegex
        Pattern placeholder = Pattern.compile(customRegex);
        int position = 0;
        // formatText("##-##", ["12", "34"]) fills positions 0, 1, 3 and 4 in turn and returns
        // "12-34"; any unfilled placeholders stay as they are.
        for (String parameter : parameters) {
            for (char c : parameter.toCharArray()) {
                // Characters are inserted literally, and the search resumes after the last filled one.
                Matcher matcher = placeholder.matcher(schema);
                // Stepping one past the inserted character stops it from being matched again when
                // it fits the placeholder itself, such as a '#' character. Once no placeholder
                // remains, further characters are dropped.
                if (matcher.find(position)) {
                    schema = schema.substring(0, matcher.start()) + c + schema.substring(matcher.end());
                    position = matcher.start() + 1;
                }
            }
        }
        return schema;
    }

    @Function
    public int length(String text) {
        return text == null ? 0 : text.length();
    }

    /**
     * String.split drops trailing empty strings, so split("a,b,,", ",") gives ["a", "b"], while a
     * null or empty text gives one empty element.
     */
    @Function
    public String[] split(String text, String regex) {
        return string(text).split(string(regex));
    }

    /**
     * Returns -1 when searchText is absent, and 0 for a null or empty searchText.
     */
    @Function
    public int indexOf(String text, String searchText) {
        return string(text).indexOf(string(searchText));
    }

    @Function
    public int indexOf(String text, String searchText, int start) {
        return string(text).indexOf(string(searchText), start);
    }

    @Function
    public int lastIndexOf(String text, String searchText) {
        return string(text).lastIndexOf(string(searchText));
    }

    @Function
    public int lastIndexOf(String text, String searchText, int start) {
        return string(text).lastIndexOf(string(searchText), start);
    }

    /**
     * Always the two-character CR LF sequence, whatever the platform.
     */
    @Function
    public String newLine() {
        return "\r\n";
    }

    /**
     * Starts from "#,##0" with the first character of thousandSeparator as the grouping symbol, or
     * from ungrouped "###0" when that separator is null or empty. It then appends a dot and
     * decimalLen zeros, so decimalLen 2 gives "#,##0.00". decimalSeparator must be non-empty, and
     * other symbols come from the default locale.
     */
    private DecimalFormat getDecimalFormat(long decimalLen, String decimalSeparator, String thousandSeparator) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        String pattern = "#,##0";
        if (thousandSeparator != null && !thousandSeparator.equals("")) {
            symbols.setGroupingSeparator(thousandSeparator.charAt(0));
        } else {
            pattern = "###0";
        }
        // new String(new char[n]) holds n NUL characters, which replace turns into n zeros.
        pattern = decimalLen > 0 ? pattern + "." + new String(new char[(int) decimalLen]).replace("\0", "0") : pattern;
        symbols.setDecimalSeparator(decimalSeparator.charAt(0));
        return new DecimalFormat(pattern, symbols);
    }

    private String string(String text) {
        return text != null ? text : "";
    }

}
