package com.valdador.pwfl.workflow.activity.util;

public class AcceptationDefinition {

}
