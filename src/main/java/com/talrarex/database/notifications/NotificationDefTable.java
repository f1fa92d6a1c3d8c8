/*
 * A mutable record for one notification definition. It holds a name, a subject, a template path, a
 * trigger condition made of a type, a variable name and a value, and three optional Boolean flags
 * about the performer as recipient and about skipping weekends and days off. String constants give
 * the condition-type codes: lifecycle events (create, start, end, deadline) and comparison
 * operators written lowercase without separators. Instances are filled either by the six-argument
 * constructor or by the no-arg constructor plus setters.
 */
package com.talrarex.database.notifications;

import org.apache.commons.lang3.StringUtils;

public class NotificationDefTable {
    
    /**
     * Lifecycle condition codes, as opposed to the comparison codes below.
     */
    public static final String conditionCreate = "create";
    public static final String conditionStart = "start";
    public static final String conditionEnd = "end";
    public static final String conditionDeadLine = "deadline";
    
    /**
     * Comparison codes are single lowercase words, e.g. greaterorequal rather than
     * greater_or_equal, so they must be matched exactly as written here.
     */
    public static final String conditionEqual = "equal";
    public static final String conditionNotEqual = "notequal";
    public static final String conditionLess = "less";
    public static final String conditionGreater = "greater";
    public static final String conditionGreaterOrEqual = "greaterorequal";
    public static final String conditionLessOrEqual = "lessorequal";
    public static final String conditionLike = "like";
    
    public static final String JOIN_TRANSLATIONS = "translations";
    public static final String SUBJECT_COLUMN_NAME = "subject";
    
    private Long id;
    private String name ;
    private String subject ;
    private String templatePath;
    private String conditionType;
    private String conditionVarName;
    private String conditionVal;
    
    private Boolean recipientPerformer;
    private Boolean dontSendOnWeekends;
    private Boolean dontSendOnHolidaysAndDaysOff;


    /**
     * Leaves id and the three Boolean flags null. conditionVal is stored as given, so the
     * blank-to-"0" rule of setConditionVal does not apply here and a blank value stays blank.
     */
    public NotificationDefTable(String name, String subject, String templatePath, 
            String conditionType, String conditionVarName, String conditionVal) {
        super();
        this.name = name;
        this.subject = subject;
        this.templatePath = templatePath;
        this.conditionType = conditionType;
        this.conditionVarName = conditionVarName;
        this.conditionVal = conditionVal;
    }

    /**
     * A blank value becomes "0": null, "" or whitespace only such as "   ". A non-blank value is
     * stored unchanged, so " 5 " keeps its spaces.
     */
    public void setConditionVal(String conditionVal) {
        if (StringUtils.isNotBlank(conditionVal))
            this.conditionVal = conditionVal;
        else
            this.conditionVal = "0";
    }
    
    
    public Long getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }
    
    public String getSubject() {
        return subject;
    }
    
    public String getTemplatePath() {
        return templatePath;
    }
    
    public String getConditionType() {
        return conditionType;
    }
    
    public String getConditionVarName() {
        return conditionVarName;
    }
    
    public String getConditionVal() {
        return conditionVal;
    }
    
    /**
     * The three flag getters return Boolean wrappers that are null until their setters run, so
     * unboxing them straight into boolean can throw a NullPointerException.
     */
    public Boolean getRecipientPerformer() {
        return recipientPerformer;
    }

    public Boolean getDontSendOnWeekends() {
        return dontSendOnWeekends;
    }

    public Boolean getDontSendOnHolidaysAndDaysOff() {
        return dontSendOnHolidaysAndDaysOff;
    }
    
    
    
    
    public void setId( final Long id ) {
        this.id = id;
    }
    
    public void setName( final String name ) {
        this.name = name;
    }
    
    public void setSubject( final String subject ) {
        this.subject = subject;
    }
    
    public void setTemplatePath( final String templatePath ) {
        this.templatePath = templatePath;
    }
    
    public void setConditionType( final String conditionType ) {
        this.conditionType = conditionType;
    }
    
    public void setConditionVarName( final String conditionVarName ) {
        this.conditionVarName = conditionVarName;
    }

    public void setRecipientPerformer(final Boolean recipientPerformer) {
        this.recipientPerformer = recipientPerformer;
    }

    public void setDontSendOnWeekends(final Boolean dontSendOnWeekends) {
        this.dontSendOnWeekends = dontSendOnWeekends;
    }

    public void setDontSendOnHolidaysAndDaysOff(final Boolean dontSendOnHolidaysAndDaysOff) {
        this.dontSendOnHolidaysAndDaysOff = dontSendOnHolidaysAndDaysOff;
    }

    
    
    

    /**
     * Leaves every field null, including conditionVal, because setConditionVal is not called.
     */
    public NotificationDefTable() {
        super();
    } 
}
