package com.valdador.pwfl.workflow.deadline;


public interface DeadlineDao {

}
