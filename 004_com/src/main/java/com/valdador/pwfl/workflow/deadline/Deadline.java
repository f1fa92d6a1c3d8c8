package com.valdador.pwfl.workflow.deadline;

public class Deadline {

}
