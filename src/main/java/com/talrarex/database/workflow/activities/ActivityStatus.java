/*
 * Holds one activity status entry: the process and activity it concerns, its author, creation
 * date, message, whether it is the newest entry, an acceptance time and a form-acceptance flag.
 * The type is kept as an Integer code and can also be read or written as ActivityStatusType, the
 * enum whose codes ActivityMisc compares with status_type.
 */
package com.talrarex.database.workflow.activities;

import com.valdador.pwfl.workflow.activity.ActivityStatusType;

import java.util.Date;

public class ActivityStatus {
	  private Long acceptanceTime;
	  private String activityId;
	  private String authorUserName;
	  private Date createDate;
	  private Long id;
	  private String message;
	  private Boolean newest;
	  private String processId;
	  private Integer type;
	  private Boolean checkFormAccept;
	  
	  public ActivityStatus()
	  {
	  }
	  
	  /**
	   * Fills every field except id, which stays null until setId assigns it; note that processId
	   * comes before activityId in the argument order.
	   */
	  public ActivityStatus(String processId, String activityId, String authorUserName, Date createDate, Integer type, Boolean newest, String message, Long acceptanceTime,Boolean checkFormAccept)
	  {
	    this.activityId = activityId;
	    this.authorUserName = authorUserName;
	    this.createDate = createDate;
	    this.message = message;
	    this.processId = processId;
	    this.newest = newest;
	    this.type = type;
	    this.acceptanceTime = acceptanceTime;
	    this.checkFormAccept = checkFormAccept;
	  }
	  
	  public Long getAcceptanceTime()
	  {
	    return this.acceptanceTime;
	  }
	  
	  public String getActivityId()
	  {
	    return this.activityId;
	  }
	  
	  public String getAuthorUserName()
	  {
	    return this.authorUserName;
	  }
	  
	  public Date getCreateDate()
	  {
	    return this.createDate;
	  }
	  
	  public Long getId()
	  {
	    return this.id;
	  }
	  
	  public String getMessage()
	  {
	    return this.message;
	  }
	  
	  public Boolean getNewest()
	  {
	    return this.newest;
	  }
	  
	  public String getProcessId()
	  {
	    return this.processId;
	  }
	  
	  public Integer getType()
	  {
	    return this.type;
	  }
	  
	  /**
	   * Derives the enum from the stored code on every call; no enum value is cached.
	   */
	  public ActivityStatusType getTypeAsEnum()
	  {
	    return ActivityStatusType.createActivityStatus(this.type);
	  }
	  
	  public void setAcceptanceTime(Long acceptanceTime)
	  {
	    this.acceptanceTime = acceptanceTime;
	  }
	  
	  public void setActivityId(String activityId)
	  {
	    this.activityId = activityId;
	  }
	  
	  public void setAuthorUserName(String authorUserName)
	  {
	    this.authorUserName = authorUserName;
	  }
	  
	  public void setCreateDate(Date createDate)
	  {
	    this.createDate = createDate;
	  }
	  
	  public void setId(Long id)
	  {
	    this.id = id;
	  }
	  
	  public void setMessage(String message)
	  {
	    this.message = message;
	  }
	  
	  public void setNewest(Boolean newest)
	  {
	    this.newest = newest;
	  }
	  
	  public void setProcessId(String processId)
	  {
	    this.processId = processId;
	  }
	  
	  /**
	   * Takes a primitive, so this setter cannot clear the type to null, while getType returns the
	   * boxed Integer.
	   */
	  public void setType(int type)
	  {
	    this.type = Integer.valueOf(type);
	  }
	  
	  /**
	   * Stores the enum's status code, so getType and getTypeAsEnum reflect it afterwards; a null
	   * argument throws NullPointerException.
	   */
	  public void setTypeByEnum(ActivityStatusType type)
	  {
	    this.type = Integer.valueOf(type.getStatusCode());
	  }

	public Boolean getCheckFormAccept() {
		return checkFormAccept;
	}

	public void setCheckFormAccept(Boolean checkFormAccept) {
		this.checkFormAccept = checkFormAccept;
	}
	  
}
