/*
 * JPA entity for a notification definition row in pm_notificationdef, with ids drawn from its own
 * database sequence. It holds the name, subject, template path, the condition columns and nullable
 * Boolean flags, plus string constants for condition and comparison keywords. Lombok generates the
 * no-argument constructor, getters and setters. The exception is setConditionVal, which is written
 * by hand, so Lombok does not generate it.
 */
package com.valdador.pwfl.notification;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.lang3.StringUtils;

@Entity
@Table(name = "pm_notificationdef")
@SequenceGenerator(name = "pm_notificationdef_id_seq", sequenceName = "pm_notificationdef_id_seq")
@NoArgsConstructor
@Getter
@Setter
public class NotificationDefTable
{

    /**
     * Condition keywords as plain strings; the entity stores condition fields as text and does not
     * check them against these values.
     */
    public static final String conditionCreate = "create";

    public static final String conditionStart = "start";

    public static final String conditionEnd = "end";

    public static final String conditionDeadLine = "deadline";

    /**
     * Comparison
     */
    public static final String conditionEqual = "equal";

    public static final String conditionNotEqual = "notequal";

    public static final String conditionLess = "less";

    public static final String conditionGreater = "greater";

    public static final String conditionGreaterOrEqual = "greaterorequal";

    public static final String conditionLessOrEqual = "lessorequal";

    public static final String conditionLike = "like";

    public static final String JOIN_TRANSLATIONS = "translations";

    /**
     * Matches the subject field name, which is also its column name because that column has no
     * explicit name.
     */
    public static final String SUBJECT_COLUMN_NAME = "subject";

    @Id
    @GeneratedValue(generator = "pm_notificationdef_id_seq", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(nullable = false)
    private String name;

    @Column(nullable = false)
    private String subject;

    @Column(name = "templatepath", nullable = false, length = 4000)
    private String templatePath;

    @Column(name = "conditiontype", nullable = false)
    private String conditionType;

    @Column(name = "conditionvarname")
    private String conditionVarName;

    @Column(name = "conditionval")
    private String conditionVal;

    /**
     * Boxed Boolean flags map nullable columns, so each can be null as well as true or false.
     */
    @Column(name = "recipientperformer")
    private Boolean recipientPerformer;

    @Column(name = "dontsendonweekends")
    private Boolean dontSendOnWeekends;

    @Column(name = "dontsendonholidaysanddaysoff")
    private Boolean dontSendOnHolidaysAndDaysOff;

    /**
     * Assigns conditionVal directly, bypassing the setter, so a blank value passed here is stored
     * unchanged rather than as "0".
     */
    public NotificationDefTable(String name, String subject, String templatePath, String conditionType,
            String conditionVarName, String conditionVal)
    {
        this.name = name;
        this.subject = subject;
        this.templatePath = templatePath;
        this.conditionType = conditionType;
        this.conditionVarName = conditionVarName;
        this.conditionVal = conditionVal;
    }

    public void setConditionVal(String conditionVal)
    {
        // Blank input, meaning null, empty or whitespace only, is stored as "0"; for example "  "
        // becomes "0" while "5" stays "5".
        this.conditionVal = StringUtils.isNotBlank(conditionVal) ? conditionVal : "0";
    }
}
