package com.valdador.pwfl.workflow.component;

public class ContextVariables {

}
