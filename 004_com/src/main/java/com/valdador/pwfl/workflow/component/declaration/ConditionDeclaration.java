package com.valdador.pwfl.workflow.component.declaration;

public class ConditionDeclaration {

}
