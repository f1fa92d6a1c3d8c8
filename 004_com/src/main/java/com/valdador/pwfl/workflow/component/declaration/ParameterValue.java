package com.valdador.pwfl.workflow.component.declaration;

public class ParameterValue {

}
