package com.talrarex.struts.form;

import lombok.Getter;
import lombok.Setter;

import org.apache.struts.action.ActionForm;

/**
 * Struts form bean of an e-mail notification of a process (ChangeNotificationAction): the process
 * definition, the notification id, name, subject, template path, sending condition (type,
 * variable, value) and the recipient and sending-day flags.
 */
@Getter
@Setter
public class NotificationForm extends ActionForm {

	private String procDefId;

	private String id;

	private String name;

	private String subject;

	private String path;

	private String condition;

	private String variable;

	private String value;

	private Boolean recipientPerformer;

	private Boolean dontSendOnWeekends;

	private Boolean dontSendOnHolidaysAndDaysOff;
}
